// Stand-in for the RxPermissions library (no registry serves it): asks the system for the
// permissions and hands each one's state to the subscriber, as its requestEach stream does: a
// permission already held at once, the others when the person has answered the system's dialog
// (the activity's permission result).
package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import callback.ResultCallback;

public class PermissionRequester {
    private static int requests;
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

        public Object subscribe(final ResultCallback<PermissionResult> callback) {
            final List<String> missing = new ArrayList<>();
            for (String name : permissions) {
                if (activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) {
                    report(callback, name, true);
                } else {
                    missing.add(name);
                }
            }
            if (!missing.isEmpty()) {
                final List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
                launcher.add(((ComponentActivity) activity).getActivityResultRegistry().register("permission." + requests++,
                        new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> granted) {
                                launcher.get(0).unregister();
                                for (String name : missing) {
                                    report(callback, name, Boolean.TRUE.equals(granted.get(name)));
                                }
                            }
                        }));
                launcher.get(0).launch(missing.toArray(new String[0]));
            }
            // RxJava's subscribe returns a Disposable that the caller can dispose, but this stub
            // returns null and cannot cancel a request that is still waiting on the dialog.
            return null;
        }

        private void report(ResultCallback<PermissionResult> callback, String name, boolean granted) {
            PermissionResult result = new PermissionResult();
            result.name = name;
            result.granted = granted;
            result.shouldShowRationale = !granted && activity.shouldShowRequestPermissionRationale(name);
            // An exception thrown by the subscriber is only printed here and the remaining
            // permissions are still reported, whereas RxJava passes it to RxJavaPlugins.onError as
            // an uncaught error when no error handler was given.
            try {
                callback.accept(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
