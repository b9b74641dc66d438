// Stand-in for the RxPermissions library (no registry serves it): asks the system for the
// permissions and hands each one's state to the subscriber, as its requestEach stream does.
package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import callback.ResultCallback;

public class PermissionRequester {
    private final Activity activity;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    public Stream request(String... permissions) {
        return new Stream(permissions);
    }

    public Stream permissions(String... permissions) {
        return request(permissions);
    }

    public class Stream {
        private final String[] permissions;

        Stream(String[] permissions) {
            this.permissions = permissions;
        }

        public Object subscribe(ResultCallback<PermissionResult> callback) {
            boolean missing = false;
            for (String name : permissions) {
                missing |= activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED;
            }
            if (missing) {
                activity.requestPermissions(permissions, 0);
            }
            for (String name : permissions) {
                PermissionResult result = new PermissionResult();
                result.name = name;
                result.granted = activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
                result.shouldShowRationale = !result.granted && activity.shouldShowRequestPermissionRationale(name);
                try {
                    callback.accept(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
