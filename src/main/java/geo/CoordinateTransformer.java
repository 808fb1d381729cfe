package geo;

import java.util.ArrayList;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Reprojects a point between the coordinate systems the app uses: EPSG:4326 (GPS), EPSG:25830
 * (the services and the IDEZar map), EPSG:23030 and EPSG:900913 (the Google base map).
 */
public final class CoordinateTransformer {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();

    private CoordinateTransformer() {
    }

    /** Returns [x, y] of the point (x, y) given in fromEpsg, expressed in toEpsg. */
    public static ArrayList<Double> transform(String fromEpsg, String toEpsg, double x, double y) {
        ProjCoordinate result = new ProjCoordinate();
        TRANSFORM_FACTORY.createTransform(crs(fromEpsg), crs(toEpsg)).transform(new ProjCoordinate(x, y), result);
        ArrayList<Double> coords = new ArrayList<Double>(2);
        coords.add(result.x);
        coords.add(result.y);
        return coords;
    }

    private static CoordinateReferenceSystem crs(String epsg) {
        // EPSG:900913 is the old name of the spherical Mercator that proj4j knows as EPSG:3857.
        return CRS_FACTORY.createFromName("EPSG:900913".equalsIgnoreCase(epsg) ? "EPSG:3857" : epsg);
    }
}
