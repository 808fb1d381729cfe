/*
 * Pairs origin and destination addresses with an optional name, a mode number, a list of transport
 * names and a route number, and builds the label shown for the route.
 */
package app.route;

import java.util.List;

/**
 * Estructura para las características de una ruta de conducción o transporte urbano
 *
 */
public class Route {

    GeoAddress fromResponse;
    GeoAddress toResponse;
    String name;
    int mode;
    /**
     * Kept as a raw List, so getTransports hands back the constructor's list without any type
     * check.
     */
    List transports;
    int routeNum;

    public Route(GeoAddress fromResponse, GeoAddress toResponse, String name,int mode, List<String> transports) {
        this.fromResponse = fromResponse;
        this.toResponse  = toResponse;
        this.name = name;
        this.mode = mode;
        this.transports = transports;
        // Stays 0 until setRouteNum is called.
        this.routeNum = 0;
    }

    public void setRouteNum(int number) { this.routeNum = number; }

    public GeoAddress getFromResponse(){ return fromResponse; }

    public int getMode(){ return mode; }

    public String getName(){ return name; }
    public int getRouteNum() { return routeNum; }

    public GeoAddress getToResponse(){ return toResponse; }

    public List<String> getTransports(){ return transports; }

    @Override
    public String toString() {
        String routeString=new String();

        // A null or blank name falls back to both addresses on two lines, e.g. "A -\nB", which
        // needs both addresses non-null.
        if(this.name==null || this.name.trim().equals(""))
            routeString+=""+fromResponse.toString()+" -\n"+toResponse.toString() ;
        else
            routeString+=name;
        return routeString;
    }


}
