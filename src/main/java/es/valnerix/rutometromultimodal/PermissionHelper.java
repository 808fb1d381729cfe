package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Helper class for Android run-time permission management
 */
public class PermissionHelper {
    /**
     * Request run-time permissions if the client doesn't have them yet.
     * @param activity caller
     * @param permissions request
     * @param requestCode identifier
     * @param title of the rationale dialog
     * @param message for the rationale dialog
     * @param force display of the rationale dialog though the system didn't request it
     * @param onGranted callback, invoked when all permissions are already granted
     * @param onDenied callback, invoked when the user refuses in the rationale dialog
     */
    public static void requestPermissionsIfNeeded (final Activity activity,
    											   final String[] permissions,
                                                   final int requestCode,
                                                   String title,
                                                   String message,
                                                   boolean force,
                                                   DialogHelper.ResultCallback onGranted,
                                                   DialogHelper.ResultCallback onDenied) {
        boolean needToRequestPermissions = false;

        //1 check whether some permission isn't granted
        for (String permission : permissions) {
            int permissionState = ContextCompat.checkSelfPermission(activity, permission);
            needToRequestPermissions = (permissionState != PackageManager.PERMISSION_GRANTED);
            if (needToRequestPermissions)
                break; //exit the loop to start request, no need to check any other permissions 
        }

        //some permissions are denied
        if (needToRequestPermissions) {
        	//2 decide whether the rationale should be shown
            boolean showRationale = false;
            for (String permission : permissions) {
                showRationale = ActivityCompat
                			  .shouldShowRequestPermissionRationale(
                                       activity,
                                       permission
                              );
                if (showRationale)
                    break; //exit the loop, because we know that we should show Rationale
            }
            
            if (showRationale || force) {
            	//3 show rationale
            	if (title == null)
            		title = activity.getString(R.string.dialog_permission_needed_title);
            	if (message == null) {
            		StringBuilder bld = new StringBuilder();
            		bld.append(activity.getString(R.string.dialog_permission_needed_message));
            		for (String permission : permissions)
            			bld.append("\n-").append(permission);
            		message = bld.toString();
            	}
            	DialogHelper.showChoiceDialog(
                		activity,
                		title,
                		message,
                		activity.getString(R.string.alert_dialog_button_grant_permission),
                		activity.getString(R.string.alert_dialog_deny_permission),
                        new DialogHelper.ResultCallback() {
                            @Override
                            public void onHandle (Object accept) {
                                //request permission
                                ActivityCompat.requestPermissions(
                                        activity,
                                        permissions,
                                        requestCode
                                );
                            }
                        },
                        onDenied);
            }
            //4 request permissions because the rationale shouldn't be shown
            else {
                ActivityCompat.requestPermissions(
                        activity,
                        permissions,
                        requestCode
                );
            }
        }
        //no processing needed
        else {
        	//launch action
        	if (onGranted != null)
        		onGranted.onHandle(null);
        }
    }
}
