package es.valnerix.rutometromultimodal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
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

    /** Location granted and the GPS provider on, as a device with location enabled. */
    static void enableLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A precise, fresh GPS fix from the device's location manager. */
    static void fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    static void touch(View view, float x, float y, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger put down on the view and lifted. */
    static void tap(View view) {
        touch(view, 1, 1, MotionEvent.ACTION_DOWN);
        touch(view, 1, 1, MotionEvent.ACTION_UP);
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
