package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import geo.CoordinateTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Tracks current location
 *
 */
public class LocationTracker {
	//call backs on state changes
	public interface LocationCallback {
		public void onLocationFound(Location loc);
		public void onNoLocation();
		public void onOutOfMap();
	}
	LocationCallback callback;
	int requestCode;
	//location sources
	LocationManager locationManager;
	LocationListener locationListener;
	List providers;
	//context
	Context context;
	//location found
	Location lastLocation;
	//dialog to propose to go to the settings page so the user can activate a location provider
	AlertDialog gpsDialog;
	private AlertDialog createSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.locationDialog_title));
	    builder.setMessage(context.getString(R.string.locationDialog_msg));
	    //button to display the location settings screen
	    builder.setPositiveButton(context.getString(R.string.formButton_ok),
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    				((Activity)context).startActivityForResult(intent, requestCode);
	    			}
	    		});
	    //button to cancel the operation
	    builder.setNegativeButton(context.getString(R.string.formButton_cancel),
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    				callback.onNoLocation();
	    			}
	    		});
	    //must give an answer
	    builder.setCancelable(false);
        
	    return builder.create();
	}
	//map bounds
	double minX, minY, maxX, maxY;
	//new providers query
	private void refreshProviders () {
		providers = locationManager.getProviders(true);
		//no passive provider
		providers.remove(LocationManager.PASSIVE_PROVIDER);
	}
	//accuracy limit
	float accuracyThreshold;
	public void setAccuracyThreshold (float accuracyThreshold) {
		this.accuracyThreshold = accuracyThreshold;
	}
	private boolean isAccurate (Location loc) {
		return (loc.getAccuracy() <  accuracyThreshold);
	}
	//stale age limit
	long staleAge;
	public void setStaleAge (long staleAge) {
		this.staleAge = staleAge;
	}
	//maximum age of a last known fix
	long maxFixAge;
	public void setMaxFixAge (long maxFixAge) {
		this.maxFixAge = maxFixAge;
	}
	//distance constraints for new location updates notifications
	float minDistance;
	public void setMinDistance (float minDistance) {
		this.minDistance = minDistance;
	}
	//time constraints for new location updates notifications
	long minTime;
	public void setMinTime (long minTime) {
		this.minTime = minTime;
	}
	//time difference beyond which a location is significantly newer or older
	long significantTimeDelta;
	public void setSignificantTimeDelta(long significantTimeDelta) {
		this.significantTimeDelta = significantTimeDelta;
	}
	//read one map boundary
	private double readMapBound (Properties props, int resid) {
		Exception e;
		String string = "", key = "";
		
		try {
			key = context.getString(resid);
			string = props.getProperty(key);
			
			return Double.parseDouble(string.trim());
		}
		catch (Exception ex) { e = ex; }
		
		Log.e(getClass().getName(),
			  "map.properties - Error parsing "+key+": "+string,
			  e);
		return 0;
	}
	//test for being inside the map
	public boolean isInsideMap (double longitude, double latitude, boolean masyou) {
		if (!masyou) {
			ArrayList<Double> coords = CoordinateTransformer.transform(
												   "EPSG:4326",
												   "EPSG:25830",
												   longitude,
												   latitude);
		
			longitude = coords.get(0);
			latitude = coords.get(1);
		}
		
		return (longitude >= minX && longitude <= maxX
				&&
				latitude >= minY && latitude <= maxY);
	}
	public boolean isLocationInsideMap (Location loc, boolean masyou) {
		return isInsideMap(loc.getLongitude(), loc.getLatitude(), masyou);
	}
	
	/**
	 * Tells whether a new location is better than the current one
	 */
	protected boolean isBetterLocation (Location newLocation, Location currentLocation) {
	    if (currentLocation == null)
	       return true;
	    
	    long delta = newLocation.getTime() - currentLocation.getTime();
	    boolean isSignificant = delta < -significantTimeDelta;
	        //newLocation = late
	    boolean isFeasible = delta > 0;
	        //newLocation not too early
	    boolean isNewer = delta > significantTimeDelta;
	        //newLocation much newer
	    if (isNewer) return true;
	    
	    if (isSignificant) return false;	        
	    
	    int accuracy = (int)(newLocation.getAccuracy() - currentLocation.getAccuracy());
	        //newLocation = more precise
	    
	    return (accuracy < 0 || isFeasible);
	        //no difference may be better anyways
	}
	
	
	/**
	 * Use the current location from the given provider as the new location
	 * if it's good enough
	 */
	public boolean useLastKnownLocation (String provider) {
		Location loc = locationManager.getLastKnownLocation(provider);
			    
        //accept the fix only if it is recent, accurate, inside the map
        //and better than the current one
        if (loc != null &&
        	System.currentTimeMillis() - loc.getTime() < maxFixAge &&
        	isAccurate(loc) &&
        	isLocationInsideMap(loc, false) &&
        	isBetterLocation(loc, lastLocation)) {
        	
        	lastLocation = loc;
        	return true;
        }
        
        return false;
	}
	
	/**
	 * Shows the location settings dialog
	 */
	public void showSettingsDialog () {
		gpsDialog.show();
	}
	
	/**
	 * Shows an error dialog
	 */
	public void showErrorDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.errorDialog_title));
	    builder.setMessage(context.getString(R.string.errorOutExtent_msg));
	    //button to close
	    builder.setPositiveButton(context.getString(R.string.formButton_ok),
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    			}
	    		});
	    builder.setCancelable(true);
        
	    builder.create();
	    builder.show();
	}
	
	/**
	 * Checks for last location fix availability and requests updates, 
	 * calling the handler on every location received
	 */
	public void findLocation (boolean request) {
		boolean using = false;
		refreshProviders();
	    if (providers.size() == 0)
	    	gpsDialog.show();
	    else {
	    	//always take a last location fix at first
	    	for (Object provider : providers)
		    	using |= useLastKnownLocation((String)provider);
	    
	    	if (using)
		    	callback.onLocationFound(lastLocation);
	    
	    	if (request || !using)
	    		requestUpdates(false);
	    }
	}
	
	public void requestUpdates (boolean use) {
		boolean using = false;
		List pr;
	    //recreate provider list
		pr = locationManager.getAllProviders();
		//no passive provider
		pr.remove(LocationManager.PASSIVE_PROVIDER);
		
		if (locationListener != null) {
			//use all available providers:
			//last location + ongoing update
			for (Object newProvider : pr) {
				locationManager.requestLocationUpdates((String)newProvider,
										  minTime, minDistance, locationListener);			
				if (use)
					using |= useLastKnownLocation((String)newProvider);
			}
			//location found
			if (using)
				callback.onLocationFound(lastLocation);
		}
	}
	
	public void stopUpdates () {
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
	}
	
	//instanciacion
	@SuppressWarnings("unchecked")
	public LocationTracker (Context context, LocationCallback callback, int requestCode) {
		//service
		this.context = context;
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);	 
		//result callback
		this.callback = callback;
		this.requestCode = requestCode;
		//constraints
		accuracyThreshold = 100;
		minTime = 0;
		minDistance = 0;
		staleAge = 120000;
		maxFixAge = 300000;
		significantTimeDelta = 60000;
		//map limits
		try {
			Properties props = new Properties();
			InputStream in = context.getAssets().open(context.getString(R.string.constant_wmsclient_mapPropertiesPath));
			try {
				props.load(in);
			} finally {
				in.close();
			}
			
			minX = readMapBound(props, R.string.constant_wmsclient_propertyName_maxMinX);
			minY = readMapBound(props, R.string.constant_wmsclient_propertyName_maxMinY);
			maxX = readMapBound(props, R.string.constant_wmsclient_propertyName_maxMaxX);
			maxY = readMapBound(props, R.string.constant_wmsclient_propertyName_maxMaxY);
		} catch (IOException e) {
			Log.e(getClass().getName(), "Error loading map.properties", e);
		}
		//listener 
	    locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				if (location != null) {
					//location timestamp
					if (location.getProvider() != null) {
						Calendar timestamp = Calendar.getInstance();
						timestamp.setTimeInMillis(location.getTime());
					}
					
					//filter no location
					if (!isAccurate(location))
						return;
					
					//filter out of map
					if (!isLocationInsideMap(location, false)) {
						LocationTracker.this.callback.onOutOfMap();
					} 
					//update location fix
					else if (isBetterLocation(location, lastLocation)) {//new better fix
			    		lastLocation = location;
						LocationTracker.this.callback.onLocationFound(lastLocation);
			    	}
				}
		    }
	
		    public void onProviderDisabled(String provider) {	        
		        //cancel when no provider is left
		        refreshProviders();
	    		if (providers.size() == 0)
	    			LocationTracker.this.callback.onNoLocation();
		    }
	
		    public void onProviderEnabled(String provider) {	        
		        //take an updated location fix
	        	if (useLastKnownLocation(provider))
	        		LocationTracker.this.callback.onLocationFound(lastLocation);
		    }
	
		    public void onStatusChanged (String provider, int status, Bundle extras) {
		    	//refresh providers when one goes down, take a fix when one is available
		    	switch (status) {
			    	case LocationProvider.OUT_OF_SERVICE:
			    	case LocationProvider.TEMPORARILY_UNAVAILABLE:
			    	{			    	
				    	//cancel when no provider is left
				        refreshProviders();
		    			if (providers.size() == 0)
		    				LocationTracker.this.callback.onNoLocation();
		    			break;
			    	}
			    		
			    	case LocationProvider.AVAILABLE:		    		
			    		//take an updated location fix
			        	if (useLastKnownLocation(provider))
			        		LocationTracker.this.callback.onLocationFound(lastLocation);
		        		break;
		    	}
		    }
	    };       
	    //gps settings dialog
	    gpsDialog = createSettingsDialog();
	}
}
