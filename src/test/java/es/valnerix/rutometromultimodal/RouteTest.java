/*
 * Tests the route flow from RouteForm to RouteViewer and RouteStages against the local transit
 * server. The form gets both addresses from faked AddressForm results, and the calculate button
 * then requests the route and starts the viewer. Robolectric does not start that viewer, so each
 * test builds it from the intent the form sent. The calculated route is held on
 * RutometroApplication, where setUp clears it and where later screens, a reopened form and the
 * stages list read it. The helpers address, pick, form and calculateAndView chain these steps in
 * that order, while the stages test parses a fixed GeoJSON reply with no server.
 */
package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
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
public class RouteTest {

    @Before
    public void startServer() throws Exception {
        Transit.start();
        // The route is process-wide state: each test starts without one.
        ((RutometroApplication) RuntimeEnvironment.getApplication()).setRoute(null);
    }

    /** What AddressForm hands back for an address of the stand-in's data. */
    static Intent address(Context c, String title, String way, double x, double y) {
        // Every key is read from the same string resources the form uses, so the bundle matches
        // what the form unpacks; x and y are metres in the EPSG code given as "25830".
        Bundle b = new Bundle();
        b.putString(c.getString(R.string.constant_addressForm_resultAddress), title);
        b.putString(c.getString(R.string.constant_addressForm_resultWay), way);
        b.putString(c.getString(R.string.constant_addressForm_resultTown), "Zaragoza");
        b.putDouble(c.getString(R.string.constant_addressForm_resultLongitude), x);
        b.putDouble(c.getString(R.string.constant_addressForm_resultLatitude), y);
        b.putString(c.getString(R.string.constant_addressForm_resultSRSCode), "25830");
        return new Intent().putExtras(b);
    }

    private static void pick(RouteForm form, int box, Intent result) {
        form.findViewById(box).performClick();
        // getNextStartedActivity consumes the intent, so later checks on started activities see
        // only newer ones.
        Intent request = shadowOf(form).getNextStartedActivity();
        assertEquals(AddressForm.class.getName(), request.getComponent().getClassName());
        // Feeding the result back through the shadow makes the form handle it as if AddressForm
        // had returned RESULT_OK for that box.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The route form with both addresses chosen, from Avenida Madrid to the destination given. */
    static ActivityController<RouteForm> form(double toX, double toY) {
        ActivityController<RouteForm> controller = Robolectric.buildActivity(RouteForm.class).setup();
        RouteForm form = controller.get();
        // The origin is fixed at 674350, 4612950; only the destination varies between tests.
        pick(form, R.id.editTextFromAddress, address(form, "Madrid 120", "avenida", 674350, 4612950));
        pick(form, R.id.editTextToAddress, address(form, "Aragón 8", "plaza", toX, toY));
        return controller;
    }

    /** Calculates the route on the form and opens the viewer as the app does. */
    static RouteViewer calculateAndView(RouteForm form) throws Exception {
        form.findViewById(R.id.route_form_calculate_text).performClick();
        // Calculation finishes off the main looper, so the test polls until the form has started
        // something; peek leaves the intent for the next line to take.
        Transit.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(RouteViewer.class.getName(), next.getComponent().getClassName());
        // The viewer is built by hand from the form's intent, since Robolectric records started
        // activities without launching them.
        RouteViewer viewer = Robolectric.buildActivity(RouteViewer.class, next).setup().get();
        // The viewer counts as ready only once it has a "routes" layer.
        Transit.waitFor(() -> viewer.getMap().getLayerByName("routes") != null);
        return viewer;
    }

    /** The maptip that the map shows, or null. */
    private static View shownTip(Map map) {
        // The maptip is expected to be the map's last child view; with no children there is no tip
        // and null is returned.
        return map.getChildCount() == 0 ? null : map.getChildAt(map.getChildCount() - 1);
    }

    @Test
    public void calculateDrawsTheRouteAndTheStagesStepToATakeStopTip() throws Exception {
        RouteViewer viewer = calculateAndView(form(676460, 4612680).get());
        Map map = viewer.getMap();
        Vector routes = (Vector) map.getLayerByName("routes");
        // start, walk, take, ride, 4 stops on the way, get off, walk, end
        assertEquals(11, routes.getNumFeatures());
        // The shown extent must hold the box spanned by the origin and destination, minX 674350,
        // minY 4612680, maxX 676460, maxY 4612950, all in EPSG:25830.
        assertTrue(Extent.contains(map.getExtent().getMinX(), map.getExtent().getMinY(), map.getExtent().getMaxX(),
                map.getExtent().getMaxY(), "EPSG:25830", 674350, 4612680, 676460, 4612950, "EPSG:25830"));
        // Framed on the route, not the whole map.
        assertTrue("zoom level " + map.getZoomLvl(), map.getZoomLvl() > 0);
        // A single warning is expected to appear as "\n" + message + "\n", so this checks the
        // no-route message is not showing.
        assertNull(Transit.alert("\n" + viewer.getString(R.string.routeWarning_noRoute) + "\n"));

        View stopTip = null;
        // Steps through at most five stages until the shown tip carries a maptip_container, the
        // view of a stop where a line is taken; each step must both show a tip and select its
        // feature.
        for (int i = 0; i < 5 && stopTip == null; i++) {
            viewer.findViewById(R.id.btn_next_stretch).performClick();
            View tip = shownTip(map);
            assertNotNull(tip);
            assertTrue(((Feature) tip.getTag()).isSelected());
            stopTip = tip.findViewById(R.id.maptip_container);
        }
        Transit.tap(stopTip);
        Intent times = shadowOf(viewer).getNextStartedActivity();
        assertEquals(StopWaitTimes.class.getName(), times.getComponent().getClassName());
        // The expected post and line are the ones served for this route, "101" and "21".
        assertEquals("101", times.getStringExtra(viewer.getString(R.string.constant_stopWaitTimes_stopPost)));
        assertEquals("21", times.getStringExtra(viewer.getString(R.string.constant_stopWaitTimes_lineName)));
    }

    @Test
    public void aTouchedStagesTipClosesWhenTapped() throws Exception {
        RouteViewer viewer = calculateAndView(form(676460, 4612680).get());
        Map map = viewer.getMap();
        // Index 8 is the get-off point by the feature order listed above: start 0, walk 1, take 2,
        // ride 3, stops 4 to 7, get off 8.
        Feature getOff = ((Vector) map.getLayerByName("routes")).getFeature(8);
        com.android.gsl_map_lib.geometry.Point p = (com.android.gsl_map_lib.geometry.Point) getOff.getGeometry();
        // The point is turned into screen pixels so the two touch events land on it; a down
        // followed by an up at one spot acts as a tap.
        int[] pixel = map.getPixelFromCoordArray(p.getX(), p.getY(), p.getProjection());
        Transit.touch(map, pixel[0], pixel[1], android.view.MotionEvent.ACTION_DOWN);
        Transit.touch(map, pixel[0], pixel[1], android.view.MotionEvent.ACTION_UP);
        assertEquals(getOff, shownTip(map).getTag());
        Transit.tap(shownTip(map).findViewById(R.id.maptip_icontype_container));
        // After tapping the icon, the get-off feature must be deselected, and either no tip shows
        // or the tip shown belongs to another feature.
        assertTrue(!getOff.isSelected() && (shownTip(map) == null || shownTip(map).getTag() != getOff));
    }

    @Test
    public void theOverlaysLoadAndTheListButtonOpensTheStages() throws Exception {
        RouteViewer viewer = calculateAndView(form(676460, 4612680).get());
        // All three overlay layers load on their own, so the wait covers every one of them and the
        // public transport count before the counts are read.
        Transit.waitFor(() -> viewer.getMap().getLayerByName("affections") != null
                && viewer.getMap().getLayerByName("traficcuts") != null && viewer.getMap().getLayerByName("publictransport") != null
                && ((Vector) viewer.getMap().getLayerByName("publictransport")).getNumFeatures() == 2);
        assertEquals(2, ((Vector) viewer.getMap().getLayerByName("affections")).getNumFeatures());
        assertEquals(1, ((Vector) viewer.getMap().getLayerByName("traficcuts")).getNumFeatures());
        viewer.findViewById(R.id.viewer_route_toggle_list).performClick();
        assertEquals(RouteStages.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noRouteShowsTheWarningsDialog() throws Exception {
        // Far beyond María de Huerva, where no line goes.
        RouteViewer viewer = calculateAndView(form(673000, 4590500).get());
        // With two warnings the expected text is "\n" + noRoute + "\n\n" + goalDistance + "\n",
        // one blank line between them.
        Transit.waitForAlert("\n" + viewer.getString(R.string.routeWarning_noRoute) + "\n\n"
                + viewer.getString(R.string.routeWarning_goalDistance) + "\n");
    }

    @Test
    public void aFailingRouteServiceShowsTheLoadError() throws Exception {
        RouteForm form = form(676460, 4612680).get();
        // The server is stopped after both addresses are chosen, so only the calculation request
        // fails; finally restarts it for the tests that follow.
        Transit.stop();
        try {
            form.findViewById(R.id.route_form_calculate_text).performClick();
            Transit.waitForAlert(form.getString(R.string.errorDataLoad_msg));
            // On failure the form must show the load error and must not start the viewer.
            assertNull(shadowOf(form).getNextStartedActivity());
        } finally {
            Transit.start();
        }
    }

    @Test
    public void calculateWithoutAnAddressShowsTheEmptyAddressError() throws Exception {
        RouteForm form = Robolectric.buildActivity(RouteForm.class).setup().get();
        form.findViewById(R.id.route_form_calculate_text).performClick();
        Transit.waitForAlert(form.getString(R.string.errorEmptyAddress_msg));
    }

    @Test
    public void theTransportBoxesKeepOneChecked() {
        RouteForm form = Robolectric.buildActivity(RouteForm.class).setup().get();
        CheckBox bus = form.findViewById(R.id.route_form_bus_cb);
        CheckBox tram = form.findViewById(R.id.route_form_tram_cb);
        CheckBox rural = form.findViewById(R.id.route_form_rural_cb);
        bus.performClick();
        tram.performClick();
        // Clicking bus and then tram must still leave at least one transport type checked.
        assertTrue(bus.isChecked() || tram.isChecked() || rural.isChecked());
    }

    @Test
    public void myLocationAsOriginNeedsAFixInsideTheMap() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Transit.enableLocation();
        RouteForm form = form(676460, 4612680).get();
        // Location is on but no fix has arrived yet, so calculating from the device location must
        // give the GPS-not-ready error.
        form.findViewById(R.id.radioButtonFromLocation).performClick();
        form.findViewById(R.id.route_form_calculate_text).performClick();
        Transit.waitForAlert(form.getString(R.string.errorGPSNotReady_msg));

        Transit.fix(-0.8795, 41.6560);
        // The gpsFixIcon_from view becoming visible shows the form has accepted the fix.
        Transit.waitFor(() -> form.findViewById(R.id.gpsFixIcon_from).getVisibility() == View.VISIBLE);
        calculateAndView(form);
        app.route.GeoJsonRoute route = ((RutometroApplication) app).getRoute();
        assertEquals(form.getString(R.string.originalLocation_name), route.origin.getAddress());
        // The origin is stored in metres, so a 1000 tolerance accepts any longitude from 675000 to
        // 677000.
        assertEquals(676000, route.origin.getLongitude(), 1000);
    }

    @Test
    public void theDayRouteTypeAndTimeChosenGoIntoTheRequest() throws Exception {
        RouteForm form = form(676460, 4612680).get();
        ((android.widget.Spinner) form.findViewById(R.id.route_form_when_spinner)).setSelection(6);
        ((android.widget.Spinner) form.findViewById(R.id.route_form_how_spinner)).setSelection(2);
        form.findViewById(R.id.route_form_time_spinner).performClick();
        AlertDialog pickerDialog = Transit.latestAlert();
        android.widget.TimePicker picker = (android.widget.TimePicker) shadowOf(pickerDialog).getView();
        picker.setCurrentHour(10);
        picker.setCurrentMinute(30);
        pickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper once so the time chosen in the picker reaches the form before
        // calculating.
        Transit.waitFor(() -> true);
        calculateAndView(form);
        app.route.GeoJsonRoute route = ((RutometroApplication) form.getApplication()).getRoute();
        assertEquals(java.util.Calendar.SUNDAY, route.date.get(java.util.Calendar.DAY_OF_WEEK));
        assertEquals(10, route.date.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, route.date.get(java.util.Calendar.MINUTE));
        assertEquals(3, route.routeType);

        // The form opens again on the last route.
        RouteForm again = Robolectric.buildActivity(RouteForm.class).setup().get();
        // The text joins the way, title and town that address() gave the destination, with the way
        // capitalised.
        assertEquals("Plaza Aragón 8 (Zaragoza)", ((EditText) again.findViewById(R.id.editTextToAddress)).getText().toString());
        assertEquals(2, ((android.widget.Spinner) again.findViewById(R.id.route_form_how_spinner)).getSelectedItemPosition());
    }

    @Test
    public void theFormKeepsItsAddressesAcrossRotationAndTheUpButtonGoesHome() {
        ActivityController<RouteForm> controller = form(676460, 4612680);
        String to = ((EditText) controller.get().findViewById(R.id.editTextToAddress)).getText().toString();
        assertEquals("Plaza Aragón 8 (Zaragoza)", to);
        // recreate stands in for a rotation: the address text has to survive it through the
        // activity's saved state.
        controller.recreate();
        RouteForm form = controller.get();
        assertEquals(to, ((EditText) form.findViewById(R.id.editTextToAddress)).getText().toString());
        form.findViewById(R.id.routeForm_upButton).performClick();
        assertEquals(Welcome.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
    @Test
    public void theFavouriteButtonSavesTheRouteOnceAndTheDrawerOpensALine() throws Exception {
        RouteViewer viewer = calculateAndView(form(676460, 4612680).get());
        viewer.findViewById(R.id.viewer_route_add_to_favorites).performClick();
        AlertDialog name = Transit.latestAlert();
        // Accepts the name dialog as it opens; the button turning disabled is the sign the route
        // was saved, and the size check shows it was saved once.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Transit.waitFor(() -> !viewer.findViewById(R.id.viewer_route_add_to_favorites).isEnabled());
        RutometroApplication app = (RutometroApplication) viewer.getApplication();
        assertEquals(1, app.getFavoriteRoutes().size());

        ListView lines = viewer.findViewById(R.id.transportLines_list);
        // The lines drawer fills asynchronously, so the test waits for more than one item before
        // clicking position 1.
        Transit.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() > 1);
        shadowOf(lines).performItemClick(1);
        Transit.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        assertEquals(TransportLineViewer.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getTransportLine().getItems().size() > 0);
    }

    @Test
    public void rotationRestoresTheRouteWithoutAskingAgain() throws Exception {
        // This destination gives the no-route case, so the warnings dialog shows on the first
        // start and is dismissed before the rotation.
        RouteForm form = form(673000, 4590500).get();
        form.findViewById(R.id.route_form_calculate_text).performClick();
        Transit.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        ActivityController<RouteViewer> controller = Robolectric.buildActivity(RouteViewer.class, shadowOf(form).getNextStartedActivity()).setup();
        String warning = "\n" + form.getString(R.string.routeWarning_noRoute) + "\n\n" + form.getString(R.string.routeWarning_goalDistance) + "\n";
        Transit.waitForAlert(warning).dismiss();
        controller.recreate();
        RouteViewer viewer = controller.get();
        Transit.waitFor(() -> viewer.getMap().getLayerByName("routes") != null);
        // After recreation the routes layer comes back from the stored route, with two features,
        // and the warnings are not shown again.
        assertEquals(2, ((Vector) viewer.getMap().getLayerByName("routes")).getNumFeatures());
        assertNull(Transit.alert(warning));
    }

    @Test
    public void aViewerRecreatedWithoutARouteCloses() throws Exception {
        // Built with no intent while setUp has cleared the application's route, so the recreated
        // viewer has nothing to show and must finish.
        ActivityController<RouteViewer> controller = Robolectric.buildActivity(RouteViewer.class).setup();
        controller.recreate();
        assertTrue(controller.get().isFinishing());
    }

    /** A route reply with a walk, a take, a change and a get off, at known times. */
    private static final String REPLY = "{\"type\":\"FeatureCollection\",\"crs\":{\"type\":\"EPSG\",\"properties\":{\"code\":\"25830\"}},"
        + "\"properties\":{\"warnings\":[]},\"features\":["
        + f(0, "Point", "[674350,4612950]", "\"type\":\"start\",\"trType\":\"\"")
        + "," + f(1, "LineString", "[[674350,4612950],[674300,4612900]]", "\"type\":\"goto\",\"trType\":\"\",\"address\":\"Delicias\",\"length\":71,\"time\":58")
        + "," + f(2, "Point", "[674300,4612900]", "\"type\":\"take\",\"trType\":\"BUS\",\"line\":\"21\",\"post\":\"101\",\"direction\":\"Las Fuentes\","
            + "\"address\":\"Delicias\",\"time\":422,\"accTime\":480,\"passTime\":37500")
        + "," + f(3, "LineString", "[[674300,4612900],[676150,4613300]]", "\"type\":\"transport\",\"trType\":\"BUS\",\"line\":\"21\",\"direction\":\"Las Fuentes\"")
        + "," + f(4, "Point", "[676150,4613300]", "\"type\":\"change\",\"trType\":\"BUS\",\"line\":\"32\",\"oldLine\":\"21\",\"post\":\"104\","
            + "\"direction\":\"Actur\",\"address\":\"Plaza España\",\"time\":240,\"accTime\":1200,\"passTime\":38220")
        + "," + f(5, "Point", "[676600,4615600]", "\"type\":\"getoff\",\"trType\":\"BUS\",\"line\":\"32\",\"post\":\"201\",\"address\":\"Actur\",\"accTime\":1560")
        + "," + f(6, "Point", "[676620,4615620]", "\"type\":\"end\",\"trType\":\"\",\"accTime\":2310")
        + "]}";

    /**
     * Builds one GeoJSON Feature object as text; id goes first among the properties, followed by
     * the given properties fragment.
     */
    private static String f(int id, String type, String coordinates, String properties) {
        return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coordinates + "},"
            + "\"properties\":{\"id\":" + id + "," + properties + "}}";
    }

    private static String row(ListView list, int position, int id) {
        // Each row is inflated through the adapter with a null convertView, so no recycled row
        // state leaks between positions.
        View row = list.getAdapter().getView(position, null, list);
        View text = row.findViewById(id);
        // A row with no view of that id gives an empty string instead of failing.
        return text == null ? "" : ((android.widget.TextView) text).getText().toString();
    }

    @Test
    public void theStepsShowWalksWaitsPassTimesRidesAndTheTotal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        app.route.GeoJsonRoute route = new app.route.GeoJsonRoute(new app.route.GeoAddress("Madrid 120", 674350, 4612950),
                new app.route.GeoAddress("Pirineos 4", 676620, 4615620), java.util.Calendar.getInstance(), 1, java.util.Arrays.asList("WALK", "BUS"));
        // Parses REPLY directly into the route, so this test needs no server and RouteStages reads
        // the route from the application.
        route.parse(REPLY, context);
        ((RutometroApplication) context).setRoute(route);
        RouteStages stages = Robolectric.buildActivity(RouteStages.class).setup().get();
        ListView list = stages.findViewById(R.id.route_stages_list);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(row(list, i, R.id.route_stage_action)).append(" | ").append(row(list, i, R.id.route_stage_data)).append("\n");
        }
        String text = all.toString();
        // The expected figures agree with the reply's seconds: walk 71 m in 58 s shows "< 1 min";
        // passTime 37500 s is 10 h 25 min; ride 1200 - 480 = 720 s is 12 min; wait 240 s is 4 min;
        // ride 1560 - 1200 = 360 s is 6 min; total 2310 s is 38.5 min, shown as 39.
        assertTrue(text, text.contains("71 m, < 1 min"));
        assertTrue(text, text.contains("Coge el bus 21 | (101) Delicias\nDirección Las Fuentes\nPaso: 10:25\nViaje: 12 min"));
        assertTrue(text, text.contains("Cambia al bus 32 | (104) Plaza España\nDirección Actur\nEspera: 4 min\nViaje: 6 min"));
        assertTrue(text, text.contains("Bájate del bus 32 | (201) Actur"));
        assertTrue(text, text.contains("Tiempo total: 39 min"));

        // Counts the text lines before "Coge" and uses that count as the list position, which
        // matches the row only while every earlier row fills one line; two one-line rows before it
        // give position 2.
        int take = text.substring(0, text.indexOf("Coge")).split("\n").length;
        shadowOf(list).performItemClick(take);
        Intent times = shadowOf(stages).getNextStartedActivity();
        assertEquals(StopWaitTimes.class.getName(), times.getComponent().getClassName());
        assertEquals("101", times.getStringExtra(stages.getString(R.string.constant_stopWaitTimes_stopPost)));

        stages.findViewById(R.id.routeList_add_to_favorites).performClick();
        Transit.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The favourite button on the stages list must disable itself once the route is saved,
        // leaving one favourite.
        Transit.waitFor(() -> !stages.findViewById(R.id.routeList_add_to_favorites).isEnabled());
        assertEquals(1, ((RutometroApplication) context).getFavoriteRoutes().size());
    }
}
