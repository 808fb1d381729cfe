package app.transit.net;

import android.content.Context;
import android.os.Handler;

import es.valnerix.rutometromultimodal.DialogHelper;
import es.valnerix.rutometromultimodal.R;
import es.valnerix.rutometromultimodal.RutometroApplication;

import app.route.TransportLine;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Threads to load the list of transport lines of Zaragoza.<br/>
 *  The data is sent through network in JSON format and it is parsed and saved into
 *  a list of TransportLine objects.
 * */
public class TransportLinesLoader extends Thread{
	
	/** Store the context. */
	private Context context;
	
	/** The handler that called the method. */
	private Handler handler;
	
	/** The list of transport lines parsed from the JSON response. */
	private ArrayList lines;
	
	/** Constructor.<br/>
	 *  Creates the loader.
	 *  
	 *  @param context The current context.
	 *  @param handler The handler that called the method.
	 * */
	public TransportLinesLoader(Context context, Handler handler){
		super();
		this.context = context;
		this.handler = handler;
		this.setDaemon(true);
	}
	
	/** Loading the list of transport lines.<br/>
	 *  It downloads data and adds it into the application object.
	 * */
	public void run(){	
		try{
			/* Creating the string with the URL to call to the web service. */
			String url = new String();
			// The URL is the service base followed by the list path. The same base is prefixed to
			// each line's description URL below.
			url += context.getString(R.string.config_requestTransportLineService);
			url += context.getString(R.string.config_requestTransportLinesList);
			
			/* Creating the connection object. */
			HttpGet httpget = new HttpGet(url);
			
			/* Opening the connection. */
			HttpResponse response = DialogHelper.createHttpClient(context).execute(httpget);
			
			/* If the connection returned an HTTP error, it returns an error. */
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				handler.sendEmptyMessage(-1);
				return;
			}
			
			/* Getting the response. */
			String json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			
			/* Parse the JSON response. */
			JSONObject root = new JSONObject(json);
				
			/* Get the array with the properties of the transport lines. */
			JSONArray jsonLines = root.getJSONArray(context.getString(R.string.constant_jsonLines_lines));

			/* Getting the number of lines. */
			int numTransportLines = jsonLines.length();
			// Unlike the incidents loader, an empty list is a failure, and the stored lines are
			// not replaced.
			if (numTransportLines <= 0){
				handler.sendEmptyMessage(-1);
				return;
			}

			/* Creating the transport lines data structure. */
			JSONObject line;
			String name;
			String shortName;
			String longName = null;
			String origin;
			String destination;
			String type;
			String urlDescription;
			TransportLine transportLine;
			lines = new ArrayList(numTransportLines);

			/* For each line, it creates a new data structure and
			 *  assigns the data read from the JSON string. */
			for (int i = 0; i < numTransportLines; i++){

				/* Getting the JSON structure with the properties of the transport lines. */
				line = jsonLines.getJSONObject(i);

				/* Getting the properties of the line. */
				name = line.getString(context.getString(R.string.constant_jsonLines_name));
				shortName = line.getString(context.getString(R.string.constant_jsonLines_shortName));
				// This is reset on every iteration so that a line without a long name gets null,
				// not the previous line's value.
				longName = null;
				// The long name is optional, and only JSONException is caught here. When present,
				// it is upper-cased like the origin and destination.
				try{
					longName = line.getString(context.getString(R.string.constant_jsonLines_longName));
					if (longName != null){
						longName = longName.toUpperCase();
					}
				} catch(JSONException ex){}
				// Origin and destination are required. A missing one throws and fails the whole
				// load with -1.
				origin = line.getString(context.getString(R.string.constant_jsonLines_start)).toUpperCase();
				destination = line.getString(context.getString(R.string.constant_jsonLines_end)).toUpperCase();
				type = line.getString(context.getString(R.string.constant_jsonLines_type));
				urlDescription = line.getString(context.getString(R.string.constant_jsonLines_url));
				
				// The server gives a path that is appended directly to the service base with no
				// separator added. For example, base "B" and path "p" give "Bp".
				urlDescription = context.getString(R.string.config_requestTransportLineService) + urlDescription;

				/* Creating a new transport line and assigning its properties. */
				transportLine = new TransportLine(name, shortName, longName, origin, destination, type, urlDescription);

				/* Adding a new item with the data of the line just parsed. */
				lines.add(transportLine);
			}

			/* Adding the list of lines into the application data structure. */
			((RutometroApplication)context.getApplicationContext()).setTransportLines(lines);

			/* Since the data has loaded, it sends a message to the handler. */
			handler.sendEmptyMessage(0);
		} catch(Exception ex){
			// A failure at any point stores nothing, so the previous list of lines stays in place.
			handler.sendEmptyMessage(-1);
		}
	}
}
