package app.transit.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;

import es.valnerix.rutometromultimodal.DialogHelper;
import es.valnerix.rutometromultimodal.R;
import es.valnerix.rutometromultimodal.RutometroApplication;

import app.route.GeoJsonRoute;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/** Threads to load the route.<br/>
 *  It requests a route between an origin and a destination.<br/>
 *  The data of the route is sent through network in JSON format and it is parsed
 *  into the GeoJsonRoute object.
 * */
public class RouteLoader extends Thread{

	/** Store the context. */ 
	private Context context;
	
	/** The current route. */
	private GeoJsonRoute route;
	
	/** The handler that called the method. */
	private Handler handler;
	
	/** The language of the metadata in the response of the web service.<br/>
	 *  It currently uses always the Spanish version (ES).
	 */
	private String language;
	
	/** The options that specify the type of the route to find.
	 *  Possible values are:<br/>
	 *  - The pedestrian value (always selected).<br/>
	 *  - The bus value (selected when the route includes the bus type).<br/>
	 *  - The tram value (idem).<br/>
	 *  - The rural value (idem).<br/>
	 *  They are concatenated together.
	 */
	private String options;
	
	/** Constructor.<br/>
	 *  Creates the loader.<br/>
	 *
	 *  @param context The current context.
	 *  @param handler The handler that called the method.
	 *  @param route The current route.
	 * */
	public RouteLoader(Context context, Handler handler, GeoJsonRoute route){
		super();
		this.context = context;
		this.handler = handler;
		this.route = route;
		
		// The response language is fixed, whatever the device locale.
		language = "ES";
		
		// The pedestrian value always comes first. The other values are appended in tag order with
		// no separator, and a repeated tag appends its value again. The tags are cast unchecked,
		// so a non-String element throws here in the caller's thread, not in run().
		options = new String(context.getString(R.string.config_requestValue_pedestrian));
		for (String type: (List<String>) route.tags){
			// Each tag is compared with all three types. An unrecognised tag adds nothing.
			if (type.equals(context.getString(R.string.constant_transportType_bus))){
				options += context.getString(R.string.config_requestValue_bus);
			}
			if (type.equals(context.getString(R.string.constant_transportType_tram))){
				options += context.getString(R.string.config_requestValue_tram);
			}
			if (type.equals(context.getString(R.string.constant_transportType_rural))){
				options += context.getString(R.string.config_requestValue_rural);
			}
		}
		
		this.setDaemon(true);
	}
	
	/** Loading the route.<br/>
	 *  It downloads data and modify the route.
	 * */
	public void run(){

		try{
			/* Creating the connection object. */
			HttpClient httpclient = DialogHelper.createHttpClient(context);

			/* Adding the parameters to the HTTP call. */
			Uri.Builder url = Uri.parse(context.getString(R.string.config_requestRouteService)).buildUpon();

			/* Origin and destination coordinates and SRS. */
			url.appendQueryParameter(context.getString(R.string.config_requestParam_fromLong), "" + route.origin.getLongitude());
			// Concatenation uses Java's default double formatting. Magnitudes of 10^7 or more, or
			// below 10^-3, come out in scientific notation, such as "1.0E7".
			url.appendQueryParameter(context.getString(R.string.config_requestParam_fromLat), "" + route.origin.getLatitude());
			url.appendQueryParameter(context.getString(R.string.config_requestParam_fromSRS), route.origin.getSrsCode());
			url.appendQueryParameter(context.getString(R.string.config_requestParam_toLong), "" + route.destination.getLongitude());
			url.appendQueryParameter(context.getString(R.string.config_requestParam_toLat), "" + route.destination.getLatitude());
			url.appendQueryParameter(context.getString(R.string.config_requestParam_toSRS), route.destination.getSrsCode());

      /* Names of the origin and destination, options and language. */
			url.appendQueryParameter(context.getString(R.string.config_requestParam_fromName), DialogHelper.toHtmlEntities(route.origin.toString()));
			// Names are converted to HTML entities first. The builder then percent-encodes the
			// result, so the server receives both encodings layered.
			url.appendQueryParameter(context.getString(R.string.config_requestParam_toName), DialogHelper.toHtmlEntities(route.destination.toString()));

			url.appendQueryParameter(context.getString(R.string.config_requestParam_language), language);
			url.appendQueryParameter(context.getString(R.string.config_requestParam_options), options);

			/* Date and time. */
			url.appendQueryParameter(context.getString(R.string.config_requestParam_date), "" + DateFormat.format("dd/MM/yyyy kk:mm:ss z", route.date));

      /* Route mode. */
			url.appendQueryParameter(context.getString(R.string.config_requestParam_mode), "" + route.routeType);

			/* Indicating that the device is Android. */
			url.appendQueryParameter(context.getString(R.string.config_requestParam_device), "Android");
			
			/* SRS of the response. */
			url.appendQueryParameter(context.getString(R.string.config_requestParam_responseSRS), "25830");

			// Every query parameter is percent-encoded at this point.
			String urlString = url.build().toString();

			/* Creating the connection object. */
			HttpGet httpget = new HttpGet(urlString);
			
			/* Opening the connection. */
			HttpResponse response = httpclient.execute(httpget);
			
			/* If the thread has been cancelled, it sends a message to the handler. */
			if (isInterrupted()){
				// Code 1 reports a cancellation. An interrupt does not abort execute(), so it is
				// checked only after the response arrives.
				handler.sendEmptyMessage(1);
				return;
			}

			/* If the connection returned an HTTP error, it returns an error. */
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				// There is no return here. The else branch is what keeps a failed response from
				// being parsed.
				handler.sendEmptyMessage(-1);
			}

			/* Getting the response and parsing it. */
			else{
				// With no charset given, the entity's declared charset is used, falling back to
				// ISO-8859-1. The other loaders default to UTF-8.
				String geoJson = EntityUtils.toString(response.getEntity());
				// The route is filled in place before the cancellation check. A cancelled load
				// leaves it parsed but not stored in the application.
				route.parse(geoJson, context);

				/* If the thread has been cancelled, it sends a message to the handler. */
				if (isInterrupted()){
					handler.sendEmptyMessage(1);
					return;
				}

				/* It stores the route in the application data structure. */
				((RutometroApplication)context.getApplicationContext()).setRoute(this.route);

				/* Since the data has loaded, it sends a message to the handler. */
				handler.sendEmptyMessage(0);
			}
		} catch (Exception ex){
			// Exceptions from URL building, the request or parsing all end up as -1.
			handler.sendEmptyMessage(-1);
		}
	}
}
