/*
 * Tests the close-stops map and its list against Transit, which the tests start and stop. Each
 * test either refuses the location permission, so the load starts at the map centre, or enables
 * location and sends a fix, then waits for the bus and tram vector layers to fill. The checks
 * cover the drawn stops, the tip and list that open a stop's times, reloading after a long pan or
 * the GPS button, the drawn search circle, and the combined error when both loads fail.
 */
package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.PointRadius;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CloseStopsTest {

    @Before
    public void startServer() throws Exception {
        Transit.start();
    }

    /** The screen with the location permission refused, which starts the load at the map centre. */
    private static CloseStopsViewer open() throws Exception {
        CloseStopsViewer viewer = Robolectric.buildActivity(CloseStopsViewer.class).setup().get();
        AlertDialog ask = Transit.waitForAlert(viewer.getString(R.string.location_permission_message));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return viewer;
    }

    /**
     * Returns -1 while the layer doesn't exist, so a wait can tell a layer not yet created from an
     * empty one.
     */
    private static int count(Map map, String layer) {
        Vector v = (Vector) map.getLayerByName(layer);
        return v == null ? -1 : v.getNumFeatures();
    }

    @Test
    public void theStopsAroundTheCentreAreDrawnListedByDistanceAndOpenTheirTimes() throws Exception {
        CloseStopsViewer viewer = open();
        Map map = viewer.getMap();
        // The list button turning visible is the point where the features are counted: 5 bus and 2
        // tram stops, the 7 rows the list shows later.
        Transit.waitFor(() -> viewer.findViewById(R.id.stopsList_button).getVisibility() == View.VISIBLE);
        assertEquals(5, count(map, "closeBusStops"));
        assertEquals(2, count(map, "closeTramwayStops"));

        // A tap on the rural stop shows its tip, and a tap on the tip opens its times.
        Vector bus = (Vector) map.getLayerByName("closeBusStops");
        // Finds the bus-layer feature with postId 501; the times it opens are typed rural, so
        // rural stops share the bus layer.
        Feature rural = null;
        for (int i = 0; i < bus.getNumFeatures(); i++) {
            if ("501".equals(bus.getFeature(i).getAttributeValue("postId"))) {
                rural = bus.getFeature(i);
            }
        }
        map.zoomTo(6);
        Point p = (Point) rural.getGeometry();
        // Converts the stop's coordinates from its own projection to screen pixels at zoom 6,
        // where the down and up touches land.
        int[] pixel = map.getPixelFromCoordArray(p.getX(), p.getY(), p.getProjection());
        Transit.touch(map, pixel[0], pixel[1], MotionEvent.ACTION_DOWN);
        Transit.touch(map, pixel[0], pixel[1], MotionEvent.ACTION_UP);
        // The tip is read from the map's last child view, which the tap is expected to have added.
        Transit.tap(map.getChildAt(map.getChildCount() - 1).findViewById(R.id.maptip_container));
        Intent times = shadowOf(viewer).getNextStartedActivity();
        assertEquals(StopWaitTimes.class.getName(), times.getComponent().getClassName());
        assertEquals("501", times.getStringExtra(viewer.getString(R.string.constant_stopWaitTimes_stopPost)));
        assertEquals(viewer.getString(R.string.constant_transportType_rural),
                times.getStringExtra(viewer.getString(R.string.constant_stopWaitTimes_transportType)));

        viewer.findViewById(R.id.stopsList_button).performClick();
        Intent listIntent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CloseStopsList.class.getName(), listIntent.getComponent().getClassName());
        // Builds the list from the very intent the viewer started, so the stops reach it only
        // through that intent.
        ActivityController<CloseStopsList> listController = Robolectric.buildActivity(CloseStopsList.class, listIntent).setup();
        // Turning the device recreates the list with the same stops.
        listController.recreate();
        CloseStopsList list = listController.get();
        ListView rows = list.findViewById(R.id.lineStops_list);
        assertEquals(7, rows.getAdapter().getCount());
        int last = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String distance = ((TextView) row.findViewById(R.id.close_stop_distance)).getText().toString();
            // Each distance reads like "123 m"; stripping " m" and comparing with the previous
            // value checks the rows come in non-decreasing distance.
            int metres = Integer.parseInt(distance.replace(" m", ""));
            assertTrue(metres >= last);
            last = metres;
        }
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("(104) Plaza España", ((TextView) first.findViewById(R.id.close_stop_address)).getText().toString().trim());
        assertEquals("Líneas: 21, 32, 35", ((TextView) first.findViewById(R.id.close_stop_other_lines)).getText().toString());
        rows.performItemClick(first, 0, 0);
        assertEquals("104", shadowOf(list).getNextStartedActivity()
                .getStringExtra(list.getString(R.string.constant_stopWaitTimes_stopPost)));
    }

    @Test
    public void panningFartherThanHalfTheRadiusReloadsThereAndUpGoesHome() throws Exception {
        CloseStopsViewer viewer = open();
        Map map = viewer.getMap();
        // Waiting for 2 tram stops makes sure the first load is done before the requested position
        // is read.
        Transit.waitFor(() -> count(map, "closeTramwayStops") == 2);
        map.zoomTo(6);
        Coordinates before = viewer.getCloseStopsPositionRequested();
        PointRadius circle = (PointRadius) ((Vector) map.getLayerByName("requestStopsCenter")).getFeature(0).getGeometry();
        assertEquals(before.getY(), circle.getBounds().getCenter().getY(), 1);
        // 600 m north: César Augusto stays within the radius, Plaza España's tram stop does not.
        float step = (float) (600 / map.getResolution());
        Transit.touch(map, 100, 100, MotionEvent.ACTION_DOWN);
        Transit.touch(map, 100, 100 + step, MotionEvent.ACTION_MOVE);
        Transit.touch(map, 100, 100 + step, MotionEvent.ACTION_UP);
        Coordinates after = viewer.getCloseStopsPositionRequested();
        // The requested position must now differ by more than 100 from the one before.
        assertNotEquals(before.getY(), after.getY(), 100);
        Transit.waitFor(() -> count(map, "closeTramwayStops") == 1);
        // circle still holds the geometry fetched before the pan, so this passes only if that same
        // object now sits at the new requested position.
        assertEquals(after.getY(), circle.getBounds().getCenter().getY(), 1);

        // The search circle keeps its radius in metres when drawn shifted, and grows with a zoom matrix.
        List<Float> radii = new ArrayList<Float>();
        // A canvas that draws nothing and records the radius of each circle it is asked to draw.
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                radii.add(radius);
            }
        };
        // Drawn first with a pixel offset of 30 and 40, then through a scale-by-2 matrix; the
        // radii must be the configured tram radius over the resolution and twice that, so a radius
        // of 500 at resolution 2 gives 250 and 500 pixels.
        circle.draw(canvas, map, map.getExtent(), new Paint(), 30, 40, false);
        Matrix twice = new Matrix();
        twice.setScale(2, 2);
        circle.draw(canvas, map, map.getExtent(), new Paint(), twice, false);
        float pixels = (float) (Integer.parseInt(viewer.getString(R.string.config_closeTramwayStopsRequestRadius)) / map.getResolution());
        assertEquals(2, radii.size());
        assertEquals(pixels, radii.get(0), 1);
        assertEquals(2 * pixels, radii.get(1), 2);

        viewer.findViewById(R.id.closeStopsViewer_upButton).performClick();
        assertEquals(Welcome.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGpsButtonCentresOnTheUserAndReloadsThere() throws Exception {
        Transit.enableLocation();
        CloseStopsViewer viewer = Robolectric.buildActivity(CloseStopsViewer.class).setup().get();
        Map map = viewer.getMap();
        Transit.waitFor(() -> count(map, "closeTramwayStops") >= 0 && viewer.getCloseStopsPositionRequested() != null);
        // At Parque Goya, by the tram's first stop.
        double[] lonLat = Coordinates.changeProjection(676400, 4616500, "EPSG:25830", "EPSG:4326");
        Transit.fix(lonLat[0], lonLat[1]);
        viewer.findViewById(R.id.btn_gps_location).performClick();
        // The reload counts as done once the requested position lies north of 4616000 and one tram
        // stop is left, which must be post 1301.
        Transit.waitFor(() -> viewer.getCloseStopsPositionRequested().getY() > 4616000 && count(map, "closeTramwayStops") == 1);
        assertEquals("1301", ((Vector) map.getLayerByName("closeTramwayStops")).getFeature(0).getAttributeValue("postId"));
    }

    /**
     * The text shown when both loads fail: header, bus part, connector, tram part and tail joined
     * by single spaces, which the alert must match exactly.
     */
    private static String bothKindsFailed(CloseStopsViewer viewer) {
        return viewer.getString(R.string.error_loading_close_stops_message_header) + " "
                + viewer.getString(R.string.error_loading_close_bus_stops_message) + " "
                + viewer.getString(R.string.error_loading_close_stops_message_conector) + " "
                + viewer.getString(R.string.error_loading_close_tramway_stops_message) + " "
                + viewer.getString(R.string.error_loading_close_stops_message_tail);
    }

    @Test
    public void withTheServerDownTheErrorNamesBothKindsAndTheListStaysHidden() throws Exception {
        Transit.stop();
        try {
            CloseStopsViewer viewer = open();
            Transit.waitForAlert(bothKindsFailed(viewer));
            assertNotEquals(View.VISIBLE, viewer.findViewById(R.id.stopsList_button).getVisibility());
        } finally {
            // Restarting in finally leaves Transit running even when an assertion above fails.
            Transit.start();
        }
    }

    @Test
    public void aLoadWithoutAPositionReportsBothKindsFailed() throws Exception {
        CloseStopsViewer viewer = open();
        Transit.waitFor(() -> count(viewer.getMap(), "closeTramwayStops") == 2);
        // Calls the facade's load directly with a null position and a new progress dialog, after
        // the first load is done; both kinds must then be reported failed.
        viewer.getFacade().loadCloseStops(viewer, null, new ProgressDialog(viewer));
        Transit.waitForAlert(bothKindsFailed(viewer));
    }
}
