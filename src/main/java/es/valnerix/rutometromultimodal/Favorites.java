package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import app.route.GeoJsonRoute;
import app.route.Route;
import app.route.TransportStop;

//Gestor de rutas guardadas como favoritas y paradas guardadas como favoritas
public class Favorites extends Activity {
	
	//members
	RutometroApplication app;
	ViewGroup routesContainer, stopsContainer;
	/**
	 * Route and row chosen for deletion. They are kept between the delete click and the
	 * confirmation dialog.
	 */
	Route pendingRoute;
	TransportStop pendingStop;
	View routeItemView, stopItemView;
	/**
	 * Raw lists from the application state. They are cast to List<Route> and List<TransportStop>
	 * when iterated.
	 */
	List favoriteRoutes, favoriteStops;
	
	//listeners
	View.OnClickListener routeClickListener, routeDeleteListener, stopClickListener, stopDeleteListener;
	
	//image botton
	ImageButton upButton;

		
	//anade views de cada ruta
	private void addRouteViews() {

		// The "no routes" text is hidden only when at least one route exists, and shown again
		// otherwise.
		if (favoriteRoutes != null && favoriteRoutes.size() > 0) {
			findViewById(R.id.favoriteRoutes_noRoutesText).setVisibility(View.GONE);
		    
			//anade una vista nueva por cada ruta guardada
			for (Route favoritoRuta : (List<Route>) favoriteRoutes) {
		        //inflate another route item view
				ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.listitem_favorite, null);    
				//set the tag by assigning route object to a view tag
		        item.setTag(favoritoRuta);
		        //register event listener for when a route item is clicked.
		        item.setOnClickListener(routeClickListener);
		        //get a handle to its text view and set the info as its content
		        ((TextView) item.findViewById(R.id.favorite_item)).setText(favoritoRuta.toString());
		        //register event listener for when delete button is clicked.
		        item.findViewById(R.id.delete_favorite_button).setOnClickListener(routeDeleteListener);

		        //finally, add this item view to the container list
		        routesContainer.addView(item);

		    }
		} else {
			findViewById(R.id.favoriteRoutes_noRoutesText).setVisibility(View.VISIBLE);
		}
		
	}
	
	
	//anade views de cada parada
	private void addStopViews() {

		// The "no stops" text is hidden only when at least one stop exists, and shown again
		// otherwise.
		if (favoriteStops != null && favoriteStops.size() > 0) {
			findViewById(R.id.favoriteStops_noStopsText).setVisibility(View.GONE);

			//anadimos una vista nueva por cada parada guardada
			for (TransportStop favoritoParada : (List<TransportStop>) favoriteStops) {
		        //inflate another stop item view
				ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.listitem_favorite, null);    
				//set the tag by assigning stop object to a view tag
		        item.setTag(favoritoParada);
		        //register event listener for when a stop item is clicked.
		        item.setOnClickListener(stopClickListener);
		        //get a handle to its text view and set the info as its content
		        ((TextView) item.findViewById(R.id.favorite_item)).setText(favoritoParada.toString());
		        //register event listener for when delete button is clicked.
		        item.findViewById(R.id.delete_favorite_button).setOnClickListener(stopDeleteListener);

		        //elegimos icono para la parada
		        int icon = 0;
		        // The transport type is matched against the resource constants. An unknown type
		        // leaves icon at 0, and the icon view is left untouched.
		        if (favoritoParada.getTransportType().equals(getString(R.string.constant_transportType_bus)))
		        	icon = R.drawable.ic_bus_stop_selected;
		        else if (favoritoParada.getTransportType().equals(getString(R.string.constant_transportType_tram)))
		        	icon = R.drawable.ic_tram_stop_selected;
		        else if (favoritoParada.getTransportType().equals(getString(R.string.constant_transportType_rural)))
		        	icon = R.drawable.ic_rural_stop_selected;
		        
		        //si hemos elegido icono
		        if (icon != 0) {
		        	ImageView img = (ImageView) item.findViewById(R.id.favorite_transport_icon);
		        	img.setImageResource(icon);
		        	img.setVisibility(View.VISIBLE);
		        }
		        
		        //finalmente, anadimos esta vista de item al contenido de la lista
		        stopsContainer.addView(item);

		    }
		} else {
			findViewById(R.id.favoriteStops_noStopsText).setVisibility(View.VISIBLE);
		}
		
	}

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //usa el layout correspondiente
        setContentView(R.layout.favorites_layout);
        
        
        //instancio objetos graficos
        upButton = (ImageButton) findViewById(R.id.favorites_upButton);
     		
        //enlazo listener del boton up de la toolbar
        upButton.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v) {
        	  //muestro la ventana principal
        	  Intent intent = new Intent();
        	  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	  intent.setClass(getBaseContext().getApplicationContext(), Welcome.class);
        	  startActivity(intent);
          }
     	});
        
        
        /* Obtenemos los ViewGroups en los cuales anadir layouts vacios de rutas y paradas */
        
        //ViewGroup container que contendra todas las rutas planeadas
        routesContainer = (ViewGroup) findViewById(R.id.favoriteRoutes_list);
        
        //ViewGroup container que contendra todas las paradas guardadas
        stopsContainer = (ViewGroup) findViewById(R.id.favoriteStops_list);
        
        //se registran los listeners
        routeClickListener = new View.OnClickListener() {   
            @Override
            public void onClick(View view) {

                Route route = (Route) view.getTag();
                
                //carga la ruta guardada como favorito
                app.getRoute();
                // Builds a new route from the saved origin, destination, mode and transports,
                // stamped with the current time.
                GeoJsonRoute rutaCargada = new GeoJsonRoute(route.getFromResponse(), route.getToResponse(), Calendar.getInstance(), route.getMode(), route.getTransports());
                rutaCargada.parsed = true;
                
                //carga la ruta en el panel lateral
                DialogHelper.loadRoute(view.getContext(), rutaCargada);

            }
        };
        
        //cuando eliminamos alguna ruta guardada deberemos actualizar la interfaz
        routeDeleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //save the view that is being removed in case user decides to delete it
                routeItemView = (View) view.getParent();
                pendingRoute = (Route) routeItemView.getTag();

                // The dialog is created once by onCreateDialog and then reused. Its buttons read
                // pendingRoute and routeItemView at click time, so each delete confirms the latest
                // row.
                showDialog(0);
            }
        };

        stopClickListener = new View.OnClickListener() {   
        	@Override
        	public void onClick(View view) {
        		TransportStop parada = (TransportStop) view.getTag();
        		DialogHelper.openStopWaitTimes(view.getContext(), parada.getAddress(), parada.getPost(),  "", parada.getTransportType() );
        	}
        };
        
        stopDeleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //save the view that is being removed in case user decides to delete it
                stopItemView = (View) view.getParent();
                pendingStop = (TransportStop) stopItemView.getTag();

                showDialog(1);
            }
        };
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder alert;
        
        // Id 0 confirms deleting a route and id 1 deleting a stop. Any other id gets no dialog.
        switch (id) {
            case 0:
            	 alert = new AlertDialog.Builder(this);
            	 alert.setTitle(R.string.favoriteRoute_deleteDialog_title);
            	 alert.setMessage(R.string.favoriteRoute_deleteDialog_msg);
            	 // When there is no pending item or the application reports the removal failed,
            	 // the row stays on screen and no toast is shown.
            	 alert.setPositiveButton(R.string.formButton_ok, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                     //remove the route
	                	 if (pendingRoute == null || !app.removeFavoriteRoute(pendingRoute))
	                		 return;
	                	 		                     
	                	 //confirm the deletion
	                 	 Toast.makeText(Favorites.this, getString(R.string.favoriteRoute_routeDeleted_msg), Toast.LENGTH_SHORT).show();
	                     
	                 	 //remove the route view item from the screen
	                 	 routesContainer.removeView(routeItemView);
	                     
	                 	 //si quitamos la ultima ruta guardada ponemos mensaje de no hay rutas
	                 	 if (favoriteRoutes.size() == 0)
	                 		 findViewById(R.id.favoriteRoutes_noRoutesText).setVisibility(View.VISIBLE);
	                   
	                 }
	             });
            	 
            	alert.setNegativeButton(R.string.formButton_cancel, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                     dialog.dismiss();                    
	                 }
	             });
            
	            // Back or an outside tap dismisses the dialog without deleting.
	            alert.setCancelable(true);               
	            return alert.create();
            
	            
            case 1:
           	 	alert = new AlertDialog.Builder(this);
           	 	alert.setTitle(R.string.favoriteStop_deleteDialog_title);
           	 	alert.setMessage(R.string.favoriteStop_deleteDialog_msg);
           	 	alert.setPositiveButton(R.string.formButton_ok, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                     //remove the stop
	                	 if (pendingStop == null || !app.removeFavoriteStop(pendingStop))
	                		 return;
	                	 		                     
	                	 //confirm the deletion
	                 	 Toast.makeText(Favorites.this, getString(R.string.favoriteStop_stopDeleted_msg), Toast.LENGTH_SHORT).show();
	                     
	                 	 //remove the stop view item from the screen
	                 	 stopsContainer.removeView(stopItemView);
	                     
	                 	 //si quitamos la ultima parada guardada ponemos mensaje de no hay paradas
	                 	 if (favoriteStops.size() == 0)
	                 		 findViewById(R.id.favoriteStops_noStopsText).setVisibility(View.VISIBLE);
	                   
	                 }
	             });
           	 
           		alert.setNegativeButton(R.string.formButton_cancel, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int whichButton) {
	                     dialog.dismiss();                    
	                 }
	             });

           		alert.setCancelable(true);               
           		return alert.create();
	         
               
            default:
                return null;
        }

        
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
		// app is first assigned here, and every listener that uses it runs after this point.
		app = (RutometroApplication) getApplicationContext();
    	
    	//Devuelve la lista de las rutas guardadas como favoritas
    	favoriteRoutes = app.getFavoriteRoutes();
    	
    	// Rows are rebuilt only when the number of favorites differs from the number of rows
    	// shown. With equal counts the existing rows are kept.
    	if (favoriteRoutes != null && favoriteRoutes.size() != routesContainer.getChildCount()) {
    		routesContainer.removeAllViews();
        	addRouteViews();
    	}
    	
    	//Devuelve la lista de paradas guardadas como favoritas
    	favoriteStops = app.getFavoriteStops();
    	
    	// Same rule for stops. A null list leaves the rows as they are.
    	if (favoriteStops != null && favoriteStops.size() != stopsContainer.getChildCount()) {
    		stopsContainer.removeAllViews();
        	addStopViews();
    	}
		
    }
	
	
}
