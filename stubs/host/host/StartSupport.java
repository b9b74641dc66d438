// The start command's links to the stand-ins: the stub server it runs, the log tags it shows,
// and the verbs that play an outside device or engine.
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class StartSupport {
    /** Log lines a person at the start command must see (e.g. an SMS code). */
    static final List<String> SHOWN_LOG_TAGS = Arrays.asList("SMSSDK");

    private StartSupport() {
    }

    /** Starts the stub server once per JVM on a free port of this machine and points the app at it. */
    public static synchronized void serverUp() {
        if (System.getProperty("yej.server") == null) {
            int port = server.StubServer.start(Integer.getInteger("yej.port", 0)).port();
            System.setProperty("yej.server", "http://127.0.0.1:" + port);
        }
    }

    /** Verbs that play a device or engine through its stand-in; false when the verb is unknown. */
    static boolean device(String[] w, Start start) throws Exception {
        switch (w[0]) {
            case "grant":
                // the user allows permissions (e.g. `grant CAMERA READ_EXTERNAL_STORAGE`)
                for (String name : (w.length > 2 ? w[1] + " " + w[2] : w[1]).split("\\s+")) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + name);
                }
                return true;
            case "pick":
                // the system's picker answers with this file (`pick FILE`)
                Activity picker = start.top();
                shadowOf(picker).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                        Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(w[1]))));
                return true;
            case "scan":
                // the camera sees a code: the scan screen answers with its text (`scan TEXT`)
                Activity scanner = start.top();
                Result code = new Result(w.length > 2 ? w[1] + " " + w[2] : w[1], null, null, BarcodeFormat.QR_CODE);
                scanner.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(code, null), null));
                scanner.finish();
                return true;
            default:
                return false;
        }
    }
}
