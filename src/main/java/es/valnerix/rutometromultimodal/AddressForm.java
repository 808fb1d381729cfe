package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import app.route.GeoAddress;

public class AddressForm extends Activity
{	
	TextView titleText;
	ImageButton searchButton;
	EditText addressInput;
	
	//Lista de resultados de la búsqueda y posición seleccionada en el diálogo de resultados
	private static List searchResults;
	/**
	 * Static so the static SearchResultHandler can reach them. SearchThread writes searchResults
	 * on its own thread, and the handler reads it on the UI thread after message 0.
	 */
	private static int selectedIndex;
	private List lastAddresses; //Guarda las ultimas direcciones usadas
	private AddressAdapter adapter; //Para usar en la lista de las ultimas direcciones
	private int maxLastAddresses = 10; //Por defecto 10
	
	//Devuelve un dialogo con el resulatdo de la busqueda
	//Entrada: Ninguna
	//Salida: Dialogo con el resultado de la busqueda
    private Dialog createResultsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.addressForm_selectAddressDialog_title));
        // A null list, as left by a failed or unfinished search, gives the no-results dialog
        // instead.
        if(searchResults== null) return createNoResultsDialog();
        final int size = searchResults.size();
        String[] titles = new String[size];
        for(int i=0; i< size; i++) 
        	titles[i] = ((GeoAddress)searchResults.get(i)).toString();
        // Row 0 is preselected to match selectedIndex, which the handler sets to 0 before showing.
        // Cancel also resets it to 0 for the next display.
        builder.setSingleChoiceItems(titles, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	selectedIndex = whichButton;
            }
        });
        builder.setPositiveButton(getString(R.string.formButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(selectedIndex > -1) { 
            		selectAddress((GeoAddress)searchResults.get(selectedIndex));
            	}
            }
        });
        builder.setNegativeButton(getString(R.string.formButton_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	selectedIndex = 0;
                dialog.dismiss();
            }
        });
        return builder.create();
	}
	
    //Carga las últimas direcciones usadas
	//Entrada: Ninguna
	//Salida: Lista con les últimas direcciones buscadas
    private List loadLastAddresses(){
    	List addresses = new ArrayList();
    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    	for(int i=0; i<maxLastAddresses; i++){
    		String address = preferences.getString(getString(R.string.constant_addressForm_resultAddress) + i, null);
    		String way = preferences.getString(getString(R.string.constant_addressForm_resultWay) + i, null);
    		String town = preferences.getString(getString(R.string.constant_addressForm_resultTown) + i, null);
    		double longitude = (double)preferences.getFloat(getString(R.string.constant_addressForm_resultLongitude) + i, 0);
    		double latitude = (double)preferences.getFloat(getString(R.string.constant_addressForm_resultLatitude) + i, 0);
    		String srsCode = preferences.getString(getString(R.string.constant_addressForm_resultSRSCode) + i, "23030");
    		// A slot with no address or with a coordinate of exactly 0 is treated as empty and
    		// skipped; the returned list is compacted, with no gaps. Slots saved without an SRS
    		// code get "23030".
    		if(address != null && longitude != 0 && latitude != 0){
    			GeoAddress geoAddress = new GeoAddress(address, longitude, latitude);  
    			geoAddress.setSrsCode(srsCode);
    			geoAddress.setWay(way);
    			geoAddress.setTown(town);
    			addresses.add(geoAddress);
    		}
    	}
    	return addresses;
    }

	//Dialogo que indica al usuario que no se encontraron resultados
	//Entrada: Ninguna
	//Salida: Dialogo con la información 
    private Dialog createNoResultsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialogTitle_info));
        builder.setMessage(getString(R.string.addressForm_noResults));
        builder.setPositiveButton(getString(R.string.formButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }
    
    //Pone los resultados de la dirección seleccionada y vuelve a la actividad anterior
	//Entrada: Dirección seleccionada 
	//Salida: Ninguna
    private void selectAddress(GeoAddress address){
    	//Actualizo las últimas direcciones para que aparezca en el inicio
	    while(lastAddresses.remove(address)); //Elimino repetidos
    	// After the loop every entry equal to address (by GeoAddress's own equality) is gone, so
    	// it appears once, at the head. In memory the list can grow past maxLastAddresses, but
    	// onPause stores only the first maxLastAddresses.
    	lastAddresses.add(0, address);
	    adapter.notifyDataSetChanged();
	    //Anuncio el resultado y salgo
	    Intent returnIntent = new Intent();
	  	Bundle outputParams = new Bundle();
	  	outputParams.putString(getString(R.string.constant_addressForm_resultAddress), address.getAddress());
	  	outputParams.putString(getString(R.string.constant_addressForm_resultWay), address.getWay());
	  	outputParams.putString(getString(R.string.constant_addressForm_resultTown), address.getTown());
	  	outputParams.putDouble(getString(R.string.constant_addressForm_resultLongitude), address.getLongitude());
	  	outputParams.putDouble(getString(R.string.constant_addressForm_resultLatitude), address.getLatitude());
	  	outputParams.putString(getString(R.string.constant_addressForm_resultSRSCode), address.getSrsCode());
	  	returnIntent.putExtras(outputParams);
	  	setResult(RESULT_OK, returnIntent);        
	  	finish();
    }
        
    //Accede al servidor y comprueba el contenido de la cadena de busqueda
	//Entrada: Ninguna
	//Salida: Ninguna
    private void search(){
    	//Si el texto introducido es correcto, procedo con la búsqueda
    	String searchString = addressInput.getText().toString();
	    // Blank or whitespace-only input does nothing and shows no message.
	    if(searchString != null && !searchString.trim().equals("")){
	    	//Me aseguro de que hay conexión a internet
	    	if(!DialogHelper.isNetworkAvailable(this)) {
	    		DialogHelper.showNoConnectionError(this);
	    	}
	    	else{
		    	//Creo el diálogo de carga de resultados
		    	ProgressDialog progressDialog = new ProgressDialog(this);
		    	progressDialog.setMessage(getString(R.string.addressForm_addressLoading));
		    	progressDialog.setCanceledOnTouchOutside(false);
		    	progressDialog.setCancelable(true);
		    	progressDialog.setIndeterminate(true);
		    	//Creo el Handler que recibirá el resultado de la búsqueda
		    	Handler handler = new SearchResultHandler(this, progressDialog);
		    	//Ahora inicio el hilo que usará el handler anterior para indicar el resultado de la llamada a internet
		    	Thread searchThread = new SearchThread(this, handler, searchString);
		    	// Shown before the thread starts, so it is up before any result message can
		    	// arrive.
		    	progressDialog.show();
		    	searchThread.start();
	    	}
	    }
    }

    
	//Se llama al crear la actividad
	//Entrada: Ninguna
	//Salida: Ninguna
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressform);
        //Recojo el título (lo recibe como parámetro)
    	titleText = (TextView)findViewById(R.id.address_form_title_text);
    	// The launching Intent is expected to carry extras with the title label and, optionally,
    	// text to prefill.
    	Bundle inputParams = getIntent().getExtras();	
    	titleText.setText(inputParams.getString(getString(R.string.constant_addressForm_label)));
    	//Compruebo si había algo escrito y lo pongo
        addressInput = (EditText)findViewById(R.id.address_form_editTextAddress);
        String fieldContent = inputParams.getString(getString(R.string.constant_addressForm_content));
        if(fieldContent != null && fieldContent.length() > 0){
        	addressInput.setText(fieldContent);
        	addressInput.selectAll();
        }
        //Si el usuario pulsa sobre el botón OK del teclado se llama a search
        addressInput.setOnKeyListener(new View.OnKeyListener(){
        	/** Captura de teclas en el campo de dirección**/
        	//Entrada: datos de entrada
        	//Salida: Ninguna
        	public boolean onKey(View v, int keyCode, KeyEvent event){
        		// Only key-down is handled, so one Enter press starts one search. Returning true
        		// keeps the Enter from reaching the text field.
        		if (event.getAction() == KeyEvent.ACTION_DOWN){
        			switch (keyCode){
        			case KeyEvent.KEYCODE_ENTER:
        				search();
        				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        				imm.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
        				return true;
        			}	
        		}
        		return false;
        	}
        });
        //El botón de búsqueda también lanza la búsqueda
        searchButton = (ImageButton)findViewById(R.id.address_form_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		search();
        	}
        });
	    // Must run before loadLastAddresses, whose loop bound it is. The resource has to parse as
	    // an integer, or onCreate throws NumberFormatException.
	    maxLastAddresses = Integer.valueOf(getString(R.string.config_lastAddresses_listSize));
        this.lastAddresses = loadLastAddresses();
   		adapter = new AddressAdapter(
   				this, R.layout.listitem_address, R.id.last_address_item, lastAddresses);
   		ListView list = (ListView)findViewById(R.id.address_form_address_list);
   		list.setAdapter(adapter);
   		//Cuando se pulsa en el nombre de una dirección
   		list.setOnItemClickListener(
   				new AdapterView.OnItemClickListener() {
   					public void onItemClick(AdapterView parent, View v, int position, long id) {
   						GeoAddress item = (GeoAddress)lastAddresses.get(position);
   						selectAddress(item);
   					}
   				});
   		list.setOnKeyListener(new View.OnKeyListener(){
   			public boolean onKey(View v, int keyCode, KeyEvent event){
   				ListView list = (ListView)v;
   				if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
   					GeoAddress item = (GeoAddress)lastAddresses.get(list.getSelectedItemPosition());
   					selectAddress(item);
   					return true;
   				}
   				return false;
   			}
   		});
    }
    
    //Crea los diálogos con el resultado de la búsqueda
	//Entrada: identificador
	//Salida: Diálogo
    @Override
    protected Dialog onCreateDialog(int id) {
    	super.onCreateDialog(id);
    	// Ids 0 and 1 are the ones SearchResultHandler shows; any other id gets no dialog.
    	switch(id) {
	        case 0:
	            return createResultsDialog();
	        case 1:
	            return createNoResultsDialog();
	        default:
	        	return null;
    	}
    }


    //Hilo con la búsqueda de resultados
    private class SearchThread extends Thread {
    	//Contexto y Handler necesarios
    	private Context context;
    	private Handler handler;
    	private String query;
    	
    	//Crea una cadena válida para pasarle al servidor desde la introducida por el usuario
		//Entrada: Cadena con la búsqueda
		//Salida: Cadena con la búsqueda modificada
    	private String buildQuery(String query) {
    		// Splits on dots, commas and whitespace, then wraps each word with no digit in '*' on
    		// both sides; words containing a digit pass as typed. For "Calle Mayor, 5" the parts
    		// are "Calle", "Mayor", "" and "5", giving "*Calle* *Mayor*  5 " with a trailing
    		// space.
    		String newQuery = new String();
    		String[] words = query.split("[.,\\s]");
    		for(String word:words){
    			//Si una palabra no contiene dígitos se añaden '*' delante y detrás
    			if  ( word.matches("[\\D]+") )
    				word = '*'+word+'*';
    			newQuery += word + ' ';
    		}
    		return newQuery;
    	}

    	//Constructor: hay que indicar el contexto y el handler con el que trabajar
		//Entrada: Contexto, hanlder y búsqueda
		//Salida: Ninguna
    	public SearchThread(Context context, Handler handler, String query) {
    		this.context = context;
    		this.handler = handler;
    		this.query = query;
    		// Daemon, so this thread does not keep the VM from exiting.
    		setDaemon(true);
    	}

    	//Obtiene todos los puntos y se los pasa al Handler a través de un mensaje
		//Entrada: Ninguna
		//Salida: Ninguna
    	public void run() {
    		// Runs off the UI thread and reports only through the handler. It sends 0 when
    		// searchResults holds the parsed list. It sends -1 for a non-200 status, a server
    		// error flag, an unexpected GeoJSON type, a feature without geometries, or any
    		// exception. searchResults is cleared first, so the previous search's list never
    		// survives a failure that happens before parsing.
    		try {
    			//Inicializo el Arraylist con todas las direcciones encontradas
    			searchResults = null;
    			//Traduzco el valor de la cadena a probar
    			String newQuery = buildQuery(query);
    			
    			//Creo el cliente HTTP
    			HttpClient httpClient = DialogHelper.createHttpClient(context);
    			
    			//Se realiza la petición al servidor
    			Uri serverUri = Uri.parse(getString(R.string.config_requestAddressSearch));
    			Uri.Builder builder = serverUri.buildUpon();

            	// The query parameter value is the encoded query wrapped between the configured
            	// start and end strings.
            	String queryValue = getString(R.string.config_requestParamQuery_valueStart) +
            			Uri.encode(newQuery) + getString(R.string.config_requestParamQuery_valueEnd);
            	builder.appendQueryParameter(getString(R.string.config_requestParamQuery), queryValue);
            	builder.appendQueryParameter(getString(R.string.config_requestParamStart), getString(R.string.config_requestParamStart_defValue));
            	builder.appendQueryParameter(getString(R.string.config_requestParamMaximum), getString(R.string.config_requestParamMaximum_defValue));
            	builder.appendQueryParameter(getString(R.string.config_requestParamPacking), getString(R.string.config_requestParamPacking_defValue));
            	// The spatial reference is fixed to EPSG:25830, so the coordinates parsed below
            	// are in that system.
            	builder.appendQueryParameter(getString(R.string.config_requestParamSRS), "EPSG:25830");

        		serverUri = builder.build();
            	String httpSearchAddress = serverUri.toString();

            	HttpGet httpGet = new HttpGet(httpSearchAddress);
            	HttpResponse response = httpClient.execute(httpGet);
            	
            	//Se comprueba la respuesta
    	    	if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
    		    	handler.sendEmptyMessage(-1);
    		    	return;
    	    	}    	    	
    	    	String jsonString = EntityUtils.toString(response.getEntity());
    	    	
    			JSONObject jSONObjectMain = new JSONObject(jsonString);  
    			if(jSONObjectMain.getBoolean(getString(R.string.constant_jsonSRW_error))){
    				handler.sendEmptyMessage(-1);
    				return;
    			}
    	    	String type = jSONObjectMain.getString(getString(R.string.constant_geojson_type));
    	    	if(!getString(R.string.constant_geojson_featCollValue).equals(type)){
    				handler.sendEmptyMessage(-1);
    				return;
    	    	}
    			 
    	    	// Creo el ArrayList de resultados;    	    
    	    	JSONArray features = jSONObjectMain.getJSONArray(getString(R.string.constant_geojson_features));
    	    	int numFeatureCollection = features.length();
    	    	searchResults = new ArrayList(numFeatureCollection);
    	    	for (int featureCollectionIndex = 0; featureCollectionIndex < numFeatureCollection; featureCollectionIndex++){ 
    	    		JSONObject featureCollection = features.getJSONObject(featureCollectionIndex);
    	    		//Obtenemos el nombre de la calle
    	    		JSONObject collectionProperties = featureCollection.getJSONObject(getString(R.string.constant_geojson_properties));
    	    		String way = collectionProperties.getString(getString(R.string.constant_jsonSRW_title));

    	    		//Obtenemos las coordenadas geograficas
    	    		JSONObject geometry = featureCollection.getJSONObject(getString(R.string.constant_geojson_geometry));
    	    		String geometryType = geometry.getString(getString(R.string.constant_geojson_type));
    	    		// One feature whose geometry is not the expected collection type, or has no
    	    		// geometries, fails the whole search rather than being skipped.
    	    		if(!getString(R.string.constant_geojson_geomCollValue).equals(geometryType)){
        				handler.sendEmptyMessage(-1);
        				return;
    	    		}
    	    		JSONArray geometryCollection = geometry.getJSONArray(getString(R.string.constant_geojson_geometries));
    	    		if(geometryCollection.length() < 1){
        				handler.sendEmptyMessage(-1);
        				return;
    	    		}
            		// Only the first geometry is used, and its coordinates are read as longitude
            		// then latitude, GeoJSON's x-then-y order.
            		JSONObject point = geometryCollection.getJSONObject(0);
            		JSONArray coordinatesArray = point.getJSONArray(getString(R.string.constant_geojson_coordinates));
            		String textLongitude = coordinatesArray.getString(0);
            		String textLatitude = coordinatesArray.getString(1);
            		
            		//Obtenemos el numero portal y añadimos a la calle
            		JSONObject properties = point.getJSONObject(getString(R.string.constant_geojson_properties));
            		String number = properties.getString(getString(R.string.constant_jsonSRW_number));
    	    		// The number is appended to the display text only when non-empty, so title
    	    		// "Calle Mayor" with number "5" becomes "Calle Mayor 5". The way field is
    	    		// later set to the street name alone.
    	    		if(number!=null && !number.equals("")){
    	    			way = way + " " + number;
    	    		}
    	    		//Pedimos el nombre de la calle sin número de portal
    	    		String streetOnly = collectionProperties.getString(getString(R.string.constant_jsonSRW_way));
    	    		//Pedimos el nombre de la ciudad
    	    		String town = collectionProperties.getString(getString(R.string.constant_jsonSRW_town));
    	    		
    	    		
            		double longitude;
            		double latitude;
            		longitude = Double.parseDouble(textLongitude);
            		latitude = Double.parseDouble(textLatitude);
            		GeoAddress geoAddress = new GeoAddress(way, longitude, latitude);
            		if(streetOnly != null){
	    	    		geoAddress.setWay(streetOnly);
            		}
            		if(town != null){
	    	    		geoAddress.setTown(town);
            		}
            		searchResults.add(geoAddress);
            		}
    	    	} catch (Exception e){
    	    		handler.sendEmptyMessage(-1);
    	    		return;
    	    	}
    			//Se indica al Handler que se ha terminado
    	    	handler.sendEmptyMessage(0);
    	    }
	 }
		
	//Handler que recibe el resultado del hilo de búsqueda
    public static class SearchResultHandler extends Handler {
    	/**
    	 * Bound to the looper of the thread that creates it, the UI thread in search(), so it may
    	 * touch dialogs. The progress dialog is dismissed for every message, success or failure.
    	 */
    	private Context context;
    	private ProgressDialog progressDialog;
    	
    	//Constructor: basta con pasarle la actividad en la que se va a ejecutar y el diálogo de carga
		//Entrada: Actividad en la que se va a ejecutar y diálogo de carga
		//Salida: Ninguna
    	public SearchResultHandler(Context context, ProgressDialog progressDialog) {
    		this.context = context; 
    		this.progressDialog = progressDialog;
    	}
    	
    	//Se llama cuando se añaden mensajes a la cola de mensajes
		//Entrada: Mensaje con la información pedida
		//Salida: Ninguna
    	public void handleMessage(Message msg) {
    		// A result that arrives after its screen was destroyed, as on a rotation, is dropped
    		// with it.
    		if (((Activity) context).isDestroyed())
    			return;
    		//Ha finalizado:
    		progressDialog.dismiss();
    		// Code 0 means SearchThread finished parsing, and a null or empty list then shows
    		// dialog 1. Dialog 0 is removed before being shown so onCreateDialog rebuilds it from
    		// the new results instead of reusing the cached one. selectedIndex is reset to match
    		// the first row that dialog preselects.
    		if(msg.what == 0){
	    		//Muestro el resultado
	    		if(searchResults != null && searchResults.size()>0){
	        		((Activity) context).removeDialog(0);
	        		selectedIndex = 0;
	        		((Activity) context).showDialog(0);
	    		}
	    		else
		    		((Activity) context).showDialog(1);
    		} else {
    			DialogHelper.showDataLoadError(context);
    		}
    	}
    }
    
	//Llamado al pausar esta actividad
	//Entrada: Ninguna
	//Salida: Ninguna
	@Override
	protected void onPause(){
		super.onPause();
		//Guardo las últimas direcciones
		if(lastAddresses != null){
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// clear() drops every preference of this activity, so slots at indices beyond the
			// current list length do not come back on the next load.
			editor.clear();
			for(int i=0; i<maxLastAddresses && i<lastAddresses.size(); i++){
				editor.putString(getString(R.string.constant_addressForm_resultAddress) + i, 
						((GeoAddress)lastAddresses.get(i)).getAddress());
				editor.putString(getString(R.string.constant_addressForm_resultWay) + i, 
						((GeoAddress)lastAddresses.get(i)).getWay());
				editor.putString(getString(R.string.constant_addressForm_resultTown) + i, 
						((GeoAddress)lastAddresses.get(i)).getTown());
				// Coordinates are stored as float, so reloaded values keep only float precision.
				editor.putFloat(getString(R.string.constant_addressForm_resultLongitude) + i, 
						(float)((GeoAddress)lastAddresses.get(i)).getLongitude());
				editor.putFloat(getString(R.string.constant_addressForm_resultLatitude) + i, 
						(float)((GeoAddress)lastAddresses.get(i)).getLatitude());
				editor.putString(getString(R.string.constant_addressForm_resultSRSCode) + i, 
						((GeoAddress)lastAddresses.get(i)).getSrsCode());
			}
			editor.commit();
		}
	}

	private class AddressAdapter extends ArrayAdapter{
		private int itemLayoutId;
		private int textViewId;
		private List addresses;
		Activity activity;

		AddressAdapter(Activity activity, int itemLayoutId, int textViewId, List addresses){
			super(activity, itemLayoutId, textViewId, addresses);
			this.activity = activity;
			this.itemLayoutId = itemLayoutId;
			this.textViewId = textViewId;
			this.addresses = addresses;
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(itemLayoutId, null);
			TextView text = (TextView)view.findViewById(textViewId);
			text.setText(((GeoAddress)addresses.get(position)).toString());
			return view;
		}

		@Override
		public void notifyDataSetChanged(){
			super.notifyDataSetChanged();
		}
	}

}
