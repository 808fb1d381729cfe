/* Stand-in for androidx.core (an AAR that this Maven build can't use as is): hands the permission
 * check to the framework. */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
