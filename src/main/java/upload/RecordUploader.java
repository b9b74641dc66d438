/*
 * Posts a finished ride to the server (the account id plus the BicycleUploadBean fields) on a
 * background thread. A ride the server does not take (no answer, or success false) is kept in the
 * local store, marked as not uploaded the way LocalDataStore marks it (avgHeart "0");
 * upload(), flush() and uploadAll() send the kept rides and mark each one sent (avgHeart "").
 */
package upload;

import com.android.dk.yingerjian.bean.BicycleUploadBean;

import org.json.JSONObject;

import net.ApiUrls;
import net.HttpClient;
import user.LocalDataStore;
import user.UserSession;

public class RecordUploader {
    private static final String NOT_UPLOADED = "0";

    public static void upload(final BicycleUploadBean bean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!send(bean)) {
                    bean.setAvgHeart(NOT_UPLOADED);
                    new LocalDataStore().saveSportData(bean);
                }
            }
        }).start();
    }

    /** Sends the rides kept in the local store. */
    public static void upload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendKept();
            }
        }).start();
    }

    public static void flush() {
        upload();
    }

    public static void uploadAll() {
        upload();
    }

    private static synchronized void sendKept() {
        LocalDataStore store = new LocalDataStore();
        for (BicycleUploadBean bean : store.getUnuploadedSportData()) {
            if (send(bean)) {
                store.updateAvgHeart(bean.getStartTime(), "");
            }
        }
    }

    private static boolean send(BicycleUploadBean bean) {
        try {
            JSONObject body = new JSONObject()
                    .put("accountId", UserSession.getInstance().getAccountId())
                    .put("modelId", bean.getModelId())
                    .put("sumMileage", bean.getSumMileage())
                    .put("sumCalorie", bean.getSumCalorie())
                    .put("sumCircle", bean.getSumCircle())
                    .put("sumDuration", bean.getSumDuration())
                    .put("startTime", bean.getStartTime())
                    .put("endTime", bean.getEndTime())
                    .put("deviceType", bean.getDeviceType())
                    .put("avgSpeed", bean.getAvgSpeed())
                    .put("avgHeart", bean.getAvgHeart())
                    .put("avgCadence", bean.getAvgCadence());
            String reply = HttpClient.post(ApiUrls.RECORD_UPLOAD_URL, body);
            return reply != null && new JSONObject(reply).optBoolean("success");
        } catch (Exception e) {
            return false;
        }
    }
}
