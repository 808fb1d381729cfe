/*
 * Tests the address search form: a found address is offered in a dialog, returned to the caller
 * with its parts and coordinates, and listed again among recent addresses; a search ending after
 * the screen was recreated must pop no dialog; and an unknown address gets a no-results message.
 * Searches run on a thread of the form, so the tests poll with Transit.waitFor.
 */
package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddressFormTest {

    @Before
    public void startServer() throws Exception {
        Transit.start();
    }

    /**
     * Opens the form as a caller would, with the label and current content passed as extras whose
     * keys are resource strings, and setup() carries it through create, start and resume.
     */
    private static ActivityController<AddressForm> open() {
        android.content.Context any = org.robolectric.RuntimeEnvironment.getApplication();
        Intent intent = new Intent()
                .putExtra(any.getString(R.string.constant_addressForm_label), any.getString(R.string.route_form_from))
                .putExtra(any.getString(R.string.constant_addressForm_content), "");
        return Robolectric.buildActivity(AddressForm.class, intent).setup();
    }

    private static void search(AddressForm form, String words) {
        ((EditText) form.findViewById(R.id.address_form_editTextAddress)).setText(words);
        form.findViewById(R.id.address_form_search_button).performClick();
    }

    @Test
    public void aSearchedAddressIsPickedReturnedAndKeptAmongTheRecentOnes() throws Exception {
        ActivityController<AddressForm> controller = open();
        AddressForm form = controller.get();
        search(form, "Plaza España, 5");
        Transit.waitFor(() -> Transit.latestAlert() != null);
        AlertDialog results = Transit.latestAlert();
        assertEquals(1, results.getListView().getCount());
        assertEquals("Plaza España 5 (Zaragoza)", results.getListView().getItemAtPosition(0));
        results.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Transit.waitFor(form::isFinishing);
        ShadowActivity shadow = shadowOf(form);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The picked result comes back split: the way "Plaza" in its own extra and "España 5" in
        // the address extra.
        assertEquals("España 5", result.getStringExtra(form.getString(R.string.constant_addressForm_resultAddress)));
        assertEquals(676180.0, result.getDoubleExtra(form.getString(R.string.constant_addressForm_resultLongitude), 0), 0.01);
        controller.pause().stop().destroy();

        // A fresh form must list the address picked above as its single recent entry, and picking
        // it returns at once with no new search.
        AddressForm again = open().get();
        ListView recent = again.findViewById(R.id.address_form_address_list);
        assertEquals(1, recent.getCount());
        shadowOf(recent).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("Plaza", shadowOf(again).getResultIntent().getStringExtra(again.getString(R.string.constant_addressForm_resultWay)));
    }

    @Test
    public void aSearchEndingAfterARotationLeavesTheNewScreenAsItIs() throws Exception {
        ActivityController<AddressForm> controller = open();
        search(controller.get(), "Plaza España, 5");
        controller.recreate();
        // Waits until no thread whose class name ends with AddressForm$SearchThread is alive, so
        // the search begun before the recreate has ended.
        Transit.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("AddressForm$SearchThread")));
        // A condition already true, so the assertion follows one more call of Transit.waitFor
        // after the thread ended.
        Transit.waitFor(() -> true);
        // The old screen is gone and shows nothing; the new one has no dialog of its own.
        assertNull(Transit.latestAlert());
    }

    @Test
    public void aSearchWithoutResultsSaysSo() throws Exception {
        AddressForm form = open().get();
        search(form, "Calle Inexistente");
        Transit.waitForAlert(form.getString(R.string.addressForm_noResults));
    }
}
