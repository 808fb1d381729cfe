package es.valnerix.rutometromultimodal;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: Robolectric builds RutometroApplication and the launcher
 * activity Welcome, and this prints what its screen shows, with the incidents dialog on top.
 * Not a test (surefire's default names leave it out); the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeLauncher {

    @Test
    public void launch() throws Exception {
        Transit.start();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Transit.waitFor(() -> Welcome.eventsDialog != null && Welcome.eventsDialog.isShowing());
        System.out.println("== " + welcome.getString(R.string.app_name));
        print(welcome.getWindow().getDecorView(), "");
        AlertDialog dialog = Welcome.eventsDialog;
        System.out.println("== Dialog: " + welcome.getString(R.string.affections_title));
        ListAdapter events = dialog.getListView().getAdapter();
        for (int i = 0; i < events.getCount(); i++) {
            print(events.getView(i, null, dialog.getListView()), "  ");
            System.out.println();
        }
        System.out.println("  Button: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "Button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
