/*
 * An abstract map activity that builds on MapViewer and adds a base-map chooser, GPS tracking and
 * optional stretch-stepping buttons, all wired up in onCreate. Map events that
 * registerEventListeners subscribes to reach handleEvent, which sends resizes, refreshes and zoom
 * changes to the matching handlers. The base map choice, either IDEZAR WMSC tiles or Google, is
 * read from the application state in onMapSetup and written back by switchBaseMap. For Google,
 * updateMaxExtent limits panning to an extent built from the default centre and the minimum-zoom
 * resolution. Location begins with requestLocationPermission: a grant builds a LocationTracker
 * whose callback keeps lastLocation and draws the user marker, and a denial falls back to the
 * default view. Background work subclasses ViewerTask, which records itself in runningTasks so
 * that onDestroy can cancel it.
 */
package es.valnerix.rutometromultimodal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMSC;
import com.geoslab.android.dialog.ProgressDialogManager;
import com.geoslab.android.location.LocatorMap;

import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.ViewSelectorType;
import es.valnerix.rutometromultimodal.mapviewer.MapViewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseMapViewer extends MapViewer implements LocatorMap.Client {
	
	/**
	 * Created lazily on the first permission grant and null before that, so every caller checks
	 * it.
	 */
	protected LocationTracker locator;
	/**
	 * Latest accepted fix; onNoLocation clears it after drawing it one last time as stale.
	 */
	protected Location lastLocation;
	/**
	 * Set when the tracker reports a position outside the map; the GPS button then shows the error
	 * dialog instead of the settings dialog.
	 */
	protected boolean locationUnavailable;
  /**
   * When non-null, its maptip is refreshed by onBaseLayerChanged if the stored base layer still
   * matches the current one.
   */
  Feature maptipFeature;
  
  /** Tareas en ejecución lanzadas por la actividad. */
  ArrayList runningTasks = new ArrayList();

	/** Referencia a la configuración común de la aplicación. */
	RutometroApplication appState;
	
  /**
   * Becomes true the first time onMapSized sees a positive width and height; it gates refreshes
   * and the deferred permission request.
   */
  boolean mapSized = false;
	/**
	 * False from onCreate until onMapSetup finishes, so refreshes and resuming the IDEZAR layer
	 * wait for setup.
	 */
	boolean created;
  /**
   * True after a permission grant and false after a denial; while false, the GPS button asks for
   * permission instead of centering.
   */
  boolean gpsRequested = false;
  /**
   * Lets only the first permission outcome do the initial centering and call onLoadFinished.
   */
  boolean locationStarted = false;
  /** Indica si se ha activado el seguimiento de la ubicación. */
  boolean gpsEnabled = false;
  /** Indica si ya se ha solicitado el permiso de ubicación. */
  boolean permissionRequested = false;

  // EVENTOS
  protected static String zoomChangedOutEvent;
  /**
   * These event names, like zoomChangedOutEvent above, are read from string resources in
   * registerEventListeners and compared by handleEvent.
   */
  protected static String zoomChangedInEvent;
  protected static String mapResizeEvent;
  protected static String mapContainerResizeEvent;
  protected static String afterControlZoomInEvent;
  protected static String afterControlZoomOutEvent;  
  /** Proveedor base a cargar al iniciar el mapa. */
  protected ViewSelectorType baseMapType;
  /** Proveedor base escogido por el usuario en el diálogo. */
  protected ViewSelectorType selectedMapType;  
  /** Identificador del diálogo de carga en mostrarse, o -1 si no hay. */
  int pendingDialogId = -1;
  /** Nombre de la capa WMSC del IDEZAR. */
  public static String idezarLayerName = "IDEZar Tileado";
  /** Indica que la matriz de tiles ha sido correctamente recuperada. */
  boolean tileMatrixReady = false;
  /** Extent completo máximo. */
  Extent maxExtent = null;
  /** Indica si la actividad ha sido destruida. */
  boolean destroyed = false;
  
	/** Opacidad de los botones sobre el mapa. */
  private int buttonsAlpha = 200;

  /**
   * Looked up in onCreate; the two stretch buttons are only assigned when hasStretchControls
   * returns true and otherwise stay null.
   */
  ImageButton layersButton;
  ImageButton gpsButton;
  ImageButton prevStretchButton;
  ImageButton nextStretchButton;
  /**
   * Read from a dimension resource in onMapSetup.
   */
  int mapButtonsMargin;
  /**
   * Collects every button created in onCreate: layers, the optional stretch pair, and GPS.
   */
  protected ArrayList mapButtons = new ArrayList();
  protected ArrayList overlays = new ArrayList();
  
  /**
   * Created in onCreate; the dialog helpers check for null so they do nothing if called earlier.
   */
  ProgressDialogManager loadingDialog;
	protected boolean overlayVisible = false;
	/**
	 * Index returned by the facade when stepping through stretches; -1 until a stretch button is
	 * pressed.
	 */
	protected int stretchIndex = -1;

  /** Objeto para sincronizar el acceso a parte de los métodos en hilos distintos. */
  final static Object lock = new Object();
	
	/** Abstract base class for all tasks started by this activity. */
	abstract static class ViewerTask extends AsyncTask {
		/**
		 * Weak, so a pending task does not keep a destroyed activity reachable; getViewer can
		 * therefore return null.
		 */
		protected WeakReference viewerRef;
		
		public ViewerTask(BaseMapViewer viewer) {
			super();
			viewerRef = new WeakReference(viewer);
		}

		/**
		 * Removes the task from the viewer's list when it ends or is cancelled, if the viewer is
		 * still reachable.
		 */
		private void unregisterTask() {
			BaseMapViewer viewer = getViewer();
			if (viewer != null)
				viewer.runningTasks.remove(this);
		}
		
    protected BaseMapViewer getViewer() {
      return viewerRef != null ? (BaseMapViewer)viewerRef.get() : null;
    }

		@Override
		protected void onCancelled() {
		  // The no-argument cancel callback forwards to the one-argument one, so both cancel paths
		  // unregister the task.
		  onCancelled(null);
		}
		
    @Override
    protected void onCancelled(Object result) {
      unregisterTask();
    }

    @Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			unregisterTask();			
		}
	  
    @Override
		protected void onPreExecute() {
			super.onPreExecute();
      // Registering in onPreExecute, on the UI thread before background work starts, lets
      // onDestroy's cancel loop reach any task still running.
      BaseMapViewer viewer = getViewer();
      if (viewer != null)
        viewer.runningTasks.add(this);
		}
	}
  
  /**
   * Listener de los botones del diálogo de cambio de cartografía.
   */
  private DialogInterface.OnClickListener dialogoListener = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Positive applies selectedMapType, which stays null when the user confirms without picking
      // an item, and switchBaseMap ignores null.
      switch (which) {
      case AlertDialog.BUTTON_POSITIVE:
        switchBaseMap(selectedMapType);
        break;
      case AlertDialog.BUTTON_NEGATIVE:
        dialog.cancel();
        break;
      }


    }
  };
  
  /**
   * Obtiene el identificador del layout para la actividad.
   */
  protected abstract int getLayoutId();
  
  /**
   * If the map isn't sized yet, only the flag is set; onMapSized later sees gpsEnabled and makes
   * the request. permissionRequested keeps the prompt to one.
   */
  protected void enableLocationTracking() {
    gpsEnabled = true;

    if (isMapSized() && !permissionRequested) {
      requestLocationPermission();

			if (lastLocation != null) {
				showUserLocation(lastLocation, true);
			}
    }
  }
  
  /**
   * Returns the dialog id, or -1 before loadingDialog exists; dismissProgressDialog ignores -1.
   */
  int showProgressDialog(int messageId, DialogInterface.OnCancelListener listener) {
    return loadingDialog == null ? -1 : loadingDialog.show(messageId, listener);
  }

  int showLoadingDialog(DialogInterface.OnCancelListener listener) {
    return showProgressDialog(R.string.alert_dialog_msg_loading, listener);
  }

  protected void onMapInitialized() {}
  
  public void centerOnUserLocation() {
    centerOnUserLocation(true);
  }

  /**
   * When showError is false or there is no user location, the default view is shown. Otherwise the
   * map moves to the user at the first-location zoom and then zooms in if still coarser than the
   * configured Google level. For example, if that resolution maps to level 15 and the map sits at
   * 13, it calls zoomTo(15). Any exception from that lookup is only printed.
   */
  public void centerOnUserLocation(boolean showError) {
		// si se pide y existe la ubicacion de usuario, centrar en ella. En otro caso,
    // mostrar la vista por defecto.
    if (!showError || !hasUserLocation())
      showDefaultExtent();
    else {
			Point pos = getFacade().getUserLocation();
			if (pos != null) {
				getFacade().moveToProjectedPosition(pos.getX(), pos.getY(), pos.getProjection(), getResources().getInteger(R.integer.config_zoomLevelFirstLocation));
        try {
        	int zoom = getResources().getInteger(R.integer.config_initial_google_zoom_level);        
					if (getMap().getZoomLvl() < getMap().getZoomForResolution((Double) getMap().getGoogleView().getGoogleLayer().getResolutions().get(zoom)))
						getMap().zoomTo(getMap().getZoomForResolution((Double) getMap().getGoogleView().getGoogleLayer().getResolutions().get(zoom)));
				} catch (Exception e) {
					e.printStackTrace();
				}                         
			} else
				showDefaultExtent();
      }
    }
  
	/**
	 * Adds a one-shot layout listener that removes itself after the first layout pass, so later
	 * layouts do not resize the map again. The map is resized only if it is ready, and the whole
	 * step holds layoutLock.
	 */
	protected void listenForContainerResize() {
	  final View container = findViewById(R.id.mapviewer_container_layout);
	  container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {		  
			@Override
			public void onGlobalLayout() {
			  synchronized (layoutLock) {
	        int w = container.getWidth();
	        int h = container.getHeight();
	        if (isMapReady()) {
	          getMapFacade().getMap().resize(w, h);
	          onContainerResized(w, h);
	        }
	        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			  }
      }
	  });
	}

  /**
   * Hook called after gpsRequested changes; empty here.
   */
  protected void onLocationStateChanged() {
	  
	}
  
  /**
   * Actualiza el extent máximo.
   */
  protected void updateMaxExtent() {
    // actualizar el extent máximo sólo para la cartografía de Google
    if (baseMapType != ViewSelectorType.IDEZAR) {
      // The current extent is saved so the view can be restored after the temporary switch to the
      // default extent and the new maximum extent.
      Extent oldExtent = getMap().getExtent().clone();

      if (maxExtent == null) {
        getMap().setExtent(defaultExtent.clone());
        
        // calcular extent por defecto estableciendo como centro el centro del
        // extent por defecto y la resolución del zoom mínimo de Google
        Extent ext = defaultExtent.clone();
        ext.changeProjection(getMap().getProjection());
        // Uses the candidate size when the map hasn't been laid out, and 100 px if that is zero
        // too, so the extent never collapses to zero width or height.
        int h = getMap().getHeight() != 0 ? getMap().getHeight() : getMap().getCandidateHeight();
        int w = getMap().getWidth() != 0 ? getMap().getWidth() : getMap().getCandidateWidth();
        if (h == 0)
          h = 100;
        if (w == 0)
          w = 100;
        // Computed once and cached until resetMaxExtent; for example, a min-zoom resolution of
        // 1000 on a 100 by 100 map gives a square 100000 units wide around the default centre.
        maxExtent = buildExtent(ext.getCenter(), (Double) getMap().getGoogleView().getGoogleLayer().getResolutions().get(getMap().getGoogleView().getGoogleLayer().getMinZoomLevel()), h, w);
      }

      getMap().setMaxExtent(maxExtent.clone());
      getMap().setExtent(oldExtent);
    }
  }
	
  /**
   * Muestra un diálogo de carga.
   */
  @Override
  protected void onLoadStart() {
    // Posted to the UI thread so it works whichever thread calls onLoadStart. Cancelling the
    // dialog finishes the activity, and the id is kept for hideLoading.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (shouldShowLoadingDialog())
          pendingDialogId = showLoadingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              finish();
            }
          });
        
      }
    });
    
    super.onLoadStart();
  }

  @Override
  protected void onMapRefresh(Event evt) {
    super.onMapRefresh(evt);
		// refrescar explícitamente la vista de Google y el mapa
		if (created && mapSized) {
			if (getMap().googleMapsViewVisible())
				getMap().getGoogleView().getGoogleMapObject().updateView();
			getMap().refreshMap();
		}
  }
  
  @Override
  protected void onMapSized(Event evt) {
    super.onMapSized(evt);
    if (getMap() == null)
      return;
    boolean changed = false;
    // Runs only on the first event with a positive size. Without a user location, with an initial
    // centre and on Google, the zoom is nudged and restored, for example 0 to 1 to 0 or 5 to 4 to
    // 5.
    if (!mapSized && getMap().getHeight() > 0 &&
				getMap().getWidth() > 0) {
			// forzar un cambio de zoom y volver al nivel actual
      if (!hasUserLocation() && getInitialCenter() != null && baseMapType != ViewSelectorType.IDEZAR) {
        int zl = getMap().getZoomLvl();
        if (zl == 0)
          getMap().zoomTo(zl + 1);
        else if (zl > 0)
          getMap().zoomTo(zl - 1);
        
        getMap().zoomTo(zl);
      }
      
			mapSized = true;
      changed = true;
		}
    // Runs on every size event, not only the first, so the tile matrix or the max extent follows
    // the new size.
    if (baseMapType == ViewSelectorType.IDEZAR) {
      ((WMSC)getMap().getBaseLayer()).initTileMatrix();
    } else
      resetMaxExtent();
    
    // Makes the permission request deferred by enableLocationTracking, only on the first sizing.
    if (changed && getGpsEnabled() && !permissionRequested) {
      requestLocationPermission();
      if (lastLocation != null)
        showUserLocation(lastLocation, true);
    }
  }
  
  @Override
  protected void onBaseLayerChanged(Event evt) {
    super.onBaseLayerChanged(evt);
    getMap().getBaseLayer().setVisibility(true);
    if (appState != null) {
      // The application stores the base layer as an enum ordinal.
      ViewSelectorType newSelectedBaseLayer = ViewSelectorType.values()[appState.getBaseLayer()];
      
      // When no type is set yet or the stored one matches, the IDEZAR tile matrix is initialised
      // by layer name if still needed, and the maptip is refreshed.
      if (baseMapType == null || newSelectedBaseLayer == baseMapType) {
        if (baseMapType == ViewSelectorType.IDEZAR && !tileMatrixReady) {
          try {
            ((WMSC)getMap().getLayerByName(idezarLayerName)).initTileMatrix();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        
        if (maptipFeature != null)
          maptipFeature.updateMaptip(true);
      }

      
      // se actualiza el indicador de estado
      tileMatrixReady = tileMatrixReady || baseMapType == ViewSelectorType.IDEZAR;
          
      updateMaxExtent();
      
      // Resets cached vector bounds so features line up with the Google view.
      if (baseMapType == ViewSelectorType.GOOGLE)
        redrawVectorLayers();
    }
  }
  
  @Override
  protected void onMapStateChanged(Event evt) {
    super.onMapStateChanged(evt);
    // Zoom-change events reach subclasses through the onMapInitialized hook.
    onMapInitialized();
  }
    
  @Override
  protected boolean handleEvent(Event event) {
    // Dispatches by comparing the event type with the names loaded in registerEventListeners;
    // handled events return false and any other type goes to the superclass.
    if (event.getType().compareTo(mapResizeEvent) == 0)
      onMapSized(event);
    else if (event.getType().compareTo(mapContainerResizeEvent) == 0)
      onMapRefresh(event);
    else if (
             event.getType().compareTo(zoomChangedOutEvent) == 0 ||
             event.getType().compareTo(zoomChangedInEvent) == 0
            )
      onMapStateChanged(event);
    else if (event.getType().compareTo(afterControlZoomInEvent) == 0 ||
            event.getType().compareTo(afterControlZoomOutEvent) == 0) {
      redrawVectorLayers();
    } else
        return super.handleEvent(event);        

    return false;
  }
  
  @Override
  protected void registerEventListeners(Map m) {
    super.registerEventListeners(m);
    // The event names are loaded and subscribed only when the inherited eventListener exists.
    if (eventListener != null) {
    	
      zoomChangedOutEvent = getString(R.string.constant_wmsclient_eventZoomChangedOut);
      zoomChangedInEvent = getString(R.string.constant_wmsclient_eventZoomChangedIn);
      mapResizeEvent = getString(R.string.constant_wmsclient_eventMapResize);
      mapContainerResizeEvent = getString(R.string.constant_wmsclient_eventMapContainerResize);
      afterControlZoomInEvent = getString(R.string.constant_wmsclient_eventAfterControlZoomIn);
      afterControlZoomOutEvent = getString(R.string.constant_wmsclient_eventAfterControlZoomOut);
        
      m.getEvents().register(eventListener, zoomChangedOutEvent);
      m.getEvents().register(eventListener, zoomChangedInEvent);
      m.getEvents().register(eventListener, mapResizeEvent);
      m.getEvents().register(eventListener, mapContainerResizeEvent);
      m.getEvents().register(eventListener, afterControlZoomInEvent);
      m.getEvents().register(eventListener, afterControlZoomOutEvent);
    }
  }
  
  @Override
  public boolean isLocationAccepted(Location location) {
    return getFacade().isLocationInExtent(location);
  }
  
  @Override
  public boolean hasUserLocation() {
    return getFacade().hasUserLocation();
  }
  
  @Override
  public void showUserLocation(Location loc, boolean accurate) {
    // accurate selects the normal icon and false selects the stale one.
    getFacade().showUserLocation(this, loc, accurate ? R.drawable.ic_user_normal : R.drawable.ic_user_stale, true);
  }
  
  @Override
  public void onGpsStateChanged(boolean enabled) {
  }

  @Override
  public void forwardLocation(Location location) {
    getFacade().centerOnLocation(location);
  }
  
  public Extent buildExtent(Coordinates c, double res, double h, double w) {
    Extent ext = null;
    if (c != null) {
      double aw = w * res / 2;
      double ah = h * res / 2;
      ext = new Extent(
                       c.getX() - aw, c.getY() - ah,
                       c.getX() + aw, c.getY() + ah,
                       c.getProjection()
                      );

    }
    return ext;
  }
  
  @Override
  public LocatorMap getLocatorMap() {
    return null;
  }

  @Override
  public void forwardLocationStatus(Location location, int status) {
    getFacade().updateLocationStatus(location, status);
  }

  /**
   * Solicita al usuario el permiso de ubicación.
   */
  protected void requestLocationPermission() {
    // Set before asking so enableLocationTracking and onMapSized don't prompt again. Code 99 must
    // match onRequestPermissionsResult, and both callbacks reuse the same grant and denial
    // handlers.
    permissionRequested = true;
    PermissionHelper.requestPermissionsIfNeeded(this, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 99,
        getString(R.string.location_permission_request), getString(R.string.location_permission_message), true,
        new DialogHelper.ResultCallback() {
          @Override
          public void onHandle(Object o) {
            onLocationPermissionGranted();
          }
        }, new DialogHelper.ResultCallback() {
          @Override
          public void onHandle(Object o) {
            onLocationPermissionDenied();
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode,
      int resultCode, Intent data) {
    // Request code 0 restarts the location search with the existing tracker; other codes go to the
    // superclass.
    switch(requestCode) {
    case 0:
			LocationTracker loc = locator;
			if (loc != null)
      	loc.findLocation(true);
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
      break;
    }
    
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // After the container is laid out again for the new configuration, the one-shot listener
    // resizes the map.
    super.onConfigurationChanged(newConfig);
    // cuando se haya redibujado el contenedor, actualizar el tamaño del mapa
		listenForContainerResize();
	}	

  protected boolean isMapSized() {
    return mapSized;
  }
  
  protected void onPrepareMap() {
	  
  }
  
  @Override
	protected void onCreate(Bundle savedInstanceState) {
		// created stays false until onMapSetup runs. appState is set before super.onCreate and
		// initializeMap so that any setup callback reading it finds it set.
		created = false;
    
    appState = (RutometroApplication)getApplication();
    super.onCreate(savedInstanceState);
        
    setContentView(getLayoutId());
    loadingDialog = new ProgressDialogManager(this);
        
    initializeMap(savedInstanceState);
    
    layersButton = (ImageButton)findViewById(R.id.btn_layers);
    layersButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // Item 0 is IDEZar and item 1 is Google Maps; the current base map is preselected, and
        // selectedMapType is reset so confirming without a pick changes nothing.
        final CharSequence[] items = { "IDEZar", "Google Maps" };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapViewer.this);
        
        builder.setTitle(getResources().getString(R.string.viewer_selectMapDialog_title));
        int selected = ViewSelectorType.IDEZAR.equals(baseMapType) ? 0 : 1;
        selectedMapType = null;
        
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            selectedMapType = "Google Maps".equals(items[item]) ? ViewSelectorType.GOOGLE : ViewSelectorType.IDEZAR;
          }
        });
        
        builder.setPositiveButton(R.string.formButton_ok, dialogoListener);
        builder.setNegativeButton(R.string.formButton_cancel, dialogoListener);
        
        Dialog dialog = builder.create();
        
        if (dialog != null)
          dialog.show();
      }
    });
    mapButtons.add(layersButton);
    
    // Parsed from a string resource; a non-numeric value throws NumberFormatException here.
    buttonsAlpha = Integer.valueOf(getString(R.string.config_mapButtons_alpha));
    if (hasStretchControls()) {
      prevStretchButton = (ImageButton)findViewById(R.id.btn_prev_stretch);
      prevStretchButton.setAlpha(buttonsAlpha);
      prevStretchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          stretchIndex = getFacade().selectPreviousFeature();
        }
      });
      mapButtons.add(prevStretchButton);
  
      nextStretchButton = (ImageButton)findViewById(R.id.btn_next_stretch);
      nextStretchButton.setAlpha(buttonsAlpha);
      nextStretchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          stretchIndex = getFacade().selectNextFeature();
        }
      });
      mapButtons.add(nextStretchButton);
    }

    gpsButton = (ImageButton)findViewById(R.id.btn_gps_location);
    gpsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The first press asks for permission. Later presses centre on the last fix, or with no
        // fix show the error or settings dialog depending on locationUnavailable, and then always
        // restart the search.
        if (!isGpsRequested()) {
          requestLocationPermission();
        } else {
          onBeforeGpsCenter();

          // si no hay ubicación conocida, avisar al usuario
          if (lastLocation != null) {
            getFacade().centerOnLocation(lastLocation);
          } else if (locator != null) {
						if (locationUnavailable) {
							locator.showErrorDialog();
						} else {
							locator.showSettingsDialog();
						}
					}

					// seguir buscando a pesar de todo
					if (locator != null)
						locator.findLocation(true);
        }
      }
    });
    mapButtons.add(gpsButton);
    
    
	}
  
  @Override
  protected void onDestroy() {
    // marcar que se detiene la ejecución de cualquier acción interna más
    synchronized (lock) {
      // Set under the shared lock so code elsewhere that checks it under the same lock sees the
      // change before the tasks are cancelled.
      destroyed = true;
    }
    
    for (Iterator iter = runningTasks.iterator(); iter.hasNext(); )
      ((ViewerTask)iter.next()).cancel(true);
    super.onDestroy();
  }
  
  /**
   * Para la actividad tras dejar de estar visible.
   */
  @Override
  public void onPause() {
    // Pauses the dialog manager and, for IDEZAR, the tile layer, then stops GPS updates and shows
    // the no-position icon.
    if (loadingDialog != null)
      loadingDialog.onPause();
    if (baseMapType != null && baseMapType.equals(ViewSelectorType.IDEZAR))
    	getMap().getBaseLayer().onPause();

		LocationTracker loc = locator;
		if (loc != null) {
			loc.stopUpdates();
      gpsButton.setImageResource(R.drawable.btn_gps_no_position);
		}

    super.onPause();
  }
  
  /**
   * Redefinición del método que procesa los resultados de una petición de permiso del usuario para ubicación.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// 99 matches requestLocationPermission; an empty grantResults array counts as a
			// denial.
			case 99 :
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					onLocationPermissionGranted();
				else
					onLocationPermissionDenied();
				break;
		}
	}
  
  /**
   * Recupera el control para la actividad.
   */
  @Override
  protected void onRestart() {        
    super.onRestart();
  }
  
  /**
   * Reanuda la actividad.
   */
  @Override
  public void onResume() {
    // The IDEZAR layer is resumed only after setup, before super.onResume; afterwards the dialog
    // manager and GPS updates resume.
    if (created && baseMapType != null && baseMapType.equals(ViewSelectorType.IDEZAR) && getMap() != null && getMap().getBaseLayer() != null)
    	getMap().getBaseLayer().onResume();

    super.onResume();
    if (loadingDialog != null)
      loadingDialog.onResume();
		if (locator != null)
			locator.requestUpdates(true);
  }
  
  /**
   * Para la actividad.
   */
  @Override
  protected void onStop() {
    super.onStop();
  }
  
  protected boolean hasStretchControls() {
    return false;
  }
  
  void dismissPendingDialog() {
    dismissProgressDialog(pendingDialogId);
    // Resetting to -1 makes a second call a no-op.
    pendingDialogId = -1;
  }
  
  /**
   * Oculta el diálogo de carga.
   */
  void dismissProgressDialog(int dialogId) {
    // Negative ids mean no dialog was shown and are ignored.
    if (loadingDialog != null && dialogId >= 0)
      loadingDialog.dismiss(dialogId);
  }

  protected boolean shouldShowLoadingDialog() {
    return true;
  }

	protected boolean isGpsRequested() {
    return gpsRequested;
  }
  
  /**
   * Does nothing for null or the current type. Switching to Google hides the IDEZAR layer and
   * rounds zooms toward the prior level; switching to IDEZAR picks the nearest level. The ordinal
   * is saved so onMapSetup and onBaseLayerChanged read the new choice.
   */
  protected void switchBaseMap(ViewSelectorType baseLayer) {
    if (baseLayer != null && !baseLayer.equals(baseMapType)) {
      ViewSelectorType oldLayer = baseMapType;
      baseMapType = baseLayer;
      if (baseMapType.equals(ViewSelectorType.GOOGLE)) {
        if (oldLayer.equals(ViewSelectorType.IDEZAR))
          getMap().getBaseLayer().setVisibility(false);
        getFacade().getMapFacade().getMap().setNearestZoomDefinition(Map.NearestZoomDefinitionType.ALWAYS_PRIOR);
      } else {
        oldLayer.equals(ViewSelectorType.IDEZAR);
        getFacade().getMapFacade().getMap().setNearestZoomDefinition(Map.NearestZoomDefinitionType.LESS_DIFFERENCE);
      }
      getFacade().activateViewSelector(baseMapType);
      // guardar el valor en AppState
      appState.setBaseLayer(baseLayer.ordinal());
    }
}
  
  public boolean getGpsEnabled() {
  	return gpsEnabled;
  }

  /**
   * Failure handler when location permission was denied.
   */
  public void onLocationPermissionDenied() {
    // On the first permission outcome only, a denial shows the default view and ends loading.
    gpsRequested = false;
    onLocationStateChanged();

    if (!locationStarted) {
      centerOnUserLocation(false);
      onLoadFinished();
    }

    locationStarted = true;
  }
  
  @Override
  protected void onMapSetup() {
    super.onMapSetup();
    mapButtonsMargin = (int)getResources().getDimension(R.dimen.mapButtonsMargin);
    onPrepareMap();
    // The stored ordinal picks the base map; IDEZAR counts as tile-ready at once. created is set
    // last so refreshes and resume wait for the full setup.
    baseMapType = ViewSelectorType.values()[appState.getBaseLayer()];
    if (baseMapType == ViewSelectorType.IDEZAR)
      tileMatrixReady = true;
    getFacade().activateViewSelector(baseMapType);
    getFacade().bringButtonsToFront();
    created = true;
  }
  
  protected void hideLoading() {
    dismissPendingDialog();
  }
  
  /**
   * Success handler when location permission was granted.
   */
  public void onLocationPermissionGranted() {
    // The tracker is built only once, and later grants reuse it. Config values in seconds are
    // multiplied by 1000, so a min update time of 5 becomes 5000 ms. A bad number stops the
    // remaining setters, because they share one try block.
    if (locator == null) {
      LocationTracker.LocationCallback callback = new LocationTracker.LocationCallback() {
        @Override
        public void onLocationFound(Location location) {
          // A found fix updates the icon and marker; a null one is handled as no location.
          if (location != null) {
						locationUnavailable = false;

            lastLocation = location;
            gpsButton.setImageResource(R.drawable.btn_gps_position);
            showUserLocation(lastLocation, true);
          } else {
						onNoLocation();
					}
				}

				@Override
				public void onNoLocation() {
					gpsButton.setImageResource(R.drawable.btn_gps_no_position);
          // The last fix is drawn as stale and then cleared, so the GPS button shows a dialog
          // instead of centering on old data.
          if (lastLocation != null) {
            showUserLocation(lastLocation, false);
            lastLocation = null;
          }
				}

				@Override
				public void onOutOfMap() {
					// Marks the location unavailable so the GPS button shows the error dialog.
					locationUnavailable = true;
					onNoLocation();
				}
      };

			locator = new LocationTracker(this, callback, 0);
			locationUnavailable = false;

      try {
        locator.setAccuracyThreshold(Float.valueOf(getString(R.string.config_GPS_maxLocationAccuracy)));
        locator.setMinTime(Long.valueOf(getString(R.string.config_GPS_minUpdateTime)) * 1000);
        locator.setMinDistance(Float.valueOf(getString(R.string.config_GPS_minUpdateDistance)));
        locator.setStaleAge(Long.valueOf(getString(R.string.config_GPS_maxLocationAge)) * 1000);
        locator.setMaxFixAge(Long.valueOf(getString(R.string.config_GPS_maxLastKnownLocationAge)) * 1000);
        locator.setSignificantTimeDelta(Long.valueOf(getString(R.string.config_GPS_locationNewerTime)) * 1000);
      } catch (NumberFormatException e) {}
    }

    gpsRequested = true;
    onLocationStateChanged();
    
    // The first outcome centres the map, starts the search and ends loading; later grants only
    // search again.
    if (!locationStarted) {
      centerOnUserLocation();
      locator.findLocation(true);
      onLoadFinished();
    } else
      locator.findLocation(true);

    locationStarted = true;
  }	
  
  public void onLoadFinished() {
    hideLoading();
  }

  protected void onContainerResized(int w, int h) {
    
  }
  
  protected void onBeforeGpsCenter() {
    
  }
	
	/**
   * Resets the vector layers bounds without having to clear the items.
   */
  protected void redrawVectorLayers() {
  	// Clears the cached feature bounds of each vector layer, keeping the features, and then
  	// redraws the map once.
  	for (Layer l: getMap().getLayers()) {
  		if (l instanceof Vector) {
        Vector vect = (Vector) l;
        vect.clearFeatureBounds();
      }
    }
    getMap().redraw();
  }
  
  protected void resetMaxExtent() {
    // Clearing the cache makes updateMaxExtent rebuild the max extent from the current map size.
    maxExtent = null;
    updateMaxExtent();
  }
  
  public RutometroApplication getAppState() {
    return appState;
  }

}
