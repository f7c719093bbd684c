/*
 * Stand-in for android.support.v4.app.ActivityCompat (Android support library v4): hands the
 * permission request on to the platform's Activity.requestPermissions; the answer comes back in
 * the activity's onRequestPermissionsResult.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
