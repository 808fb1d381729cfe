package app.transit.net;

import android.content.Context;
import android.os.Handler;

import es.valnerix.rutometromultimodal.DialogHelper;
import es.valnerix.rutometromultimodal.R;
import es.valnerix.rutometromultimodal.RutometroApplication;

import app.route.RoadIncident;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Threads to load incidents affecting the public transport.<br/>
 * The data is sent through network in JSON format and it is parsed and saved into
 * a list of RoadIncident objects.
 *
 */
public class PublicTransportLoader extends Thread{
	
	/** Store the context. */
	private Context context;
	
	/** The handler that called the method. */
	private Handler handler;
	
	/** The list of events parsed from the JSON response. */
	private List events;
	
	/** Constructor.<br/>
	 *  Creates the loader.
	 *   
	 *  @param context The current context.
	 *  @param handler The handler that called the method.
	 * */
	public PublicTransportLoader(Context context, Handler handler){
		super();
		this.context = context;
		this.handler = handler;
		// As a daemon thread, a load still in progress does not keep the VM from exiting.
		this.setDaemon(true);
	}

	/** Loading the transport events.<br/>
	 *  It downloads data and adds it into the application object.
	 * */
	public void run(){	
		try{
			/* Creating the string with the URL to call to the web service. */
			String url = context.getString(R.string.config_requestPublicTransport);
			
			/* Creating the connection object. */
			HttpGet httpget = new HttpGet(url);
			
			/* Opening the connection. */
			HttpResponse response = DialogHelper.createHttpClient(context).execute(httpget);
			
			/* If the connection returned an HTTP error, it returns an error. */
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				// The handler receives -1 for failure and 0 for success. Any status other than 200
				// counts as failure, and the body is not read.
				handler.sendEmptyMessage(-1);
				return;
			}
			
			/* Getting the response. */
			String geoJson = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			
			/* Parse the JSON response. */
			JSONObject root = new JSONObject(geoJson);
			
			/* Get the array with the properties of the incidents. */
			JSONArray features = root.getJSONArray(context.getString(R.string.constant_geojson_features));
			
			/* Getting the number of events. */
			int numFeatures = features.length();
			// An empty feature array is reported as success, and stored as an empty list of
			// transport events.
			if (numFeatures <= 0){
				((RutometroApplication)context.getApplicationContext()).setTransportEvents(new ArrayList());
				handler.sendEmptyMessage(0);
				return;
			}
			
			/* Creating the incidents data structure. */
			JSONObject feature;
			JSONObject properties;
			RoadIncident incident;
			events = new ArrayList(numFeatures);
			
			/* For each event, it creates a new data structure and
			 *  assigns the data read from the JSON string. */
			for (int i = 0; i < numFeatures; i++){
				/* Getting the JSON structure with the properties of the incidents. */
				feature = features.getJSONObject(i);
				properties = feature.getJSONObject(context.getString(R.string.constant_geojson_properties));

				/* Creating a new incident and assigning its properties. */
				incident = new RoadIncident();
				incident.setTitle(properties.getString(context.getString(R.string.constant_geojson_title)));
				incident.setAddress(properties.getString(context.getString(R.string.constant_jsonEvents_address)));
				// Stretch and comments are optional. If either is missing, the exception is
				// ignored and the incident keeps its default value. Every other property is
				// required, and a missing one aborts the whole load.
				try {
					incident.setStretch(properties.getString(context.getString(R.string.constant_jsonEvents_stretch)));
				} catch(Exception ex){}
				incident.setStartDate(properties.getString(context.getString(R.string.constant_jsonEvents_start_date)));
				incident.setEndDate(properties.getString(context.getString(R.string.constant_jsonEvents_end_date)));
				try {
					incident.setComments(properties.getString(context.getString(R.string.constant_jsonEvents_comments)));
				} catch(Exception ex){}
				incident.setDescription(properties.getString(context.getString(R.string.constant_jsonEvents_description)));

				/* Adding a new item with the data of the incident just parsed. */
				events.add(incident);
			}
			
			/* Adding the list of events into the application data structure. */
			((RutometroApplication)context.getApplicationContext()).setTransportEvents(events);
			
			/* Since the data has loaded, it sends a message to the handler. */
			handler.sendEmptyMessage(0);
		} catch(Exception ex){
			// Any exception, including malformed JSON or a missing required property, reports -1.
			// The list is stored only after the loop finishes, so a failed load never leaves a
			// partial list in the application.
			handler.sendEmptyMessage(-1);
		}
	}
}
