/*
 * Robolectric tests of the Welcome launcher screen, with the Transit fixture started before each
 * test. They cover: loading the lines and showing the incidents dialog, which stays closed after
 * it is accepted; replacing the stored incidents when a load returns none; the screen each button
 * opens; and the error dialogs when the server is down or there is no network. The open helper
 * builds and sets up the activity and keeps its controller, so a test can pause and resume it. The
 * nextStarted helper turns the next started intent into a class name. Tests that stop the fixture
 * restart it in finally.
 */
package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.route.RoadIncident;
import app.transit.net.PublicTransportLoader;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * The controller is kept so a test can drive the activity's lifecycle after setup.
     */
    private ActivityController<Welcome> controller;
    private Welcome welcome;

    @Before
    public void startServer() throws Exception {
        Transit.start();
    }

    private void open() {
        controller = Robolectric.buildActivity(Welcome.class).setup();
        welcome = controller.get();
    }

    /**
     * Consumes the next started intent and gives null when nothing was started.
     */
    private String nextStarted() {
        android.content.Intent intent = shadowOf(welcome).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void startLoadsLinesAndShowsTheIncidentsOnce() throws Exception {
        open();
        RutometroApplication app = (RutometroApplication) welcome.getApplication();
        // The wait covers both the lines and the static eventsDialog being shown. Five lines are
        // expected: 21, 32, 35, L1 and 101.
        Transit.waitFor(() -> app.getTransportLines() != null && Welcome.eventsDialog != null && Welcome.eventsDialog.isShowing());
        assertEquals(5, app.getTransportLines().size());

        AlertDialog dialog = Welcome.eventsDialog;
        ListView list = dialog.getListView();
        // Two incidents come back, and the first row is checked field by field.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Desvío de la línea 35", text(row, R.id.tv_title));
        assertEquals("Dirección: Plaza Paraíso", text(row, R.id.tv_address));
        // Only the endings of these fields are checked, so any text the row puts before the value
        // is allowed.
        assertTrue(text(row, R.id.tv_stretch).endsWith("Entre Gran Vía y Plaza Aragón"));
        assertTrue(text(row, R.id.tv_start_date).endsWith("2026-01-01"));
        assertTrue(text(row, R.id.tv_end_date).endsWith("2099-12-31"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_comments).getVisibility());

        // Accepted once, it does not come back when the screen resumes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pause and then resume run the activity's lifecycle again. The dialog must still be
        // closed afterwards.
        controller.pause().resume();
        Transit.waitFor(() -> true);
        assertTrue(!Welcome.eventsDialog.isShowing());
    }

    @Test
    public void aLoadWithNoIncidentsReplacesTheStoredOnes() throws Exception {
        RutometroApplication app = (RutometroApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // The stored incidents start non-empty, with one blank RoadIncident. List.of is wrapped in
        // an ArrayList so the stored list is mutable.
        app.setTransportEvents(new ArrayList<>(List.of(new RoadIncident())));
        // Stopping the fixture frees TransitServer.DEFAULT_PORT for a local server that answers
        // every path with an empty FeatureCollection.
        Transit.stop();
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", TransitServer.DEFAULT_PORT), 0);
        none.createContext("/", exchange -> {
            byte[] body = "{\"type\":\"FeatureCollection\",\"features\":[]}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        none.start();
        try {
            // run() is called directly rather than start(), so the load finishes on this thread
            // before the assertion. The stored list must be the new empty one, not the old one
            // kept.
            new PublicTransportLoader(app, new Handler(Looper.getMainLooper())).run();
            assertTrue(app.getTransportEvents().isEmpty());
        } finally {
            // stop(0) closes the local server at once, so the fixture can take the port back.
            none.stop(0);
            Transit.start();
        }
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        open();
        RutometroApplication app = (RutometroApplication) welcome.getApplication();
        Transit.waitFor(() -> app.getTransportLines() != null);
        // The two arrays are paired by index: button i must open screens[i], so bottom_bar must
        // open About.
        int[] buttons = {R.id.routeForm_button, R.id.favorites_button, R.id.stop_times_button, R.id.close_stops_button,
                         R.id.bottom_bar, R.id.lineViewer_button};
        Class<?>[] screens = {RouteForm.class, Favorites.class, StopTimesForm.class, CloseStopsViewer.class,
                              About.class, TransportLineViewer.class};
        for (int i = 0; i < buttons.length; i++) {
            welcome.findViewById(buttons[i]).performClick();
            int button = i;
            // peekNextStartedActivity waits without consuming the intent, which leaves it for
            // nextStarted to read.
            Transit.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
            assertEquals(screens[button].getName(), nextStarted());
        }
    }

    @Test
    public void linesButtonShowsTheLoadErrorWhenTheServerIsDown() throws Exception {
        Transit.stop();
        try {
            open();
            welcome.findViewById(R.id.lineViewer_button).performClick();
            Transit.waitForAlert(welcome.getString(R.string.errorDataLoad_msg));
            // After the load error, no screen may have been started.
            assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        } finally {
            Transit.start();
        }
    }

    @Test
    public void withoutNetworkTheLinesButtonSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the lines button must show the no-connection message
        // instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        welcome.findViewById(R.id.lineViewer_button).performClick();
        Transit.waitForAlert(welcome.getString(R.string.noConnDialog_msg));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
