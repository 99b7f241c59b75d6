/*
 * Asks the system in one request for whichever of the given runtime permissions the activity still
 * lacks. Returns true only when nothing needs asking; false means a request is pending or a check
 * failed.
 */
package mrm.marco.cariotbridgemqtt.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Permissions {

    public static boolean eventuallyAskPermission(Activity act, String[] permissions) {
        try {
            // Runtime grants only exist from Android M, so earlier versions proceed at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }

            List<String> permissions_to_request = new ArrayList<>();
            for (String permission : permissions) {
                if (act.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissions_to_request.add(permission);
                }
            }


            if (permissions_to_request.size() < 1) {
                return true;
            }

            // The result arrives later through the activity's permission callback, tagged with
            // request code 123.
            act.requestPermissions(permissions_to_request.toArray(new String[permissions_to_request.size()]), 123);
            return false;
        } catch (Exception ignored) {

        }
        return false;
    }

}
