// Stand-in for the RxPermissions library under its other name (see PermissionRequester).
package permission;

import android.app.Activity;

public class PermissionRequest extends PermissionRequester {
    public PermissionRequest(Activity activity) {
        super(activity);
    }
}
