package app.transit.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import es.valnerix.rutometromultimodal.DialogHelper;

/** Process the results sent by the stop name loader. */
public class ProgressResultHandler extends Handler{
	
	/** Store the context. */
	private Context context;
	
	/** The progress dialog to close and show the result. */
	private ProgressDialog dialog;
	
	/** The public transport type of the URL to call to the web service. */
	private String transportType;
	
	/** The stop code entered by the user. */
	private String stopPost;
	
	/** Constructor.
	 * 
	 * @param context The current context.
	 * @param dialog The progress dialog that is currently open.
	 * @param transportType The public transport type of the URL to call to the web service.
	 * @param stopPost The stop code entered in the form. */
	public ProgressResultHandler(Context context, ProgressDialog dialog, String transportType, String stopPost){
		// The handler must run on the UI thread, since it dismisses the dialog and opens a window.
		this.context = context;
		this.dialog = dialog;
		this.transportType = transportType;
		this.stopPost = stopPost;
	}
	
	/** Reacts to the result sent by the loader.<br/>
	 *  It opens the stop window, with an empty stop name if an error occurred
	 *  or with the loaded stop name otherwise.<br/>
	 */
	public void handleMessage(Message message){
		/* Closes the dialog. */
		dialog.dismiss();
		
		// Only -1 and 0 open the window. Any other code, such as the 1 sent on cancellation, just
		// closes the dialog.
		switch(message.what){
			/* Loading has failed. */
			case(-1):
				/* If there was an error, it empties the string that contains the name
				 *  of the stop. */
				String nameStop = new String();
				
				/* Opens the window without the name of the stop. */
				DialogHelper.openStopWaitTimes(context, nameStop, stopPost, "", transportType);
				
				// A failed load still opens the stop window, with an empty name but with the stop
				// code the user entered.
				break;
				
			/* Loading has finished correctly. */
			case(0):
				/* It opens the new window with the name of the stop. */
				String name = message.getData().getString("name");
				
				/* Opens the window with the list of lines serviced by the stop. */
				DialogHelper.openStopWaitTimes(context, name, stopPost, "", transportType);
				break;
		}
	}
}
