/*
 * Lists the stops of the transport line held by the application and opens the wait-times screen
 * for a tapped stop. onCreate copies the line's RouteStop items into a LineStop array ordered by
 * each stop's order field. A circular line is shown as one list. Any other line is split at its
 * return index into an outbound array and a return array, each with its own StopListAdapter, and a
 * direction button swaps between them along with the start and end labels. The shared reversed
 * flag tells the click listener which array the tapped position refers to.
 */
package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.route.TransportLine;
import app.route.TransportLine.RouteItem;
import app.route.TransportLine.RouteStop;

public class TransportLineStops extends Activity {
	
	/**
	 * Line information to show stops
	 */
	TransportLine transportLine;
	
	RutometroApplication application;
	TextView lineNameText;
	TextView startText;
	TextView endText;
	RelativeLayout nameBox;
	ImageButton upButton;
	
	ImageButton changeDirButton;
	StopListAdapter startAdapter;
	StopListAdapter endAdapter;
	boolean reversed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_stops_list);
		
		application = (RutometroApplication) getApplicationContext();
		this.transportLine = application.getTransportLine();
		// With no loaded line or an empty item list there is nothing to show, so the activity
		// finishes; the return skips the rest of setup.
		if (transportLine == null || transportLine.getItems().size() == 0) {
			finish();
			return;
		}
		
		lineNameText = (TextView) findViewById(R.id.lineStops_lineName);
		startText = (TextView) findViewById(R.id.lineStops_start_text);
		endText = (TextView) findViewById(R.id.lineStops_end_text);

		lineNameText.setText(transportLine.getShortName());
		startText.setText(transportLine.getStart());
		// A line that starts and ends at the same place shows only one terminus.
		if (transportLine.getStart().equals(transportLine.getEnd())) {
			endText.setVisibility(View.GONE);
		} else {
			endText.setVisibility(View.VISIBLE);
			endText.setText(transportLine.getEnd());
		}
		
		// Set background color based on transport line type
		nameBox = (RelativeLayout) findViewById(R.id.lineStops_name_box);
		// Stays 0 for a transport type outside the three known ones.
		int lineColor = 0;
		if (transportLine.getTransportType().equals(getString(R.string.constant_transportType_bus))) {
			lineColor = Color.parseColor(getString(R.string.constant_color_TUZSA));
		} else if (transportLine.getTransportType().equals(getString(R.string.constant_transportType_rural))) {
			lineColor = Color.parseColor(getString(R.string.constant_color_CTAZ));
		} else if (transportLine.getTransportType().equals(getString(R.string.constant_transportType_tram))) {
			lineColor = Color.parseColor(getString(R.string.constant_color_tram));
		}
		nameBox.setBackgroundColor(lineColor);
		changeDirButton = (ImageButton) findViewById(R.id.lineStops_changeDir_button);
		
		// Event listener to go back to the Welcome activity.
		upButton = (ImageButton) findViewById(R.id.lineStops_upButton);
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent backHomeIntent = new Intent();
				// CLEAR_TOP brings back an existing Welcome instance and drops the activities
				// above it instead of stacking a new one.
				backHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				backHomeIntent.setClass(getBaseContext().getApplicationContext(), 
						Welcome.class);
				startActivity(backHomeIntent);
			}
		});
		
		// Extract stops from transportLine
		final ArrayList<RouteStop> stops = new ArrayList<RouteStop>();
		ArrayList<RouteItem> allItems = transportLine.getItems();
		// Route items mix stops with other entries; only RouteStop items become list rows.
		for (RouteItem item : allItems) {
			if (item instanceof RouteStop) {
				stops.add((RouteStop)item);
			}
		}

		LineStop[] lineStops = new LineStop[stops.size()];
		for (RouteStop stop : stops) {
			// Each stop is placed by its own order rather than its position among the items, so
			// orders must be distinct and run from 0 to the stop count minus one; an order outside
			// that range throws ArrayIndexOutOfBoundsException.
			lineStops[stop.order] = new LineStop(stop.name, stop.number);
		}
		
		final ListView listView = (ListView) findViewById(R.id.lineStops_list);
		if (transportLine.isCircular()) {
			changeDirButton.setVisibility(View.GONE);
			 
			StopListAdapter adapter = new StopListAdapter(this,
					R.id.lineStops_list, lineStops);
			listView.setAdapter(adapter);
			
			// Event listener selecting stop.
			final LineStop[] stopsRef = lineStops;
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView parent, View view, int pos,
						long id) {
					// The adapter shows lineStops unchanged, so pos maps straight into it; the
					// line's short name is passed so the wait-times screen queries times for this
					// line.
					if (DialogHelper.isNetworkAvailable(view.getContext())) {
						// Open activity to show times for the given stop
						LineStop selectedStop = stopsRef[pos];
						DialogHelper.openStopWaitTimes(view.getContext(),
								selectedStop.getAddress(),
								selectedStop.getPost(),
								transportLine.getShortName(),
								transportLine.getTransportType());
					} else {
						DialogHelper.showNoConnectionError(view.getContext());
					}
				}

			});
		} else {
			// Worked example with 10 stops, a return index of 6 and both ends closed: firstHalf
			// gets indices 0..6 (7 rows, the last being the first return stop), and secondHalf
			// gets 6..9 plus stop 0 (5 rows).
			int startCount = transportLine.getStartReturn();
			if (transportLine.isClosedEnd()) {
				// Add 1 more to be able to add ending to the listing and
				// allow "cutting" the list 
				startCount = startCount + 1;
			}
			
			final LineStop[] firstHalf = new LineStop[startCount];
			for (int i = 0; i < startCount; i++) {
				firstHalf[i] = lineStops[i];
			}
			int endCount = stops.size() - transportLine.getStartReturn();
			if (transportLine.isClosedStart()) {
				// Add 1 more to be able to add ending to the listing and
				// allow "cutting" the list
				endCount = endCount + 1;
			}
			final LineStop[] secondHalf = new LineStop[endCount];
			// Copies from the return index to the end; when the start is closed, the extra last
			// slot stays free for the assignment below.
			for (int i = transportLine.getStartReturn(); i < stops.size(); i++ ) {
				secondHalf[i - transportLine.getStartReturn()] = lineStops[i];
			}
			// The first stop is repeated at the end so the list begins and
			// ends at the same stop in the user interface.
			if (transportLine.isClosedStart()) {
				secondHalf[secondHalf.length-1] = lineStops[0]; 
			}
			
			startAdapter = new StopListAdapter(
					this, 
					R.id.lineStops_list, firstHalf);
			endAdapter = new StopListAdapter(
					this, 
					R.id.lineStops_list, secondHalf);
			
			reversed = false;
			listView.setAdapter(startAdapter);

			// Event listener changing direction.
			changeDirButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggling also swaps the terminus labels so the header always matches the
					// direction on screen.
					reversed = !reversed;
					if (reversed) {
						listView.setAdapter(endAdapter);
						startText.setText(transportLine.getEnd());
						endText.setText(transportLine.getStart());
					} else {
						listView.setAdapter(startAdapter);
						startText.setText(transportLine.getStart());						
						endText.setText(transportLine.getEnd());
					}
				}
				
			});
			
			// Event listener selecting stop.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				public void onItemClick(AdapterView parent,
						View view, int pos, long id) {
					if (DialogHelper.isNetworkAvailable(view.getContext())) {
						// Open activity to show times for the given stop
						LineStop selectedStop;
						// reversed selects the array behind the adapter currently shown, so pos
						// indexes the same rows the user sees.
						if (reversed) {
							selectedStop = secondHalf[pos];
						} else {
							selectedStop = firstHalf[pos];
						}
						DialogHelper.openStopWaitTimes(view.getContext(), 
								selectedStop.getAddress(), 
								selectedStop.getPost(),
								transportLine.getShortName(),
								transportLine.getTransportType());
					} else {
						DialogHelper.showNoConnectionError(view.getContext());
					}
				}
				
			});
		}
	}
	
	/**
	 * Row data: the stop's display name and its post identifier, kept as text.
	 */
	class LineStop {
		private String address;
		private String post;
		
		public LineStop(String address, String post) {
			this.address = address;
			this.post = post;
		}
		
		public String getAddress() {
			return address;
		}
		
		public String getPost() {
			return post;
		}
	}
	
	class StopListAdapter extends ArrayAdapter {
		
		Activity activity;
		int resourceId;
		LineStop[] stops;
		
		StopListAdapter(Activity activity, int textViewResourceId, 
				LineStop[] stops) {
			super(activity, textViewResourceId, stops);
			this.activity = activity;
			this.resourceId = textViewResourceId;
			this.stops = stops;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// A new row is inflated for every position; convertView is not reused.
			View row = inflater.inflate(R.layout.listitem_line_stop, null);
			String postAndName = new String();
			try {
				// Show post number only if it is a valid value.
				int post = Integer.parseInt(this.stops[position].getPost());
				if (post > 0) {
					postAndName = "(" + post + ") ";
				}
			} catch (NumberFormatException nfe) {}
			postAndName = postAndName + this.stops[position].getAddress();
			TextView nameView = (TextView) row.findViewById(R.id.line_stop_item);
			nameView.setText(postAndName);

			return row;
		}
		
	}

}
