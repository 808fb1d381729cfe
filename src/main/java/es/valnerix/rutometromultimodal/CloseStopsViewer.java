package es.valnerix.rutometromultimodal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

import app.route.LabelType;

import es.valnerix.rutometromultimodal.mapviewer.MapViewer;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.AppInterface;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.PoiIconFactory;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.ViewSelectorType;

import java.util.ArrayList;

//en el caso de que el mapa se encuentre en el modo marcas de paradas cercanas
public class CloseStopsViewer extends BaseMapViewer {
		
	 protected static String motionEventProcessedEvent;
	 protected static String extentChangedEvent;
	 protected static String gestureEndEvent;
	 
	 //en el caso de que se pida centrar el mapa en la ubicación del usuario
	 boolean centerOnUser = false;
	 //cuando se termine de mover el mapa lanza eventos motionEventProcessed de manera redundante
	 //manejamos un flag que informe de si se ha terminado el gesto para no perder el tiempo con los
	 //demas eventos
	 boolean gestureEnded = false;
	 
	 //para determinar de volver a calcular las paradas cercanas en OnResume()
	 boolean loadOnResume = false;
	 
	 //vistas
	 ProgressDialog progressDialog;
	 RelativeLayout toolbar;
	 ImageButton upButton;
	 ImageButton stopsListButton;
	 
	 
	 
	 /**
	  * Loads the incident and transport data, then the close stops. The stops load only while the
	  * facade does not report them loaded, at the requested position or, when none exists, at the
	  * map center.
	  */
	 protected void loadCloseStops(boolean load) {
		 if ( getFacade() == null )
			 return;
		 
		 //cargo todo lo relacionado con el usuario que interese tipo posicion o incidencias
		 getFacade().loadAffections( getApplicationContext() );
		 getFacade().loadTrafficCuts( getApplicationContext() );
		 getFacade().loadPublicTransport( getApplicationContext() );
		 
		 //si hay que cargar y no se ha cargado antes cargo las paradas cercanas al punto en el que quede la marca
		 if (load &&  !getFacade().isCloseStopsLoaded() ) {
			//si no se ha pedido ninguna posicion se toma el centro del mapa
			 if ( getCloseStopsPositionRequested() == null )
				 requestCloseStopsAt(getFacade().getMapFacade().getMap().getCenter() );
			 
			 // Uses the position just requested, so the first load still has a point when nothing
			 // was requested before.
			 getFacade().loadCloseStops( this, getCloseStopsPositionRequested(), progressDialog );
		 }
	 }
	 
	 
	 /**
	  * Hands the facade a clone, not the map's own center instance.
	  */
	 public void requestCloseStopsAt( Coordinates coordinates ) {
		 getFacade().showCloseStopsRadius( coordinates.clone() );
	 }
	 

	 
	 /**
	  * Cancels pending requests. Close stops that did not finish loading are reset, so the next
	  * loadCloseStops (from onResume) requests them again.
	  */
	 protected void stopUpdates() {
		 if ( getFacade() != null ) {
			getFacade().cancelAffectionsRequest();
			getFacade().cancelTrafficCutsRequest();
			getFacade().cancelPublicTransportRequest();
			
			if (!getFacade().isCloseStopsLoaded() )
				getFacade().resetCloseStops();
		 }
	 }
	 
	 
	 
	 
		/*** hook de eventos **/
		@Override
		protected boolean handleEvent(Event evt) {
			// Only the first motionEventProcessed event after a gestureEnd triggers the reload
			// check. An extentChanged event triggers it only while a GPS center is pending. Any
			// exception here is swallowed, and the event is reported as not handled.
			try {
				//está en movimiento la vista?
				if ( evt.getType().equals( gestureEndEvent ) ) {
					gestureEnded = true;
				} else if ( ( evt.getType().equals( extentChangedEvent ) && centerOnUser ) || 
						    ( evt.getType().equals( motionEventProcessedEvent ) && gestureEnded) )  {
				
					// Both flags are cleared, so the redundant motion events that follow are
					// ignored until the next gesture or GPS center.
					centerOnUser = false;
					gestureEnded = false;
					
					//posición del mapa en calculo de referencia
					Coordinates center = getFacade().getMapFacade().getMap().getCenter().clone();
					// Distances are measured in the EPSG:25830 projected system (UTM metres),
					// whatever projection the map center arrives in.
					if (!center.getProjection().equals("EPSG:25830")) {
						center.changeProjection("EPSG:25830");
					}
					Geometry mapCenter = new Point(center);
					
					// -1 means no position has been requested yet, which always forces a reload.
					Double distance = -1.0;
					
					//distancia entre el centro del mapa y la ultima posicion pedida
					if( getCloseStopsPositionRequested() != null ) {
						Point of = new Point( getCloseStopsPositionRequested() );	
						if ( !of.getProjection().equals( mapCenter.getProjection() ) ) {
							// The requested point is reprojected to match the center before
							// measuring.
							of.changeProjection( mapCenter.getProjection() );				
						}
						distance = of.distanceTo(mapCenter);
					}
					
					//no se han pedido las paradas cercanas o el centro se ha alejado mas de la mitad del radio de búsqueda
					if( distance == -1 || distance > Integer.parseInt(getApplicationContext().getString(R.string.config_closeBusStopsRequestRadius) ) / 2 || 
							              distance > Integer.parseInt( getApplicationContext().getString(R.string.config_closeTramwayStopsRequestRadius) ) / 2) {	
						// Reached when the center moved more than half of either search radius, so
						// the smaller radius governs. Example: bus radius 400 and tram radius 600
						// give a 200 threshold. The halving is integer division, so 501 gives 250.
						requestCloseStopsAt(getFacade().getMapFacade().getMap().getCenter());
						getFacade().loadCloseStops( this, getCloseStopsPositionRequested(), progressDialog );
					}
				} else {
					// All other events keep the base viewer's handling.
					return super.handleEvent(evt);
				}
			} catch (Exception e) { }
			
			return false;
		}	 
		
		
		 
		@Override
		protected void registerEventListeners( Map map ) {
			super.registerEventListeners( map );
			
			// The event names are read from resources into the static fields that handleEvent
			// compares against. Without an eventListener they stay null, and every event falls
			// through to the base handler.
			if ( eventListener != null ) {
				extentChangedEvent = getString(R.string.constant_wmsclient_eventExtentChanged);
				gestureEndEvent = getString(R.string.constant_wmsclient_eventGestureEnd);
				motionEventProcessedEvent = getString(R.string.constant_wmsclient_eventMotionEventProcessed);
	
				//de esta manera me registro a los eventos
				map.getEvents().register( eventListener, extentChangedEvent);
				map.getEvents().register( eventListener, gestureEndEvent);
				map.getEvents().register( eventListener, motionEventProcessedEvent);
			}
		}	
		 
		 
		 
		 
		@Override
		protected AppInterface createAppInterface() {
			// Feature keys have the form "layer_id". For example, "closeBusStops_12" looks up
			// feature 12 in layer "closeBusStops".
			return new AppInterface() {
				@Override
				public void onCloseStopsCancelled() {
					CloseStopsViewer.this.onBackPressed();
				}
				
				@Override
				public Integer getIconId(String key) {
					// The id is the text after the first underscore, and the layer name is the
					// text before it.
					int id = ( key.indexOf("_") == -1) ? Integer.valueOf( key ) : Integer.valueOf( key.substring( key.indexOf("_") + 1) );
					String layerName  =  key.substring(0, key.indexOf("_"));
					
					//icono del elemento de la capa
					Vector _layer = ((Vector) getFacade().getMapFacade().getMap().getLayerByName( layerName) );
						if (_layer != null)
							if ( _layer.getFeature(id) != null) 
								return (Integer) ( _layer.getFeature(id)).getAttributeValue("icon");

					return null;
					
				}

				@Override
				public Bitmap getCachedBitmap( int id ) {
					return appState.getCachedBitmap( id );
				}

				@Override
				public void cacheBitmap( int id, Bitmap bitmap ) {
					appState.cacheBitmap( id, bitmap );
				}
				
				
				
				

				@Override
				public void openStopWaitTimes( int index, String layer) {
					// Opens the wait-times dialog only for features that carry a postId. A postId
					// that is not a String is swallowed as null, so no dialog opens.
					if ( layer != null ) {
						//si la capa es de paradas genericas 
						Vector _layer = ((Vector) getFacade().getMapFacade().getMap().getLayerByName( layer ) );
						if (_layer != null)
							if ( _layer.getFeature( index ) != null) {
								String postId = null;
								try {
									postId = (String) _layer.getFeature( index ).getAttributeValue("postId");
								} catch (Exception e) {}
								
								if ( postId != null) {
									//alerta con la informacion
									DialogHelper.openStopWaitTimes(CloseStopsViewer.this, (String) _layer.getFeature( index ).getAttributeValue("stopName"), 
															 	postId,  "", (String) _layer.getFeature( index ).getAttributeValue("transportType")  );
								}
							}
					}
				}
				
				
				@Override
				public ArrayList<ImageButton> getAppMapButtons() {
					return mapButtons;
				}

				@Override
				public ArrayList<NameValueList> getAppMapButtonsProperties() {
					return overlays;
				}

				@Override
				public Resources getAppResources() {
					return getResources();
				}

				@Override
				public ViewSelectorType getBaseLayer() {
					return baseMapType;
				}

				@Override
				public String getMapMainLayer() {
					return "closeBusStops";
				}

				@Override
				public MapViewer getMapViewerReference() {
					return CloseStopsViewer.this;
				}

				@Override
				public PoiIconFactory getPoiIconFactory() {
					return defaultMapListener;
				}

				@Override
				public void selectCloseStop(int index) {
					stretchIndex = index;
				}

				// INVISIBLE keeps the button's layout space while the stops are not loaded.
				@Override
				public void setStopsLoaded(Boolean stopsLoaded) {
					if ( stopsLoaded )
						stopsListButton.setVisibility( View.VISIBLE );
					else
						stopsListButton.setVisibility( View.INVISIBLE );
				}
				
				//construye la vista de texto con la informacion del elemento de la capa
				@Override
				public TextView findTextView(String layerAndCode) {
					// Returns null when the layer or the feature does not exist.
					int id = ( layerAndCode.indexOf("_") == -1) ? Integer.valueOf(layerAndCode) : Integer.valueOf( layerAndCode.substring( layerAndCode.indexOf("_") + 1) );				
					String layerName  =  layerAndCode.substring(0, layerAndCode.indexOf("_"));
					Vector _layer = ((Vector) getFacade().getMapFacade().getMap().getLayerByName( layerName ) );
					if (_layer != null)
						if ( _layer.getFeature( id ) != null) {
							String text;
							// A stored maptipText is used as is. Otherwise the HTML is built from
							// the title plus one labelled line for each of address, stretch,
							// beginning and ending that is present.
							if ((String) _layer.getFeature( id ).getAttributeValue("maptipText") == null ) {
								//si no esta en cache se monta la cadena
								text  = 
									 "<b> " + (String) _layer.getFeature(id).getAttributeValue(getApplicationContext().getString(R.string.constant_geojson_title)) + "</b>" + 
									 "<br />";
								if ( _layer.getFeature(id).getAttributeValue("address") != null )
									text = text + getString( R.string.affections_address ) + " " + (String) _layer.getFeature(id).getAttributeValue("address") + "<br />";
								if ( _layer.getFeature(id).getAttributeValue("affectionstretch") != null )
									text =  text + getString( R.string.affections_stretch ) + " " +
										(String) _layer.getFeature(id).getAttributeValue("affectionstretch") + "<br />";
								if ( _layer.getFeature(id).getAttributeValue("beginning") != null )
									text =  text + getString( R.string.affections_beginning ) + " " +
										(String) _layer.getFeature(id).getAttributeValue("beginning") + "<br />";	
								if ( _layer.getFeature(id).getAttributeValue("ending") != null )
									text =  text + getString( R.string.affections_ending ) + " " +
										(String) _layer.getFeature(id).getAttributeValue("ending");
							} else
							//se consulta el texto formateado en caché
								text = (String) _layer.getFeature(id).getAttributeValue("maptipText");

							
							TextView textView = new TextView( getApplicationContext() );
							textView.setText( Html.fromHtml( text ) );
							textView.setTextColor( Color.BLACK );
							return textView;
						}
					
					return null;
				}
				
				@Override
				public LabelType getLabelType(String layerInfo) {
					// Features with a stored maptipText are labelled as stops, and everything else
					// as plain text.
					int id = ( layerInfo.indexOf("_") == -1) ? Integer.valueOf(layerInfo) : Integer.valueOf( layerInfo.substring( layerInfo.indexOf("_") + 1) );				
					String layerName  =  layerInfo.substring(0, layerInfo.indexOf("_"));
					Vector _layer = ((Vector) getFacade().getMapFacade().getMap().getLayerByName( layerName ) );
					if (_layer != null)
						if ( _layer.getFeature( id ) != null)
							if ((String) _layer.getFeature( id ).getAttributeValue("maptipText") != null )
								return LabelType.STOP;
					
					return LabelType.TEXT;
				}

			};
		}
		 
		
		 
		 //el hecho de centrarme en el usuario implica adaptar las paradas cercanas que se cargan a la posicion en la que está.
		 @Override
		 public void showUserLocation(Location location, boolean highAccuracy) {
			// The previous user marker is removed before the new one is drawn. The stale icon
			// marks a low-accuracy fix.
			if (getFacade() == null )
				return;
			if ( location == null ) 
				return;
			
			getFacade().hideUserLocation();
			getFacade().showUserLocation(
				 CloseStopsViewer.this, 
				 location, 
				 (highAccuracy)? R.drawable.ic_user_normal : R.drawable.ic_user_stale, 
				 true );
			
			 // centerOnUser is not cleared here. It stays set so that the following extentChanged
			 // event runs the reload check in handleEvent.
			 if ( centerOnUser ) {
				 //centra el mapa en la ultima posicion conocida del usuario
				 Coordinates newLayerPosition = new Coordinates( lastLocation.getLongitude(), lastLocation.getLatitude() , "EPSG:4326");
				 // Longitude goes first, in WGS84 (EPSG:4326). It is converted because the map
				 // works in EPSG:25830.
				 newLayerPosition.changeProjection("EPSG:25830");
				 
				 getFacade().getMapFacade().getMap().moveTo( newLayerPosition );
			 }
			 getFacade().refreshMap();
		 }
		 

		@Override
		protected int getLayoutId() {
			return R.layout.viewer_close_stops_layout;
		}


		@Override
		protected void onMapSetup() {
			super.onMapSetup();
			// Created here because loadCloseStops passes this dialog to the facade.
			progressDialog = new ProgressDialog( this );
			enableLocationTracking();
		}


		@Override
		public void onLoadFinished() {
			super.onLoadFinished();
			loadCloseStops( true );
			// From now on onResume reloads too. Before the first load finishes, a resume does not
			// trigger a load.
			loadOnResume = true;
		}
	 
	 
	 //se pide centrar el mapa en la posición del usuario
		@Override
		protected void onBeforeGpsCenter() {
			// Tells showUserLocation and handleEvent to recenter and reload on the next fix.
			centerOnUser = true;
		}
		
		public Coordinates getCloseStopsPositionRequested() {
			return getFacade().getCloseStopsPositionRequested();
		}

	 

		@Override
		protected void onDestroy() {
			// Pending requests are stopped before the facade is torn down.
			if ( getFacade() != null ) {
				stopUpdates();
				getFacade().destroy();
			}
				
			super.onDestroy();
		}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			

			
			
		    //instancio objetos graficos
		    toolbar = (RelativeLayout) findViewById(R.id.closeStops_viewer_toolbar);
			upButton = (ImageButton) findViewById(R.id.closeStopsViewer_upButton);		
			
			//enlazo listener del boton up de la toolbar
			upButton.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	        		//muestro la ventana principal
						Intent intent=new Intent();
					    // With CLEAR_TOP, activities above an existing Welcome in the task are
					    // finished instead of stacking a new one.
					    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(getBaseContext().getApplicationContext(), Welcome.class);
						startActivity(intent);
	            }
	        });
			
			
			
			
			//control lista de paradas cercanas
			stopsListButton = (ImageButton) findViewById(R.id.stopsList_button);
			// Hidden until setStopsLoaded reports the stops as loaded.
			stopsListButton.setVisibility( View.INVISIBLE ); 
			stopsListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The facade's list is stored in the application state only when none is
					// stored yet, before CloseStopsList is started.
					if ( appState.getCloseTransportStops() == null && getFacade().getCloseStopList() != null )
						appState.setCloseTransportStops( getFacade().getCloseStopList() );
					
					//muestro la lista de paradas cercanas
					Intent intent=new Intent();
					intent.setClass( getBaseContext().getApplicationContext(), CloseStopsList.class );
					startActivity(intent);					
					
					
				}
			}); 
			
		}

		@Override
		public void onPause() {
			super.onPause();
			stopUpdates();
		}

		@Override
		public void onResume() {
			super.onResume();
			if ( loadOnResume ) {
				loadCloseStops( true );
			}
		}
}
