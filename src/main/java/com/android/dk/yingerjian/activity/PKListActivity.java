/*
 * Shows the signed-in account's duel summary: its total and won duel counts, the global user
 * count, and up to five listed players with nickname and avatar. onCreate binds the views, then
 * loadPkList fetches the data on a worker thread and hands the raw response string to dataHandler,
 * which parses the JSON and fills the views on the main thread. Both action buttons lead to
 * RankPKActivity once a network check passes.
 */
package com.android.dk.yingerjian.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.views.BorderImageView;

import user.UserSession;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import network.ApiUrls;
import network.HttpClient;

import app.util.AppUtils;
import app.util.DebugLogger;
import util.ImageLoader;
import app.util.TitleBar;

import base.BaseActivity;

public class PKListActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Filled from the response; the name/avatar pairs below are slots for the first five entries
     * of the PkUsers array, in order.
     */
    TextView pkCountText;
    TextView userCountText;
    TextView nameFirst;
    BorderImageView avatarFirst;
    TextView nameSecond;
    BorderImageView avatarSecond;
    TextView nameThird;
    BorderImageView avatarThird;
    TextView nameFourth;
    BorderImageView avatarFourth;
    TextView nameFifth;
    BorderImageView avatarFifth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pk_list);
        // Views must be bound before loadPkList starts, because the handler writes to these fields
        // when the response arrives.
        initViews();
        loadPkList();
    }


    //实现初始化view的方法
    private void initViews() {
        // The back action closes the screen; no right-hand action is given.
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null);
        titleBar.setTitle(R.string.title_pk_list_text);
        titleBar.setBackIcon(R.drawable.back_icon);

        pkCountText = findViewById(R.id.pk_count_text);
        // Both buttons share this activity as listener and are told apart by id in onClick.
        findViewById(R.id.btn_juedou).setOnClickListener(this);
        findViewById(R.id.btn_rank).setOnClickListener(this);
        userCountText = findViewById(R.id.title_user_count);

        nameFirst = findViewById(R.id.pk_nike_name_first);
        avatarFirst = findViewById(R.id.pk_icon_first);
        nameSecond = findViewById(R.id.pk_nike_name_second);
        avatarSecond = findViewById(R.id.pk_icon_second);
        nameThird = findViewById(R.id.pk_nike_name_third);
        avatarThird = findViewById(R.id.pk_icon_third);
        nameFourth = findViewById(R.id.pk_nike_name_fourth);
        avatarFourth = findViewById(R.id.pk_icon_fourth);
        nameFifth = findViewById(R.id.pk_nike_name_fifth);
        avatarFifth = findViewById(R.id.pk_icon_fifth);

    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Both ids fall through to the same branch, so either button opens RankPKActivity;
            // with no network a toast is shown and nothing starts.
            case R.id.btn_rank:
            case R.id.btn_juedou:
                if (!AppUtils.isNetworkAvailable(PKListActivity.this)) {
                    AppUtils.showToast(getString(R.string.msg_network_unavailable));
                    return;
                }
                startActivity(new Intent(PKListActivity.this, RankPKActivity.class));
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                try {

                    JSONObject jsonObject = new JSONObject((String)msg.obj);

                    // optInt and optLong default to 0 when a key is missing, so a partial response
                    // shows zero counts instead of failing.
                    int myTotalPkNumber = jsonObject.optInt("myTotalPkNumber");
                    int myWinNumber = jsonObject.optInt("myWinNumber");
                    long totalUserCount = jsonObject.optLong("totalUserCount");

                    // Text is count, label, count, label; e.g. 12 duels and 7 wins give "12" +
                    // msg_pk_count + "7" + msg_win_count.
                    pkCountText.setText(myTotalPkNumber + getResources().getString(R.string.msg_pk_count) + myWinNumber+ getResources().getString(R.string.msg_win_count));
                    userCountText.setText(getResources().getString(R.string.msg_global_user_count) + totalUserCount+ getResources().getString(R.string.msg_global_user_count_end));
                    // getJSONArray throws when PkUsers is absent; the catch below swallows it,
                    // after the counts above have already been shown.
                    JSONArray jArray = jsonObject.getJSONArray("PkUsers");
                    if (jArray != null && jArray.length() > 0) {
                        // Only indexes 0 to 4 have slots; later entries are looped over but
                        // ignored, and with fewer than five entries the remaining slots keep their
                        // layout content.
                        for (int i=0; i<jArray.length(); i++) {

                            JSONObject json = jArray.getJSONObject(i);
                            if (i == 0) {
                                nameFirst.setText(json.optString("nickName", ""));
                                // The avatar address is a fixed base plus the entry's imageUrl
                                // path; a missing imageUrl yields just the base.
                                ImageLoader.load(PKListActivity.this, ApiUrls.IMAGE_URL + json.optString("imageUrl", ""), avatarFirst);
                            } else if (i == 1) {
                                nameSecond.setText(json.optString("nickName", ""));
                                ImageLoader.load(PKListActivity.this, ApiUrls.IMAGE_URL + json.optString("imageUrl", ""), avatarSecond);
                            } else if (i == 2) {
                                nameThird.setText(json.optString("nickName", ""));
                                ImageLoader.load(PKListActivity.this, ApiUrls.IMAGE_URL + json.optString("imageUrl", ""), avatarThird);
                            } else if (i == 3) {
                                nameFourth.setText(json.optString("nickName", ""));
                                ImageLoader.load(PKListActivity.this, ApiUrls.IMAGE_URL + json.optString("imageUrl", ""), avatarFourth);
                            } else if (i == 4) {
                                nameFifth.setText(json.optString("nickName", ""));
                                ImageLoader.load(PKListActivity.this, ApiUrls.IMAGE_URL + json.optString("imageUrl", ""), avatarFifth);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void loadPkList() {
        // Network I/O runs off the main thread; the result reaches the views only through
        // dataHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The account id is read from the shared session at request time.
                String url = ApiUrls.PK_LIST_URL + "?accountId=" + UserSession.getInstance().getAccountId();
                try {
                    DebugLogger.log("url:url:url:  "+url);

                    String result = HttpClient.get(url);

                    DebugLogger.log("url:url:url:  "+result);
                    // A null or empty body sends no message, so the views keep their layout
                    // content.
                    if (result != null && result.length() > 0){
                        if (dataHandler != null)
                            dataHandler.obtainMessage(0, result).sendToTarget();
                    }
                } catch (IOException e) {
                    // On IOException nothing is posted and the screen stays unfilled.
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
