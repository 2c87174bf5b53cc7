// Stand-in for android.support.v4.app.ActivityCompat of the Android support library (revision 23 or
// later), which no registry here serves: the permission members the app calls, answered by the
// framework.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Needs API 23; the library answers false below it.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
