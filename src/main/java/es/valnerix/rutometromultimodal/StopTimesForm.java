/*
 * Screen that looks up a stop by its number, either typed in with the transport type picked from a
 * radio group, or taken from a QR code read by the camera. Both paths end in loadStopTimes. When
 * the network is available, it shows a cancellable progress dialog and starts a StopNameLoader
 * that reports through a ProgressResultHandler; cancelling the dialog interrupts the loader. The
 * QR path first asks for camera permission under request code 99, and the scan result comes back
 * in onActivityResult.
 */
package es.valnerix.rutometromultimodal;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.transit.net.ProgressResultHandler;
import app.transit.net.StopNameLoader;

public class StopTimesForm extends Activity {
	
	/**
	 * The dialog is shown before the loader starts, so the handler has a visible dialog to update
	 * or dismiss. Without a network, only an error is shown.
	 */
	private void loadStopTimes(String transportType, String stopPost){
		if (DialogHelper.isNetworkAvailable(this)){
			
			ProgressDialog spd=new ProgressDialog(StopTimesForm.this);
			
			spd.setMessage(getString(R.string.post_number_nameLoading));
			spd.setCanceledOnTouchOutside(false);
			spd.setCancelable(true);
		    spd.setIndeterminate(true);			

			ProgressResultHandler prh=new ProgressResultHandler(StopTimesForm.this,spd, transportType, stopPost);	
			
			final StopNameLoader snl=new StopNameLoader(StopTimesForm.this, prh, transportType, stopPost);
			
			// Scenario in which user's cancel the progress
			spd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					
					// An interrupt only asks the loader thread to stop; it takes effect only if
					// the loader checks for it.
					snl.interrupt();
				}
			});

		    spd.show();
			snl.start();
			
		} else {
			DialogHelper.showNoConnectionError(StopTimesForm.this);
		}
	}

	private void onCameraDenied() {
		// Sin permiso de cámara no se hace nada
    }

    /**
     * Scans QR codes only, with no beep and with the barcode image requested. The result is
     * delivered to onActivityResult.
     */
    private void startQrScan() {
		IntentIntegrator integrator = new IntentIntegrator(StopTimesForm.this);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		integrator.setBeepEnabled(false);
		integrator.setBarcodeImageEnabled(true);
		integrator.initiateScan();   	
    }

	/**
	 * Blank input returns silently. Non-numeric input and zero both leave postNumber at 0 and show
	 * the alert. Input "0042" parses to 42 and is sent as "42". With no radio button checked,
	 * nothing happens.
	 */
	private void searchByPostNumber(){
			
		String postNumberS=((EditText)findViewById(R.id.editTextPostNumber)).getText().toString();
		if ((postNumberS==null)||("".equals(postNumberS.trim()))){
			return;
		} else {
			int postNumber=0;
			try {
				postNumber=Integer.parseInt(postNumberS);
			} catch (NumberFormatException nfe){}
			if (postNumber==0){
				DialogHelper.showAlert(StopTimesForm.this, getString(R.string.post_number_dialogTitle), getString(R.string.post_number_dialogMsg));
				return;			
			} else {
				RadioGroup transportTypeSelect=(RadioGroup)findViewById(R.id.stop_times_form_radioGroup);
				int transportSelectId = transportTypeSelect.getCheckedRadioButtonId();
				if (transportSelectId!=-1){
					int transportType=0;
					switch (transportSelectId){
						case R.id.radioButtonBU:
							transportType=R.string.constant_transportType_bus;
							break;
						case R.id.radioButtonTV:
							transportType=R.string.constant_transportType_tram;
							break;
						case R.id.radioButtonBR:
							transportType=R.string.constant_transportType_rural;
							break;
							// An unknown button id returns without loading anything.
							default:
								return;
					}
					loadStopTimes(getString(transportType), ""+postNumber);					
				}
			}
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
    	// A null result means the request did not come from the scanner.
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

	    if (scanResult != null) {
	    	
			// The lowercased contents must contain the stop-times URL pattern. QR codes are always
			// looked up as bus stops.
			if (scanResult.getContents()!=null&&scanResult.getContents().toLowerCase().contains(getString(R.string.bus_stop_times_url_pattern))){
				String contents=scanResult.getContents().toLowerCase();
				// Comprobar número de parada
				String[] postInfo=contents.split(getString(R.string.bus_stop_times_post_attribute_pattern));
				int postNum=0;
				String transportType=getString(R.string.constant_transportType_bus);
				if (postInfo.length>1){
					// The whole text after the attribute is parsed, so any trailing characters
					// make parsing fail. postNum then stays 0 and the invalid-code error is shown.
					String postS=postInfo[1];
					try {
						postNum=Integer.parseInt(postS);
					} catch (Exception e){}
				}
				if (postNum!=0){
					loadStopTimes(transportType, ""+postNum);
				} else if (resultCode!=RESULT_CANCELED){
					
					DialogHelper.showError(this, getString(R.string.scan_qr_invalid_code));

				}
			} else if (resultCode!=RESULT_CANCELED){
				
				DialogHelper.showError(this, getString(R.string.scan_qr_invalid_code));
				
			}
	    } else if (resultCode!=RESULT_CANCELED) {
	        super.onActivityResult(requestCode, resultCode, intent);	    	
	    }
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_times_form);
        
        ImageButton upButton=(ImageButton)findViewById(R.id.stopTimesForm_upButton);
        // Returns to Welcome, clearing the activities above it if it is already in the task.
        upButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		
        		// Se crea la intención para la pantalla de inicio
        		Intent intent = new Intent();
        		// Redirigir a la rama del task
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		// Definir el target
        		intent.setClass(StopTimesForm.this.getBaseContext().getApplicationContext(),Welcome.class);
        		// Ir al activity
        		StopTimesForm.this.startActivity(intent);
        	}        	
        });
        
        ImageButton scanQRButton=(ImageButton)findViewById(R.id.scanQR_button);
        scanQRButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {   
        		// Request code 99 must match the case in onRequestPermissionsResult. The two
        		// callbacks start the scan or do nothing.
        		PermissionHelper.requestPermissionsIfNeeded(StopTimesForm.this, new String[]{Manifest.permission.CAMERA}, 99,
    					getString(R.string.camera_permission_request), getString(R.string.camera_permission_message), true,
    					new DialogHelper.ResultCallback() {
    						public void onHandle(Object result) {
    							startQrScan();
    						}
    					}, new DialogHelper.ResultCallback() {
    						public void onHandle(Object result) {
    							onCameraDenied();
    						}
    					});
        	}        	
        });
        
        ImageButton postNumberButton=(ImageButton)findViewById(R.id.post_number_button);
        postNumberButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {     
	        	
	        	searchByPostNumber();
        	}        	
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startQrScan();
                } else {
                    onCameraDenied();
                }
                return;
            }
        }
    }

}
