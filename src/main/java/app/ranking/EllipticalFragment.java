/*
 * Shows the elliptical tab. With no elliptical device bound in the session, workout buttons route
 * to a Bluetooth LE scan; with a device, they open a workout screen picked from locally stored
 * device flags. News and help buttons open article screens. The root view is inflated once and
 * kept, clicks are wired in onActivityCreated, and onResume refreshes the scan banner from the
 * session.
 */
package app.ranking;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.activity.BicycleFor3DAndBLEActivity;
import com.android.dk.yingerjian.activity.BicycleFor3DAndLastBLEActivity;
import com.android.dk.yingerjian.activity.EllipticalForBleActivity;
import com.android.dk.yingerjian.activity.EllipticalForLastBleActivity;
import com.android.dk.yingerjian.activity.HelpPageActivity;
import com.android.dk.yingerjian.activity.NewsActivity;
import com.android.dk.yingerjian.ble.BLEDeviceScanActivity;

import app.util.AppUtils;
import user.LocalDataStore;
import user.UserSession;

public class EllipticalFragment extends LifecycleLoggingFragment implements View.OnClickListener{

    private View rootView;

    /**
     * Assigned in bindClicks; visible only while the session's elliptical device string is empty.
     */
    LinearLayout scanLayout;

    /**
     * Passed to LocalDataStore with the elliptical-ble key by the last workout button to choose
     * between the two elliptical screens.
     */
    final String deviceType = "SMART";

    /**
     * Must run after onCreateView has set rootView; every button shares this fragment as its
     * listener.
     */
    private void bindClicks() {
        rootView.findViewById(R.id.btn_elliptical_2).setOnClickListener(this);
        rootView.findViewById(R.id.btn_elliptical_3).setOnClickListener(this);
        rootView.findViewById(R.id.btn_elliptical_4).setOnClickListener(this);
        rootView.findViewById(R.id.btn_elliptical_5).setOnClickListener(this);
        rootView.findViewById(R.id.btn_elliptical_6).setOnClickListener(this);
        rootView.findViewById(R.id.btn_elliptical_7).setOnClickListener(this);

        rootView.findViewById(R.id.btn_news).setOnClickListener(this);
        rootView.findViewById(R.id.btn_help_1).setOnClickListener(this);
        rootView.findViewById(R.id.btn_help_2).setOnClickListener(this);
        rootView.findViewById(R.id.btn_help_3).setOnClickListener(this);

        scanLayout = rootView.findViewById(R.id.linear_scan);
        scanLayout.setOnClickListener(this);

        if(!UserSession.getInstance().getEllipticalDevice().equals("")){
            scanLayout.setVisibility(View.GONE);
        }else{
            scanLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the bound device itself, unlike the boat tab. With none, it shows a tip and opens the
     * scan screen without the type extra. With a device, a stored smart elliptical flag picks the
     * newer 3D screen, otherwise the older one, and the type is passed on, e.g. button 2 sends
     * "17". Bluetooth is not switched on here.
     */
    private void launchDeviceActivity(String type) {
        Intent intent = null;
        if(UserSession.getInstance().getEllipticalDevice().equals("")){
            AppUtils.showMessage(getResources().getString(R.string.ble_device_connect_tip));
            intent = new Intent(getActivity(), BLEDeviceScanActivity.class).putExtra("type", "elliptical-ble");
        }else{
            if(new LocalDataStore().hasSmartDevice("elliptical-ble")){
                intent = new Intent(getActivity(), BicycleFor3DAndLastBLEActivity.class);
            }else{
                intent = new Intent(getActivity(), BicycleFor3DAndBLEActivity.class);
            }
            intent.putExtra("type", type);
        }
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindClicks();
    }

    @Override
    public void onClick(View view) {
        // Each type-code button passes its code to launchDeviceActivity and returns, so only the
        // cases that break reach the shared startActivity below.
        Intent intent = null;
        String type;
        switch (view.getId()){
            case R.id.btn_elliptical_2:
                type = "17";
                launchDeviceActivity(type);
                return;
            case R.id.btn_elliptical_3:
                type = "5";
                launchDeviceActivity(type);
                return;
            case R.id.btn_elliptical_4:
                type = "23";
                launchDeviceActivity(type);
                return;
            case R.id.btn_elliptical_5:
                type = "9";
                launchDeviceActivity(type);
                return;
            case R.id.btn_elliptical_6:
                type = "19";
                launchDeviceActivity(type);
                return;
            // With a device already bound, a tap on the banner is ignored by returning, which also
            // avoids calling startActivity with a null intent.
            case R.id.linear_scan:
                if(UserSession.getInstance().getEllipticalDevice().equals("")){
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent = intent.putExtra("type", "elliptical-ble");
                    break;
                }
                return;
            // Opens scanning when no device is bound. Otherwise LocalDataStore is asked whether
            // the stored elliptical-ble device matches deviceType, which picks between the two
            // elliptical screens.
            case R.id.btn_elliptical_7:
                if(UserSession.getInstance().getEllipticalDevice().equals("")){
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent = intent.putExtra("type", "elliptical-ble");
                }else{
                    if(new LocalDataStore().hasDeviceWithPrefix("elliptical-ble", deviceType)){
                        intent = new Intent(getActivity(), EllipticalForLastBleActivity.class);
                    }else{
                        intent = new Intent(getActivity(), EllipticalForBleActivity.class);
                    }
                }
                break;
            // News list filtered by the type extra and titled with the elliptical title string.
            case R.id.btn_news:
                intent = new Intent(getActivity(), NewsActivity.class).putExtra("type", "2").putExtra("title", getResources().getString(R.string.elliptical_title));
                break;
            // Each help button opens the help page screen with a fixed article address.
            case R.id.btn_help_1:
                intent = new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.elliptical_title)).putExtra("url", "https://apis.fitness.example/fitness_article/fitness_cut_wight_8.html");
                break;
            case R.id.btn_help_2:
                intent = new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.elliptical_title)).putExtra("url", "https://apis.fitness.example/fitness_article/fitness_cut_wight_7.html");
                break;
            case R.id.btn_help_3:
                intent = new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.elliptical_title)).putExtra("url", "https://apis.fitness.example/fitness_article/fitness_cut_wight_6.html");
                break;
            // Ids that are not handled start nothing.
            default:
                return;
        }

        startActivity(intent);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates once; later calls return the same view with its listeners still attached.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.tab_elliptical, container, false);
        }

        // Detaches the reused view from any earlier container, because adding a view that already
        // has a parent throws.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the banner on return, since the scan screen may have bound a device meanwhile.
        if(rootView != null) {
            if(UserSession.getInstance().getEllipticalDevice().equals("")){
                scanLayout.setVisibility(View.VISIBLE);
            }else{
                scanLayout.setVisibility(View.GONE);
            }
        }
    }

}
