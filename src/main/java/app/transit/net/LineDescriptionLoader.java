package app.transit.net;

import android.content.Context;
import android.os.Handler;

import es.valnerix.rutometromultimodal.DialogHelper;
import es.valnerix.rutometromultimodal.RutometroApplication;

import app.route.TransportLine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/** Thread to load the description and stops of one transport line. */
public class LineDescriptionLoader extends Thread{
	
	/** Store the context. */
	private Context context;
	
	/** The line which description will be loaded. */
	private TransportLine line;
	
	/** The handler that called the method. */
	private Handler handler;
	
	/** Constructor.<br/>
	 *  Creates the loader.
	 *  
	 *  @param context The current context.
	 *  @param handler The handler that called the method.
	 *  @param line The line which description will be loaded.
	 * */
	public LineDescriptionLoader(Context context, Handler handler, TransportLine line){
		super();
		this.context = context;
		this.handler = handler;
		this.line = line;
		this.setDaemon(true);
	}
	
	/** Loading the description.<br/>
	 *  It downloads data and modify the line.
	 * */
	public void run(){
		try{
			/* Creating the string with the URL to call to the web service. */
			String url = line.getDescriptionURL();

			/* Creating the connection object. */
			HttpGet httpget = new HttpGet(url);

			/* Opening the connection. */
			HttpResponse response = DialogHelper.createHttpClient(context).execute(httpget);

			/* If the thread has been cancelled, it sends a message to the handler. */
			if (isInterrupted()){
				// Code 1 tells the handler the load was cancelled. The check comes after execute()
				// because the request itself is not interrupted.
				handler.sendEmptyMessage(1);
				return;
			}

			/* If the connection returned an HTTP error, it returns an error. */
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				handler.sendEmptyMessage(-1);
				return;
			}
			
			/* Getting the response and parsing it. */
			String geoJson = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			// The line object is modified in place. A cancellation seen after this point leaves it
			// parsed but not stored in the application.
			line.parseGeoJson(geoJson, context);

			/* If the thread has been cancelled, it sends a message to the handler. */
			if (isInterrupted()){
				handler.sendEmptyMessage(1);
				return;
			}
			
			/* If the line is in the application data structure, it updates it. */
			List<TransportLine> lines = ((RutometroApplication)context.getApplicationContext()).getTransportLines();
			for (TransportLine line2 : lines){
				// Only the stored name is trimmed, so a stored name with surrounding spaces still
				// matches. If no stored line matches, nothing is updated, but 0 is still sent.
				if (line2.getName().trim().equals(line.getName())){
					((RutometroApplication)context.getApplicationContext()).updateTransportLine(this.line);
					// The first match is enough. The loaded line object replaces it, not the
					// matched entry.
					break;
				}
			}

			/* Since the data has loaded, it sends a message to the handler. */
			handler.sendEmptyMessage(0);
		} catch(Exception ex){
			handler.sendEmptyMessage(-1);
		}
	}
}
