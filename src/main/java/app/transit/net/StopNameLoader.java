package app.transit.net;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import es.valnerix.rutometromultimodal.DialogHelper;
import es.valnerix.rutometromultimodal.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** Class StopNameLoader.<br/>
 *  Code of the thread that loads the name of a stop.<br/>
 *  The data is requested to the server and when it is received,
 *  the name of the stop is sent to the handler.
 * */
public class StopNameLoader extends Thread{

	/** Store the context. */ 
	private Context context;
	
	/** The stop code entered in the form. */
	private String stopCode;
	
	/** The public transport type of the URL to call to the web service. */
	private String transportType;
	
	/** The handler that called the method. */
	private Handler handler;
	
	/** Constructor.<br/>
	 *  Creates the loader.
	 *  
	 *  @param context The current context.
	 *  @param handler The handler that called the method.
	 *  @param transportType The public transport type of the URL to call to the web service.
	 *  @param stopCode The stop code entered in the form.
	 * */
	public StopNameLoader(Context context, Handler handler, String transportType, String stopCode){
		super();
		this.context = context;
		this.handler = handler;		
		this.transportType = transportType;
		this.stopCode = stopCode;
		// As a daemon thread, a pending request does not keep the VM from exiting.
		this.setDaemon(true);
	}
	
	/** Loading the name of the stop.<br/>
	 *  It downloads data and sends the name to the handler.
	 * */
	public void run(){	
		try{
			/* Creating the string with the URL to call to the web service. */
			String url = new String();
			// The constant is compared first, so a null transport type falls through to the
			// failure branch instead of throwing.
			if (context.getString(R.string.constant_transportType_bus).equals(transportType)){
				url = context.getString(R.string.config_requestStopName_bus);
			} else if (context.getString(R.string.constant_transportType_tram).equals(transportType)){
				url = context.getString(R.string.config_requestStopName_tram);
			} else if (context.getString(R.string.constant_transportType_rural).equals(transportType)){
				url = context.getString(R.string.config_requestStopName_rural);
			} else {
				/* If the public transport type is not valid, it make the load fail. */
				handler.sendEmptyMessage(-1);
				return;
			}
			// The stop code goes straight into the path between the base URL and the extension.
			// Only the filter parameter goes through the builder.
			Uri.Builder uri = Uri.parse(url + stopCode + context.getString(R.string.config_requestStopName_extensionValue)).buildUpon();
			uri.appendQueryParameter(context.getString(R.string.config_requestStopName_paramFilter), context.getString(R.string.config_requestStopName_paramFilter_titleValue));
			String urlString = uri.build().toString();

			/* Creating the connection object. */
			HttpGet httpget = new HttpGet(urlString);
			
			/* Opening the connection. */
			HttpResponse response = DialogHelper.createHttpClient(context).execute(httpget);
			
			/* If the thread has been cancelled, it sends a message to the handler. */
			if (isInterrupted()){
				handler.sendEmptyMessage(1);
				return;
			}

			/* If the connection returned an HTTP error, it returns an error. */
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				handler.sendEmptyMessage(-1);
				return;
			}

			/* Getting the response. */
			String json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

			/* Parse the JSON response. */
			JSONObject root = new JSONObject(json);
			
			/* Get the title of the stop. */
			String name  = root.getString(context.getString(R.string.constant_jsonStopName_title)).trim();
			
			String[] aux1;
			// The title is cleaned in two steps. For "X (12) Name Líneas: 21", the first keeps "
			// Name Líneas: 21", and the second keeps " Name ". Only the piece after the first
			// parenthesised number is kept. A title ending in "(12)" splits into one piece,
			// because trailing empty strings are dropped, so it is left unchanged.
			aux1 = name.split("\\(\\d*\\)");
			if(aux1.length > 1) name = aux1[1];
			
			String[] aux2;
			// The match is case-sensitive and must include the accent. A title without the word
			// keeps everything.
			aux2 = name.split("Líneas");
			if(aux2.length > 1) name = aux2[0];
			
			/* If the thread has been cancelled, it sends a message to the handler. */
			if (isInterrupted()){
				handler.sendEmptyMessage(1);
				return;
			}

			Bundle data = new Bundle();
			// Trimming here removes the spaces left around the split pieces.
			data.putString("name", name.trim());
			
			Message msg = new Message();
			// 0 is the success code that ProgressResultHandler reads the name for.
			msg.what=0;
			msg.setData(data);
			/* Since the data has loaded, it sends a message to the handler. */
			handler.sendMessage(msg);
		} catch(Exception ex){
			// Any exception is reported as -1, and the handler then opens the window with an empty
			// name.
			handler.sendEmptyMessage(-1);
		}
	}
}
