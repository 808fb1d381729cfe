/*
 * Robolectric tests of the transport-line screens, with the Transit fixture started before each
 * test: the drawer list of TransportLineViewer, then the description, map layers and stretch
 * stepping of a chosen line, then the stop lists of TransportLineStops. Before any test runs,
 * setup waits until the application holds the lines fetched by TransportLinesLoader. The helpers
 * open the viewer, click a list row and wait for the line's map layer before the tests assert
 * anything, because the loads end later than the calls that start them. The failure test stops the
 * fixture and restarts it in finally, so the tests that follow find it running.
 */
package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Vector;

import app.transit.net.TransportLinesLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransportLinesTest {

    private RutometroApplication app;

    @Before
    public void loadLines() throws Exception {
        // The fixture is started before the loader so the loader has something to fetch from, and
        // the wait blocks until the application's lines are set, which the drawer list and the
        // helpers depend on.
        Transit.start();
        app = (RutometroApplication) RuntimeEnvironment.getApplication();
        new TransportLinesLoader(app, new Handler()).start();
        Transit.waitFor(() -> app.getTransportLines() != null);
    }

    private TransportLineViewer viewerWithLine(int position) throws Exception {
        TransportLineViewer viewer = Robolectric.buildActivity(TransportLineViewer.class).setup().get();
        // The row is clicked only once the map reports ready.
        Transit.waitFor(() -> viewer.isMapReady());
        shadowOf((ListView) viewer.findViewById(R.id.transportLines_list)).performItemClick(position);
        // The transport_lines layer appearing marks the chosen line's load as finished, so callers
        // can read the description and the layers straight away.
        Transit.waitFor(() -> viewer.getMap().getLayerByName("transport_lines") != null);
        return viewer;
    }

    /**
     * The view under id must be a TextView, since the cast fails otherwise.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawerListsUrbanThenRuralLinesInTheirColours() throws Exception {
        TransportLineViewer viewer = Robolectric.buildActivity(TransportLineViewer.class).setup().get();
        SlidingDrawer drawer = viewer.findViewById(R.id.lineViewer_drawer);
        // The drawer must start open, showing the list without any user action.
        assertTrue(drawer.isOpened());
        ListView list = viewer.findViewById(R.id.transportLines_list);
        StringBuilder rows = new StringBuilder();
        // Each row is built fresh from the adapter. Header rows have no lineList_lineName, so a
        // missing name marks a header, and its separator text is put in brackets.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View name = row.findViewById(R.id.lineList_lineName);
            rows.append(name == null ? "[" + text(row, R.id.separator_text) + "]" : ((TextView) name).getText()).append(' ');
        }
        // There are seven rows: the headers sit at positions 0 and 5, urban and tram lines fill
        // positions 1 to 4, and the rural line is at position 6.
        assertEquals("[Bus urbano y tranvía] 21 32 35 L1 [Bus rural] 101 ", rows.toString());
        // Position 4 is L1, the tram row, so its name box must carry the colour parsed from the
        // tram colour resource string.
        View tram = list.getAdapter().getView(4, null, list).findViewById(R.id.lineList_lineName_box);
        assertEquals(android.graphics.Color.parseColor(viewer.getString(R.string.constant_color_tram)),
                ((ColorDrawable) tram.getBackground()).getColor());
    }

    @Test
    public void aChosenLineIsDescribedDrawnAndSteppedThroughToAStopsTimes() throws Exception {
        TransportLineViewer viewer = viewerWithLine(1);
        assertEquals("21", text(viewer.getWindow().getDecorView(), R.id.viewer_line_name));
        assertEquals("DELICIAS", text(viewer.getWindow().getDecorView(), R.id.viewer_line_start_text));
        assertEquals("LAS FUENTES", text(viewer.getWindow().getDecorView(), R.id.viewer_line_end_text));
        Map map = viewer.getMap();
        Vector line = (Vector) map.getLayerByName("transport_lines");
        // 12 stops, and 6 stretches each way
        assertEquals(24, line.getNumFeatures());
        // The publictransport layer is awaited on its own before stepping through stretches.
        Transit.waitFor(() -> map.getLayerByName("publictransport") != null);

        // The next-stretch button adds a map tip as the map's last child. The tip's tag is the
        // Feature it points at, and that feature must come out selected.
        viewer.findViewById(R.id.btn_next_stretch).performClick();
        View tip = map.getChildAt(map.getChildCount() - 1);
        assertTrue(((Feature) tip.getTag()).isSelected());
        // Tapping the tip opens StopWaitTimes with the line name under the key held in the
        // resource string. getNextStartedActivity consumes the intent, so each later check sees
        // only what its own click started.
        Transit.tap(tip.findViewById(R.id.maptip_container));
        Intent times = shadowOf(viewer).getNextStartedActivity();
        assertEquals(StopWaitTimes.class.getName(), times.getComponent().getClassName());
        assertEquals("21", times.getStringExtra(viewer.getString(R.string.constant_stopWaitTimes_lineName)));

        // The stops button opens TransportLineStops, and the up button returns to Welcome.
        viewer.findViewById(R.id.lineStops_button).performClick();
        assertEquals(TransportLineStops.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        viewer.findViewById(R.id.lineViewer_upButton).performClick();
        assertEquals(Welcome.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailingDescriptionLoadShowsTheLoadError() throws Exception {
        TransportLineViewer viewer = Robolectric.buildActivity(TransportLineViewer.class).setup().get();
        Transit.waitFor(() -> viewer.isMapReady());
        Transit.stop();
        try {
            shadowOf((ListView) viewer.findViewById(R.id.transportLines_list)).performItemClick(2);
            Transit.waitForAlert(viewer.getString(R.string.errorDataLoad_msg));
        } finally {
            // The fixture is restarted even when the wait for the alert throws.
            Transit.start();
        }
    }

    /**
     * buildActivity gets no intent here, so the stops screen shows whichever line was chosen in
     * the viewer just opened.
     */
    private TransportLineStops stopsOf(int position) throws Exception {
        viewerWithLine(position);
        return Robolectric.buildActivity(TransportLineStops.class).setup().get();
    }

    /**
     * Each row's line_stop_item text has its newlines turned into spaces and is followed by " | ".
     * A list that ends with stop X therefore yields a string ending in "X | ".
     */
    private static String stops(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(text(list.getAdapter().getView(i, null, list), R.id.line_stop_item).replace('\n', ' ')).append(" | ");
        }
        return all.toString();
    }

    @Test
    public void aLineWithTwoDirectionsListsEachClosedAtItsEnds() throws Exception {
        TransportLineStops screen = stopsOf(1);
        ListView list = screen.findViewById(R.id.lineStops_list);
        String outbound = stops(list);
        assertTrue(outbound, outbound.startsWith("(101) Delicias | (102) Avenida Madrid"));
        assertTrue(outbound, outbound.endsWith("(106) Plaza Aragón | (107) Las Fuentes | "));
        assertEquals(7, list.getAdapter().getCount());
        // The direction button refills the same ListView, so list is read again without a new
        // lookup.
        screen.findViewById(R.id.lineStops_changeDir_button).performClick();
        String back = stops(list);
        assertTrue(back, back.startsWith("(107) Las Fuentes | (108) Plaza Aragón"));
        assertTrue(back, back.endsWith("(112) Avenida Madrid | (101) Delicias | "));
        assertEquals(7, list.getAdapter().getCount());

        // Row 0 of the return direction is stop 107, and its post and line name go to
        // StopWaitTimes.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent times = shadowOf(screen).getNextStartedActivity();
        assertEquals("107", times.getStringExtra(screen.getString(R.string.constant_stopWaitTimes_stopPost)));
        assertEquals("21", times.getStringExtra(screen.getString(R.string.constant_stopWaitTimes_lineName)));
    }

    @Test
    public void aCircularLineHasOneListAndNoDirectionButton() throws Exception {
        TransportLineStops screen = stopsOf(3);
        ListView list = screen.findViewById(R.id.lineStops_list);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.lineStops_changeDir_button).getVisibility());
        // Row 1 of that list is stop post 203.
        shadowOf(list).performItemClick(1);
        Intent times = shadowOf(screen).getNextStartedActivity();
        assertEquals("203", times.getStringExtra(screen.getString(R.string.constant_stopWaitTimes_stopPost)));
        assertEquals("35", times.getStringExtra(screen.getString(R.string.constant_stopWaitTimes_lineName)));
    }
}
