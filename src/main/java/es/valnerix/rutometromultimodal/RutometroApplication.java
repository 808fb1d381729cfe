/*
 * Application-wide state shared by the app's screens: the route waiting to be drawn and its saved
 * map view, the current and loaded transport lines, nearby stops, traffic incidents, a bitmap
 * cache, and the favourite stops, favourite routes and base map layer kept in SharedPreferences.
 * The persisted data loads lazily: each getter opens its preference file the first time it is
 * called and caches the result in a field. The add, remove and set methods call that getter first,
 * so the preferences object and the list exist before they write. Each favourite is stored as flat
 * keys made of an id prefix plus a field suffix, committed at once, and the in-memory list is then
 * updated to match.
 */
package es.valnerix.rutometromultimodal;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import app.route.GeoAddress;
import app.route.GeoJsonRoute;
import app.route.RoadIncident;
import app.route.Route;
import app.route.TransportLine;
import app.route.TransportStop;
import app.route.ViewState;

public class RutometroApplication extends Application {
	
	/**
	 * Contiene los datos de las rutas pendientes de dibujar en el mapa
	 */
	private static GeoJsonRoute route;
	
	/** 
	 * Estado del mapa cuando se ha cargado/dibujado un nuevo trazaje
	 * Se guarda el estado de la vista de mapa para así poder restaurar 
	 * la vista tras una rotación o cualquier cambio de layout
	 */
	private static ViewState routeViewerState;
	
	/** 
	 * Referencia al estado del layer de líneas de transporte
	 * Se guarda del estado de la vista de mapa para así poder restaurar 
	 * la vista tras una rotación o cualquier cambio de layout
	 */
	private ViewState transportLineViewerState=null;
	
	/** 
	 * Línea de transporte actual
	 */
	private TransportLine transportLine=null;

	/** 
	 * Líneas de transporte
	 */
	private List transportLines=null;
	
	/** 
	 * Cache de bitmaps
	 */
	final WeakHashMap bitmapCache = new WeakHashMap();
	
	/**
	 * Listado de paradas de transporte próximas
	 */
	private List closeTransportStops=null;
	
	/**
	 * Listado de paradas favoritas
	 */
	private List favoriteStops=null;
	
	/**
	 * Listado de rutas favoritas
	 */
	private List favoriteRoutes=null;
	/**
	 * Number handed to the next favourite route. It is loaded from "next_fav_route" (default 1)
	 * and raised above every stored route number in getFavoriteRoutes, so it is only valid after
	 * that method has run.
	 */
	private int nextFavRoute=0;
	
	/**
	 * Listado de incidencias de tráfico
	 */
	private List transportEvents=null;
	
	/**
	 * Indica si hay una ruta dibujada en el mapa
	 */
	private boolean routeSelected=false;
	
	/** 
	 * Preferencias de usuario para el almacenamiento del mapa base
	 */
	private SharedPreferences configPrefs; 
	
	/**
	 * Última capa base seleccionada
	 */
	private Integer baseLayer=null;
	
	/** 
	 * Preferencias de usuario para el almacenamiento de paradas favoritas
	 */
	private SharedPreferences favoriteStopsPrefs;
	
	/** 
	 * Preferencias de usuario para el almacenamiento de rutas favoritas
	 */
	private SharedPreferences favoriteRoutesPrefs;
	
	public RutometroApplication (){
		
	}
	
	/**
	 * Writes name, mode, one flag per known transport type and both endpoints under keys prefixed
	 * by the route number, so route 3 gets "3_name", "3_from_lat" and so on. Coordinates are
	 * narrowed to float. Transport flags are written only when getTransports is non-null. On
	 * reload, missing flags read as false and the list falls back to bus and tram.
	 */
	public void addFavoriteRoute(Route favoriteRoute){
		
		// Se cargan las rutas favoritas, si no se ha hecho todavía.
		getFavoriteRoutes();
		
		// Post-increment: the route takes the current counter value, and the stored counter moves
		// past it so a later add or a restart never reuses the number.
		favoriteRoute.setRouteNum(nextFavRoute++);		
		String favId=""+favoriteRoute.getRouteNum();
		SharedPreferences.Editor favEditor = favoriteRoutesPrefs.edit();
		favEditor.putInt("next_fav_route", nextFavRoute);
		favEditor.putString(favId+"_name", favoriteRoute.getName());
		favEditor.putInt(favId+"_mode", favoriteRoute.getMode());		
		if (favoriteRoute.getTransports()!=null){
			List transportTypes=DialogHelper.getTransportTypes(this);
			for (int idx=0;idx<transportTypes.size();idx++){
				String tt=(String)transportTypes.get(idx);
				favEditor.putBoolean(favId+"_transport_"+tt, favoriteRoute.getTransports().contains(tt));
			}			
		}
		GeoAddress fromAddress=favoriteRoute.getFromResponse();
		favEditor.putString(favId+"_from_address", fromAddress.getAddress());
		favEditor.putString(favId+"_from_way", fromAddress.getWay());
		favEditor.putString(favId+"_from_town", fromAddress.getTown());
		favEditor.putFloat(favId+"_from_long", (float)fromAddress.getLongitude());
		favEditor.putFloat(favId+"_from_lat", (float)fromAddress.getLatitude());
		favEditor.putString(favId+"_from_srs", fromAddress.getSrsCode());
		GeoAddress toAddress=favoriteRoute.getToResponse();
		favEditor.putString(favId+"_to_address", toAddress.getAddress());
		favEditor.putString(favId+"_to_way", toAddress.getWay());
		favEditor.putString(favId+"_to_town", toAddress.getTown());
		favEditor.putFloat(favId+"_to_long", (float)toAddress.getLongitude());
		favEditor.putFloat(favId+"_to_lat", (float)toAddress.getLatitude());
		favEditor.putString(favId+"_to_srs", toAddress.getSrsCode());

		// The list is only updated after the commit, so memory and storage agree unless the commit
		// itself fails.
		favEditor.commit();
		favoriteRoutes.add(favoriteRoute);
	}
	
	/**
	 * Stop keys are the post number with a prefix chosen by transport type: "TDZ_" for tram,
	 * "CTAZ_" for rural and none otherwise. For example, tram post 12 is stored as
	 * "TDZ_12_address" and "TDZ_12_name". getFavoriteStops reverses this mapping and reads
	 * unprefixed keys as bus. Adding the same stop twice overwrites the same keys but appends a
	 * second list entry.
	 */
	public void addFavoriteStop(TransportStop favoriteStop){
		
		// Se cargan las paradas favoritas, si no se ha hecho todavía.
		getFavoriteStops();
		
		String favPrefix="";
		if (favoriteStop.getTransportType().equals(getString(R.string.constant_transportType_tram))){
			favPrefix="TDZ_";
		} else if (favoriteStop.getTransportType().equals(getString(R.string.constant_transportType_rural))){
			favPrefix="CTAZ_";
		}
		SharedPreferences.Editor favEditor = favoriteStopsPrefs.edit();
		favEditor.putString(favPrefix+favoriteStop.getPost()+"_address", favoriteStop.getAddress());
		favEditor.putString(favPrefix+favoriteStop.getPost()+"_name", favoriteStop.getName());
		favEditor.commit();
		favoriteStops.add(favoriteStop);
	}
	
	/**
	 * The map holds its Integer keys weakly, so an entry can vanish once the boxed key is no
	 * longer referenced. Callers must handle null even after cacheBitmap.
	 */
	public Bitmap getCachedBitmap(int resourceId){
		if (bitmapCache.containsKey(resourceId)){
			return (Bitmap)bitmapCache.get(resourceId);
		} else {
			return null;
		}
	}
	
	/**
	 * A null or blank post or type returns false without loading favourites. Otherwise post and
	 * type are compared after trimming, and the loop stops at the first match.
	 */
	public boolean hasFavoriteStop(String post, String transportType){
		
		boolean hasFavoriteStop=false;
		
		if (post!=null&&!post.trim().equals("")
				&&transportType!=null&&!transportType.trim().equals("")){
			List favoriteStopsList=getFavoriteStops();
			for (Iterator itFS=favoriteStopsList.iterator();itFS.hasNext()&&!hasFavoriteStop;){
				TransportStop favoriteStop=(TransportStop)itFS.next();
				hasFavoriteStop=(favoriteStop.getPost().trim().equals(post.trim()))
								&&(favoriteStop.getTransportType().trim().equals(transportType.trim()));
			}
		}
		
		return hasFavoriteStop;
	}
	
	public boolean isRouteSelected(){
		return this.routeSelected;
	}

	/**
	 * Membership uses List.contains, and so Route.equals. Every key addFavoriteRoute writes is
	 * removed, plus "_time", with one transport key per current transport type. If the route is
	 * not in the list, the preferences are left untouched and false is returned. The route counter
	 * is not lowered.
	 */
	public boolean removeFavoriteRoute(Route favoriteRoute){
		
		boolean removed=false;

		// Se cargan las rutas favoritas, si no se ha hecho todavía.
		getFavoriteRoutes();
		
		if (this.favoriteRoutes.contains(favoriteRoute)){
			SharedPreferences.Editor favEditor = favoriteRoutesPrefs.edit();
			String favId=""+favoriteRoute.getRouteNum();
			favEditor.remove(favId+"_name");
			favEditor.remove(favId+"_mode");
			favEditor.remove(favId+"_time");
			List transportTypes=DialogHelper.getTransportTypes(this);
			for (int idx=0;idx<transportTypes.size();idx++){
				String tt=(String)transportTypes.get(idx);				
				favEditor.remove(favId+"_transport_"+tt);
			}
			favEditor.remove(favId+"_from_address");
			favEditor.remove(favId+"_from_way");
			favEditor.remove(favId+"_from_town");
			favEditor.remove(favId+"_from_long");
			favEditor.remove(favId+"_from_lat");
			favEditor.remove(favId+"_from_srs");
			favEditor.remove(favId+"_to_address");
			favEditor.remove(favId+"_to_way");
			favEditor.remove(favId+"_to_town");
			favEditor.remove(favId+"_to_long");
			favEditor.remove(favId+"_to_lat");
			favEditor.remove(favId+"_to_srs");
			favEditor.commit();
			this.favoriteRoutes.remove(favoriteRoute);
			
			removed=true;
		}
		
		return removed;		
	}
	
	public boolean removeFavoriteStop(TransportStop favoriteStop){
		
		boolean removed=false;
		
		// Se cargan las paradas favoritas, si no se ha hecho todavía.
		getFavoriteStops();

		// The prefix has to follow the same rule as in addFavoriteStop, or the stored keys would
		// not be found and would be kept.
		if (this.favoriteStops.contains(favoriteStop)){
			String favPrefix="";
			if (favoriteStop.getTransportType().equals(getString(R.string.constant_transportType_tram))){
				favPrefix="TDZ_";
			} else if (favoriteStop.getTransportType().equals(getString(R.string.constant_transportType_rural))){
				favPrefix="CTAZ_";
			}
			SharedPreferences.Editor favEditor = favoriteStopsPrefs.edit();
			favEditor.remove(favPrefix+favoriteStop.getPost()+"_address");
			favEditor.remove(favPrefix+favoriteStop.getPost()+"_name");
			favEditor.commit();
			this.favoriteStops.remove(favoriteStop);
			
			removed=true;
		}
		
		return removed;		
	}

	public GeoJsonRoute getRoute() {
		return route;
	}

	public ViewState getRouteViewerState() {
		return routeViewerState;
	}
	
	public TransportLine getTransportLine() {
		return transportLine;
	}

	public ViewState getTransportLineViewerState() {
		return transportLineViewerState;
	}
	
	/**
	 * getBaseLayer is called only so configPrefs is opened before it is edited.
	 */
	public void setBaseLayer(int baseLayer){
		this.getBaseLayer();
		SharedPreferences.Editor configEditor = configPrefs.edit();
		configEditor.putInt("base_layer", baseLayer);
		configEditor.commit();
		this.baseLayer=baseLayer;
	}
	
	public void setCloseTransportStops(List closeTransportStops){
		this.closeTransportStops=closeTransportStops;
	}

	public void setRoute(GeoJsonRoute route) {
		RutometroApplication.route = route;
	}
	
	/**
	 * Replaces the shared static view state with a new one instead of mutating the old one, so any
	 * reference already handed out keeps its values.
	 */
	public void initRouteViewerState(Coordinates center, Extent bounds, int zoom){
		RutometroApplication.routeViewerState=new ViewState();
		routeViewerState.setBounds(bounds);
		routeViewerState.setCenter(center);
		routeViewerState.setZoom(zoom);
	}
	
	public void setTransportEvents(List transportEvents){
		this.transportEvents=transportEvents;
	}	
	
	public void setRouteSelected(boolean routeSelected){
		this.routeSelected=routeSelected;		
	}
	
	/**
	 * Always becomes the current line. A cached entry with the same name is replaced only if the
	 * cache is loaded and the new line has items, so an empty result never overwrites a filled
	 * line. Only the first match is replaced.
	 */
	public void updateTransportLine(TransportLine transportLine){
		this.transportLine=transportLine;
		if ((this.transportLines!=null)&&(transportLine.getItems().size()>0)){
			for (int idx=0;idx<transportLines.size();idx++){
				TransportLine transportLinei=(TransportLine)this.transportLines.get(idx);
				if (transportLinei.getName().equals(transportLine.getName())){
					this.transportLines.set(idx, transportLine);
					break;
				}
			}
		}
	}
	
	public void setTransportLines(List transportLines){
		this.transportLines=transportLines;
	}
	
	/**
	 * Guarded by the map's own lock. A null bitmap is ignored, and an existing entry is kept
	 * rather than replaced.
	 */
	public void cacheBitmap(final int imageId, final Bitmap bitmap){
		   synchronized (bitmapCache){
		        if(bitmap!=null&&!bitmapCache.containsKey(imageId))
		        	bitmapCache.put(imageId, bitmap);
		   }		
		}
	
	/**
	 * Reads "base_layer" from the "Config" file once, with 0 when nothing was ever saved, and
	 * after that serves the cached value.
	 */
	public Integer getBaseLayer(){
		
		if (baseLayer==null){
			configPrefs=getSharedPreferences("Config", MODE_PRIVATE);
			baseLayer=configPrefs.getInt("base_layer", 0);
		}
		
		return baseLayer;
	}
	
	/**
	 * Returns the raw list given to the setter; its element types are not checked.
	 */
	public List<TransportLine.StopInfo> getCloseTransportStops(){
		return this.closeTransportStops;		
	}
	
	/**
	 * Builds the list from every key containing "_name". Removing "_name" gives the number
	 * ("7_name" gives "7"); a non-numeric id becomes 0. The other fields are read with defaults:
	 * mode 1, SRS "23030", empty text and zero coordinates.
	 */
	public List<Route> getFavoriteRoutes(){
		
		if (favoriteRoutes==null){
			favoriteRoutes=new ArrayList();
			favoriteRoutesPrefs=getSharedPreferences("FavoriteRoutes", MODE_PRIVATE);
			nextFavRoute=favoriteRoutesPrefs.getInt("next_fav_route", 1);
			Hashtable routesByNum=new Hashtable();
			for (Iterator itFRK=favoriteRoutesPrefs.getAll().keySet().iterator();itFRK.hasNext();){
				String frpNameS=(String)itFRK.next();
				if (frpNameS.contains("_name")){
					String frpNumS=frpNameS.replace("_name", "");
					int frNum=0;
					try {
						frNum=Integer.parseInt(frpNumS);
						// Keeps the counter above every stored number. For example, stored routes
						// 2 and 5 with counter 4 raise it to 6.
						if (frNum>=nextFavRoute)
							nextFavRoute=frNum+1;
					} catch (NumberFormatException nfe){
						// Si el identificador no es numérico se usa el número 0.
					}
					String frName=favoriteRoutesPrefs.getString(frpNameS, "");
					int frMode=favoriteRoutesPrefs.getInt(frpNumS+"_mode", 1);
					List frTransportTypes=new ArrayList();
					List transportTypes=DialogHelper.getTransportTypes(this);
					for (int idx=0;idx<transportTypes.size();idx++){
						String tt=(String)transportTypes.get(idx);
						boolean transport=favoriteRoutesPrefs.getBoolean(frpNumS+"_transport_"+tt, false);
						if (transport){
							frTransportTypes.add(tt);
						}
					}
					// With no saved transport flag, the route is given bus and tram.
					if (frTransportTypes.size()==0){
						frTransportTypes.add(getString(R.string.constant_transportType_bus));
						frTransportTypes.add(getString(R.string.constant_transportType_tram));
					}
					String frFromAddress=favoriteRoutesPrefs.getString(frpNumS+"_from_address", "");
					String frFromWay=favoriteRoutesPrefs.getString(frpNumS+"_from_way", "");
					String frFromTown=favoriteRoutesPrefs.getString(frpNumS+"_from_town", "");
					double frFromLong=favoriteRoutesPrefs.getFloat(frpNumS+"_from_long", 0);
					double frFromLat=favoriteRoutesPrefs.getFloat(frpNumS+"_from_lat", 0);
					String frFromSrs=favoriteRoutesPrefs.getString(frpNumS+"_from_srs", "23030");
					String frToAddress=favoriteRoutesPrefs.getString(frpNumS+"_to_address", "");
					String frToWay=favoriteRoutesPrefs.getString(frpNumS+"_to_way", "");
					String frToTown=favoriteRoutesPrefs.getString(frpNumS+"_to_town", "");
					float frToLong=favoriteRoutesPrefs.getFloat(frpNumS+"_to_long", 0);
					double frToLat=favoriteRoutesPrefs.getFloat(frpNumS+"_to_lat", 0);
					String frToSrs=favoriteRoutesPrefs.getString(frpNumS+"_to_srs", "23030");
					
					GeoAddress frFromResponse=new GeoAddress(frFromAddress,frFromLong, frFromLat);
					frFromResponse.setSrsCode(frFromSrs);
					frFromResponse.setWay(frFromWay);
					frFromResponse.setTown(frFromTown);
					GeoAddress frToResponse=new GeoAddress(frToAddress,frToLong, frToLat);
					frToResponse.setSrsCode(frToSrs);
					frToResponse.setWay(frToWay);
					frToResponse.setTown(frToTown);

					Route favRoute=new Route(frFromResponse,frToResponse,frName,frMode,frTransportTypes);
					favRoute.setRouteNum(frNum);
					// Routes are keyed by number, so two ids that both end up as 0 leave only the
					// last one read.
					routesByNum.put(frNum, favRoute);
				} 
			}
			// The preference map has no defined order, so the numbers are sorted ascending and
			// routes are listed in that order.
			Set keysSorted=new TreeSet(routesByNum.keySet());
			for (Iterator frNumsIt=keysSorted.iterator();frNumsIt.hasNext();){
				Integer nNum=(Integer)frNumsIt.next();
				favoriteRoutes.add((Route)routesByNum.get(nNum));
			}
		}
		
		return favoriteRoutes;
	}
	
	/**
	 * Rebuilds stops from every key containing "_address". It strips the type prefix and
	 * "_address" to get the post, then reads the matching "_name" key. List order follows the
	 * preference map's unordered iteration.
	 */
	public List<TransportStop> getFavoriteStops(){
		
		if (favoriteStops==null){
			favoriteStops=new ArrayList();
			favoriteStopsPrefs=getSharedPreferences("FavoriteStops", MODE_PRIVATE);
			for (Iterator itFRK=favoriteStopsPrefs.getAll().keySet().iterator();itFRK.hasNext();){
				String frpAddressS=(String)itFRK.next();
				if (frpAddressS.contains("_address")){
					String frAddress=favoriteStopsPrefs.getString(frpAddressS, "");
					String frpNumS=frpAddressS;
					String frType=getString(R.string.constant_transportType_bus);	
					String frPrefix="";
					if (frpAddressS.contains("TDZ_")){
						frPrefix="TDZ_";
						frType=getString(R.string.constant_transportType_tram);	
						frpNumS=frpNumS.replace(frPrefix, "");
					} else if (frpAddressS.contains("CTAZ_")){
						frPrefix="CTAZ_";
						frType=getString(R.string.constant_transportType_rural);	
						frpNumS=frpNumS.replace(frPrefix, "");
					}
					frpNumS=frpNumS.replace("_address", "");
					String frName=favoriteStopsPrefs.getString(frPrefix+frpNumS+"_name", "");
					TransportStop favStop=new TransportStop(frType, frpNumS, frAddress, frName);
					favoriteStops.add(favStop);
				} 
			}
		}
		
		return favoriteStops;
	}
	
	public List<RoadIncident> getTransportEvents(){
		return this.transportEvents;
	}
	
	public List<TransportLine> getTransportLines(){
		return this.transportLines;
	}


}
