/*
 * Shows the rowing tab. With no boat device in the session, each device button opens a Bluetooth
 * LE scan screen; with a device, it opens a workout screen picked from flags stored locally. The
 * news and help buttons open article screens. The root view is inflated once and reused when the
 * view is rebuilt, and clicks are wired in onActivityCreated once that view exists. onResume
 * re-reads the session so the scan banner hides after a device has been bound on another screen.
 */
package app.ranking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.activity.BicycleFor3DAndBLEActivity;
import com.android.dk.yingerjian.activity.BoatActivity;
import com.android.dk.yingerjian.activity.BoatBox3DBLEActivity;
import com.android.dk.yingerjian.activity.BoatBoxProActivity;
import com.android.dk.yingerjian.activity.BoatHuaweiActivity;
import com.android.dk.yingerjian.activity.BoatZhanYueActivity;
import com.android.dk.yingerjian.activity.HelpPageActivity;
import com.android.dk.yingerjian.activity.NewsActivity;
import com.android.dk.yingerjian.ble.BLEDeviceScanActivity;

import user.LocalDataStore;
import user.UserSession;

public class BoatFragment extends LifecycleLoggingFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls so the inflated layout and its listeners survive when the
     * fragment's view is destroyed and rebuilt, as happens when a pager moves it off screen.
     */
    private View rootView;
    private static BoatFragment instance = new BoatFragment();

    /**
     * Scan banner, shown only while the session's boat device string is empty. It is assigned in
     * bindClicks, so onResume relies on bindClicks having run first.
     */
    LinearLayout scanLayout;

    /**
     * Gets the adapter through the system BluetoothManager. A null adapter means the device has no
     * Bluetooth, so it only shows a toast and the caller carries on. If the adapter exists but is
     * off, it asks it to switch on without prompting the user.
     */
    private void enableBluetooth(){
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        if(!bluetoothAdapter.isEnabled())
            bluetoothAdapter.enable();
    }

    /**
     * Registers this fragment as the one click handler for every button, so onClick dispatches on
     * view id. Must run after onCreateView has set rootView.
     */
    private void bindClicks() {
        rootView.findViewById(R.id.btn_boat_boatbox).setOnClickListener(this);
        rootView.findViewById(R.id.btn_boat_bandao).setOnClickListener(this);
        rootView.findViewById(R.id.btn_boat_magnetic).setOnClickListener(this);
        rootView.findViewById(R.id.btn_boat_demo).setOnClickListener(this);
        rootView.findViewById(R.id.btn_news).setOnClickListener(this);
        rootView.findViewById(R.id.btn_help_1).setOnClickListener(this);
        rootView.findViewById(R.id.btn_help_2).setOnClickListener(this);
        rootView.findViewById(R.id.btn_help_3).setOnClickListener(this);
        rootView.findViewById(R.id.btn_help_4).setOnClickListener(this);
        rootView.findViewById(R.id.btn_help_5).setOnClickListener(this);

        scanLayout = rootView.findViewById(R.id.linear_scan);
        scanLayout.setOnClickListener(this);

        // An empty string marks that no device is bound; any other value hides the banner.
        if(!UserSession.getInstance().getBoatDevice().equals("")){
            scanLayout.setVisibility(View.GONE);
        }else{
            scanLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns Bluetooth on, then picks the 3D workout screen: the box 3D screen if a pro device is
     * stored, otherwise the generic 3D BLE screen. The type extra passes through unchanged, e.g.
     * the magnetic button sends "7" to whichever screen is chosen.
     */
    private void launchDeviceActivity(String type){
        enableBluetooth();
        Intent intent = null;
        if(new LocalDataStore().hasBoatProDevice()){
            intent = new Intent(getActivity(), BoatBox3DBLEActivity.class);
        }else{
            intent = new Intent(getActivity(), BicycleFor3DAndBLEActivity.class);
        }
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindClicks();
    }

    @Override
    public void onClick(View view) {
        // Cases that build an intent break to the shared startActivity at the end. Cases that go
        // through launchDeviceActivity return early, so a second activity is never started.
        Intent intent = null;
        String type = "6";
        switch (view.getId()){
            case R.id.linear_scan:
                intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                intent = intent.putExtra("type", "boat-ble");
                break;
            // The next three buttons follow one pattern. With no bound device the user goes to
            // scanning with the boat-ble tag; otherwise the button's fixed type code is passed to
            // launchDeviceActivity.
            case R.id.btn_boat_bandao:
                if(UserSession.getInstance().getBoatDevice().equals("")){
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent = intent.putExtra("type", "boat-ble");
                }else{
                    type = "6";
                    launchDeviceActivity(type);
                    return;
                }
                break;
            case R.id.btn_boat_demo:
                if(UserSession.getInstance().getBoatDevice().equals("")){
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent = intent.putExtra("type", "boat-ble");
                }else{
                    type = "20";
                    launchDeviceActivity(type);
                    return;
                }
                break;
            case R.id.btn_boat_magnetic:
                if(UserSession.getInstance().getBoatDevice().equals("")){
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent = intent.putExtra("type", "boat-ble");
                }else{
                    type = "7";
                    launchDeviceActivity(type);
                    return;
                }
                break;
            // The box button bypasses launchDeviceActivity, so Bluetooth is not switched on here.
            // The stored flags are checked in priority order: a pro device wins even if other
            // flags are set too, and the plain boat screen is the fallback when none match.
            case R.id.btn_boat_boatbox:
                if(UserSession.getInstance().getBoatDevice().equals("")){
                    intent = new Intent(getActivity(), BLEDeviceScanActivity.class);
                    intent = intent.putExtra("type", "boat-ble");
                }else{
                    if(new LocalDataStore().hasBoatProDevice()){
                        intent = new Intent(getActivity(), BoatBoxProActivity.class);
                    }else if(new LocalDataStore().hasYejQmDevice()) {
                        intent = new Intent(getActivity(), BoatHuaweiActivity.class);
                    }else if(new LocalDataStore().hasBoatBleDevice()){
                        intent = new Intent(getActivity(), BoatZhanYueActivity.class);
                    }else{
                        intent = new Intent(getActivity(), BoatActivity.class);
                    }
                }
                break;
            case R.id.btn_news:
                intent = new Intent(getActivity(), NewsActivity.class).putExtra("type", "3").putExtra("title", getResources().getString(R.string.boat));
                break;
            // Each help button opens the same help page screen with the boat title and its own
            // fixed article address.
            case R.id.btn_help_1:
                intent = new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.boat)).putExtra("url", "https://apis.fitness.example/fitness_article/Boat_article_16.html");
                break;
            case R.id.btn_help_2:
                intent = new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.boat)).putExtra("url", "https://apis.fitness.example/fitness_article/Boat_article_5.html");
                break;
            case R.id.btn_help_3:
                intent = new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.boat)).putExtra("url", "https://apis.fitness.example/fitness_article/Boat_article_10.html");
                break;
            case R.id.btn_help_4:
                intent = new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.boat)).putExtra("url", "https://apis.fitness.example/fitness_article/Boat_article_4.html");
                break;
            case R.id.btn_help_5:
                intent = new Intent(getActivity(), HelpPageActivity.class).putExtra("title", getResources().getString(R.string.boat)).putExtra("url", "https://apis.fitness.example/fitness_article/Boat_article_8.html");
                break;
            // Ids that are not handled return here, so startActivity is never reached with a null
            // intent.
            default:
                return;
        }

        startActivity(intent);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only on the first call; later calls reuse the view that already carries its
        // listeners.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.tab_boat, container, false);
        }

        // A reused view may still be attached to its old container, and adding a view that has a
        // parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks every time the tab returns, since a device bound on the scan screen changes
        // the session while this fragment was paused.
        if(rootView != null) {
            if(UserSession.getInstance().getBoatDevice().equals("")){
                scanLayout.setVisibility(View.VISIBLE);
            }else{
                scanLayout.setVisibility(View.GONE);
            }
        }
    }
}
