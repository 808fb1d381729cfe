/*
 * Checks the stop-times search form and the StopWaitTimes screen against the local transit server.
 * The helper searched, and the QR test, drive StopTimesForm until it starts StopWaitTimes, then
 * read the extras it passes. The helper times instead builds StopWaitTimes straight from an intent
 * and waits for its progress dialog to close before the lists are read. Favourites are checked on
 * the application afterwards.
 */
package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopTimesTest {

    private Context context;

    @Before
    public void startServer() throws Exception {
        Transit.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Types the number, picks the transport-type radio button, presses search and waits until the
     * form has started an activity, which it returns after taking it from the shadow.
     */
    private Intent searched(String number, int typeButton) throws Exception {
        StopTimesForm form = Robolectric.buildActivity(StopTimesForm.class).setup().get();
        ((EditText) form.findViewById(R.id.editTextPostNumber)).setText(number);
        form.findViewById(typeButton).performClick();
        form.findViewById(R.id.post_number_button).performClick();
        Transit.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        return shadowOf(form).getNextStartedActivity();
    }

    private String extra(Intent intent, int key) {
        return intent.getStringExtra(context.getString(key));
    }

    @Test
    public void aStopNumberOpensItsTimesWithItsName() throws Exception {
        // radioButtonTV is the button that sends "TRAM" as the transport type, as the last assert
        // here shows.
        Intent times = searched("1304", R.id.radioButtonTV);
        assertEquals(StopWaitTimes.class.getName(), times.getComponent().getClassName());
        assertEquals("Plaza España", extra(times, R.string.constant_stopWaitTimes_stopAddress));
        assertEquals("1304", extra(times, R.string.constant_stopWaitTimes_stopPost));
        assertEquals("TRAM", extra(times, R.string.constant_stopWaitTimes_transportType));
        // An unknown stop still opens, without a name.
        assertEquals("", extra(searched("999", R.id.radioButtonBU), R.string.constant_stopWaitTimes_stopAddress));
    }

    @Test
    public void aZeroOrNonNumericNumberIsRefused() throws Exception {
        // "0" and "12a" both have to be refused with the same message dialog.
        for (String number : new String[] {"0", "12a"}) {
            StopTimesForm form = Robolectric.buildActivity(StopTimesForm.class).setup().get();
            ((EditText) form.findViewById(R.id.editTextPostNumber)).setText(number);
            form.findViewById(R.id.post_number_button).performClick();
            // Each refusal is dismissed, because alert() matches any showing dialog with that
            // message and would otherwise find the previous form's dialog.
            Transit.waitForAlert(form.getString(R.string.post_number_dialogMsg)).dismiss();
        }
    }

    @Test
    public void aScannedBusStopCodeOpensItsTimesAndAnyOtherCodeIsInvalid() throws Exception {
        // Camera permission is granted first so the scan button launches the capture activity
        // straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StopTimesForm form = Robolectric.buildActivity(StopTimesForm.class).setup().get();
        form.findViewById(R.id.scanQR_button).performClick();
        Intent scan = shadowOf(form).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // The stop number is taken from the poste query parameter, so this URL must open the times
        // for "105".
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://example.org/Tiempos-Bus?poste=105&v=1"));
        Transit.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent times = shadowOf(form).getNextStartedActivity();
        assertEquals("105", extra(times, R.string.constant_stopWaitTimes_stopPost));
        assertEquals("Paseo Independencia", extra(times, R.string.constant_stopWaitTimes_stopAddress));

        form.findViewById(R.id.scanQR_button).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://www.example.org/"));
        Transit.waitForAlert(form.getString(R.string.scan_qr_invalid_code));
    }

    /**
     * Fills the four extras the screen reads, then waits until a progress dialog has appeared and
     * closed, meaning the first load has finished.
     */
    private StopWaitTimes times(String post, String line, String type) throws Exception {
        Intent intent = new Intent(context, StopWaitTimes.class)
                .putExtra(context.getString(R.string.constant_stopWaitTimes_stopAddress), "Plaza España")
                .putExtra(context.getString(R.string.constant_stopWaitTimes_stopPost), post)
                .putExtra(context.getString(R.string.constant_stopWaitTimes_lineName), line)
                .putExtra(context.getString(R.string.constant_stopWaitTimes_transportType), type);
        StopWaitTimes screen = Robolectric.buildActivity(StopWaitTimes.class, intent).setup().get();
        Transit.waitFor(() -> org.robolectric.shadows.ShadowProgressDialog.getLatestDialog() != null
                && !org.robolectric.shadows.ShadowProgressDialog.getLatestDialog().isShowing());
        return screen;
    }

    /**
     * Joins every row as "name direction | ", so a whole list can be compared in one assert.
     */
    private static String rows(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            all.append(((TextView) row.findViewById(R.id.line_name_text)).getText()).append(' ')
               .append(((TextView) row.findViewById(R.id.line_direction)).getText()).append(" | ");
        }
        return all.toString();
    }

    @Test
    public void theTimesOfTheAskedLineComeFirstThenTheOthersAndTheMessages() throws Exception {
        StopWaitTimes screen = times("0104", "21", "BUS");
        // The title joins the post in brackets with the address from the intent, keeping the
        // leading zero of "0104".
        assertEquals("(0104) Plaza España", ((TextView) screen.findViewById(R.id.stop_times_stop_name_text)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.stop_times_no_times).getVisibility());
        assertEquals("21 Las Fuentes | ", rows(screen.findViewById(R.id.stop_times_current_line_list)));
        assertEquals("32 Actur | 35 Plaza España | ", rows(screen.findViewById(R.id.stop_times_other_lines_list)));
        ViewGroup messages = screen.findViewById(R.id.stop_times_messages);
        assertEquals(1, messages.getChildCount());
        assertTrue(((TextView) messages.getChildAt(0).findViewById(R.id.stop_message)).getText().toString().startsWith("Desvío de la línea 35"));

        screen.findViewById(R.id.stop_times_refresh_btn).performClick();
        // Refresh runs the load again, and the wait is for its progress dialog to close before the
        // list is checked once more.
        Transit.waitFor(() -> !org.robolectric.shadows.ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals("21 Las Fuentes | ", rows(screen.findViewById(R.id.stop_times_current_line_list)));
    }

    @Test
    public void anUnknownStopShowsNoTimes() throws Exception {
        // An empty line name with an unknown stop must show the no-times view and hide the
        // other-lines info.
        StopWaitTimes screen = times("999", "", "BUS");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop_times_no_times).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.stop_times_other_lines_info).getVisibility());
    }

    @Test
    public void aStopSavedAsFavouriteCannotBeSavedAgain() throws Exception {
        StopWaitTimes screen = times("1304", "", "TRAM");
        screen.findViewById(R.id.stop_times_favorite_btn).performClick();
        AlertDialog name = Transit.latestAlert();
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper once so the save queued by the name dialog completes.
        Transit.waitFor(() -> true);
        assertTrue(((RutometroApplication) context).hasFavoriteStop("1304", "TRAM"));
        // A second screen for the same post and type must open with the favourite button disabled.
        assertFalse(times("1304", "", "TRAM").findViewById(R.id.stop_times_favorite_btn).isEnabled());
    }
}
