package es.valnerix.rutometromultimodal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import server.TransitServer;

/** Test helpers: the transit stand-in server in-process, and waiting for the app's loader threads. */
final class Transit {

    private static TransitServer server;

    private Transit() {
    }

    /** Starts the stand-in server on the port the app's settings name, unless it runs already. */
    static synchronized void start() throws IOException {
        if (server == null) {
            try {
                server = TransitServer.start(TransitServer.DEFAULT_PORT);
            } catch (BindException alreadyRunning) {
                server = null;
            }
        }
    }

    static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until an alert dialog with that message is showing, and returns it. */
    static AlertDialog waitForAlert(String message) throws InterruptedException {
        waitFor(() -> alert(message) != null);
        return alert(message);
    }

    /** The showing alert dialog with that message, or null. */
    static AlertDialog alert(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The alert dialog shown last that is still showing, or null. */
    static AlertDialog latestAlert() {
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                latest = (AlertDialog) dialog;
            }
        }
        return latest;
    }
}
