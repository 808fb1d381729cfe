package geojson;

/** A member that a GeoJSON object lacks, or holds in another type. */
public class GeoJSONException extends Exception {

    public GeoJSONException(String message) {
        super(message);
    }
}
