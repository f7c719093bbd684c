/*
 * Stand-in for android.support.v4.content.ContextCompat (Android support library v4): hands the
 * permission check on to the platform's Context.checkPermission for this process.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
