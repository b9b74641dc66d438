/*
 * Shows a pre-match screen that pairs the user with an opponent, then hands off to a workout
 * activity. onCreate binds the views and uses the "type" extra to choose which match URL
 * initMatchView passes to fetchMatchData. That call fetches on a worker thread and sends the reply
 * to handler as message 0. Message 0 fills both player panels, records the self and opponent
 * details in fields, and schedules message 1 three seconds later. Message 1 picks the next
 * activity from the session's device type and local device records, passes those fields along, and
 * finishes. A failed fetch, a bad reply or a connectivity broadcast reporting no network leads to
 * an error dialog that closes the screen.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.views.BorderImageView;

import dialog.ConfirmDialog;

import receiver.EarphoneBroadcastReceiver;

import user.LocalDataStore;
import user.UserSession;

import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiUrls;
import api.HttpClient;

import app.util.AppUtils;
import app.util.DebugLogger;
import util.ImageLoader;
import app.util.MediaButtonReceiver;
import app.util.NetworkUtils;

public class VSActivity extends Activity implements EarphoneBroadcastReceiver.EarphoneListener{

    TextView nickName1Text;
    TextView nickName2Text;
    TextView score2Text;
    TextView score1Text;

    BorderImageView head1Image;
    BorderImageView head2Image;

    /**
     * Defaults to "1" but is replaced in initMatchView by the "type" extra; "1" selects a match
     * against a given enemy id.
     */
    String matchType="1";
    /**
     * Written only by the earphone listener callbacks and read when message 1 fires, and only for
     * sessions whose device type is not "ble".
     */
    boolean earphoneConnected=false;
    /**
     * Stays "0" unless the match type is "1". In that case it comes from the "spendTime" extra and
     * is forwarded as the opponent's spent time.
     */
    String spendTime="0";
    EarphoneBroadcastReceiver headsetReceiver;
    private AudioManager  audioManager;
    private ComponentName mediaButtonComponent;


    /**
     * Holds the last result of the connectivity check in networkReceiver; it is only used there to
     * decide whether to show the error dialog.
     */
    private boolean isNetworkConnected;
    private BroadcastReceiver networkReceiver;

    /**
     * Filled by message 0 from the array entries. The entry whose accountId equals the session's
     * sets selfHeadUrl, and every other entry overwrites the three opponent fields, so with
     * several other entries the last one wins. Fields left unset stay null and are forwarded as
     * such.
     */
    String selfHeadUrl;
    String opponentNickName;
    String opponentAccountId;
    String opponentHeadUrl;

    /**
     * Runs the GET on a new thread because the call blocks. The body reaches handler as message 0
     * with the string as obj, so all view updates happen on the main thread. A null or empty body
     * is turned into an IOException so it takes the same path as a failed request, and the error
     * dialog is posted back to the main thread rather than shown from the worker.
     */
    private void fetchMatchData(final String url){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String str = HttpClient.get(url);
                    DebugLogger.log("url:url:url:  "+str);
                    if(str!=null&&str.length()>0){
                        handler.obtainMessage(0,str).sendToTarget();
                    }else{
                        throw new IOException("no reply from "+url);
                    }
                }catch (IOException e ){
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNetworkErrorDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Must run after setContentView so the view lookups succeed, and before handler receives
     * message 0, which writes to these views. Expects the "type" extra to be present. Type "1"
     * builds the enemy-match URL from the session account id and the "enemyId" extra; any other
     * type uses the plain match URL with the account id only.
     */
    private void initMatchView(){
        head2Image=findViewById(R.id.head2Image);
        head1Image=findViewById(R.id.head1Image);
        nickName1Text=findViewById(R.id.nickName1Text);
        nickName2Text=findViewById(R.id.nickName2Text);
        score1Text=findViewById(R.id.score1Text);
        score2Text=findViewById(R.id.score2Text);
        matchType=getIntent().getStringExtra("type");
        if(matchType.equals("1")){
            spendTime=getIntent().getStringExtra("spendTime");
            String urlStr= ApiUrls.enemyMatchUrl
                    +"?accountId="
                    + UserSession.getInstance().getAccountId()
                    +"&enemyId="
                    +getIntent().getStringExtra("enemyId");
            fetchMatchData(urlStr);
        }else{
            String urlStr=ApiUrls.matchUrl+"?accountId="+UserSession.getInstance().getAccountId();
            fetchMatchData(urlStr);
        }
    }

    /**
     * Message 0 carries the JSON reply and message 1 launches the workout screen. Both run on the
     * main thread, the thread that created the handler in this field initializer.
     */
    @SuppressLint("HandlerLeak")
    Handler handler=new Handler(){
        @Override
        public void handleMessage(android.os.Message msg){
            switch (msg.what){
                case 0:
                    try{
                        // Expects a JSON array of player objects; a parse failure or any other
                        // exception in this block shows the error dialog. Index 0 fills the left
                        // panel and index 1 the right, while entries past index 1 only feed the
                        // self and opponent fields. A missing totalPk or matchWin shows as "0".
                        JSONArray array=new JSONArray((String)msg.obj);
                        JSONObject object;
                        if(array.length()>0){
                            for(int i=0;i<array.length();i++){
                                object=array.getJSONObject(i);
                                if(i==0){
                                    score1Text.setText(
                                            object.optString("totalPk","0")
                                            +    getResources().getString(R.string.vs_dialog_total)
                                            +       object.optString("matchWin","0")
                                            +     getResources().getString(R.string.vs_dialog_success)
                                    );
                                    nickName1Text.setText(
                                            object.optString("nickName","")
                                    );
                                    ImageLoader.load(VSActivity.this,net.ApiUrls.IMAGE_URL+object.optString("imageUrl",""),head1Image);
                                }else if(i==1){
                                    score2Text.setText(
                                            object.optString("totalPk","0")
                                                    +    getResources().getString(R.string.vs_dialog_total)
                                                    +       object.optString("matchWin","0")
                                                    +     getResources().getString(R.string.vs_dialog_success)
                                    );
                                    nickName2Text.setText(
                                            object.optString("nickName","")
                                    );
                                    ImageLoader.load(VSActivity.this,net.ApiUrls.IMAGE_URL+object.optString("imageUrl",""),head2Image);
                                }
                                if(UserSession.getInstance().getAccountId().equals(object.optString("accountId"))){
                                    selfHeadUrl=net.ApiUrls.IMAGE_URL+object.optString("imageUrl","");
                                }else{
                                    opponentHeadUrl=net.ApiUrls.IMAGE_URL+object.optString("imageUrl","");
                                    opponentNickName=object.optString("nickName","");
                                    opponentAccountId=object.optString("accountId","");
                                }
                            }
                            // Only reached with a non-empty array, so an empty reply leaves the
                            // screen as it is with no launch scheduled. The 3000 ms delay keeps
                            // the pairing visible before message 1 runs, and onDestroy removes the
                            // message if the screen goes away first.
                            handler.sendEmptyMessageDelayed(1,3000);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        showNetworkErrorDialog();
                    }
                    break;
                case 1:
                    // For "ble" sessions the target is chosen in this order. A recorded Yej bike
                    // selects BicycleTM3DBLEActivity. Otherwise, with a non-empty device address,
                    // a recorded "ble" smart device selects BicycleFor3DAndLastBLEActivity, else
                    // BicycleFor3DAndBLEActivity; with an empty address the same two choices
                    // depend on an "elliptical-ble" record instead. Each intent puts "type" twice,
                    // and the later "8" replaces matchType, so the started screen receives "8".
                    if(UserSession.getInstance().getDeviceType().equals("ble")){
                        if(new LocalDataStore().hasYejBike()){
                            startActivity(new Intent(VSActivity.this,BicycleTM3DBLEActivity.class)
                                    .putExtra("type",matchType)
                                    .putExtra("type","8")
                                    .putExtra("selfHeadImageUrlStr",selfHeadUrl)
                                    .putExtra("oppnentSpendTimeStr",spendTime)
                                    .putExtra("oppentHeadImageUrlStr",opponentHeadUrl)
                                    .putExtra("oppnentNickNameStr",opponentNickName)
                                    .putExtra("oppnentAccountIdStr",opponentAccountId)
                            );
                        }else if(!UserSession.getInstance().getDeviceAddress().equals("")){
                            if(new LocalDataStore().hasSmartDevice("ble")){
                                startActivity(new Intent(VSActivity.this,BicycleFor3DAndLastBLEActivity.class)
                                        .putExtra("type",matchType)
                                        .putExtra("type","8")
                                        .putExtra("selfHeadImageUrlStr",selfHeadUrl)
                                        .putExtra("oppnentSpendTimeStr",spendTime)
                                        .putExtra("oppentHeadImageUrlStr",opponentHeadUrl)
                                        .putExtra("oppnentNickNameStr",opponentNickName)
                                        .putExtra("oppnentAccountIdStr",opponentAccountId)
                                );
                            }else{
                                startActivity(new Intent(VSActivity.this,BicycleFor3DAndBLEActivity.class)
                                        .putExtra("type",matchType)
                                        .putExtra("type","8")
                                        .putExtra("selfHeadImageUrlStr",selfHeadUrl)
                                        .putExtra("oppnentSpendTimeStr",spendTime)
                                        .putExtra("oppentHeadImageUrlStr",opponentHeadUrl)
                                        .putExtra("oppnentNickNameStr",opponentNickName)
                                        .putExtra("oppnentAccountIdStr",opponentAccountId)
                                );
                            }
                        }else{
                            if(new LocalDataStore().hasSmartDevice("elliptical-ble")){
                                startActivity(new Intent(VSActivity.this,BicycleFor3DAndLastBLEActivity.class)
                                        .putExtra("type",matchType)
                                        .putExtra("type","8")
                                        .putExtra("selfHeadImageUrlStr",selfHeadUrl)
                                        .putExtra("oppnentSpendTimeStr",spendTime)
                                        .putExtra("oppentHeadImageUrlStr",opponentHeadUrl)
                                        .putExtra("oppnentNickNameStr",opponentNickName)
                                        .putExtra("oppnentAccountIdStr",opponentAccountId)
                                );
                            }else{
                                startActivity(new Intent(VSActivity.this,BicycleFor3DAndBLEActivity.class)
                                        .putExtra("type",matchType)
                                        .putExtra("type","8")
                                        .putExtra("selfHeadImageUrlStr",selfHeadUrl)
                                        .putExtra("oppnentSpendTimeStr",spendTime)
                                        .putExtra("oppentHeadImageUrlStr",opponentHeadUrl)
                                        .putExtra("oppnentNickNameStr",opponentNickName)
                                        .putExtra("oppnentAccountIdStr",opponentAccountId)
                                );
                            }
                        }
                    }else{
                        // Sessions other than "ble" need an earphone, as tracked by
                        // earphoneConnected. Without one the user is told to insert it and the
                        // screen closes without launching anything.
                        if(!earphoneConnected){
                            AppUtils.showToast(getResources().getString(R.string.please_insert_earphone));
                            finish();
                            return;
                        }
                        DebugLogger.log(spendTime+"   ccccc   251");
                        startActivity(new Intent(VSActivity.this,BicycleFor3DAndLineActivity.class)
                                .putExtra("type","8")
                                .putExtra("selfHeadImageUrlStr",selfHeadUrl)
                                .putExtra("oppnentSpendTimeStr",spendTime)
                                .putExtra("oppentHeadImageUrlStr",opponentHeadUrl)
                                .putExtra("oppnentNickNameStr",opponentNickName)
                                .putExtra("oppnentAccountIdStr",opponentAccountId)
                        );
                    }
                    // Closes this screen after any launch, so returning from the workout does not
                    // come back here.
                    finish();
                    break;
            }
        };
    };

    /**
     * Listener callbacks from EarphoneBroadcastReceiver; they only toggle the flag that message 1
     * checks.
     */
    @Override
    public void connectEarphopne() {
        earphoneConnected=true;
    }

    @Override
    public void disconnectEarphone() {
        earphoneConnected=false;
    }

    /**
     * Registers for headset plug broadcasts and sets this activity as the receiver's listener,
     * then registers MediaButtonReceiver for media button events. Any exception is printed and
     * swallowed, leaving the later steps unregistered. headsetReceiver may already be set by then,
     * and onDestroy uses it to unregister.
     */
    public void registerHeadsetReceiver() {
        try{
            headsetReceiver = new EarphoneBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, intentFilter);
            headsetReceiver.setEarphoneListener(this);
            //注册mediabutton监听
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        }catch (Exception e){
            e.printStackTrace();;
        }
    }

    /**
     * Unregisters any earlier receiver first so repeated calls never leave two registered. Each
     * connectivity broadcast re-checks availability and shows the error dialog when the network is
     * unavailable.
     */
    public void registerNetworkReceiver() {
        unregisterNetworkReceiver();
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    isNetworkConnected = NetworkUtils.isNetworkAvailable(VSActivity.this);
                    if(!isNetworkConnected){
                        showNetworkErrorDialog();
                    }
                }
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Both buttons close the activity, so once shown the dialog always ends the screen. The second
     * button first sets the superclass's private "mShowing" field to true through reflection; if
     * that fails, the error is printed and the activity still finishes.
     */
    public void showNetworkErrorDialog(){
        ConfirmDialog alertDialog =new ConfirmDialog(
                this,
                "",
                getString(R.string.cant_connect_server),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VSActivity.this.finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        }catch (Exception e){
                            e.printStackTrace();;
                        }
                        VSActivity.this.finish();
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * Clears the field after unregistering, so a second call from registerNetworkReceiver or
     * onDestroy does nothing instead of unregistering twice.
     */
    public void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver=null;
        }
    }

    /**
     * Window features are requested before setContentView, as the platform requires. After that
     * the order matters: initMatchView needs the views and starts the fetch before either receiver
     * is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtils.setImmersive(this);
        setContentView(R.layout.activity_vs);
        initMatchView();
        registerHeadsetReceiver();
        registerNetworkReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending message 1 and any queued reply, so no activity is launched and no view
        // is written after destruction.
        handler.removeCallbacksAndMessages(null);
        unregisterNetworkReceiver();
        if(headsetReceiver!=null)unregisterReceiver(headsetReceiver);
    }

    /**
     * Swallows the back key, so this screen only closes through message 1, the earphone check or
     * the error dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
