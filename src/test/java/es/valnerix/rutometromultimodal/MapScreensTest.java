/*
 * Drives the map screens, CloseStopsViewer and TransportLineViewer, under Robolectric against the
 * local transit server that setUp starts. Each test sets location permission and providers through
 * shadows, opens a screen, and then runs the main looper through Transit until the map is laid out
 * or a dialog shows. It then checks the map's layers, projection, dialogs, stored preferences or
 * centre, or feeds a GPS fix and reads back the user layer.
 */
package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        // Transit.start keeps one server across tests and treats a port that is already bound as a
        // running server, so every setUp may call it.
        Transit.start();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Runs the activity through its setup lifecycle, then waits until the map has a width, so
     * pixel and centre calls later act on a laid-out view; waitFor fails after ten seconds.
     */
    private <T extends BaseMapViewer> T open(Class<T> screen) throws Exception {
        T viewer = Robolectric.buildActivity(screen).setup().get();
        Transit.waitFor(() -> viewer.getMap().getWidth() > 0);
        return viewer;
    }

    @Test
    public void eachMapScreenOpensWithItsMapAndEndsLoadingOnThePermissionAnswer() throws Exception {
        // The transport lines are loaded first and awaited on the application, so both screens in
        // the loop start with lines present.
        new app.transit.net.TransportLinesLoader(app, new android.os.Handler()).start();
        Transit.waitFor(() -> ((RutometroApplication) app).getTransportLines() != null);
        for (Class<? extends BaseMapViewer> screen : java.util.Arrays.asList(CloseStopsViewer.class, TransportLineViewer.class)) {
            BaseMapViewer viewer = open(screen);
            Map map = viewer.getMap();
            assertSame(viewer.findViewById(R.id.mapviewer_container_layout), map.getParent());
            assertEquals(BaseMapViewer.idezarLayerName, map.getBaseLayer().getName());
            assertEquals("EPSG:25830", map.getProjection());
            assertNotNull(viewer.findViewById(R.id.btn_layers));
            // The location permission is asked for with its explanation; denying it ends the loading.
            AlertDialog ask = Transit.waitForAlert(viewer.getString(R.string.location_permission_message));
            String loading = viewer.getString(R.string.alert_dialog_msg_loading);
            assertNotNull(Transit.alert(loading));
            // Asked again while it shows, the same dialog stays.
            viewer.requestLocationPermission();
            // A second request while the question shows must return the very same dialog object,
            // not stack a new one.
            assertSame(ask, Transit.waitForAlert(viewer.getString(R.string.location_permission_message)));
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Denying is what must close the loading dialog; the wait fails if it stays.
            Transit.waitFor(() -> Transit.alert(loading) == null);
        }
    }

    @Test
    public void theBaseMapChoiceIsKeptForTheNextStart() throws Exception {
        ActivityController<CloseStopsViewer> first = Robolectric.buildActivity(CloseStopsViewer.class).setup();
        // An always-true condition makes waitFor idle the main looper once, so work queued during
        // setup runs before the button is pressed.
        Transit.waitFor(() -> true);
        first.get().findViewById(R.id.btn_layers).performClick();
        AlertDialog choose = Transit.latestAlert();
        // Item 1 of the base-map list is chosen; that same index is then expected as the stored
        // base_layer value, with the Google Maps view visible.
        shadowOf(choose).clickOnItem(1);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Transit.waitFor(() -> true);
        assertTrue(first.get().getMap().googleMapsViewVisible());
        assertEquals(1, app.getSharedPreferences("Config", Context.MODE_PRIVATE).getInt("base_layer", 0));
        // The first activity is fully destroyed so the next one can only learn the choice from the
        // "Config" preferences.
        first.pause().stop().destroy();

        CloseStopsViewer next = open(CloseStopsViewer.class);
        assertTrue(next.getMap().googleMapsViewVisible());
    }

    @Test
    public void aFixInsideTheMapShowsTheUserAndCentresOnIt() throws Exception {
        Transit.enableLocation();
        CloseStopsViewer viewer = open(CloseStopsViewer.class);
        Transit.fix(-0.8795, 41.6560);
        Transit.waitFor(() -> viewer.getMap().getLayerByName("userLocation") != null);
        Vector user = (Vector) viewer.getMap().getLayerByName("userLocation");
        assertNotNull(user.getFeature(0).getGeometry());

        // The map is moved away first, so the centre check below proves the GPS button re-centred
        // it on the fix.
        viewer.getMap().moveTo(new Coordinates(-0.90, 41.60));
        viewer.findViewById(R.id.btn_gps_location).performClick();
        Coordinates center = viewer.getMap().getCenter();
        // The centre is converted to EPSG:4326 so it compares with the fix's degrees within 1e-4.
        center.changeProjection("EPSG:4326");
        assertEquals(-0.8795, center.getX(), 1e-4);
        assertEquals(41.6560, center.getY(), 1e-4);
    }

    @Test
    public void aFixOutsideTheMapShowsTheOutOfExtentError() throws Exception {
        Transit.enableLocation();
        CloseStopsViewer viewer = open(CloseStopsViewer.class);
        Transit.fix(-3.7038, 40.4168);
        Transit.waitFor(() -> true);
        viewer.findViewById(R.id.btn_gps_location).performClick();
        Transit.waitForAlert(viewer.getString(R.string.errorOutExtent_msg));
    }

    @Test
    public void withLocationOffTheSettingsDialogOpens() throws Exception {
        // Permission is granted but every provider the manager lists is off, so only the disabled
        // location can bring up the settings dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        CloseStopsViewer viewer = open(CloseStopsViewer.class);
        Transit.waitForAlert(viewer.getString(R.string.locationDialog_msg));
    }
}
