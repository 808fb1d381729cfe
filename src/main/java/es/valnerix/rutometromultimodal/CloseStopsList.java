/*
 * Shows the nearby transport stops held by the application object and opens the wait times for the
 * stop the user taps. onCreate reads the stops, copies each one into a StopItem that also picks
 * its icon from the transport type, and hands these items to StopAdapter for display. If there are
 * no stops, the activity finishes at once. The up button goes back to Welcome. onDestroy clears
 * the shared stops only when the screen is really closing.
 */
package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.route.TransportLine;

public class CloseStopsList extends Activity {

	//Aplicación, de la que se obtienen las paradas cercanas
	RutometroApplication app;
	
	//Paradas cercanas que se muestran
	List closeStops;
	
	StopAdapter adapter;
	//Botones necesarios
	ImageButton upButton;

	
	//Inicia la actividad y establece todas las variables y objetos necesarios
	//Entrada: Bundle
	//Salida: Ninguna
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.close_stops_list);

		app = (RutometroApplication)getApplicationContext();
		closeStops = app.getCloseTransportStops();

		// A null or empty list leaves nothing to show, so the activity finishes before any view is
		// wired; onDestroy will still run and clear the stops.
		if(closeStops == null || closeStops.size() == 0){
			finish();
		} else {
	        //Botón de ir arriba en la jerarquía de actividades
			upButton = (ImageButton)findViewById(R.id.closeStopsList_upButton);
	        if(upButton != null) {
				upButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v){
						Intent intent;
						intent = new Intent();
						// With FLAG_ACTIVITY_CLEAR_TOP, if Welcome is already in the back stack,
						// the activities above it are removed instead of a new Welcome being
						// stacked on top.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(getBaseContext().getApplicationContext(), Welcome.class);
						startActivity(intent); 
		        	}
	        	});
	        }  
	        
	        final StopItem[] listItems = new StopItem[closeStops.size()];
	        int i = 0;
	        // The cast is unchecked: each element must be a TransportLine.StopInfo, or a
	        // ClassCastException is thrown here when it is read.
	        for(TransportLine.StopInfo closeStop : (List<TransportLine.StopInfo>) closeStops){
	        	listItems[i] = new StopItem(closeStop.getName(), closeStop.getPost(), 
	        			closeStop.getOtherLines(), closeStop.getDistance(), closeStop.getTransportType());
	        	i++;
	        }
		    ListView list = (ListView)findViewById(R.id.lineStops_list);
		    // items is a copy of listItems, element by element, with the same length and order;
		    // the click listener looks up listItems by the adapter position, so both arrays must
		    // stay in step.
		    final int nLists = closeStops.size(); 
		    StopItem[] items = new StopItem[nLists];
		    for(i=0; i<nLists; i++)
		    	items[i] = listItems[i];
		    // The id passed as itemLayoutId is only stored, because getView always inflates
		    // listitem_close_stop itself.
		    adapter = new StopAdapter(this, R.id.lineStops_list, items);
		    list.setAdapter(adapter);
	        list.setOnItemClickListener( new AdapterView.OnItemClickListener(){
		    	   public void onItemClick(AdapterView parent, View v, int position, long id) {
		    		   if(DialogHelper.isNetworkAvailable(v.getContext())){
			    		   StopItem item = listItems[position];
			    		   DialogHelper.openStopWaitTimes(v.getContext(), item.getAddress(), item.getPost(), "", item.getTransportType());
		    		   } else {
		    			   DialogHelper.showNoConnectionError(v.getContext());
		    		   }
		    	   }
	        });
		}
	}
	
	//Cuando se destruye la actividad, elimino las paradas cercanas de ella
	//Entrada: Ninguna
	//Salida: Ninguna
	@Override
    protected void onDestroy() {
		// Clearing the application's stops means a later launch, unless new stops are set first,
		// finishes immediately. A list recreated on a configuration change keeps them.
		if(app != null && isFinishing())
			app.setCloseTransportStops(null);
		super.onDestroy();
    }
	
	class StopItem {
		private String post;
		private String address;
		private String otherLines;
		private Double distance;
		private Integer iconId;
		private String transportType;
		
		/**
		 * This constructor leaves otherLines, distance, iconId and transportType null.
		 */
		public StopItem(String address, String post){
			this.address = address;
			this.post = post;
		}

		public StopItem(String address, String post, String otherLines, Double distance, String transportType){
			this.address = address;
			this.post = post;
			this.otherLines = otherLines;
			this.distance = distance;
			this.setTransportType(transportType);
		}

		public void setTransportType(String transportType){
			this.transportType = transportType;
			// The transport type is compared exactly against the bus and rural constants, and any
			// other value gets the tram icon. A null type throws a NullPointerException here.
			if(transportType.compareTo(getApplicationContext().getString(R.string.constant_transportType_bus)) == 0)
				iconId = R.drawable.ic_bus_stop;
			else if(transportType.compareTo(getApplicationContext().getString(R.string.constant_transportType_rural)) == 0)
				iconId = R.drawable.ic_rural_stop;
			else
				iconId = R.drawable.ic_tram_stop;
		}
		
		public String getAddress(){
			return address;
		}

		public Double getDistance(){
			return distance;
		}
		
		public Integer getIconId(){
			return iconId;
		}
		
		public String getOtherLines(){
			return otherLines;
		}
		
		public String getPost(){
			return post;
		}  

		public String getTransportType(){
			return transportType;
		}

	}
	
	class StopAdapter extends ArrayAdapter{
		int itemLayoutId;
		StopItem[] stops;
		Activity activity;

		StopAdapter(Activity activity, int itemLayoutId, StopItem[] stops){
			super(activity, itemLayoutId, stops);
			this.activity = activity;
			this.itemLayoutId = itemLayoutId;
			this.stops = stops;
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			LayoutInflater inflater = activity.getLayoutInflater();
			// A new row is inflated on each call, and convertView is never reused.
			View view = inflater.inflate(R.layout.listitem_close_stop, null);
			
			String postParenthesis = new String();
			// The post prefix is shown only for a positive integer: "12" gives "(12) ", while "0"
			// or "-3" give nothing, and "A1" throws NumberFormatException, which also leaves the
			// prefix empty.
			try {
				int post = Integer.parseInt(stops[position].getPost());
				if(post  > 0){
					postParenthesis = "(" + post + ") ";
				} 
			} catch(NumberFormatException ex){
				postParenthesis = ""; 
			}
			
			ImageView imageView = (ImageView)view.findViewById(R.id.close_stop_icon);
			imageView.setImageResource(stops[position].getIconId());
			
			TextView textView = (TextView)view.findViewById(R.id.close_stop_address);
			textView.setText(postParenthesis + stops[position].getAddress());
			
			textView = (TextView)view.findViewById(R.id.close_stop_other_lines);
			textView.setText(stops[position].getOtherLines());
			
			textView = (TextView)view.findViewById(R.id.close_stop_distance);
			// intValue truncates the distance, so 153.8 is shown as "153" followed by the unit
			// string; a null distance throws a NullPointerException on unboxing.
			textView.setText(stops[position].getDistance().intValue() + " " + 
					getApplicationContext().getString(R.string.constant_closeStops_distance_unit));
					
			return view;
		}
	}
}
