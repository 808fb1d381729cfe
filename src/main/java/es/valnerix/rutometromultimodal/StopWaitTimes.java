/*
 * Shows live wait times for a stop. The activity reads the stop, line and transport type from its
 * launch intent, and startTimesLoad then runs a TimesFetcher thread behind a cancellable progress
 * dialog. The thread queries the server over HTTP, turns the JSON reply into StopTime arrays and
 * message strings kept in the activity's fields, and posts one result code to a DismissingHandler.
 * That handler closes the dialog and, only on a successful load, calls updateViews, which rebuilds
 * the two time lists and the message block from those fields. The refresh button repeats the whole
 * load, and the favorite button opens a dialog that saves the stop and then disables itself.
 */
package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.route.TransportStop;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopWaitTimes extends Activity {
	
	/**
	 * Extras from the launch intent; stopPost, lineName and transportType are passed to every
	 * fetch and to the favorite entry.
	 */
	String stopAddress;
	String stopPost;
	String transportType;
	String lineName;
	/**
	 * Written by TimesFetcher on its worker thread and read by updateViews after the LOADED
	 * message; null means the server sent an empty array, which hides the matching section.
	 */
	StopTime[] currentLineTimes;
	StopTime[] otherLinesTimes;
	/**
	 * Stop notices as HTML strings; null when the reply has no messages array.
	 */
	String[] stopMessages;
	TextView stopNameText;
	LinearLayout currentLineInfo;
	LinearLayout otherLinesInfo;
	LinearLayout messagesLayout;
	LinearLayout noTimesView;
	ListView currentLineList;
	ListView otherLinesList;
	ImageButton refreshButton;
	ImageButton favoriteButton;
	
	/**
	 * Background for each row's line-name box, chosen in onCreate from transportType; it stays 0
	 * when the type matches none of the three known types.
	 */
	int lineColor;
	
	RutometroApplication application;
	
	/**
	 * Progress dialog shown while times are loaded; cancelling it interrupts
	 * the TimesFetcher thread.
	 */
	ProgressDialog progressDialog; 
	
	/**
	 * Start the thread that loads list of current and other times.
	 */
	private void startTimesLoad(String stopPost, String lineName, String transportType) {
		// Each call builds a new dialog and a new thread, so a refresh replaces the progressDialog
		// reference; without a network only the error is shown and the current views stay as they
		// are.
		if (DialogHelper.isNetworkAvailable(this)) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.stopTimes_timesLoading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);

			// Start loading dialog
			final Handler msgHandler = new DismissingHandler(progressDialog,
					new DialogHelper.LineLoadCallback() {
						public void onLoaded() {
							updateViews();
						}
					});
			final TimesFetcher stFetcher = new TimesFetcher(this, msgHandler, stopPost, lineName, transportType);
			// Cancelling only sets the thread's interrupt flag; the fetcher checks it after the
			// HTTP call returns and again at the end, then reports INTERRUPTED so no views are
			// rebuilt.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stFetcher.interrupt();
				}
			});
			progressDialog.show();
			stFetcher.start();
		} else {
			DialogHelper.showNoConnectionError(this);
		}
	}

	/**
	 * Turns the fetcher's result code into UI work: it first closes the progress dialog, then runs
	 * the callback only for LOADED; DATA_ERROR, INTERRUPTED and any other code leave the previous
	 * views in place.
	 */
	private static class DismissingHandler extends Handler {

		/* malformed data error */
		static final int DATA_ERROR = -1;
		/* successful load of stops data */
		static final int LOADED = 0;
		/* load interrupted by user */
		static final int INTERRUPTED = 1;

		private ProgressDialog progressDialog;
		private DialogHelper.LineLoadCallback callback;

		public DismissingHandler(ProgressDialog progressDialog,
				DialogHelper.LineLoadCallback callback) {
			this.progressDialog = progressDialog;
			this.callback = callback;
		}

		@Override
		public void handleMessage(Message msg) {
			// Dismiss can fail when the dialog is no longer attached, for example after onPause;
			// the exception is swallowed so the result code is still handled.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// probably dialog was closed because activity was paused
			}
			switch (msg.what) {
			case DATA_ERROR:
				break;
			case LOADED:
				callback.onLoaded();
				break;
			case INTERRUPTED:
				break;
			}
		}
	}
	
	/**
	 * Sizes a list to its full content so it needs no scrolling of its own. Every row is produced
	 * through the adapter, reusing one view as convertView, measured with an unspecified height,
	 * and the heights are summed with the dividers between rows; for example three rows of 40 px
	 * with 1 px dividers give 40*3 + 1*2 = 122 px. A list without an adapter is left unchanged.
	 */
	public static void fitListToContent(ListView listView) {
	    Adapter adapter = listView.getAdapter();
	    if (adapter == null) return;

	    int listWidth = listView.getWidth();
	    
	    int widthSpec =
	        View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.UNSPECIFIED);
	    int totalHeight = 0;
	    View item = null;
	    for (int i = 0; i < adapter.getCount(); i++) {
	        item = adapter.getView(i, item, listView);
	        // Only the first row is given layout params; TimeListAdapter hands the same view back
	        // on later iterations, so those params stay on it.
	        if (i == 0) {
	          ViewGroup.LayoutParams params =
	            new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT);
	          item.setLayoutParams(params);
	        }
	        item.measure(widthSpec,
	            View.MeasureSpec.UNSPECIFIED);
	        totalHeight += item.getMeasuredHeight();
	    }

	    // The list's existing layout params are changed in place, so the list must already have
	    // params from its layout.
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight
	        + (listView.getDividerHeight() * (adapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
	
	/**
	 * Called when stop times data (current line and other lines times) is
	 * loaded.
	 */
	private void updateViews() {
		// If no times are available, show proper message instead of both
		// current line and other line advises.
		if (currentLineTimes == null && otherLinesTimes == null) {
			// The no-times notice depends only on the two time arrays; messages may still be shown
			// alongside it.
			noTimesView.setVisibility(View.VISIBLE);
		} else {
			noTimesView.setVisibility(View.GONE);
		}
		
		// Current line advises
		if (currentLineTimes == null) {
			currentLineInfo.setVisibility(View.GONE);
		} else {
			// Times current line
			TimeListAdapter adapter = new TimeListAdapter(this,
					R.id.stop_times_current_line_list, currentLineTimes, 
					R.layout.listitem_current_line_time);
			// A new adapter is set on every load so the list shows the latest array, and
			// fitListToContent then sizes it to that row count.
			currentLineList = (ListView) findViewById(R.id.stop_times_current_line_list);
			currentLineList.setAdapter(adapter);
			currentLineList.setFocusable(false);
			currentLineInfo.setVisibility(View.VISIBLE);
			
			fitListToContent(currentLineList);
		}

		// Other lines advises
		if (otherLinesTimes == null) {
			otherLinesInfo.setVisibility(View.GONE);
		} else {
			// Times other lines
			TimeListAdapter adapter = new TimeListAdapter(this,
					R.id.stop_times_other_lines_list, otherLinesTimes,
					R.layout.listitem_other_lines_time);
			otherLinesList = (ListView) findViewById(R.id.stop_times_other_lines_list);
			otherLinesList.setAdapter(adapter);
			otherLinesList.setFocusable(false);
			otherLinesInfo.setVisibility(View.VISIBLE);
			
			fitListToContent(otherLinesList);
		}
		
		// Messages
		if (stopMessages == null) {
			messagesLayout.setVisibility(View.GONE);
		} else {
			// Remove previously loaded messages
			messagesLayout.removeAllViews();
			
			// Add each message to layout
			for (int i = 0; i < stopMessages.length; i++) {
				// Each message gets its own inflated row and is rendered through Html.fromHtml, so
				// tags in the server text are displayed as formatting rather than literally.
				ViewGroup messageView = 
					(ViewGroup) getLayoutInflater().inflate(
						R.layout.listitem_stop_message, null);
				TextView messageText = (TextView) messageView.findViewById(R.id.stop_message);
				messageText.setText(Html.fromHtml(stopMessages[i]));
				messagesLayout.addView(messageView);
			}
			
			messagesLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts with every section hidden except the no-times notice, reads the intent extras, picks
	 * the line color and heading, wires the favorite and refresh buttons, and starts the first
	 * load. The transportType extra must be present, since it is dereferenced directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_wait_times_layout);
		
		stopNameText = (TextView) findViewById(R.id.stop_times_stop_name_text);
		currentLineInfo = (LinearLayout) findViewById(R.id.stop_times_current_line_info);
		currentLineInfo.setVisibility(View.GONE);
		otherLinesInfo = (LinearLayout) findViewById(R.id.stop_times_other_lines_info);
		otherLinesInfo.setVisibility(View.GONE);
		messagesLayout = (LinearLayout) findViewById(R.id.stop_times_messages);
		messagesLayout.setVisibility(View.GONE);
		noTimesView = (LinearLayout) findViewById(R.id.stop_times_no_times);
		noTimesView.setVisibility(View.VISIBLE);
		
		// Parse intent
		Intent i = getIntent();
		this.stopAddress = i.getStringExtra(getString(R.string.constant_stopWaitTimes_stopAddress));
		this.stopPost = i.getStringExtra(getString(R.string.constant_stopWaitTimes_stopPost));
		this.transportType = i.getStringExtra(getString(R.string.constant_stopWaitTimes_transportType));
		this.lineName = i.getStringExtra(getString(R.string.constant_stopWaitTimes_lineName));
		
		// Color for bus/tram/rural lines
		if (transportType.equals(getString(R.string.constant_transportType_bus))) {
			this.lineColor = Color.parseColor(getString(R.string.constant_color_TUZSA));
		} else if (transportType.equals(getString(R.string.constant_transportType_tram))) {
			this.lineColor = Color.parseColor(getString(R.string.constant_color_tram));
		} else if (transportType.equals(getString(R.string.constant_transportType_rural))) {
			this.lineColor = Color.parseColor(getString(R.string.constant_color_CTAZ));
		}

		// Without a line name we show the stop lines title.
		boolean showStopLinesTitle = true;
		// With a null or blank line name the other-lines heading is replaced by the stop-lines
		// text; a name of only spaces counts as blank after trim.
		if (lineName != null && !"".equals(lineName.trim())) {
			showStopLinesTitle = false;
		}
		
		if (showStopLinesTitle) {
			TextView otherLinesText = (TextView) findViewById(R.id.stop_times_other_lines_text);
			otherLinesText.setText(getString(R.string.stopTimes_stopLines));
		}
		
		// Fill basic fields
		stopNameText.setText("(" + stopPost + ") " + stopAddress);
		
		// Get access to favorites
		application = (RutometroApplication) getApplicationContext();
		
		// Set listener on favorites
		favoriteButton = (ImageButton) findViewById(R.id.stop_times_favorite_btn);
		// A stop already saved for this transport type gets a disabled button and no listener;
		// otherwise a click opens managed dialog 0, which onCreateDialog builds.
		if (application.hasFavoriteStop(stopPost, transportType)) {
			favoriteButton.setEnabled(false);
		} else {
			favoriteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(0);
				}
			});
		}

		// Set listener on refresh
		refreshButton = (ImageButton) findViewById(R.id.stop_times_refresh_btn);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startTimesLoad(stopPost, lineName, transportType);
			}
		});
		
		// Start loading data
		startTimesLoad(stopPost, lineName, transportType);
	}
	
	/**
	 * Builds the favorite-name dialog for id 0 only; any other id returns null. As a managed
	 * dialog it is created once per activity instance and reused on later showDialog calls, with
	 * the name field pre-filled from stopAddress.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			View layout = getLayoutInflater().inflate(R.layout.favorite_dialog,
					(ViewGroup) findViewById(R.id.layout_root));
			final EditText nameText = (EditText) layout
					.findViewById(R.id.name_text);
			nameText.setText(stopAddress);

			nameText.setSelectAllOnFocus(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.favoriteStopDialog_title));
			builder.setView(layout);
			builder.setPositiveButton(getString(R.string.formButton_ok),
					new DialogInterface.OnClickListener() {
						// Saves the stop under the name typed by the user and disables the button
						// so the same stop is not added again from this screen.
						public void onClick(DialogInterface dialog, int id) {
							TransportStop newStop = new TransportStop(transportType, stopPost, 
									stopAddress, nameText.getText().toString());
							application.addFavoriteStop(newStop);
							favoriteButton.setEnabled(false);
						}
					});
			builder.setNegativeButton(getString(R.string.formButton_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			builder.setCancelable(true);
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	/**
	 * The dialog is closed when the activity pauses, but the fetch thread keeps running and its
	 * result is still delivered to the handler.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Dismiss the progress dialog if it is still showing
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Encapsulates the wait time of a given line at the stop.
	 */
	class StopTime {
		
		/**
		 * Values are display-ready: time holds the text built by formatWaitTime, not raw minutes.
		 */
		private String lineName;
		private String time;
		private String direction;
		/**
		 * 0 or 1 from the server, defaulting to 0 when absent; TimeListAdapter also accepts -1,
		 * which leaves the icon untouched.
		 */
		private int accessibility;
		
		public StopTime(String lineName, String time, String direction, int accessibility) {
			this.lineName = lineName;
			this.time = time;
			this.direction = direction;
			this.accessibility = accessibility;
		}
		
		/**
		 * 
		 * @return 0: not accessible, 1: accessible.
		 */
		public int getAccessibility() {
			return accessibility;
		}
		
		public String getDirection() {
			return direction;
		}
		
		public String getLineName() {
			return lineName;
		}
		
		public String getTime() {
			return time;
		}
		
	}
	
	/**
	 * Custom adapter showing the wait times of a list of lines
	 * for the stop.
	 *
	 */
	class TimeListAdapter extends ArrayAdapter {

		/**
		 * times is indexed directly by position in getView; resourceId is only stored.
		 */
		Activity activity;
		int resourceId;
		StopTime[] times;
		int itemLayout;
		
		TimeListAdapter(Activity activity, int textViewResourceId, 
				StopTime[] times, int itemLayout) {
			// The array also goes to ArrayAdapter, which takes the row count from its length.
			super(activity, textViewResourceId, times);
			this.activity = activity;
			this.resourceId = textViewResourceId;
			this.times = times;
			this.itemLayout = itemLayout;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View row;
			// Recycled rows are refilled in full except the accessibility icon, which keeps its
			// previous state when the value is -1 or any other value besides 0 and 1.
			if (convertView == null) {
				row = inflater.inflate(itemLayout, null);
			} else {
				row = convertView;
			}
			
			View lineNameBox = row.findViewById(R.id.line_name);
			// Uses the enclosing activity's lineColor, so every row in both lists shares one
			// color.
			lineNameBox.setBackgroundColor(lineColor);
			
			TextView nameView = (TextView) row.findViewById(R.id.line_name_text);
			nameView.setText(this.times[position].getLineName());

			TextView timeView = (TextView) row.findViewById(R.id.line_time);
			timeView.setText(this.times[position].getTime());

			TextView dirView = (TextView) row.findViewById(R.id.line_direction);
			dirView.setText(this.times[position].getDirection());
			
			int accessibility = times[position].getAccessibility();
			View a;
			switch (accessibility) {
			case 0: 
				a = row.findViewById(R.id.iv_accessibility);
				a.setVisibility(View.INVISIBLE);
				break;
			case 1: 
				a = row.findViewById(R.id.iv_accessibility);
				a.setVisibility(View.VISIBLE);
				break;
			case -1: 
				break;
			}

			return row;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Rows are display-only: returning false for every position makes them unclickable.
			return false;
		}
		
	}
	
	/**
	 * Thread that loads data from server querying for the list of times
	 * for the current stop. It is designed to be able to be stopped by 
	 * sending an interrupt.
	 * 
	 */
	private class TimesFetcher extends Thread {
		
		Context context;
		/**
		 * Each run sends exactly one result code to this handler, whichever path it ends on.
		 */
		Handler handler;
		
		String stopPost;
		String lineName;
		String transportType;
		
		/**
		 * Format the text describing the wait time in function of the raw
		 * minutes time returned by server.
		 * 
		 * @param time Integer giving the wait time in minutes.
		 * @param detour 1 if the line is on a detour.
		 * @return String describing the wait time.
		 */
		private String formatWaitTime(int time, int detour) {
			// The detour flag overrides the time. Otherwise hours and minutes are joined using
			// unit words from string resources: 125 gives 2 hours 5 minutes, 61 gives 1 hour 1
			// minute, 60 gives 1 hour followed by a trailing space, and 0 gives the at-stop text.
			String result = new String();
			
			if (detour == 1) {
				// Special case of detours
				result = getString(R.string.stopTimes_detour);
			} else {
				// No detour, so render normal message.
				int hours = time / 60;
				int minutes = time % 60;
				
				// Add text describing hours information
				if (hours > 0) {
					if (hours == 1) {
						result = result + "1 " + getString(R.string.stopTimes_hour);
					} else { 
						result = result + hours + " " + getString(R.string.stopTimes_hours);
					}
					result = result + " ";
				}
				if (minutes == 0) {
					if (hours == 0) {
						// Replaces rather than appends; result is still empty here because hours
						// is 0.
						result = getString(R.string.stopTimes_atStop);
					}
					//else: only hours information
				} else if (minutes == 1) {
					result = result + "1 " + getString(R.string.stopTimes_minute);
				} else {
					result = result + minutes + " " + getString(R.string.stopTimes_minutes);
				}
			}

			return result;
		}
		
		/**
		 * @param jsonTimes Array of line times as returned by server.
		 * @return The parsed times, or null if the array is empty.
		 */
		private StopTime[] parseStopTimes(JSONArray jsonTimes) throws JSONException {
			// An empty array yields null rather than a zero-length array, which updateViews treats
			// as no data for that section. Name, time and direction are required: a missing one
			// throws JSONException up to run, which reports DATA_ERROR.
			StopTime[] stopTimes = null;
			
			int count = jsonTimes.length();
			if (count != 0) {
				stopTimes = new StopTime[count];
				for (int i = 0; i < count; i++) {
					// Get current JSONObject 
					JSONObject jsonStopTime = jsonTimes.getJSONObject(i);

					// Get name/value pairs on route time
					String lineName = jsonStopTime.getString(getString(
							R.string.constant_jsonStopTimes_name));
					int time = jsonStopTime.getInt(getString(
							R.string.constant_jsonStopTimes_time));
					String direction = jsonStopTime.getString(getString(
							R.string.constant_jsonStopTimes_direction));
					// Accessibility and detour are optional; a missing or non-integer value leaves
					// the default 0.
					int accessibility = 0;
					// Accessibility
					try {
						accessibility = jsonStopTime.getInt(getString(
								R.string.constant_jsonStopTimes_accessibility));
					} catch (JSONException je) {
						// Ignore exception: no accessibility
					}
					
					int detour = 0;
					// Detour flag
					try {
						detour = jsonStopTime.getInt(getString(
								R.string.constant_jsonStopTimes_detour));
					} catch (JSONException je) {
						// Ignore exception: no detours information
					}

					// Format wait time to properly show to user
					String formattedTime = formatWaitTime(time, detour);

					// Add new StopTime to the list
					StopTime stopTime = new StopTime(lineName, formattedTime,
							direction, accessibility);
					stopTimes[i] = stopTime;
				}
			} // count != 0
			
			return stopTimes;
		}

		public TimesFetcher(Context context, Handler msgHandler, 
				String stopPost, String lineName, String transportType) {
			this.context = context;
			this.handler = msgHandler;
			this.stopPost = stopPost;
			this.lineName = lineName;
			this.transportType = transportType;
			// Marked as a daemon so a pending request does not keep the VM from exiting.
			setDaemon(true);
		}
		
		public void run() {
			try {
				// The request URI is the configured endpoint plus stop, line, type and a fixed
				// sort parameter, with each value encoded by Uri.Builder.
				HttpClient client = DialogHelper.createHttpClient(context);
				Uri.Builder uri_builder = Uri.parse(
						getString(R.string.config_requestStopWaitTimes)).buildUpon();
				uri_builder.appendQueryParameter(
						getString(R.string.config_requestParamStop), this.stopPost);
				uri_builder.appendQueryParameter(
						getString(R.string.config_requestParamLine), this.lineName);
				uri_builder.appendQueryParameter(
						getString(R.string.config_requestParamType), this.transportType);
				uri_builder.appendQueryParameter(
						getString(R.string.config_requestParamSort),
						getString(R.string.config_requestParamSort_nameValue));
				String uri = uri_builder.build().toString();

				HttpGet get = new HttpGet(uri);
				HttpResponse response = client.execute(get);
				// Checked right after the blocking request returns; an interrupt that arrives
				// during the request takes effect only here.
				if (isInterrupted()) {
					handler.sendEmptyMessage(DismissingHandler.INTERRUPTED);
					return;
				}

				// If reply is OK
				if (response.getStatusLine().getStatusCode() == 200) {
					String s = EntityUtils.toString(response.getEntity());
					JSONObject json = new JSONObject(s);

					// Check server did not return any error
					boolean error = json.getBoolean(getString(
							R.string.constant_jsonStopTimes_error));
					if (error) {
						handler.sendEmptyMessage(DismissingHandler.DATA_ERROR);
						return;
					}
					
					// Times for current line
					JSONArray jsonTimes = json.getJSONArray(getString(
							R.string.constant_jsonStopTimes_currentLine));
					// Both arrays are required and are assigned in order. If the second is
					// missing, currentLineTimes already holds the new value, but the handler gets
					// DATA_ERROR and the views are not rebuilt.
					currentLineTimes = parseStopTimes(jsonTimes);
					
					// Times for other lines using the stop
					jsonTimes = json.getJSONArray(getString(
							R.string.constant_jsonStopTimes_otherLines));
					otherLinesTimes = parseStopTimes(jsonTimes);
					
					// Messages for the stop
					try {
						JSONArray messages = json.getJSONArray(getString(
								R.string.constant_jsonStopTimes_messages));
						if (messages != null) {
							int messageCount = messages.length();
							stopMessages = new String[messageCount];
							for (int i = 0; i < messageCount; i++) {
								stopMessages[i] = messages.getString(i);
							}
						}
					} catch (JSONException je) {
						stopMessages = null;
					}

				} else {
					handler.sendEmptyMessage(DismissingHandler.DATA_ERROR);
					return;
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(DismissingHandler.DATA_ERROR);
				return;
			}

			// A cancel that arrives during parsing is still honoured here: the fields are already
			// set, but INTERRUPTED skips updateViews.
			if (isInterrupted()) {
				handler.sendEmptyMessage(DismissingHandler.INTERRUPTED);
			} else {
				handler.sendEmptyMessage(DismissingHandler.LOADED);
			}
		}
		
	}

}
