/*
 * Holds a geocoded address with its coordinates, a spatial reference code and an optional way and
 * town. The display text from toString drives both equals and hashCode, so two instances are equal
 * when their formatted text matches, whatever their coordinates or SRS code.
 */
package app.route;

/**
 * Estructura para las características de una dirección
 *
 */
public class GeoAddress {

    private String address;
    private String way;
    private String town;
    private double longitude;
    private double latitude;
    private String srsCode;

    public GeoAddress(String address, double longitude, double latitude) {
        this.address = address;
        // Way and town start empty rather than null, so toString leaves them out until they are
        // set.
        this.way = new String();
        this.town = new String();
        this.longitude = longitude;
        this.latitude = latitude;
        // Every instance starts with "25830" until setSrsCode replaces it.
        this.srsCode= "25830";
    }
    public void setSrsCode(String srsCode) { this.srsCode = srsCode; }
    public void setTown(String town)    { this.town = town; }
    public void setWay(String way)      { this.way = way; }

    @Override
    public boolean equals(Object o) {
        if(o instanceof GeoAddress)
            return ((GeoAddress)o).toString().equals(this.toString());
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same formatted text that equals compares.
        return this.toString().hashCode();
    }

    public String getAddress()      { return address; }
    public double getLatitude()     { return latitude; }
    public double getLongitude()    { return longitude; }
    public String getSrsCode() { return srsCode; }
    public String getTown()   { return town; }
    public String getWay()     { return way; }

    @Override
    public String toString() {
        // new String(this.address) throws NullPointerException when address is null.
        String address=new String(this.address);
        if(this.way!=null && !this.way.equals("")){
            // This rewrites the way field itself, so getWay returns the capitalised form after the
            // first call; e.g. way "calle", address "Mayor 3", town "Sur" gives "Calle Mayor 3
            // (Sur)".
            this.way = this.way.substring(0,1).toUpperCase() + this.way.substring(1);
            address=this.way+" "+address;
        }
        if(this.town!=null && !this.town.equals(""))
            address+=" ("+this.town+")";
        return address;
    }

}
