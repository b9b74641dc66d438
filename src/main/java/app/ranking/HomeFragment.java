/*
 * Home screen that sends taps to workout, PK, device-setup, video and article screens. bindClicks,
 * called from onActivityCreated, wires every button to onClick. Sport buttons go through
 * startBicycleActivity with a numeric type string; other buttons build an Intent directly. Workout
 * routing depends on the UserSession connection type and device id and on LocalDataStore device
 * records. onResume re-checks whether the add-device entry should show.
 */
package app.ranking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.activity.AddDeviceActivity;
import com.android.dk.yingerjian.activity.BicycleFor3DAndBLEActivity;
import com.android.dk.yingerjian.activity.BicycleFor3DAndLastBLEActivity;
import com.android.dk.yingerjian.activity.BicycleFor3DAndLineActivity;
import com.android.dk.yingerjian.activity.BicycleForBleActivity;
import com.android.dk.yingerjian.activity.BicycleForLastBleActivity;
import com.android.dk.yingerjian.activity.BicycleForLineActivity;
import com.android.dk.yingerjian.activity.BicycleTM3DBLEActivity;
import com.android.dk.yingerjian.activity.BicycleTMBleActivity;
import com.android.dk.yingerjian.activity.HelpPageActivity;
import com.android.dk.yingerjian.activity.NewsActivity;
import com.android.dk.yingerjian.activity.VideoActivity;

import app.util.DeviceUtils;
import app.util.PermissionHelper;
import util.UiUtil;
import user.LocalDataStore;
import user.UserSession;

public class HomeFragment extends LifecycleLoggingFragment implements View.OnClickListener {
    private View rootView;
    private static HomeFragment instance = new HomeFragment();
    LinearLayout addDeviceLayout;
    /**
     * Passed to LocalDataStore.hasDeviceWithPrefix along with "ble" to choose between the two Bluetooth
     * activities.
     */
    final String deviceType = "SMART";
    /**
     * Opens the system details page for this package. It is used when the audio permission check
     * fails on the path without runtime permissions.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 使用非 Activity 上下文时必须添加
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        getActivity().startActivity(intent);
    }
    public HomeFragment() {
        // Required empty public constructor
    }

    private void bindClicks() {
        rootView.findViewById(R.id.tm_sport).setOnClickListener(this);
        rootView.findViewById(R.id.last_sport).setOnClickListener(this);
        rootView.findViewById(R.id.sport_station).setOnClickListener(this);
        rootView.findViewById(R.id.sport_weather).setOnClickListener(this);
        rootView.findViewById(R.id.trainner_sport).setOnClickListener(this);
        rootView.findViewById(R.id.daka_sport).setOnClickListener(this);
        rootView.findViewById(R.id.pk_layout).setOnClickListener(this);
        rootView.findViewById(R.id.btn_rizhi).setOnClickListener(this);
        rootView.findViewById(R.id.btn_xinfei).setOnClickListener(this);
        rootView.findViewById(R.id.btn_ranzhi).setOnClickListener(this);
        rootView.findViewById(R.id.btn_zhengliqi).setOnClickListener(this);
        rootView.findViewById(R.id.btn_goushou).setOnClickListener(this);
        rootView.findViewById(R.id.btn_gaoxiao).setOnClickListener(this);
        rootView.findViewById(R.id.btn_wangke).setOnClickListener(this);
        rootView.findViewById(R.id.btn_quedian).setOnClickListener(this);
        rootView.findViewById(R.id.btn_kebi_reg).setOnClickListener(this);
        addDeviceLayout = rootView.findViewById(R.id.layout_add_device);
        addDeviceLayout.setOnClickListener(this);
        // The add-device entry shows only while the session has an empty device id.
        if (UserSession.getInstance().getDeviceId().equals(""))
            addDeviceLayout.setVisibility(View.VISIBLE);
        else
            addDeviceLayout.setVisibility(View.GONE);
    }
    /**
     * Checks run in a fixed order, and the first match wins: usage blocked, wired "line"
     * connection, Bluetooth availability, missing device, TM device, then Bluetooth history. For
     * example, a "line" connection with an audio line goes to startLineActivity; a "line"
     * connection without one opens the 3D line activity directly.
     */
    private void startBicycleActivity(String type) {
        if (UserSession.getInstance().isUsageBlocked()) {
            UiUtil.showToast(getString(R.string.string_video_nouse));
            return;
        }
        if (UserSession.getInstance().getConnectionType().equals("line")) {
            if (UserSession.getInstance().isAudioLine()) {
                startLineActivity(type);
                return;
            }
            startActivity(new Intent(getActivity(), BicycleFor3DAndLineActivity.class).putExtra("type", type));
            return;
        }
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A null adapter means the device has no Bluetooth, so it stops with a toast.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        } else

        if (!mBluetoothAdapter.isEnabled()) mBluetoothAdapter.enable();
        if (UserSession.getInstance().getDeviceId().equals("")) {
            UiUtil.showToast(getResources().getString(R.string.string_no_device));
            startActivity(new Intent(getActivity(), AddDeviceActivity.class));
            return;
        }
        LocalDataStore localDataStore = new LocalDataStore();
        // A TM device takes precedence over the Bluetooth-history check below.
        if (localDataStore.isTmDevice()) {
            startActivity(new Intent(getActivity(), BicycleTM3DBLEActivity.class).putExtra("type", type));
            return;
        }
        if (!localDataStore.hasDeviceWithPrefix("ble", deviceType))
            startActivity(new Intent(getActivity(), BicycleFor3DAndBLEActivity.class).putExtra("type", type));
        else {
            Intent intent=new Intent(getActivity(), BicycleFor3DAndLastBLEActivity.class).putExtra("type", type);
            startActivity(intent);
        }
    }
    private void startLineActivity(String type) {
        // On the runtime-permission path, a missing RECORD_AUDIO permission only triggers a
        // request, and this method launches nothing.
        if (PermissionHelper.isMarshmallowOrAbove()) {
            if (!PermissionHelper.getInstance(getActivity()).hasPermission(android.Manifest.permission.RECORD_AUDIO))
                PermissionHelper.getInstance(getActivity()).requestPermissionIfNeeded(getActivity(), android.Manifest.permission.RECORD_AUDIO);
            else {
                startActivity(new Intent(getActivity(), BicycleFor3DAndLineActivity.class).putExtra("type", type));
            }
        } else {
            // Only a state of 1 launches. Any other value opens app settings and shows a toast.
            if (DeviceUtils.getAudioPermissionState() == 1) {
                startActivity(new Intent(getActivity(), BicycleFor3DAndLineActivity.class).putExtra("type", type));
            } else {
                openAppSettings();
                UiUtil.showToast(UiUtil.getString(R.string.error_need_permission));
            }
        }
    }

    /**
     * When offline it shows a toast and opens nothing.
     */
    private void openVideo(String url) {
        if (!UiUtil.isNetworkAvailable(getActivity())) {
            UiUtil.showToast(getString(R.string.string_error_net));
            return;
        }
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindClicks();
    }

    @Override
    public void onClick(View view) {
        // Cases that break leave intent for the final null check. Cases that return start their
        // own activity.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.trainner_sport:
                startBicycleActivity("5");
                break;
            case R.id.daka_sport:
                startBicycleActivity("19");
                break;
            case R.id.sport_station:
                startBicycleActivity("17");
                break;
            case R.id.last_sport:
                startBicycleActivity("9");
                break;
            case R.id.tm_sport:
                startBicycleActivity("23");
                break;
            case R.id.layout_add_device:
                // When a device is already set, intent stays null and the tap does nothing.
                if (UserSession.getInstance().getDeviceId().equals(""))
                    intent = new Intent(getActivity(), AddDeviceActivity.class);
                break;
            case R.id.pk_layout:
                // Mirrors the routing in startBicycleActivity, but without the blocked and
                // Bluetooth checks and without a type extra.
                if (UserSession.getInstance().getConnectionType().equals("line")) {
                    intent = new Intent(getActivity(), BicycleForLineActivity.class);
                } else {
                    if (UserSession.getInstance().getDeviceId().equals("")) {
                        intent = new Intent(getActivity(), AddDeviceActivity.class);
                        break;
                    } else {
                        LocalDataStore localDataStore = new LocalDataStore();
                        if (localDataStore.isTmDevice()) {
                            intent = new Intent(getActivity(), BicycleTMBleActivity.class);
                            break;
                        }
                        if (!localDataStore.hasDeviceWithPrefix("ble", deviceType))
                            intent = new Intent(getActivity(), BicycleForBleActivity.class);
                        else
                            intent = new Intent(getActivity(), BicycleForLastBleActivity.class);
                    }
                }
                break;
            case R.id.sport_weather:
                // This button and btn_gaoxiao open the same video page.
                openVideo("https://apis.fitapp.example/yej/video/video_gaoxiaoshouyao.html");
                break;
            case R.id.btn_rizhi:
                intent=new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.sport_info)).putExtra("url","https://apis.fitapp.example/fitness_article/find_article_18.html");
                startActivity(intent);
                return;
            case R.id.btn_xinfei:
                openVideo("https://apis.fitapp.example/yej/video/video_xinfei.html");
                break;
            case R.id.btn_ranzhi:
                openVideo("https://apis.fitapp.example/yej/video/video_ranzhi.html");
                break;
            case R.id.btn_zhengliqi:
                intent=new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.sport_info)).putExtra("url","https://apis.fitapp.example/fitness_article/find_article_27.html");
                startActivity(intent);
                return;
            case R.id.btn_goushou:
                intent=new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.sport_info)).putExtra("url","https://apis.fitapp.example/fitness_article/find_article_3.html");
                startActivity(intent);
                return;
            case R.id.btn_wangke:
                intent=new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.sport_info)).putExtra("url","https://apis.fitapp.example/fitness_article/find_article_35.html");
                startActivity(intent);
                return;
            case R.id.btn_quedian:
                intent=new Intent(getActivity(), HelpPageActivity.class).putExtra("title",getResources().getString(R.string.sport_info)).putExtra("url","https://apis.fitapp.example/fitness_article/find_article_49.html");
                startActivity(intent);
                return;
            case R.id.btn_gaoxiao:
                openVideo("https://apis.fitapp.example/yej/video/video_gaoxiaoshouyao.html");
                break;
            case R.id.btn_kebi_reg:
                intent=new Intent(getActivity(), NewsActivity.class).putExtra("type", "1").putExtra("title", getResources().getString(R.string.sport_info));
                startActivity(intent);
                return;
        }
        if ( intent!= null)
            startActivity(intent);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // Same caching and detaching as in PkRankFragment, so one inflated view survives view
        // recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
        }

        // 保证只有一个 parent
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // rootView is non-null only after onCreateView, and addDeviceLayout is set in bindClicks.
        // Rechecking here hides the entry once a device id has been saved while another screen was
        // in front.
        if (rootView != null) {
            if (UserSession.getInstance().getDeviceId().equals(""))
                addDeviceLayout.setVisibility(View.VISIBLE);
            else
                addDeviceLayout.setVisibility(View.GONE);
        }
    }
}
