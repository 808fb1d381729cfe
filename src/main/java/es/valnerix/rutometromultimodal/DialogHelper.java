/*
 * Static helpers for a transit app's screens: HTML-friendly text, clock and duration formatting,
 * connectivity checks, alert and choice dialogs, and background loads that report back through
 * Handler subclasses. Background loads follow one pattern: a cancelable ProgressDialog is shown, a
 * worker thread starts, and a handler on the creating thread reads the message code (0 success, -1
 * failure, 1 interrupted) to open a screen, call a callback or show an error. HttpGetThread stores
 * the body in WebRequestHandler through setResponse before it sends code 0, so the handler can
 * read it when the message arrives. Dialogs from showButtonDialog are tracked in the shared
 * currentDialog field, which dismissDialog and later calls check.
 */
package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import app.route.GeoJsonRoute;
import app.route.TransportLine;
import app.transit.net.LineDescriptionLoader;
import app.transit.net.RouteLoader;

/**
 * Utilidades para diálogos, conectividad y peticiones HTTP.
 */
public class DialogHelper {
    
	/**
	 * Contract WebRequestHandler uses to hand off results: parseResponse turns the stored body
	 * into JSON, onParsed receives that JSON with the request key, and isCancelled is asked
	 * afterwards.
	 */
	public interface WebRequestListener {
    	/**
    	 * Se invoca con la clave de la petición cuando ésta falla (código -1).
    	 */
		public abstract void onResponse(String response);
		/**
		 * A true result makes WebRequestHandler close its progress dialog after handling code 0 or
		 * -1.
		 */
		public abstract boolean isCancelled();
		public abstract void onParsed(JSONObject json, String key,
				boolean withTransformation);
		public abstract JSONObject parseResponse(Context context,
				String response, String title, boolean selectable,
				boolean navigable, Integer normalIcon, Integer selectedIcon,
				String iconPosition, ArrayList<Integer> zoomLevels,
				ArrayList<Integer> heights, ArrayList<Integer> selectedHeights,
				ArrayList<Integer> widths, ArrayList<Integer> selectedWidths);
    }
    
    /**
     * The dialog shown by showButtonDialog, kept so later calls can drop duplicates or close it;
     * set to null when one of its buttons is pressed or dismissDialog closes it.
     */
    private static AlertDialog currentDialog;
    
    /**
     * showButtonDialog always passes null as the result.
     */
    public interface ResultCallback {
        void onHandle(Object result);
    }
    
    /**
     * Convierte algunos caracteres especiales en html entities.
     * 
     * @param input el texto original
     * @return el texto adaptado a html
     */
    public static String toHtmlEntities(String input) {
        // A null input gives an empty string, so callers can concatenate the result without a null
        // check.
        if (input == null)
            return "";
        // Replacement order does not matter: the entities and "<br>" contain none of the
        // characters replaced later. Example: "¿Año?" becomes "&iquest;A&ntilde;o?".
        return input.replace("á", "&aacute;")
                .replace("é", "&eacute;")
                .replace("í", "&iacute;")
                .replace("ó", "&oacute;")
                .replace("ú", "&uacute;")
                .replace("Á", "&Aacute;")
                .replace("É", "&Eacute;")
                .replace("Í", "&Iacute;")
                .replace("Ó", "&Oacute;")
                .replace("Ú", "&Uacute;")
                .replace("ü", "&uuml;")
                .replace("Ü", "&Uuml;")
                .replace("ñ", "&ntilde;")
                .replace("Ñ", "&Ntilde;")
                .replace("ç", "&ccedil;")
                .replace("Ç", "&Ccedil;")
                .replace("à", "&agrave;")
                .replace("è", "&egrave;")
                .replace("ì", "&igrave;")
                .replace("ò", "&ograve;")
                .replace("ù", "&ugrave;")
                .replace("À", "&Agrave;")
                .replace("È", "&Egrave;")
                .replace("Ì", "&Igrave;")
                .replace("Ò", "&Ograve;")
                .replace("Ù", "&Ugrave;")
                .replace("â", "&acirc;")
                .replace("ê", "&ecirc;")
                .replace("î", "&icirc;")
                .replace("ô", "&ocirc;")
                .replace("û", "&ucirc;")
                .replace("Â", "&Acirc;")
                .replace("Ê", "&Ecirc;")
                .replace("Î", "&Icirc;")
                .replace("Ô", "&Ocirc;")
                .replace("Û", "&Ucirc;")
                .replace("¡", "&iexcl;")
                .replace("¿", "&iquest;")
                .replace("€", "&euro;")
                .replace("\\n", "<br>") // secuencias "\n" literales
                ;
    }
    
    /**
     * Each call builds a new client. The connection and socket timeouts come from string resources
     * holding seconds, multiplied by 1000 for milliseconds, so a value "10" gives 10000 ms. A
     * resource that is not an integer makes parseInt throw NumberFormatException.
     */
    public static HttpClient createHttpClient(Context context) {
		BasicHttpParams myHttpParams = new BasicHttpParams();
		HttpConnectionParams
				.setConnectionTimeout(
						myHttpParams,
						Integer.parseInt(context.getString(
								R.string.config_httpTimeoutConnection)) * 1000);
		HttpConnectionParams
				.setSoTimeout(
						myHttpParams,
						Integer.parseInt(context.getString(
								R.string.config_httpTimeoutSocket)) * 1000);

		return new DefaultHttpClient(myHttpParams);
	}
    
    /**
     * Turns a count of seconds into "HH:MM" on a 24-hour clock and drops leftover seconds. The
     * modulo wraps past midnight, so 90000 becomes 3600 and gives "01:00". For 45296 it computes
     * hours 12 and mins 34, giving "12:34". Each part is padded by hand to two digits.
     */
    public static String formatClock(int atime) {
		atime = atime % 86400;
		int hours = atime / 3600;
		int mins = atime % 3600 / 60;
		String time = "";
		if (hours < 10) {
			time += "0";
		}
		time += hours + ":";
		if (mins < 10) {
			time += "0";
		}
		time += mins;
		return time;
	}
	
	/**
	 * Formatea duración en tiempo (horas y minutos) eliminando los segundos -de
	 * forma aproximada-
	 * 
	 * @param duration duración en segundos
	 * @return cadena de tiempo formateado
	 */
	public static String formatDuration(int duration) {
		// The less-than sign is written as an HTML entity because the result goes into HTML text.
		if (duration < 60) {
			return "&lt; 1 min";
		}
		// Leftover seconds of 30 or more round the minutes up. Example: 3725 gives 1 h, 2 min and
		// 5 s, so "1 h 2 min"; 150 gives 2 min and 30 s, rounded to "3 min".
		int hours = duration / 3600;
		int mins = duration % 3600 / 60;
		if (duration % 3600 % 60 >= 30) {
			mins++;
		}

		// Zero parts are left out, so 7200 gives "2 h". trim removes the trailing space that each
		// part adds.
		String result = "";
		if (hours != 0) {
			result += hours + " h ";
		}
		if (mins != 0) {
			result += mins + " min ";
		}

		return result.trim();
	}
    
    /**
     * Returns the bus, tram and rural labels read from resources, in that order, as a new raw
     * list.
     */
    public static List getTransportTypes(Context context) {
    	
    	List transportTypes = new ArrayList();
		
		transportTypes.add(context.getString(R.string.constant_transportType_bus));
		transportTypes.add(context.getString(R.string.constant_transportType_tram));
		transportTypes.add(context.getString(R.string.constant_transportType_rural));
		
		return transportTypes;
    	
    }
    
    public static void dismissDialog(Context context, boolean anyContext) {
        // Nothing happens unless the tracked dialog is showing and, when anyContext is false,
        // belongs to exactly this context object: the one its themed context wraps.
        if (currentDialog != null && currentDialog.isShowing()) {
            if (((ContextWrapper) currentDialog.getContext()).getBaseContext() == context || anyContext) {
                // Clearing the field lets the next showButtonDialog call go ahead instead of
                // seeing a dialog that is gone.
                currentDialog.dismiss();
                currentDialog = null;
            }
        }
    }
    
    // estado de la conexión de red
    public static boolean isNetworkAvailable(Context context) {
		// getActiveNetworkInfo returns null when no network is active, hence the check. A network
		// that is still connecting counts as available.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}
    
    /**
     * Gets RouteLoader results on the thread that created it, because the no-argument Handler
     * constructor binds to that thread's Looper.
     */
    public static class RouteLoadHandler extends Handler {
		
		private Context context;
		private ProgressDialog dialog;

		public RouteLoadHandler(Context context, ProgressDialog dialog) {
			super();
			this.context = context;
			this.dialog = dialog;
		}

		public void handleMessage(Message msg) {
			// The progress dialog closes for every message, including codes other than 0 and -1.
			dialog.dismiss();
			switch (msg.what) {
			case 0:
				// Mostrar resultados
				Intent intent = new Intent();
				// The intent carries no route data. setClass uses the application context only to
				// name the component, and the passed context starts it. CLEAR_TOP brings an
				// existing RouteViewer to the front by finishing the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context.getApplicationContext(),
						RouteViewer.class);
				context.startActivity(intent);
				break;
			case -1:
				showDataLoadError(context);
				break;
			}
		}
		
	}
	
	/**
	 * Without a network only the no-connection alert appears and no thread starts. The dialog can
	 * be dismissed with back but not by touching outside it, and cancelling it interrupts the
	 * loader.
	 */
	public static void loadRoute(Context context, GeoJsonRoute route) {
		if (isNetworkAvailable(context)) {
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context
					.getString(R.string.routeViewer_routeLoading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			RouteLoadHandler routeLoadHandler = new RouteLoadHandler(context,
					progressDialog);
			final RouteLoader routeLoader = new RouteLoader(context,
					routeLoadHandler, route);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// interrupt only sets the thread's interrupt flag; how the loader
							// reacts is up to that thread.
							routeLoader.interrupt();
						}
					});
			progressDialog.show();
			routeLoader.start();
		} else {
			DialogHelper.showNoConnectionError(context);
		}
	}
	
	
    /**
     * Runs a GET on a daemon thread, so it does not keep the process alive. It sends code 0 after
     * storing the body, -1 for any status other than 200 or any exception, and 1 when it finds
     * itself interrupted.
     */
    public static class HttpGetThread extends Thread {
		
    	private Context context;
		private WebRequestHandler handler;
		private String url;

		public HttpGetThread(Context context, WebRequestHandler handler,
				String url) {
			super();
			this.context = context;
			this.handler = handler;
			this.url = url;
			this.setDaemon(true);
		}

		public void run() {
			try {
				HttpClient httpClient = createHttpClient(context);
				HttpResponse response = httpClient.execute(new HttpGet(url));
				// The flag is checked after execute returns, so a cancel during the request sends
				// code 1 and the handler skips parsing.
				if (this.isInterrupted()) {
					handler.sendEmptyMessage(1);
					return;
				}
				// Only exactly 200 counts as success; a 204 or 304 is reported as -1.
				if (response.getStatusLine().getStatusCode() != 200) {
					handler.sendEmptyMessage(-1);
				} else {
					String responseBody = EntityUtils.toString(response
							.getEntity());
					// The body must be stored before code 0 is sent, because the handler reads the
					// field when it processes that message.
					handler.setResponse(responseBody);
					// A second check catches an interrupt during the body read. The body is
					// already stored, but on code 1 the handler ignores it.
					if (this.isInterrupted()) {
						handler.sendEmptyMessage(1);
						return;
					}
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				// Timeouts from createHttpClient's settings and body read errors also end here as
				// -1.
				handler.sendEmptyMessage(-1);
			}
		}
    	
    }
    
    /**
     * Turns HttpGetThread's codes into WebRequestListener calls on the thread that created it, and
     * carries display options for parseResponse. Each constructor fills a subset of fields and the
     * rest keep their defaults: selectable true, navigable false, withTransformation false, and no
     * progress dialog, icons or size lists.
     */
    public static class WebRequestHandler extends Handler {
		
		private ProgressDialog progressDialog = null;
		private Context context;
    	private String key;
		private String query;
		/**
		 * Null until setResponse runs; code 0 parses whatever is stored here.
		 */
		private String response = null;
		private boolean selectable = true;
		private boolean navigable = false;
		private boolean withTransformation = false;
		private WebRequestListener listener;
		private Integer normalIcon = null;
		private Integer selectedIcon = null;
		private ArrayList heights = null;
		private ArrayList selectedHeights = null;
		private ArrayList widths = null;
		private ArrayList selectedWidths = null;
		private ArrayList zoomLevels = null;
		/**
		 * The list-taking constructors overwrite this default with whatever icon position they
		 * receive, null included.
		 */
		private String iconPosition = "CENTER";

		public void setResponse(String response) {
			this.response = response;
		}

		/**
		 * This constructor and the next five leave the icons, size lists and zoom levels null and
		 * keep iconPosition at its default.
		 */
		public WebRequestHandler(Context context, String key, String query,
				ProgressDialog progressDialog, WebRequestListener listener,
				boolean withTransformation) {
			super();
			this.context = context;
			this.progressDialog = progressDialog;
			this.key = key;
			this.query = query;
			this.listener = listener;
			this.withTransformation = withTransformation;
		}

		public WebRequestHandler(Context context, String key, String query,
				ProgressDialog progressDialog, WebRequestListener listener) {
			super();
			this.context = context;
			this.progressDialog = progressDialog;
			this.key = key;
			this.query = query;
			this.listener = listener;
		}

		public WebRequestHandler(Context context, String key, String query,
				ProgressDialog progressDialog, boolean selectable,
				boolean navigable, WebRequestListener listener) {
			super();
			this.context = context;
			this.progressDialog = progressDialog;
			this.key = key;
			this.query = query;
			this.selectable = selectable;
			this.navigable = navigable;
			this.listener = listener;
		}

		public WebRequestHandler(Context context, String key, String query,
				ProgressDialog progressDialog, boolean selectable,
				boolean navigable, WebRequestListener listener,
				boolean withTransformation) {
			super();
			this.context = context;
			this.progressDialog = progressDialog;
			this.key = key;
			this.query = query;
			this.selectable = selectable;
			this.navigable = navigable;
			this.listener = listener;
			this.withTransformation = withTransformation;
		}

		public WebRequestHandler(Context context, String key, String query,
				WebRequestListener listener) {
			super();
			this.context = context;
			this.key = key;
			this.query = query;
			this.listener = listener;
		}

		public WebRequestHandler(Context context, String key, String query,
				WebRequestListener listener, boolean withTransformation) {
			super();
			this.context = context;
			this.key = key;
			this.query = query;
			this.listener = listener;
			this.withTransformation = withTransformation;
		}

		public WebRequestHandler(Context context, String key, String query,
				boolean selectable, boolean navigable,
				WebRequestListener listener) {
			super();
			this.context = context;
			this.key = key;
			this.query = query;
			this.selectable = selectable;
			this.navigable = navigable;
			this.listener = listener;
		}

		/**
		 * This constructor and the next are the only ones that set icons, sizes and zoom levels.
		 * The lists are stored by reference, so the handler shares them with the caller.
		 */
		public WebRequestHandler(Context context, String key, String query,
				boolean selectable, boolean navigable,
				WebRequestListener listener, Integer normalIcon,
				Integer selectedIcon, String iconPosition, ArrayList<Integer> zoomLevels,
				ArrayList<Integer> heights, ArrayList<Integer> selectedHeights,
				ArrayList<Integer> widths, ArrayList<Integer> selectedWidths) {
			super();
			this.context = context;
			this.key = key;
			this.query = query;
			this.selectable = selectable;
			this.navigable = navigable;
			this.listener = listener;
			this.normalIcon = normalIcon;
			this.selectedIcon = selectedIcon;
			this.heights = heights;
			this.selectedHeights = selectedHeights;
			this.widths = widths;
			this.selectedWidths = selectedWidths;
			this.zoomLevels = zoomLevels;
			this.iconPosition = iconPosition;
		}

		/**
		 * Same fields as the previous constructor, plus a progress dialog, so the closing rule in
		 * handleMessage applies.
		 */
		public WebRequestHandler(Context context, String key, String query,
				boolean selectable, boolean navigable,
				WebRequestListener listener, Integer normalIcon,
				Integer selectedIcon, String iconPosition, ArrayList<Integer> zoomLevels,
				ArrayList<Integer> heights, ArrayList<Integer> selectedHeights,
				ArrayList<Integer> widths, ArrayList<Integer> selectedWidths,
				ProgressDialog progressDialog) {
			super();
			this.context = context;
			this.key = key;
			this.query = query;
			this.selectable = selectable;
			this.navigable = navigable;
			this.listener = listener;
			this.normalIcon = normalIcon;
			this.selectedIcon = selectedIcon;
			this.heights = heights;
			this.selectedHeights = selectedHeights;
			this.widths = widths;
			this.selectedWidths = selectedWidths;
			this.zoomLevels = zoomLevels;
			this.iconPosition = iconPosition;
			this.progressDialog = progressDialog;
		}

		public WebRequestHandler(Context context, String key, String query,
				boolean selectable, boolean navigable,
				WebRequestListener listener, boolean withTransformation) {
			super();
			this.context = context;
			this.key = key;
			this.query = query;
			this.selectable = selectable;
			this.navigable = navigable;
			this.listener = listener;
			this.withTransformation = withTransformation;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Arguments are passed by position: query goes in as title.
			case 0:
				// Mostrar resultados
				JSONObject json = listener.parseResponse(context, response,
						query, selectable, navigable, normalIcon, selectedIcon,
						iconPosition, zoomLevels, heights, selectedHeights, widths, selectedWidths);
				listener.onParsed(json, key, withTransformation);
				break;
			// -1 covers both a status other than 200 and any exception in HttpGetThread; no
			// parsing happens.
			case -1:
				listener.onResponse(key);
				break;
			case 1:
				// petición interrumpida
				return;
			}
			// The progress dialog closes only when the listener's isCancelled returns true. It
			// never closes after an interrupted request, because code 1 returns above.
			if (progressDialog != null && listener.isCancelled()) {
				progressDialog.dismiss();
			}
		}
		
	}
	
	/**
	 * The four values go in as extras keyed by string resources, so StopWaitTimes must read them
	 * with the same keys. Without a network it shows the no-connection alert and does not
	 * navigate.
	 */
	public static void openStopWaitTimes(Context context, String stopAddress, String stopPost, String lineName, String transportType) {

		if (isNetworkAvailable(context)) {
			// Ir a StopWaitTimes
			Intent intent = new Intent();
			intent.putExtra(
				context.getString(R.string.constant_stopWaitTimes_stopAddress),
				stopAddress);
			intent.putExtra(
				context.getString(R.string.constant_stopWaitTimes_stopPost),
				stopPost);
			intent.putExtra(
				context.getString(R.string.constant_stopWaitTimes_lineName),
				lineName);
			intent.putExtra(
				context.getString(R.string.constant_stopWaitTimes_transportType),
				transportType);
			intent.setClass(context, StopWaitTimes.class);
			context.startActivity(intent);
		} else {
			DialogHelper.showNoConnectionError(context);
		}
	}
    
    // funciones para mostrar dialogos modales con mensajes de alerta
    public static void showAlert(Context context, String title, String message) {
        // A null context returns silently. Any exception thrown while building or showing the
        // alert is caught and ignored, so in that case no alert appears.
        if (context == null)
            return;
        
        try {
    	                        	
            // These alerts are not stored in currentDialog, so they can stack on top of each other
            // and dismissDialog cannot close them.
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.formButton_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface,
                                int i) {
                            dialogInterface.dismiss();
                        }
                    });
            dialog.setCancelable(true);
            dialog.create();
            dialog.show();
        
        } catch (Exception e) {

        }
    }
    
    /**
     * Two-button form of showButtonDialog with no neutral button. The negative button appears only
     * when callbackNegative is non-null; text alone does not add it.
     */
    public static void showChoiceDialog(Context context, String title,
            String message, String buttonPositive, String buttonNegative,
            final ResultCallback callbackPositive,
            final ResultCallback callbackNegative) {
        if (context == null)
            return;

        DialogHelper.showButtonDialog(context, title, message, buttonPositive,
                buttonNegative, null, callbackPositive, callbackNegative, null);
    }
    
    // bastante más general con todo tipo de extras
    public static void showButtonDialog(Context context, String title,
            String message, String positiveButton, String negativeButton,
            String neutralButton, final ResultCallback positiveCallback,
            final ResultCallback negativeCallback,
            final ResultCallback neutralCallback) {

        // If a tracked dialog is showing for this same context, the call returns without showing
        // anything, so a second prompt on one screen is dropped. A dialog from another context is
        // closed and replaced.
        if (currentDialog != null && currentDialog.isShowing()) {
            if (((ContextWrapper) currentDialog.getContext()).getBaseContext() != context) {
                // dismiss dialogs in other contexts
                DialogHelper.dismissDialog(context, true);
            } else {
                return;
            }
        }
        
        if (context == null)
            return;

        // Nothing is shown when both title and message are null.
        if (title != null || message != null) {
                            
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            
            dialog.setTitle(title);
            dialog.setMessage(message);
            
            // A positive button is always added, with default OK text when none is given.
            dialog.setPositiveButton(positiveButton != null ? positiveButton
                    : context.getString(R.string.alert_dialog_button_ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (positiveCallback != null)
                                positiveCallback.onHandle(null);
                            // AlertDialog buttons also dismiss the dialog by default. Clearing the
                            // field lets the next call show a new one.
                            currentDialog = null;
                        }
                    });
            
            // funciones extra si se necesitan
            if (neutralButton != null) {
                dialog.setNeutralButton(neutralButton,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (neutralCallback != null)
                                    neutralCallback.onHandle(null);
                                currentDialog = null;
                            }
                        });
            }
            
            // The negative button depends only on the callback: with a null callback there is no
            // negative button, even if negativeButton text is given.
            if (negativeCallback != null) {

                dialog.setNegativeButton(
                        negativeButton != null ? negativeButton : context
                                .getString(R.string.alert_dialog_button_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                negativeCallback.onHandle(null);
                                currentDialog = null;
                            }
                        });
            }

            // show() builds, shows and returns the AlertDialog, which is recorded as the tracked
            // dialog.
            currentDialog = dialog.show();
            
            // Back-press cancellation also runs negativeCallback. It does not clear currentDialog,
            // but the dialog is no longer showing, so the isShowing check lets the next call
            // proceed.
            if (negativeCallback != null) {
                currentDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                negativeCallback.onHandle(null);
                            }
                        });
            }
            
            // Touches outside the dialog do not cancel it; back still does, since the builder is
            // cancelable by default.
            currentDialog.setCanceledOnTouchOutside(false);
        }

    }
    
    // funciones predefinidas para errores
    public static void showError(Context context, String message) {
        // All three error helpers delegate to showAlert, so their alerts are untracked and any
        // exception while showing is swallowed.
        DialogHelper.showAlert(context,
                context.getString(R.string.errorDialog_title), message);
    }
    
    public static void showDataLoadError(Context context) {
    	
    	DialogHelper.showAlert(context,
                context.getString(R.string.errorDialog_title),
                context.getString(R.string.errorDataLoad_msg));
    	
    }
    
    public static void showNoConnectionError(Context context) {
    	
    	DialogHelper.showAlert(context,
                context.getString(R.string.noConnDialog_title),
                context.getString(R.string.noConnDialog_msg));
    	
    }
	
	/**
	 * Called by LineLoadHandler only for code 0.
	 */
	public interface LineLoadCallback {
		public void onLoaded();
	}
	
	/**
	 * Same as RouteLoadHandler, except that success calls the caller's callback instead of opening
	 * a screen.
	 */
	public static class LineLoadHandler extends Handler {

		private Context context;
		private ProgressDialog dialog;
		private LineLoadCallback callback;

		public LineLoadHandler(Context context, ProgressDialog dialog,
				LineLoadCallback callback) {
			super();
			this.context = context;
			this.dialog = dialog;
			this.callback = callback;
		}

		public void handleMessage(Message msg) {
			// The dialog closes for every code before the branch.
			dialog.dismiss();
			switch (msg.what) {
			case 0:
				callback.onLoaded();
				break;
			case -1:
				DialogHelper.showDataLoadError(context);
				break;
			}
		}

	}

	/**
	 * Adaptador que agrupa las líneas por tipo (urbanas y rurales) con
	 * separadores en la lista.
	 */
	public static class LineListAdapter extends ArrayAdapter {
		/**
		 * Used to inflate rows and to read the separator and type labels.
		 */
		Activity activity;
		/**
		 * Private copy with placeholder entries inserted, so each index matches an adapter
		 * position.
		 */
		private List lines;
		private int layoutResId;
		private int separatorLayoutResId;
		/**
		 * Maps an adapter position to a separator title; positions missing here are line rows.
		 */
		private SparseArray separators;
		
		public TransportLine getLine(int index){
			return (TransportLine) lines.get(index);
		}

		/**
		 * Example: for lines [U1, U2, R1, R2], where R1 and R2 have the rural type, the list
		 * becomes [sep, U1, U2, sep, R1, R2], with separators at 0 and 3. Only the first rural
		 * line gets a separator. With no rural line there is only the urban header at 0.
		 */
		LineListAdapter(Activity activity, int resId, List<TransportLine> lines, int resIdRow) {
			super(activity, resId);
			this.activity = activity;
			this.layoutResId = resId;
			// Copying keeps the inserted placeholders out of the caller's list.
			this.lines = new ArrayList();
			this.lines.addAll(lines);
			this.separatorLayoutResId = resIdRow;
			this.separators = new SparseArray();

			// separador de líneas urbanas al principio
			TransportLine dummyLine = new TransportLine();
			// The same placeholder TransportLine fills every separator row, so lines and adapter
			// positions stay aligned. getLine on a separator position returns this placeholder.
			this.lines.add(0, dummyLine);
			separators.put(0, activity
					.getString(R.string.lineList_separator_urban));
			// The rural match trims and ignores case on both sides.
			String ruralType = activity
					.getString(R.string.constant_transportType_rural).trim();
			// separador de líneas rurales antes de la primera línea rural
			for (int position = 1; position < this.lines.size(); position++) {
				TransportLine line = (TransportLine) this.lines.get(position);
				// Null entries are skipped in the search but still added to the adapter.
				if (line != null) {
					String transportType = line.getTransportType();
					if (transportType != null
							&& transportType.trim().equalsIgnoreCase(ruralType)) {
						// The break is needed: the insert shifts R1 to the next index, so
						// continuing would find it again and insert another separator.
						this.lines.add(position, dummyLine);
						separators
								.put(position,
										activity.getString(R.string.lineList_separator_rural));
						break;
					}
				}
			}
			// Every entry is added, placeholders included, so the adapter's count equals
			// lines.size() and positions line up with the separator keys.
			Iterator iterator = this.lines.iterator();
			while (iterator.hasNext()) {
				TransportLine line = (TransportLine) iterator.next();
				add(line);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused only when its tag matches the kind needed, "TYPE" for
			// separators or "LINE" for lines; otherwise a new row is inflated.
			View row = convertView;
			LayoutInflater inflater = activity.getLayoutInflater();
			String sepName = (String) separators.get(position);

			if (sepName != null) {
				// es un separador
				if (row == null || !"TYPE".equals(row.getTag())) {
					row = inflater.inflate(this.separatorLayoutResId, null);
				}

				((TextView) row.findViewById(R.id.separator_text))
						.setText(sepName);

				row.setTag("TYPE");
			} else {
				if (row == null || !"LINE".equals(row.getTag())) {
					row = inflater.inflate(this.layoutResId, null);
				}
				row.setTag("LINE");

				TransportLine line = (TransportLine) this.lines.get(position);
				TextView lineName = (TextView) row
						.findViewById(R.id.lineList_lineName);
				TextView lineStart = (TextView) row
						.findViewById(R.id.lineList_lineStart);
				TextView lineEnd = (TextView) row
						.findViewById(R.id.lineList_lineEnd);
				// A long name takes two lines alone. If start equals end, one two-line label is
				// shown. Otherwise start and end each get one line. When longName is null,
				// getStart must be non-null.
				if (line.getLongName() != null) {
					lineEnd.setVisibility(View.GONE);
					lineStart.setMaxLines(2);
					lineStart.setText(line.getLongName());
				} else if (line.getStart().equals(line.getEnd())){
					lineEnd.setVisibility(View.GONE);
					lineStart.setMaxLines(2);
					lineStart.setText(line.getStart());
				} else {
					lineEnd.setVisibility(View.VISIBLE);
					lineStart.setMaxLines(1);
					lineStart.setText(line.getStart());
					lineEnd.setText(line.getEnd());
				}
				lineName.setText(line.getShortName());

				// The colour is chosen by an exact, case-sensitive match on the transport type,
				// which must be non-null here. An unmatched type leaves 0, a fully transparent
				// background.
				int lineColor = 0;
				if (line.getTransportType()
						.equals(activity.getString(R.string.constant_transportType_bus)))
					lineColor = Color.parseColor(activity.getString(R.string.constant_color_TUZSA));
				else if (line.getTransportType()
						.equals(activity.getString(R.string.constant_transportType_tram)))
					lineColor = Color.parseColor(activity.getString(R.string.constant_color_tram));
				else if (line.getTransportType()
						.equals(activity.getString(R.string.constant_transportType_rural)))
					lineColor = Color.parseColor(activity.getString(R.string.constant_color_CTAZ));

				((RelativeLayout) row.findViewById(R.id.lineList_lineName_box))
						.setBackgroundColor(lineColor);
			}
			return row;
		}

		/**
		 * Separator rows cannot be clicked or selected.
		 */
		public boolean isEnabled(int position) {
			return separators.get(position) == null;
		}

	}

	/**
	 * Same flow as loadRoute, but with LineDescriptionLoader and the line-loading message. On
	 * success LineLoadHandler calls the callback instead of starting an activity.
	 */
	public static void loadLine(Context context, TransportLine line,
			LineLoadCallback callback) {
		if (isNetworkAvailable(context)) {
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context
					.getString(R.string.lineViewer_lineLoading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			LineLoadHandler lineLoadHandler = new LineLoadHandler(context,
					progressDialog, callback);
			final LineDescriptionLoader lineLoader = new LineDescriptionLoader(
					context, lineLoadHandler, line);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling only interrupts the loader; if a message still arrives,
							// the handler dismisses the already-closed dialog again and acts on
							// the code.
							lineLoader.interrupt();
						}
					});
			progressDialog.show();
			lineLoader.start();
		} else {
			DialogHelper.showNoConnectionError(context);
		}
	}

}
