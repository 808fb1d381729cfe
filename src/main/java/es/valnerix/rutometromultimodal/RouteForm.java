package es.valnerix.rutometromultimodal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.route.GeoAddress;
import app.route.GeoJsonRoute;
import geo.CoordinateTransformer;

/**
 * 
 * Esta clase define el formulario de rutas en el que el usuario pide una ruta con coordenadas concretas y
 * unos parámetros concretos.
 *
 */
public class RouteForm extends Activity {
	
	/**
	 * Enumerado con los distintos tipos de peticiones a realizar desde la actividad
	 */
	private enum RequestType {
		/**
		 * Petición de dirección de origen
		 */
		REQUEST_FROM_ADDRESS,
		
		/**
		 * Petición de dirección de destino
		 */
		REQUEST_TO_ADDRESS,
		
		/**
		 * Petición de activación GPS
		 */
		REQUEST_ENABLE_LOCATION
	};
	
	/**
	 * Botón de navegación hacia atrás
	 */
	ImageButton upButton;
	
	/**
	 * Botón que lanza el cálculo de la ruta
	 */
	Button calculateButton;
	
	/**
	 * Elemento Radio para seleccionar "Desde: mi ubicación"
	 */
	RadioButton fromLocationRadio;
	
	/**
	 * Elemento Radio para seleccionar "Hasta: mi ubicación"
	 */
	RadioButton toLocationRadio;
	
	/**
	 * Elemento Radio para seleccionar "Desde: una dirección"
	 */
	RadioButton fromAddressRadio;
	
	/**
	 * Elemento Radio para seleccionar "Hasta: una dirección"
	 */
	RadioButton toAddressRadio;
	
	/**
	 * Para indicar que se está buscando la ubicación de origen
	 */
	ProgressBar fromGpsProgress;
	
	/**
	 * Para indicar que se está buscando la ubicación de destino
	 */
	ProgressBar toGpsProgress;
	
	/**
	 * Para indicar que se ha encontrado la ubicación de origen
	 */
	ImageView fromGpsFixIcon;
	
	/**
	 * Para indicar que se ha encontrado la ubicación de destino
	 */
	ImageView toGpsFixIcon;
	
	/**
	 * Campo de texto para indicar la dirección de origen
	 */
	EditText fromAddressEdit;
	
	/**
	 * Campo de texto para indicar la dirección de destino
	 */
	EditText toAddressEdit;
	
	/**
	 * Spinner para seleccionar el momento de inicio de la ruta
	 */
	Spinner whenSpinner;
	
	/**
	 * Spinner para seleccionar el modo de búsqueda de la ruta
	 */
	Spinner howSpinner;
	
	/**
	 * Botón con la hora seleccionada
	 */
	Button timeButton;
	
	/**
	 * Patrón para formatear la hora según la preferencia del usuario
	 */
	String timePattern;
	
	/**
	 * Momento del inicio de la ruta
	 */
	Calendar calendar;
	
	/**
	 * Etiqueta "Desde"
	 */
	TextView fromLabel;
	
	/**
	 * Etiqueta "Hasta"
	 */
	TextView toLabel;
	
	/**
	 * Checkbox de autobus
	 */
	CheckBox busCheck;
	
	/**
	 * Checkbox de tranvía
	 */
	CheckBox tramCheck;
	
	/**
	 * Checkbox del bus rural
	 */
	CheckBox ruralCheck;
	
	/**
	 * Dirección de origen indicada como dirección concreta 
	 */
	GeoAddress fromAddress;
	
	/**
	 * Dirección de destino indicada como dirección concreta 
	 */
	GeoAddress toAddress;
	
	/**
	 * Ubicación encontrada con el GPS
	 */
	GeoAddress gpsAddress;
	
	/**
	 * Última localización encontrada
	 */
	Location lastLocation;

	/**
	 * Herramienta de resolución de ubicaciones GPS
	 */
	LocationTracker locationHelper;
	
	/**
	 * Ruta que se está configurando en el formulario; para resolver ciclos de vida
	 */
	GeoJsonRoute route;
	
	/**
	 * Elemento "aplicación" de Android
	 */
	static RutometroApplication application;
	
	/**
	 * Indica si el usuario ha cambiado la hora de salida manualmente
	 */
	boolean timeSetByUser = false;
	
	/**
	 * Método que solicita el permiso de acceso a la ubicación y llama al método adecuado con el resultado
	 * 
	 * @param from Si se quiere solicitar permiso para obtener el valor de origen indicándolo como GPS o no
	 */
	private void requestLocationPermission(final boolean from) {
		// Request code 99 means origin and 98 means destination. onRequestPermissionsResult
		// decodes exactly these two values, so both places must change together.
		PermissionHelper.requestPermissionsIfNeeded(RouteForm.this,
				new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
				from ? 99 : 98, getString(R.string.location_permission_request),
				getString(R.string.route_location_permission_message), true,
				new DialogHelper.ResultCallback() {
					@Override
					public void onHandle(Object input) {
						// Permiso de localización concedido
						showLocationMode(from);
					}
				}, new DialogHelper.ResultCallback() {
					@Override
					public void onHandle(Object input) { 
						showAddressMode(from);
					}
				});
	}
	
	/**
	 * Método que prepara el lanzamiento del formulario de entrada de una dirección
	 * 
	 * @param requestType Tipo de petición de dirección: origen o destino
	 */
	private void openAddressForm(RequestType requestType) {

		Intent next = new Intent();
		
		String address = "";
		String title = "";

		if (requestType.equals(RequestType.REQUEST_FROM_ADDRESS)) {
			title = getString(R.string.route_form_from);
			address = fromAddress == null ? "" : fromAddress.getAddress();
		} else {
			title = getString(R.string.route_form_to);
			address = toAddress == null ? "" : toAddress.getAddress();
		}

		Bundle b = new Bundle();
		b.putString(getString(R.string.constant_addressForm_label), title);
		b.putString(getString(R.string.constant_addressForm_content), address);

		next.putExtras(b);
		next.setClass(getBaseContext().getApplicationContext(), AddressForm.class);

		// The enum ordinal is the request code, and onActivityResult compares against the same
		// ordinals. Reordering or inserting RequestType constants changes every code, including
		// the one handed to LocationTracker at construction.
		startActivityForResult(next, requestType.ordinal());
	}

	/**
	 * Este método muestra al usuario un error indicando
	 * que no se ha seleccionado una ubicación para el origen
	 * y/o el destino.
	 */
	private void showEmptyAddressError() {
		AlertDialog.Builder errorBuilder = new AlertDialog.Builder(RouteForm.this);
		errorBuilder.setTitle(getString(R.string.errorDialog_title)).setMessage(getString(R.string.errorEmptyAddress_msg));
		errorBuilder.setPositiveButton(getString(R.string.formButton_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		errorBuilder.setCancelable(true);
		errorBuilder.create();
		errorBuilder.show();
	}
	
	/**
	 * Este método muestra al usuario un mensaje de error indicando
	 * que el GPS no ha recuperado una posición válida.
	 */
	private void showGpsNotReadyError() {
		AlertDialog.Builder errorBuilder = new AlertDialog.Builder(RouteForm.this);
		errorBuilder.setTitle(getString(R.string.errorDialog_title)).setMessage(getString(R.string.errorGPSNotReady_msg));
		errorBuilder.setPositiveButton(getString(R.string.formButton_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		errorBuilder.setCancelable(true);
		errorBuilder.create();
		errorBuilder.show();
	}
	
	/**
	 * Método que muestra el formulario preparado para el uso de direcciones fijas
	 * @param from Si se está configurando el formulario para el parámetro de origen o no
	 */
	public void showAddressMode(boolean from) {
		if (from) {
			// Returns without change if the radio views are not bound yet. showLocationMode has no
			// such guard.
			if (fromAddressRadio == null) return;
			
			fromLocationRadio.setChecked(false);
			fromAddressRadio.setChecked(true);
		}
		else {
			if (toAddressRadio == null) return;
			
			toLocationRadio.setChecked(false);
			toAddressRadio.setChecked(true);
		}
	}
	
	/**
	 * Método que muestra el formulato preparado para el uso de GPS
	 * @param from Si se está configurando el formulario para el parámetro de origen o no
	 */
	public void showLocationMode(boolean from) {
		
		// Putting one side in location mode moves the other side to address mode if it was on
		// location, since a single gpsAddress serves both. The old fix is then discarded and a new
		// search starts.
		if (from) {
			fromAddressRadio.setChecked(false);
			
			if (toLocationRadio.isChecked()) {
				toLocationRadio.setChecked(false);
				toAddressRadio.setChecked(true);
			}
			
			// Quitamos los iconos de búsqueda del GPS
			toGpsProgress.setVisibility(View.INVISIBLE);
			toGpsFixIcon.setVisibility(View.INVISIBLE);
			fromGpsProgress.setVisibility(View.VISIBLE);
		} else {
			toAddressRadio.setChecked(false);
			
			if (fromLocationRadio.isChecked()) {
				fromLocationRadio.setChecked(false);
				fromAddressRadio.setChecked(true);
			}
			
			// Quitamos los iconos de búsqueda del GPS
			fromGpsProgress.setVisibility(View.INVISIBLE);
			fromGpsFixIcon.setVisibility(View.INVISIBLE);
			toGpsProgress.setVisibility(View.VISIBLE);
		}
		
		// Reiniciamos el GPS
		gpsAddress = null;
		locationHelper.findLocation(false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK answer from the address form replaces the address. Cancelling keeps the
		// previous one, or null if there was none.
		if ((requestCode == RequestType.REQUEST_FROM_ADDRESS.ordinal() || requestCode == RequestType.REQUEST_TO_ADDRESS
				.ordinal()) && resultCode == Activity.RESULT_OK) {
			Bundle bag = data.getExtras();

			if (requestCode == RequestType.REQUEST_FROM_ADDRESS.ordinal()) {
				// The GeoAddress constructor takes longitude before latitude, matching the getters
				// used when saving state.
				fromAddress = new GeoAddress(bag.getString(getString(R.string.constant_addressForm_resultAddress)),
						bag.getDouble(getString(R.string.constant_addressForm_resultLongitude)),
						bag.getDouble(getString(R.string.constant_addressForm_resultLatitude)));
				fromAddress.setSrsCode(bag.getString(getString(R.string.constant_addressForm_resultSRSCode)));
				fromAddress.setWay(bag.getString(getString(R.string.constant_addressForm_resultWay)));
				fromAddress.setTown(bag.getString(getString(R.string.constant_addressForm_resultTown)));

				fromAddressEdit.setText(fromAddress.toString());

				// The edit boxes start non-focusable so that a tap opens AddressForm instead of
				// the keyboard. They become focusable only after an address has been returned.
				fromAddressEdit.setFocusable(true);
			} else if (requestCode == RequestType.REQUEST_TO_ADDRESS.ordinal()) {
				toAddress = new GeoAddress(bag.getString(getString(R.string.constant_addressForm_resultAddress)),
						bag.getDouble(getString(R.string.constant_addressForm_resultLongitude)),
						bag.getDouble(getString(R.string.constant_addressForm_resultLatitude)));
				toAddress.setSrsCode(bag.getString(getString(R.string.constant_addressForm_resultSRSCode)));
				toAddress.setWay(bag.getString(getString(R.string.constant_addressForm_resultWay)));
				toAddress.setTown(bag.getString(getString(R.string.constant_addressForm_resultTown)));

				toAddressEdit.setText(toAddress.toString());

				toAddressEdit.setFocusable(true);
			}
		}
		
		// Retries the location search whether or not the user actually enabled location.
		if (requestCode == RequestType.REQUEST_ENABLE_LOCATION.ordinal()) {
			// Intentamos iniciar el GPS ahora
			locationHelper.findLocation(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		RutometroApplication app = null;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routeform);
		upButton = (ImageButton) findViewById(R.id.routeForm_upButton);
		upButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	  Intent next = new Intent();
                  // CLEAR_TOP brings back an existing Welcome activity and finishes the activities
                  // above it, instead of stacking a new Welcome.
                  next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  next.setClass(
                    getBaseContext().getApplicationContext(), Welcome.class);
                  startActivity(next);
              }
        });
		
		fromLocationRadio = (RadioButton)findViewById(R.id.radioButtonFromLocation);
		toLocationRadio = (RadioButton)findViewById(R.id.radioButtonToLocation);
		fromAddressRadio = (RadioButton)findViewById(R.id.radioButtonFromAddress);
		toAddressRadio = (RadioButton)findViewById(R.id.radioButtonToAddress);
		fromGpsProgress = (ProgressBar)findViewById(R.id.gpsProgress_from);
		toGpsProgress = (ProgressBar)findViewById(R.id.gpsProgress_to);
		fromGpsFixIcon = (ImageView)findViewById(R.id.gpsFixIcon_from);
		toGpsFixIcon = (ImageView)findViewById(R.id.gpsFixIcon_to);
		fromAddressEdit = (EditText)findViewById(R.id.editTextFromAddress);
		toAddressEdit = (EditText)findViewById(R.id.editTextToAddress);
		fromAddressEdit.setFocusable(false);
		toAddressEdit.setFocusable(false);
		fromLabel = (TextView)findViewById(R.id.route_form_from_text);
		toLabel = (TextView)findViewById(R.id.route_form_to_text);
		
		fromLocationRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	requestLocationPermission(true);
    		}
        });
		
		toLocationRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				requestLocationPermission(false);
			}
        });
        fromAddressRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    			fromLocationRadio.setChecked(false);
    			fromGpsProgress.setVisibility(View.INVISIBLE);
    			// Location updates stop only when the other side is not still using GPS.
    			if (! toLocationRadio.isChecked()) locationHelper.stopUpdates();
    			
    			// The radio opens the address form only when no address is chosen yet. Tapping the
    			// edit box below always opens it.
    			if (fromAddress == null) {
    				fromAddressEdit.requestFocus();
    				openAddressForm(RequestType.REQUEST_FROM_ADDRESS);
    			}
    		}
        });
        fromAddressEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    			fromLocationRadio.setChecked(false);
    			fromGpsProgress.setVisibility(View.INVISIBLE);
    			if (! toLocationRadio.isChecked()) locationHelper.stopUpdates();
    			
    			fromAddressRadio.setChecked(true);
    			openAddressForm(RequestType.REQUEST_FROM_ADDRESS);
    		}
        });
        toAddressRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    			toLocationRadio.setChecked(false);
    			toGpsProgress.setVisibility(View.INVISIBLE);
    			if (! fromLocationRadio.isChecked()) locationHelper.stopUpdates();
    			
    			if (toAddress == null) {
    				toAddressEdit.requestFocus();
    				openAddressForm(RequestType.REQUEST_TO_ADDRESS);
    			}
    		}
        });
        toAddressEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    			toLocationRadio.setChecked(false);
    			toGpsProgress.setVisibility(View.INVISIBLE);
    			toAddressRadio.setChecked(true);
    			if (! fromLocationRadio.isChecked()) locationHelper.stopUpdates();
    			
    			openAddressForm(RequestType.REQUEST_TO_ADDRESS);
    		}
        });
        
        // Spinners
        whenSpinner = (Spinner) findViewById(R.id.route_form_when_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.moments, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        whenSpinner.setAdapter(adapter);
        calendar = Calendar.getInstance();
        
        howSpinner = (Spinner) findViewById(R.id.route_form_how_spinner);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.route_types, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        howSpinner.setAdapter(adapter2);
        
		calculateButton = (Button)findViewById(R.id.route_form_calculate_text);
		calculateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GeoAddress tmpFrom = null;
				// Checks run in order: no GPS fix, then fix outside the map, then missing address.
				// The first failure shows its dialog and aborts, and the origin side is checked
				// before the destination.
				if (fromLocationRadio.isChecked()) {
					if (gpsAddress == null) {
						showGpsNotReadyError();
						return;
					}
					else if (!locationHelper.isInsideMap(gpsAddress.getLongitude(), gpsAddress.getLatitude(), true)) {
						// Notificamos la ubicación fuera de rango
						locationHelper.showErrorDialog();
						return; 
					}
					else tmpFrom = gpsAddress;
				} else {
					tmpFrom = fromAddress;
					if (fromAddress == null) { showEmptyAddressError(); return; }
				}
				
				GeoAddress tmpTo = null;
				if (toLocationRadio.isChecked()) {
					if (gpsAddress == null) {
						showGpsNotReadyError();
						return;
					}
					else if (!locationHelper.isInsideMap(gpsAddress.getLongitude(), gpsAddress.getLatitude(), true)) {
						// Notificamos la ubicación fuera de rango
						locationHelper.showErrorDialog();
						return; 
					}
					else tmpTo = gpsAddress;
				} else {
					tmpTo = toAddress;
					if (toAddress == null) { showEmptyAddressError(); return; }
				}
				
				if (tmpFrom == null || tmpTo == null) return;
				
				// Momento del inicio (lunes, miércoles...):
				int routeType = howSpinner.getSelectedItemPosition() + 1;
				// Spinner position 0, and anything unexpected, means Monday; positions 1 to 6 are
				// Tuesday to Sunday. This must match the order of R.array.moments and the reverse
				// mapping further down. Only the day of week changes here; the hour and minute
				// come from the picker or from onResume. The route type sent is the spinner
				// position plus one (position 0 becomes type 1), and restoring subtracts one
				// again.
				switch (whenSpinner.getSelectedItemPosition()) {
					case 1:
						calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
					break;
					case 2:	
						calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
					break;
					case 3:	
						calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
					break;
					case 4:	
						calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
					break;
					case 5:	
						calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
					break;
					case 6:
						calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					break;
					default:
						calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				}
				
				// Pedestrian is always included. Bus, tram and rural are added only when checked,
				// and the checkbox listener keeps at least one of them checked.
				List<String> transportTypes = new ArrayList<String>();
				transportTypes.add(getString(R.string.constant_transportType_pedestrian));
				if (busCheck.isChecked())
					transportTypes.add(getString(R.string.constant_transportType_bus));
				if (tramCheck.isChecked())
					transportTypes.add(getString(R.string.constant_transportType_tram));
				if (ruralCheck.isChecked())
					transportTypes.add(getString(R.string.constant_transportType_rural));
				
				// Creamos una ruta multimodal
				route = new GeoJsonRoute(tmpFrom, tmpTo, calendar, routeType, transportTypes);
				
				// Cargamos la ruta
				DialogHelper.loadRoute(v.getContext(), route);
			}
		});
		
		// Tracker GPS nuevo
		LocationTracker.LocationCallback callback = new LocationTracker.LocationCallback() {
			@Override
			public void onNoLocation() {
				fromLocationRadio.setChecked(false);
				fromGpsProgress.setVisibility(View.INVISIBLE);
				fromGpsFixIcon.setVisibility(View.INVISIBLE);
				fromAddressRadio.setChecked(true);
				
				toLocationRadio.setChecked(false);
				toGpsProgress.setVisibility(View.INVISIBLE);
				toGpsFixIcon.setVisibility(View.INVISIBLE);
				toAddressRadio.setChecked(true);

				gpsAddress = null;
				locationHelper.stopUpdates();
			}
			@Override
			public void onLocationFound(Location location) {
				if (location != null) {
					// Sacamos coordenadas EPSG:25830
					try {
						// Converts the WGS84 longitude and latitude into EPSG:25830 metres, and
						// GeoAddress receives index 0 as longitude and index 1 as latitude. If the
						// transform throws, the fix is dropped: gpsAddress stays as it was and the
						// progress bars stay visible.
						List<Double> tmp = CoordinateTransformer.transform("EPSG:4326", "EPSG:25830", location.getLongitude(), location.getLatitude());
						lastLocation = location;
						
						fromGpsProgress.setVisibility(View.INVISIBLE);
						toGpsProgress.setVisibility(View.INVISIBLE);
						
						if (fromLocationRadio.isChecked())
							fromGpsFixIcon.setVisibility(View.VISIBLE);
						if (toLocationRadio.isChecked())
							toGpsFixIcon.setVisibility(View.VISIBLE);
						
						// This name marks the point as a GPS location; onCreate compares against
						// it when restoring a saved route.
						gpsAddress = new GeoAddress(getString(R.string.originalLocation_name), tmp.get(0), tmp.get(1));
					} catch (Exception e) {
						// Se ignora la ubicación si no se puede transformar
					}
				}
			}
			// Resets both sides to address mode before showing the error. The user then sees the
			// form in its initial state with the dialog on top.
			@Override
			public void onOutOfMap() {
				// Notificamos la ubicación fuera de rango
				// Volvemos al estado inicial
				onNoLocation();
				// Notificamos usuario
				locationHelper.showErrorDialog();
			}
		};
		
		// The tracker gets the REQUEST_ENABLE_LOCATION ordinal. When that request returns,
		// onActivityResult calls findLocation again whatever the result code.
		locationHelper = new LocationTracker(this, callback, RequestType.REQUEST_ENABLE_LOCATION.ordinal());
		
		// Configuramos el GPS
		try {
			// Ages and time deltas come from string resources in seconds and are multiplied by
			// 1000 to get milliseconds; for example, "30" becomes 30000. A non-numeric value
			// throws here and skips every setter after it, so those settings keep the tracker's
			// own defaults.
			locationHelper.setAccuracyThreshold(Float.valueOf(getString(R.string.config_GPS_routeForm_maxLocationAccuracy)));
			locationHelper.setMinTime(0L);
			locationHelper.setMinDistance(0.0F);
			locationHelper.setStaleAge(Long.valueOf(getString(R.string.config_GPS_routeForm_maxLocationAge)) * 1000);
			locationHelper.setMaxFixAge(Long.valueOf(getString(R.string.config_GPS_routeForm_maxLocationAge)) * 1000);
			locationHelper.setSignificantTimeDelta(Long.valueOf(getString(R.string.config_GPS_locationNewerTime)) * 1000);
		} catch (NumberFormatException e) {
		}
		
		// CheckBox de tipos de transporte
		busCheck = (CheckBox) findViewById(R.id.route_form_bus_cb);
		// The transport boxes must be bound before the route restore below, which sets their
		// checked state.
		tramCheck = (CheckBox) findViewById(R.id.route_form_tram_cb);
		ruralCheck = (CheckBox) findViewById(R.id.route_form_rural_cb);
		
		// Keeps at least one of the three transport boxes checked. For example, with only tram
		// checked, tapping tram unchecks it, the count becomes 0, and the clicked box is checked
		// again. The count is taken after the click has already toggled the box.
		View.OnClickListener onCheckBoxClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Si quedan autobús, tranvía y bus rural desmarcados, volvemos a marcar "v"
				int checkCount = 0;
				checkCount = busCheck.isChecked() ? ++checkCount : checkCount;
				checkCount = tramCheck.isChecked() ? ++checkCount : checkCount;
				checkCount = ruralCheck.isChecked() ? ++checkCount : checkCount;
				
				if (checkCount==0) ((CheckBox)v).setChecked(true);
			}
		};
		
		busCheck.setOnClickListener(onCheckBoxClickListener);
		tramCheck.setOnClickListener(onCheckBoxClickListener);
		ruralCheck.setOnClickListener(onCheckBoxClickListener);
		
		// Recuperamos ruta si existía
		app = (RutometroApplication)getApplicationContext();
		// Stores the application in a static field, so every RouteForm instance shares the last
		// one set here.
		application = app;
		if (app != null) {
			route = app.getRoute();
			if (route != null) {
				// Restauramos los datos de la ruta guardada
				String cad = route.origin.getAddress();
				// The GPS result is always named with R.string.originalLocation_name, so an
				// address equal to that string marks the restored origin as a GPS point. A typed
				// address with the same text would be restored as GPS too.
				if (getString(R.string.originalLocation_name).equals(cad)) {
					fromLocationRadio.setChecked(true);
					fromAddressRadio.setChecked(false);
					gpsAddress = route.origin;
				}
				else {
					fromLocationRadio.setChecked(false);
					fromAddressRadio.setChecked(true);
					fromAddressEdit.setText(route.origin.toString());
					fromAddress = route.origin;
				}
				
				cad = route.destination.getAddress();
				if (getString(R.string.originalLocation_name).equals(cad)) {
					// Only one side can use GPS because both share gpsAddress. Restoring the
					// destination as GPS therefore forces the origin back to address mode, even if
					// it was also saved as GPS.
					toLocationRadio.setChecked(true);
					toAddressRadio.setChecked(false);
					fromLocationRadio.setChecked(false);
					fromAddressRadio.setChecked(true);
					gpsAddress = route.destination;
				}
				else {
					toLocationRadio.setChecked(false);
					toAddressRadio.setChecked(true);
					toAddressEdit.setText(route.destination.toString());
					toAddress = route.destination;
				}
				
				// Recuperamos fecha
				calendar = route.date;
				
				// Recuperamos tipo de transporte
				howSpinner.setSelection((route.routeType-1));
				
				// Recuperamos los tipos de transporte seleccionados
				int countKnown = 0; // Para establecer el mínimo
				// Restores the three transport boxes from the saved route's tags. If none of them
				// is found, bus is checked so the one-box-minimum rule still holds.
				if (route.tags.contains(getString(R.string.constant_transportType_bus))) {
					busCheck.setChecked(true);
					countKnown++;
				} else busCheck.setChecked(false);
				
				if (route.tags.contains(getString(R.string.constant_transportType_tram))) {
					tramCheck.setChecked(true);
					countKnown++;
				} else tramCheck.setChecked(false);
				
				if (route.tags.contains(getString(R.string.constant_transportType_rural))) {
					ruralCheck.setChecked(true);
					countKnown++;
				} else ruralCheck.setChecked(false);
				
				// Si no ha encontrado ningún valor, marcamos el autobúes por defecto
				if(countKnown == 0) busCheck.setChecked(true); 
			}
		}
		
		// Momento del inicio (lunes, miércoles...):
		int momentIndex = 0;
		// Reverse of the mapping used when calculating: Monday and any other value leave index 0.
		// A fresh calendar shows today's day; a restored route shows its saved day.
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.TUESDAY:
				momentIndex = 1;
			break;
			case Calendar.WEDNESDAY:
				momentIndex = 2;
			break;
			case Calendar.THURSDAY:
				momentIndex = 3;
			break;
			case Calendar.FRIDAY:
				momentIndex = 4;
			break;
			case Calendar.SATURDAY:
				momentIndex = 5;
			break;
			case Calendar.SUNDAY:
				momentIndex = 6;
			break;
		}
		whenSpinner.setSelection(momentIndex);
		
		// Botón para seleccionar la hora
		timePattern = ((SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(getApplicationContext())).toLocalizedPattern();

		// A leading "H:" in the locale pattern is rewritten to "kk:" before DateFormat.format uses
		// it, so "H:mm" becomes "kk:mm".
		if (timePattern.startsWith("H:")) {
			timePattern = timePattern.replace("H:", "kk:");
		}
		
		timeButton = (Button)findViewById(R.id.route_form_time_spinner);
		timeButton.setText(android.text.format.DateFormat.format(timePattern, calendar));
	}
	
	/**
	 * Stops location updates while the form is not visible; onResume starts them again if needed.
	 */
	@Override
	public void onPause(){
		//Intentamos liberar el GPS
		super.onPause();
		locationHelper.stopUpdates();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only 99 and 98 are handled here, and 99 maps back to the origin side. An empty
		// grantResults array, which can happen when the request is interrupted, counts as denied
		// and falls back to address mode.
		if (requestCode == 98 || requestCode == 99) {
			boolean from = requestCode == 99;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showLocationMode(from);
			} else {
				showAddressMode(from);
			}
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		String cad;
		cad = savedInstanceState.getString("fromAddress");
		// An address is restored only when the saved text is non-blank. The radios are restored
		// afterwards whether or not an address existed.
		if (cad != null && ! cad.trim().equals("")) {
			fromAddress = new GeoAddress(cad, savedInstanceState.getDouble("fromLong"),
					savedInstanceState.getDouble("fromLat"));
			fromAddress.setSrsCode(savedInstanceState.getString("fromSrsCode"));
			fromAddress.setWay(savedInstanceState.getString("fromWay"));
			fromAddress.setTown(savedInstanceState.getString("fromTown"));
			fromAddressEdit.setText(fromAddress.toString());
		}

		boolean sel;
		sel = savedInstanceState.getBoolean("fromLocation");
		fromLocationRadio.setChecked(sel);
		fromAddressRadio.setChecked(!sel);

		cad = savedInstanceState.getString("toAddress");
		if (cad != null && ! cad.trim().equals("")) {
			toAddress = new GeoAddress(cad, savedInstanceState.getDouble("toLong"),
					savedInstanceState.getDouble("toLat"));
			toAddress.setSrsCode(savedInstanceState.getString("toSrsCode"));
			toAddress.setWay(savedInstanceState.getString("toWay"));
			toAddress.setTown(savedInstanceState.getString("toTown"));
			toAddressEdit.setText(toAddress.toString());
		}
		
		sel = savedInstanceState.getBoolean("toLocation");
		toLocationRadio.setChecked(sel);
		toAddressRadio.setChecked(!sel);
    }
	
	/**
	 * Fix icons are hidden and any side in location mode searches again, so a stale fix is never
	 * reused after a pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Limpiamos la información del GPS
		fromGpsFixIcon.setVisibility(View.INVISIBLE);
		toGpsFixIcon.setVisibility(View.INVISIBLE);
		
		// Volvemos a solicitar el GPS si es necesario
		if (fromLocationRadio.isChecked()) {
			toGpsProgress.setVisibility(View.INVISIBLE);
			fromGpsProgress.setVisibility(View.VISIBLE);

			// Reiniciamos el GPS
			gpsAddress = null;
			locationHelper.findLocation(false);
		}
		
		// Volvemos a solicitar el GPS si es necesario
		if (toLocationRadio.isChecked())  {
			fromGpsProgress.setVisibility(View.INVISIBLE);
			toGpsProgress.setVisibility(View.VISIBLE);

			// Reiniciamos el GPS
			gpsAddress = null;
			locationHelper.findLocation(false);
		}
		
		// Recargamos la hora actual (sólo si no se ha editado manualmente)
		if (!timeSetByUser) {
			Calendar now = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
			timeButton.setText(android.text.format.DateFormat.format(timePattern, calendar));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Addresses are saved only when set, and the GPS point is never saved. After recreation,
		// onResume searches again for whichever side is in location mode.
		savedInstanceState.putBoolean("fromLocation", fromLocationRadio.isChecked());

		if (fromAddress != null) {
			savedInstanceState.putString("fromWay", fromAddress.getWay());
			savedInstanceState.putString("fromAddress", fromAddress.getAddress());
			savedInstanceState.putString("fromTown", fromAddress.getTown());
			savedInstanceState.putDouble("fromLong", fromAddress.getLongitude());
			savedInstanceState.putDouble("fromLat", fromAddress.getLatitude());
			savedInstanceState.putString("fromSrsCode", fromAddress.getSrsCode());
		}

		savedInstanceState.putBoolean("toLocation", toLocationRadio.isChecked());

		if (toAddress != null) {
			savedInstanceState.putString("toWay", toAddress.getWay());
			savedInstanceState.putString("toAddress", toAddress.getAddress());
			savedInstanceState.putString("toTown", toAddress.getTown());
			savedInstanceState.putDouble("toLong", toAddress.getLongitude());
			savedInstanceState.putDouble("toLat", toAddress.getLatitude());
			savedInstanceState.putString("toSrsCode", toAddress.getSrsCode());
		}
	}
	
	/**
	 * Muestra un diálogo con un selector de hora
	 * 
	 * @param b Botón del layout que ha lanzado el diálogo
	 */
	public void showTimePickerDialog(View b) {
		AlertDialog.Builder timePickerBuilder = new AlertDialog.Builder(this);
		
		// The picker opens on the calendar's current hour and minute, not on the device clock.
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		
		LayoutInflater inflater = this.getLayoutInflater();
	    final TimePicker timePicker = (TimePicker) inflater.inflate(R.layout.control_time_picker,null);
	    
		boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);
		timePicker.setIs24HourView(is24HourFormat);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

		timePickerBuilder
				.setTitle(getString(R.string.route_form_time_dialog_title))
				.setView(timePicker)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
								calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
								// From now on onResume no longer overwrites the hour and minute
								// with the current time.
								timeSetByUser = true;
								timeButton.setText(android.text.format.DateFormat.format(
										timePattern, calendar));
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		
		AlertDialog timePickerDialog = timePickerBuilder.create();

		timePickerDialog.show();
    }
}
