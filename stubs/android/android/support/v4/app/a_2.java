package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/** Stand-in for the support library's ActivityCompat / ContextCompat permission calls. */
public class a_2 {

    /** Asks the user for the permissions; the answer comes to onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
