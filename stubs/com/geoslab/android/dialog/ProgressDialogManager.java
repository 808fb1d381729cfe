/* Stand-in for the GeoSLab dialog library (not served by any registry): the progress dialogs of an
 * activity, hidden while it is paused and shown again when it resumes. */
package com.geoslab.android.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;

public class ProgressDialogManager {

    private final Context context;
    private final SparseArray<ProgressDialog> dialogs = new SparseArray<ProgressDialog>();
    private int nextId = 0;

    public ProgressDialogManager(Context context) {
        this.context = context;
    }

    /** Shows an indeterminate progress dialog; cancelling it calls the listener. Returns its id. */
    public int show(int messageResId, DialogInterface.OnCancelListener listener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(messageResId));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(listener);
        dialog.show();
        dialogs.put(nextId, dialog);
        return nextId++;
    }

    public void dismiss(int id) {
        ProgressDialog dialog = dialogs.get(id);
        if (dialog != null) {
            dialog.dismiss();
            dialogs.remove(id);
        }
    }

    public void onPause() {
        for (int i = 0; i < dialogs.size(); i++) {
            dialogs.valueAt(i).hide();
        }
    }

    public void onResume() {
        for (int i = 0; i < dialogs.size(); i++) {
            dialogs.valueAt(i).show();
        }
    }
}
