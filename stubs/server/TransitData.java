/* Data set of the transit services stand-in (the real services can't be reached here): Zaragoza's
 * stops, lines with their timetable frequencies, addresses and incidents, read from the plain files
 * in data/, with coordinates in EPSG:25830 metres. */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

class TransitData {

    static class Stop {
        String id, type, post, name;
        double x, y;

        double distanceTo(double px, double py) {
            return Math.hypot(x - px, y - py);
        }
    }

    static class Line {
        String id, type, shortName, name, longName;
        boolean circular, accessible, detour;
        List<Stop> outbound = new ArrayList<Stop>();
        List<Stop> inbound = new ArrayList<Stop>();
        int weekdayHeadway, weekendHeadway;

        /** Stops in the order the line runs them, both directions; a circular line has one. */
        List<List<Stop>> directions() {
            List<List<Stop>> result = new ArrayList<List<Stop>>();
            if (circular) {
                List<Stop> loop = new ArrayList<Stop>(outbound);
                loop.add(outbound.get(0));
                result.add(loop);
            } else {
                List<Stop> out = new ArrayList<Stop>(outbound);
                out.add(inbound.get(0));
                List<Stop> back = new ArrayList<Stop>(inbound);
                back.add(outbound.get(0));
                result.add(out);
                result.add(back);
            }
            return result;
        }

        /** Stops once each, in the line description's order: outbound, then return. */
        List<Stop> orderedStops() {
            List<Stop> all = new ArrayList<Stop>(outbound);
            all.addAll(inbound);
            return all;
        }

        int headwayMinutes(boolean weekend) {
            return weekend ? weekendHeadway : weekdayHeadway;
        }
    }

    static class Address {
        String way, name, number, town;
        double x, y;
    }

    static class Incident {
        String kind, title, street, stretch, start, end, type, comments, description;
        List<String> lines;
        double x, y;

        /** Whether it is in force at that ISO date-time. */
        boolean inForce(String now) {
            return start.compareTo(now) <= 0 && end.compareTo(now) >= 0;
        }
    }

    /** First and last departure from a line's first stop, and the minutes between its stops. */
    static final int FIRST_DEPARTURE = 6 * 3600;
    static final int LAST_DEPARTURE = 23 * 3600;
    static final int SECONDS_BETWEEN_STOPS = 120;

    final LinkedHashMap<String, Stop> stops = new LinkedHashMap<String, Stop>();
    final List<Line> lines = new ArrayList<Line>();
    final List<Address> addresses = new ArrayList<Address>();
    final List<Incident> incidents = new ArrayList<Incident>();

    TransitData(Path dir) throws IOException {
        for (String[] f : rows(dir.resolve("stops.txt"))) {
            Stop s = new Stop();
            s.id = f[0];
            s.type = f[1];
            s.post = f[2];
            s.name = f[3];
            s.x = Double.parseDouble(f[4]);
            s.y = Double.parseDouble(f[5]);
            stops.put(s.id, s);
        }
        for (String[] f : rows(dir.resolve("lines.txt"))) {
            Line l = new Line();
            l.id = f[0];
            l.type = f[1];
            l.shortName = f[2];
            l.name = f[3];
            l.longName = f[4];
            l.circular = Boolean.parseBoolean(f[5]);
            l.outbound = stopList(f[6]);
            l.inbound = stopList(f[7]);
            l.weekdayHeadway = Integer.parseInt(f[8]);
            l.weekendHeadway = Integer.parseInt(f[9]);
            l.accessible = "1".equals(f[10]);
            l.detour = "1".equals(f[11]);
            lines.add(l);
        }
        for (String[] f : rows(dir.resolve("addresses.txt"))) {
            Address a = new Address();
            a.way = f[0];
            a.name = f[1];
            a.number = f[2];
            a.town = f[3];
            a.x = Double.parseDouble(f[4]);
            a.y = Double.parseDouble(f[5]);
            addresses.add(a);
        }
        for (String[] f : rows(dir.resolve("incidents.txt"))) {
            Incident i = new Incident();
            i.kind = f[0];
            i.title = f[1];
            i.street = f[2];
            i.stretch = f[3];
            i.start = f[4];
            i.end = f[5];
            i.type = f[6];
            i.comments = f[7];
            i.description = f[8];
            i.lines = f[9].isEmpty() ? new ArrayList<String>() : Arrays.asList(f[9].split(","));
            i.x = Double.parseDouble(f[10]);
            i.y = Double.parseDouble(f[11]);
            incidents.add(i);
        }
    }

    private List<Stop> stopList(String ids) {
        List<Stop> list = new ArrayList<Stop>();
        for (String id : ids.split(",")) {
            if (!id.isEmpty()) {
                list.add(stops.get(id));
            }
        }
        return list;
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    Line line(String id) {
        for (Line l : lines) {
            if (l.id.equals(id)) {
                return l;
            }
        }
        return null;
    }

    /** The lines that stop at the stop, in the data's order. */
    List<Line> linesAt(Stop stop) {
        List<Line> result = new ArrayList<Line>();
        for (Line l : lines) {
            if (l.orderedStops().contains(stop)) {
                result.add(l);
            }
        }
        return result;
    }

    /** The stop of that type whose post is the code, leading zeros aside; null if none. */
    Stop stopByPost(String type, String code) {
        for (Stop s : stops.values()) {
            if (s.type.equals(type) && stripZeros(s.post).equals(stripZeros(code))) {
                return s;
            }
        }
        return null;
    }

    private static String stripZeros(String code) {
        String trimmed = code.trim().replaceFirst("^0+(?=.)", "");
        return trimmed;
    }
}
