/*
 * Help screen with four entries: three open an online video in an app the user chooses, and one
 * opens the FAQ page inside HelpPageActivity. Each tap first needs a network connection. On Wi-Fi
 * the entry opens directly; on any other network type a confirmation dialog warns first and opens
 * it only on confirm. openQaItem holds the per-entry targets and is shared by both paths.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import java.lang.reflect.Field;

import network.NetworkTypeUtil;

import app.util.AppUtils;
import app.util.TitleBar;

import dialog.ConfirmDialog;

import base.BaseActivity;

@SuppressLint("NewApi")
public class QAActivity extends BaseActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener(){@Override
        public void onClick(View view){finish();}}, null);
        titleBar.setTitleText(getString(R.string.key_qa_title));
        titleBar.setBackIcon(R.drawable.back_icon);

        ((TextView) findViewById(R.id.btn_study_video)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_using_video)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_reside_video)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_faq_website)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // All four ids share one branch; which target opens is decided later in openQaItem.
        switch (v.getId()) {
            case R.id.btn_study_video:
            case R.id.btn_using_video:
            case R.id.btn_reside_video:
            case R.id.btn_faq_website:
                // Without a connection a toast is shown and no entry opens, whatever the network
                // type.
                if (!AppUtils.isNetworkAvailable(QAActivity.this)) {
                    AppUtils.showToast(getString(R.string.msg_network_unavailable));
                    return;
                }

                // Any type string other than "wifi", mobile or unknown, goes through the
                // confirmation dialog.
                if (NetworkTypeUtil.getNetworkType(this).equals("wifi")) {
                    openQaItem(v);
                } else {
                    showNet(v);
                }
                break;
        }
    }

    /**
     * The three video cases build an ACTION_VIEW intent and wrap it in a chooser titled
     * msg_use_browser_open. The FAQ case starts HelpPageActivity right away with url and title
     * extras.
     */
    private void openQaItem(View v) {
        Intent openUrlIntent = null;
        Intent chooser = null;
        switch (v.getId()) {
            case R.id.btn_study_video:
                Uri uri = Uri.parse("https://v.youku.com/v_show/id_XNDAyOTY4MTQ0NA==.html?spm=a2h0j.11185381.listitem_page1.5!3~A");
                openUrlIntent = new Intent(Intent.ACTION_VIEW, uri);
                chooser = Intent.createChooser(openUrlIntent, getString(R.string.msg_use_browser_open));
                break;
            case R.id.btn_using_video:
                Uri usingVideoUri = Uri.parse("https://v.youku.com/v_show/id_XMzc0MjM1NDE1Mg==.html");
                openUrlIntent = new Intent(Intent.ACTION_VIEW, usingVideoUri);
                chooser = Intent.createChooser(openUrlIntent, getString(R.string.msg_use_browser_open));
                break;
            case R.id.btn_reside_video:
                Uri resideVideoUri = Uri.parse("https://v.youku.com/v_show/id_XNDAyOTY4NTQ5Mg==.html?spm=a2h0j.11185381.listitem_page1.5!2~A");
                openUrlIntent = new Intent(Intent.ACTION_VIEW, resideVideoUri);
                chooser = Intent.createChooser(openUrlIntent, getString(R.string.msg_use_browser_open));
                break;
            case R.id.btn_faq_website:
                Intent intent = new Intent(this, HelpPageActivity.class);
                intent.putExtra("url", "https://apis.vendor.example/qa_yej/");
                intent.putExtra("title", getResources().getString(R.string.key_qa_website));
                startActivity(intent);
                break;
        }

        // openUrlIntent is set only by the video cases, so the FAQ entry, already started, is not
        // launched again here, and an unknown id starts nothing.
        if (openUrlIntent != null) {
            startActivity(chooser);
        }
    }

    /**
     * The tapped view is passed through so the confirm button can open the same entry.
     */
    public void showNet(View view) {
        new ConfirmDialog(this, "", getString(R.string.msg_video_toast),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm runs the same path as a Wi-Fi tap.
                        openQaItem(view);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Looks up mShowing on the direct superclass of the dialog's runtime
                            // class, so this depends on ConfirmDialog's class hierarchy. If the
                            // field is not found, the exception is printed and the cancel tap has
                            // no further effect here.
                            Field field = dialog.getClass().getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 通过反射将mShowing变量设为true
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }
}
