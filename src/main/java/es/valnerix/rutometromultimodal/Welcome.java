/*
 * Welcome is the main menu activity. On creation it starts background loaders for transport lines
 * and network events when the application object lacks them, and it wires each button to its
 * screen. TransportLoadHandler receives the lines result and EventsHandler receives the events
 * result; in both, what 0 means success. The static flags linesLoaded and lineViewerPending
 * connect a line viewer tap made during loading to the load that finishes later. The events dialog
 * sets the application's route-selected flag on OK or cancel, onResume shows the events again
 * until that flag is set, and a back press clears both.
 */
package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.route.RoadIncident;
import app.transit.net.PublicTransportLoader;
import app.transit.net.TransportLinesLoader;

import java.util.List;

/**
 * Main choice screen
 *
 */
public class Welcome extends Activity {
	//loads transport data 
	static TransportLinesLoader linesLoader;
	/**
	 * Set only when the application has no events yet, so it can stay null for the whole life of
	 * the activity.
	 */
	static PublicTransportLoader eventsLoader;
	/**
	 * Set to true only by a successful lines load and never reset in this class. After that, every
	 * line viewer tap opens the viewer directly, in any Welcome instance in the process.
	 */
	static boolean linesLoaded;
	/**
	 * Records that the user tapped the line viewer before the data was ready. It is cleared when
	 * the load succeeds or fails, or when the progress dialog is cancelled, so a result that
	 * arrives later does not open the viewer.
	 */
	static boolean lineViewerPending;
	ProgressDialog progressDialog;
	//displays stuff while loading
	TransportLoadHandler loadHandler;
	/**
	 * Gets its context and progress dialog through the constructor rather than from an outer
	 * instance. Any what value other than 0 is treated as a load error.
	 */
	private static class TransportLoadHandler extends Handler {
		private Context context;
		private ProgressDialog progressDialog;
		
		public TransportLoadHandler (Context context, ProgressDialog progressDialog) {
			this.context = context;
			this.progressDialog = progressDialog;
		}
		
		@Override
		public void handleMessage (Message msg) {
			if (msg.what == 0) {
				//data loaded ok
				synchronized (this) {
					linesLoaded = true;
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					
					// A load started from onCreate with nobody waiting only sets linesLoaded. The
					// viewer opens only when a tap is pending.
					if (lineViewerPending) {
						lineViewerPending = false;
						Intent intent = new Intent();
		    			intent.setClass(context, TransportLineViewer.class);
		    			context.startActivity(intent);
					}
				}
			}
			else {
				//data loading error
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				
				// An error is reported only to a user who is waiting. Otherwise it passes
				// silently, and the next tap tries the load again.
				if (lineViewerPending) {
					lineViewerPending = false;
					DialogHelper.showDataLoadError(context);
				}
			}
			
		}
	}
	//displays transport network events
	EventsHandler eventsHandler;
	static AlertDialog eventsDialog;
	/**
	 * Non-static so it can call showTransportEvents. what 0 shows the events; any other value
	 * closes an events dialog if one is open.
	 */
	private class EventsHandler extends Handler {
		@Override
		public void handleMessage (Message msg) {
			if (msg.what == 0)
				synchronized (this) {
					showTransportEvents();
				}
			else {
				if (eventsDialog != null && eventsDialog.isShowing())
					eventsDialog.dismiss();
			}
				
		}
	}
	//other members
	RutometroApplication app;
	
	/**
	 * Shows a dialog with current transport network events
	 */
	@SuppressWarnings("unchecked")
	public void showTransportEvents () {
		// Keeps the handler and onResume from stacking a second dialog while one is already
		// visible.
		if (eventsDialog == null || !eventsDialog.isShowing()) {
			List<RoadIncident> events = app.getTransportEvents();
			// A null or empty event list shows nothing at all.
			if (events != null && !events.isEmpty()) {
				//create events list adapter
	    		EventsAdapter adapter = new EventsAdapter (this, 
	    												  R.id.lv_events,
	    												  events,
	    												  R.layout.listitem_event);
				//show adapter on a dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.affections_title);
				// The click listener does nothing. EventsAdapter also reports every row as
				// disabled, so the list only displays events.
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int which) { }
				});
				//button
				builder.setPositiveButton(this.getString(R.string.formButton_ok),
										  new DialogInterface.OnClickListener() {
											  public void onClick(DialogInterface d, int which) {
												  // Marking the route as selected stops onResume from
												  // showing the events again. The cancel listener
												  // below does the same.
												  app.setRouteSelected(true);												
												  d.dismiss();
											  }
										  });
				//listener to set route selected also on cancel
				builder.setOnCancelListener (new DialogInterface.OnCancelListener() {
					public void onCancel (DialogInterface d) {
						app.setRouteSelected(true);
					}
				});
				builder.setCancelable(true);
		        
		        eventsDialog = builder.create();
		        // The dialog is built but not shown if the activity is already finishing.
		        if (!isFinishing())
		        	eventsDialog.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing the events means the next onCreate finds none and starts a new events load.
		app.setTransportEvents(null);
		app.setRouteSelected(false);
		
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        app = (RutometroApplication) getApplicationContext();
        
        //display progress dialog
        progressDialog = new ProgressDialog (Welcome.this);
		progressDialog.setMessage(getString(R.string.lineViewer_linesLoading));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		// Cancelling the wait clears the pending flag under the same lock the handler uses. A
		// later successful load then only sets linesLoaded.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel (DialogInterface dialog) {
				synchronized (loadHandler) {
					lineViewerPending = false;
				}
			}
		});
		progressDialog.setIndeterminate(true);
        
        //load transport data
        loadHandler = new TransportLoadHandler(Welcome.this, progressDialog);
        // A loader is created on every onCreate but started here only when lines are missing and
        // the network is up. Otherwise it stays unstarted, and the line viewer button starts it.
        linesLoader = new TransportLinesLoader (Welcome.this, loadHandler);
        
        // A null or empty list of lines both count as not loaded.
        if (app.getTransportLines() == null || app.getTransportLines().size() == 0) {
	        if (DialogHelper.isNetworkAvailable(Welcome.this))
	        	linesLoader.start();
        }
        
        // Events are requested only when the application holds none. In that case eventsHandler
        // stays null.
        if (app.getTransportEvents() == null) {
        	eventsHandler = new EventsHandler();
        	eventsLoader = new PublicTransportLoader(Welcome.this, eventsHandler);
        	if (DialogHelper.isNetworkAvailable(Welcome.this))
        		eventsLoader.start();
        }
        
        //set visible buttons
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.appButtons_layout);
        rl.setVisibility(View.VISIBLE);

        ImageButton imageButton = (ImageButton)findViewById(R.id.routeForm_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setClass(Welcome.this.getBaseContext().getApplicationContext(),
        						RouteForm.class);
        		Welcome.this.startActivity(intent);
        	}
        });
        
        imageButton = (ImageButton)findViewById(R.id.lineViewer_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(final View v) {
        		// Holds the lock shared with handleMessage, so a load finishing during this check
        		// either opens the viewer itself or is seen here as loaded.
        		synchronized (loadHandler) {
	        		if (linesLoaded) {
	        			Intent intent = new Intent();
	        			intent.setClass(v.getContext(), TransportLineViewer.class);
	        			Welcome.this.startActivity(intent);
	        		}
	        		else {
	        			if (DialogHelper.isNetworkAvailable(v.getContext())) {
	        				lineViewerPending = true;
	        				progressDialog.show();
	        				
	        				// If start throws IllegalThreadStateException, for example because the
	        				// loader from onCreate was already started and failed, a fresh loader
	        				// with the same handler is built and started.
	        				try {
								linesLoader.start();
							} catch (IllegalThreadStateException e) {
								linesLoader = new TransportLinesLoader (v.getContext(), loadHandler);
								linesLoader.start();
							}
	        			}
	        			else
	        				DialogHelper.showNoConnectionError(v.getContext());
	        		}
        		}
        	}
        });
        
        imageButton = (ImageButton)findViewById(R.id.favorites_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setClass(Welcome.this.getBaseContext().getApplicationContext(),
        						Favorites.class);
        		Welcome.this.startActivity(intent);
        	}
        });
        
        imageButton = (ImageButton)findViewById(R.id.stop_times_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setClass(Welcome.this.getBaseContext().getApplicationContext(), StopTimesForm.class);
        		Welcome.this.startActivity(intent);
        	}
        });
        
        imageButton = (ImageButton)findViewById(R.id.close_stops_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The close stops screen is opened only when a network is available; otherwise an
				// error is shown.
				if (!DialogHelper.isNetworkAvailable(v.getContext()))
					DialogHelper.showNoConnectionError(v.getContext());
				else {
					Intent intent = new Intent();
					intent.setClass(Welcome.this.getBaseContext().getApplicationContext(),
									CloseStopsViewer.class);
					Welcome.this.startActivity(intent);
				}
			}
        });

        ViewGroup relativeLayout = (ViewGroup)findViewById(
                R.id.bottom_bar);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setClass(Welcome.this.getBaseContext().getApplicationContext(), About.class);
        		Welcome.this.startActivity(intent);
        	}
        });
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The static dialog belongs to this activity's window, so it is nulled. A later instance
    	// then builds a new one instead of finding this one.
    	if (eventsDialog != null) {
    		eventsDialog.dismiss();
    		eventsDialog = null;
    	}
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
    
    /**
     * Shows the events on each resume until the user closes the dialog with OK or cancel, which
     * sets route selected.
     */
    @Override
	public void onResume() {
		super.onResume();
		//show transport events
		if (app.getTransportEvents() != null && !app.isRouteSelected())
			showTransportEvents();
	}
    
    /**
     * Raw ArrayAdapter over RoadIncident rows. It keeps its own reference to the list and the row
     * layout id for getView.
     */
    class EventsAdapter extends ArrayAdapter {
    	Activity activity;
    	List events;
    	int layoutResId;
    	
    	public EventsAdapter (Activity act,
 		   					  int textViewResourceId, 
 		   					  List<RoadIncident> events,
 		   					  int layoutResId) {
    		super (act, textViewResourceId, events);
    		activity = act;
    		this.events = events;
    		this.layoutResId = layoutResId;
    	}
    	
    	@Override
    	public boolean isEnabled (int position) {
    		return false;
    	}
    	
    	@Override
    	public View getView (int position, View convertView, ViewGroup parent) {
    		//event to display
    		View view;
    		RoadIncident incident;
    	   	//setting the view 
    	  	LayoutInflater inflater = activity.getLayoutInflater();
    	  	// Reuses a recycled row when one is given; otherwise it inflates the layout with no
    	  	// parent.
    	  	if (convertView == null) {
                view = inflater.inflate(layoutResId, null);
            } else {
                view = convertView;
            }
    	  	//row content
    	  	incident = (RoadIncident)events.get(position);
    		//title
    		((TextView)view.findViewById(R.id.tv_title)).setText(incident.getTitle());
    		//address
    		((TextView)view.findViewById(R.id.tv_address)).setText(activity.getString(R.string.affections_address)+
    															   " "+
    															   incident.getAddress());
    		//stretch
    		if (incident.getStretch() != null) {
    			((TextView)view.findViewById(R.id.tv_stretch)).setText(activity.getString(R.string.affections_stretch)+
						   											   " "+
						   											   incident.getStretch());    			
    			// Visibility is set in both branches because a recycled row may still have the
    			// visibility left by a previous incident.
    			view.findViewById(R.id.tv_stretch).setVisibility(View.VISIBLE);
    		}
    		else
    			view.findViewById(R.id.tv_stretch).setVisibility(View.GONE);
    		//beginning
    		String startDate = incident.getStartDate();
        	try {
        		// Keeps only the text before the first "T", so "xTy" becomes "x", and a value with
        		// no "T" is shown whole. A null date throws here, the exception is caught, and the
        		// null is concatenated as is.
        		startDate = startDate.split("T")[0];
        	} catch (Exception e) {/* only display the first part */}
        	((TextView)view.findViewById(R.id.tv_start_date)).setText(activity.getString(R.string.affections_beginning)+
					   												  " "+
					   												  startDate);
        	//ending
        	String endDate = incident.getEndDate();
        	// The end date gets the same split and the same handling of null as the start date.
        	try {
        		endDate = endDate.split("T")[0];
        	} catch (Exception e) {/* only display the first part */}
        	((TextView)view.findViewById(R.id.tv_end_date)).setText(activity.getString(R.string.affections_ending)+
		   												 			" "+
		   												 			endDate);
    		//comments
    		if (incident.getComments() != null) {
    			((TextView)view.findViewById(R.id.tv_comments)).setText(activity.getString(R.string.affections_comments)+
						   											   	" "+
						   											   	incident.getComments());    			
    			view.findViewById(R.id.tv_comments).setVisibility(View.VISIBLE);
    		}
    		else
    			view.findViewById(R.id.tv_comments).setVisibility(View.GONE);        		    		        	
    		
    		return view;
    	}
    }
}
