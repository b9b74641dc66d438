/*
 * Lets the user open a set of fixed web pages from the navigation screen. Every registered view
 * routes its click to onClick, which first requires a network connection and then asks
 * NetworkTypeUtil for the connection type. On "wifi" openLink runs at once; otherwise showNet
 * shows a confirmation dialog whose positive button calls openLink. openLink splits ids into two
 * groups: one opens an external page through a system app chooser, the other opens an in-app
 * VideoActivity through openVideo, which repeats the network check before launching.
 */
package com.android.dk.yingerjian.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.android.dk.yingerjian.R;

import java.lang.reflect.Field;

import app.util.AppUtils;
import app.util.TitleBar;
import base.BaseActivity;
import dialog.ConfirmDialog;
import net.NetworkTypeUtil;

/**
 * The activity is its own click listener, so onClick receives clicks from every view bound in
 * bindClickListeners and from the title bar's right button.
 */
public class NavigationActivity extends BaseActivity implements View.OnClickListener {
    TitleBar titleBar;

    /**
     * Ids in the first group of cases build an ACTION_VIEW intent and break out to the chooser at
     * the end. Ids in the second group hand a page address to openVideo and return, so they never
     * reach the chooser. Any other id returns from default without starting anything.
     */
    private void openLink(View v) {
        Intent intent;
        String url = "";
        switch (v.getId()) {
            case R.id.iqiyi:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.iqiyi.com"));
                break;
            case R.id.le:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.le.com/"));
                break;
            case R.id.tencent:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.v.qq.com"));
                break;
            case R.id.youku:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youku.com"));
                break;
            case R.id.mgyy:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.163.com/m/"));
                break;
            case R.id.ysyy:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.kugou.com/singer/class"));
                break;
            case R.id.yz:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.douyu.com/"));
                break;
            case R.id.hs:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.huya.com/"));
                break;
            case R.id.baidu:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.baidu.com"));
                break;
            case R.id.guitar_spinal_curvature:
                url = "https://apis.vendor.example/yej/video/video_jichulashen.html";
                openVideo(url);
                return;
            case R.id.guitar_spinal_curvature2:
                url = "https://apis.vendor.example/yej/video/video_zuozi.html";
                openVideo(url);
                return;
            case R.id.guitar_spinal_curvature3:
                url = "https://apis.vendor.example/yej/video/video_xinfei.html";
                openVideo(url);
                return;
            case R.id.guitar_spinal_curvature4:
                url = "https://apis.vendor.example/yej/video/video_ranzhi.html";
                openVideo(url);
                return;
            case R.id.guitar_spinal_curvature5:
                url = "https://apis.vendor.example/yej/video/video_gaoxiaoshouyao.html";
                openVideo(url);
                return;
            case R.id.guitar_spinal_curvature_start:
                url = "https://apis.vendor.example/yej/video/video_genqi001.html";
                openVideo(url);
                return;
            case R.id.guitar_spinal_curvature_start2:
                url = "https://apis.vendor.example/yej/video/video_genqi00002.html";
                openVideo(url);
                return;
            case R.id.guitar_spinal_curvature_start3:
                url = "https://apis.vendor.example/yej/video/video_genqi0030.html";
                openVideo(url);
                return;
            case R.id.guitar_spinal_curvature_start4:
                url = "https://apis.vendor.example/yej/video/video_genqi040.html";
                openVideo(url);
                return;
            case R.id.guitar_spinal_curvature_start5:
                url = "https://apis.vendor.example/yej/video/video_genqi0000050.html";
                openVideo(url);
                return;
            case R.id.pp:
                url = "https://apis.vendor.example/yej/video/video_baohan.html";
                openVideo(url);
                return;
            // Returning here also keeps intent from being read while unassigned, since only the
            // breaking cases set it.
            default:
                return;
        }

        // Wrapping the intent in a chooser makes the system show the apps able to handle the
        // address, with the choose_video_app string as the heading.
        Intent chooser = Intent.createChooser(intent, getString(R.string.choose_video_app));
        startActivity(chooser);
    }

    /**
     * Must run after setContentView in onCreate, because findViewById needs the inflated layout.
     * Each id bound here should also have a case in openLink, or its click ends in openLink's
     * default branch.
     */
    private void bindClickListeners() {
        findViewById(R.id.youku).setOnClickListener(this);
        findViewById(R.id.le).setOnClickListener(this);
        findViewById(R.id.tencent).setOnClickListener(this);
        findViewById(R.id.iqiyi).setOnClickListener(this);
        findViewById(R.id.mgyy).setOnClickListener(this);
        findViewById(R.id.ysyy).setOnClickListener(this);
        findViewById(R.id.yz).setOnClickListener(this);
        findViewById(R.id.hs).setOnClickListener(this);
        findViewById(R.id.baidu).setOnClickListener(this);

        findViewById(R.id.guitar_spinal_curvature).setOnClickListener(this);
        findViewById(R.id.guitar_spinal_curvature2).setOnClickListener(this);
        findViewById(R.id.guitar_spinal_curvature3).setOnClickListener(this);
        findViewById(R.id.guitar_spinal_curvature4).setOnClickListener(this);
        findViewById(R.id.guitar_spinal_curvature5).setOnClickListener(this);
        findViewById(R.id.guitar_spinal_curvature_start).setOnClickListener(this);
        findViewById(R.id.guitar_spinal_curvature_start2).setOnClickListener(this);
        findViewById(R.id.guitar_spinal_curvature_start3).setOnClickListener(this);
        findViewById(R.id.guitar_spinal_curvature_start4).setOnClickListener(this);
        findViewById(R.id.guitar_spinal_curvature_start5).setOnClickListener(this);
        findViewById(R.id.pp).setOnClickListener(this);
    }


    /**
     * Repeats the network check made in onClick. A connection lost between the click and this
     * call, for example while showNet's dialog is open, shows the no_network toast instead of
     * launching. The address travels under the "url" extra.
     */
    private void openVideo(String videoUrl) {
        if (!AppUtils.isNetworkAvailable(NavigationActivity.this)) {
            AppUtils.showToast(getString(R.string.no_network));
            return;
        }
        Intent intent = new Intent(this, VideoActivity.class)
                .putExtra("url", videoUrl);
        startActivity(intent);
    }

    /**
     * 点击事件处理
     *
     * @param view view
     */
    @Override
    public void onClick(View view) {

        // With no network nothing else runs, and the toast is the only feedback.
        if (!AppUtils.isNetworkAvailable(NavigationActivity.this)) {
            AppUtils.showToast(getString(R.string.no_network));
            return;
        }
        // The comparison is exact and case-sensitive, so any type string other than "wifi" goes
        // through the confirmation dialog first. Calling equals on the result means getNetworkType
        // must not return null here.
        String type = NetworkTypeUtil.getNetworkType(NavigationActivity.this);
        if (type.equals("wifi")){
            openLink(view);
        }else {
            showNet(view);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_layout);
        // The left handler finishes the activity.
        titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null);

        titleBar.setLeftIcon(R.mipmap.back_black);
        // Registering this as the right button's listener sends its clicks into onClick, through
        // the same network checks.
        titleBar.setRightButton(R.string.online_video, this);
        // Listeners are bound last, after the layout and title bar are in place.
        bindClickListeners();
    }

    /**
     * The dialog has an empty title and the netStatus message. The positive handler continues to
     * openLink with the same view that was clicked, which is why the parameter is final.
     */
    public void showNet(final View view) {
        ConfirmDialog exitConfirmDialog =new ConfirmDialog(this,"", getString(R.string.netStatus), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openLink(view);

            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only the negative handler touches the dialog, reading the private mShowing field
                // declared on the dialog class's direct superclass through reflection. Any
                // failure, such as the field not existing there, is printed and ignored, so the
                // negative button never throws.
                try {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // 将mShowing变量设为true，让对话框按正常方式关闭
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The dialog object is not kept anywhere after this method returns.
        exitConfirmDialog.show();
    }



}
