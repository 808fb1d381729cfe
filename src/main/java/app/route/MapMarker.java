/*
 * Holds a marker's icon id, action and data strings plus an optional address, line, post and
 * transport type, each read and written through plain getters and setters.
 */
package app.route;

/**
 * Estructura para los marcadores sobre el plano
 *
 */
public class MapMarker {
    String action;
    String address;
    String data;
    int iconId;
    String line;
    String post;
    String transportType;

    /**
     * Sets icon 0 and empty action and data, but leaves address, line, post and transport type
     * null.
     */
    public MapMarker(){
        this.iconId = 0;
        this.action = new String();
        this.data = new String();
    }

    public void setAction(String action) { this.action = action; }
    public void setAddress(String address) { this.address = address; }
    public void setData(String data) { this.data = data; }
    public void setIconId(int iconId) { this.iconId = iconId; }
    public void setLine(String line) { this.line = line; }
    public void setPost(String post) { this.post = post; }
    public void setTransportType(String transportType) { this.transportType = transportType; }
    public String getAction() { return action; }
    public String getAddress() { return address; }
    public String getData() { return data; }
    public int getIconId() { return iconId; }
    public String getLine() { return line; }
    public String getPost() { return post; }
    public String getTransportType() { return transportType; }


    /**
     * Stores action and data exactly as given, so they may be null here, and leaves the other four
     * string fields null.
     */
    public MapMarker(int iconId, String action, String data) {
        this.iconId = iconId;
        this.action = action;
        this.data = data;
    }
}
