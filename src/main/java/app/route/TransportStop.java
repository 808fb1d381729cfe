/*
 * Holds a stop's transport type, post, address and name and builds its display label.
 */
package app.route;

/**
 * Estructura para características de una parada de bus urbano
 *
 */
public class TransportStop {
    String transportType;
    String name;
    String post;
    String address;

    /**
     * Arguments come in the order type, post, address, name, unlike the field order.
     */
    public TransportStop(String transportType, String post, String address, String name) {
        this.transportType = transportType;
        this.name = name;
        this.post = post;
        this.address = address;
    }

    public String getAddress() { return address; }
    public String getName() { return name; }
    public String getPost() { return post; }
    public String getTransportType() { return transportType; }

    @Override
    public String toString() {
        String routeString=new String();
        routeString+="("+post+") ";
        // The label is the post in brackets, then the name or, when the name is blank, the
        // address; e.g. post "12" with no name and address "X" gives "(12) X".
        if(this.name==null || this.name.trim().equals(""))
            routeString+=""+address;
        else
            routeString+=name;
        return routeString;
    }
}
