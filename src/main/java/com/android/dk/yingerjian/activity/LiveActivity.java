/*
 * Drives a live-stream viewing screen: a video player, a scrolling chat log with on-video
 * comments, a viewer count, a shop dialog and a notice image shown while no stream is on. A
 * Socket.IO connection pushes stream state, chat and moderation events into the Emitter listeners,
 * which parse the payload on the socket's thread and switch to the UI thread with runOnUiThread
 * before touching views. Two background threads fetch the blacklist status and the product list
 * over HTTP and hand their results back the same way. Listeners must be attached before connect()
 * and detached in onDestroy, and the flags isLive, isBlackListed and the notice image URL are
 * shared between those listeners and the click handlers.
 */
package com.android.dk.yingerjian.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.MallBean;
import com.android.dk.yingerjian.live.MyJzvdStd;
import com.bumptech.glide.Glide;

import cn.jzvd.Jzvd;

import player.NetworkUtil;

import base.BaseActivity;

import config.AppFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import http.HttpClient;

import io.socket.client.Socket;
import io.socket.client.IO;

import app.util.DebugLogger;

import io.socket.emitter.Emitter;

import user.LocalDataStore;
import user.UserSession;

import dialog.ProductListDialog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields without modifiers are assigned in initViews or by the socket listeners, so they are
 * null until onCreate has run initViews.
 */
public class LiveActivity extends BaseActivity {
    MyJzvdStd player;
     TextView chatView,userCountText,placeholderText;
     EditText inputText;
     Button sendButton;
     TextView timeText;
    ImageView shopButton,noticeImageView,backButton;
    /**
     * Created once by initSocket. Every listener and send path uses it, so initSocket has to run
     * before addSocketListeners.
     */
    private Socket socket;
    ProductListDialog productDialog;
    /**
     * Set to true by connectListener once the socket connects. No code in this class reads it.
     */
    private boolean connected = false;

    /**
     * Filled in by liveInfoListener. noticeImg is assigned inside its UI runnable, and
     * liveEndListener reuses it later to reload the notice image.
     */
    String liveBroadcastTime,noticeImg,announcement;
    /**
     * isBlackListed starts false and becomes true from the blacklist HTTP check or a
     * "pullBlackList" event. It gates sending messages and opening the keyboard.
     */
    boolean isLive,isSportLive,isBlackListed=false;

    /**
     * Order matters here. Views are bound first because socket callbacks read them, and the socket
     * is created before its listeners are attached. addSocketListeners also calls connect() as its
     * last step, and the two HTTP loads start after that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //屏幕常亮，不要锁屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_live);
        initViews();
        initSocket();
        addSocketListeners();
        checkBlackList();
        loadProductList();
    }

    /**
     * Handles "IsLiving". The event only reveals the shop button and ignores its payload, so the
     * stream state and player are left as they are.
     */
    private Emitter.Listener liveStatusListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LiveActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shopButton.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    /**
     * Handles "systemMsgAndType". It parses args[0] as JSON and appends its "message" with type
     * "3", which in appendChatMessage means no user name, a larger orange line, and nothing on the
     * video.
     */
    private Emitter.Listener systemMsgListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                final JSONObject systemMsgAndType = new JSONObject(args[0].toString());
                DebugLogger.log("CCCCCCCC   systemMsgAndType  " + systemMsgAndType.toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appendChatMessage(systemMsgAndType.optString("message"), "", "3");
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles "liveInfo", the full room state. Fields are read on the socket thread, and the
     * player, poster and visibility changes happen on the UI thread. When a key is missing,
     * optString gives "" and optBoolean gives false, so a payload without "IsLive" is treated as
     * not live.
     */
    private Emitter.Listener liveInfoListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                final JSONObject liveInfo = new JSONObject(args[0].toString());
                //直播状态
                //  IsLive  IsSportLive
                DebugLogger.log(args[0].toString());

                // These fields are written on the socket thread before the runnable is posted, so
                // the runnable reads the values from this same payload.
                liveBroadcastTime = liveInfo.optString("liveBroadcastTime");
                announcement = liveInfo.optString("announcement");
                isLive = liveInfo.optBoolean("IsLive");
                isSportLive = liveInfo.optBoolean("IsSportLive");

                LiveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        timeText.setText(liveBroadcastTime);
                        // The player is prepared with "liveAddress" in both branches, even when
                        // hidden, so a later "Liveing" event only has to show it.
                        player.setUp(liveInfo.optString("liveAddress"), "直播", Jzvd.SCREEN_NORMAL);

                        noticeImg = liveInfo.optString("noticeImg");
                        Glide.with(LiveActivity.this)
                                .load(noticeImg)
                                .into(player.posterImageView);

                        // When live, the player is shown and the placeholder, notice image and
                        // back button are hidden. Otherwise the reverse happens, and the notice
                        // image is also loaded into noticeImageView.
                        if(isLive){

                            placeholderText.setVisibility(View.GONE);
                            noticeImageView.setVisibility(View.GONE);
                            player.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.GONE);
                        }else{
                            //显示noticeImg
                            player.setVisibility(View.GONE);
                            placeholderText.setVisibility(View.VISIBLE);
                            noticeImageView.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);
                            Glide.with(LiveActivity.this)
                                    .load(liveInfo.optString("noticeImg"))
                                    .into(noticeImageView);
                        }

                        // The shop button follows "IsSportLive" from this payload and overrides
                        // any earlier "IsLiving" event.
                        if( isSportLive){
                            shopButton.setVisibility(View.VISIBLE);
                        } else{
                            shopButton.setVisibility(View.GONE);
                        }

                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles "changeLiveUrl". It replaces the stream source with the payload's "url" and starts
     * playback at once. Unlike liveInfo, nothing waits for the user to press play.
     */
    private Emitter.Listener changeLiveUrlListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                final JSONObject changeLiveUrl = new JSONObject(args[0].toString());
                DebugLogger.log(" &&&&&&&&&11111 " + changeLiveUrl.toString());
                LiveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        player.setUp(changeLiveUrl.optString("url"), "直播", Jzvd.SCREEN_NORMAL);
                        player.startVideo();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles "chatMessge". The message text, sender name and "sex" are nested under "data". The
     * "sex" value becomes the type argument of appendChatMessage, and the inner try catches the
     * JSONException thrown when "data" is absent.
     */
    private Emitter.Listener chatListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                final JSONObject chatMessge = new JSONObject(args[0].toString());
                DebugLogger.log("CCCCCCCC   " + chatMessge.toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            appendChatMessage(chatMessge.getJSONObject("data").optString("chateMessage"),
                                    chatMessge.getJSONObject("data").optString("userName"), chatMessge.getJSONObject("data").optString("sex"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles "pullBlackList". It sets isBlackListed and replaces the input's content with the
     * tip0 string, so sendMessage would send nothing and the click handler no longer opens the
     * keyboard.
     */
    private Emitter.Listener blackListListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LiveActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isBlackListed = true;
                    inputText.setClickable(false);
                    sendButton.setEnabled(false);
                    inputText.setText(getString(R.string.tip0));
                    inputText.setCursorVisible(false);
                    inputText.setFocusable(false);
                    inputText.setFocusableInTouchMode(false);
                }
            });
        }
    };
    /**
     * Handles "LiveEnd". It switches to the not-live layout, reloading the notice image from the
     * URL kept by the last liveInfo, and calls NetworkUtil.stop() as onPause does.
     */
    private Emitter.Listener liveEndListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            DebugLogger.log("CCCCCCCC LiveEnd   " + args[0].toString());
            LiveActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    isLive = false;
                    player.setVisibility(View.GONE);
                    shopButton.setVisibility(View.GONE);
                    placeholderText.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    noticeImageView.setVisibility(View.VISIBLE);
                    Glide.with(LiveActivity.this)
                            .load(noticeImg)
                            .into(noticeImageView);
                    NetworkUtil.stop();
                }
            });
        }
    };
    /**
     * Handles "Liveing". It only flips visibility back to the player, which already holds the URL
     * set by liveInfo, and leaves the shop button untouched.
     */
    private Emitter.Listener livingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LiveActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    isLive = true;
                    placeholderText.setVisibility(View.GONE);
                    noticeImageView.setVisibility(View.GONE);
                    player.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.GONE);
                }
            });
        }
    };
    /**
     * Handles "liveNumber". The count is shown as the raw "userCount" string, which is "" when the
     * key is missing.
     */
    private Emitter.Listener userCountListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                final JSONObject user = new JSONObject(args[0].toString());
                DebugLogger.log("CCCCCCCC   " + user.toString());
                LiveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userCountText.setText(user.optString("userCount"));

                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles "system". The message is shown with type "2" under the default_username_tip name,
     * colored yellow for the name and system_content for the text.
     */
    private Emitter.Listener systemListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                final JSONObject systemMsgAndType = new JSONObject(args[0].toString());

                LiveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appendChatMessage(systemMsgAndType.optString("message"), getString(R.string.default_username_tip),
                                "2");
                    }
                });
                DebugLogger.log("CCCCCCCC   " + systemMsgAndType.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * On every successful connect, including reconnects, it announces the current user by emitting
     * "whoComing" with the session user name.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            connected = true;
            JSONObject object = new JSONObject();
            try {
                object.put("userName", UserSession.getInstance().getUserName());
                socket.emit("whoComing", object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            DebugLogger.log("ggggggggg   连接上了 " + " 1181");

        }
    };

    String draftText="";

    /**
     * Asks the socket to connect again on every disconnect, which also happens after
     * removeSocketListeners closes it if the listener has not been detached yet.
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            socket.connect();
        }
    };
    /**
     * Shared by "connect_error" and "connect_timeout". Each failure triggers another connect()
     * call.
     */
    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            socket.connect();
        }
    };
    /**
     * Invoked from the send button and from the IME send action. The text is captured before the
     * input is cleared, the keyboard is dismissed, and the emit happens 500 ms later on the main
     * thread's Handler. Empty text or a blacklisted user sends nothing, but the input is cleared
     * in every case.
     */
    private void sendMessage() {
        String message = inputText.getText().toString();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputText, InputMethodManager.SHOW_FORCED);
        // showSoftInput is called before hideSoftInputFromWindow, so the hide is the last request
        // and the keyboard ends up hidden.
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

        if (!TextUtils.isEmpty(message)) {
            if (!isBlackListed) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        emitBroadcastMessage(message);
                    }

                }, 500L);
            }
        }
        // This runs right away, before the delayed emit. It is safe because the message was
        // already copied into a local variable that the runnable captures.
        inputText.setText("");
    }

    /**
     * Builds the "broadcastMessage" payload with name, text, account id and a sex flag. Any stored
     * sex value other than "1" is sent as "0", so the receiving chatListener only ever passes "1"
     * or "0" from this sender to appendChatMessage.
     */
    private void emitBroadcastMessage(String message) {
        JSONObject object = new JSONObject();
        try {
            LocalDataStore localDataStore = new LocalDataStore();
            localDataStore.getUserRow();
            String sex = localDataStore.getUserColumn("sex");
            object.put("userName", UserSession.getInstance().getUserName());
            object.put("chateMessage", message);
            object.put("accountId", UserSession.getInstance().getAccountId());
            object.put("sex", sex.equals("1") ? "1" : "0");

            // The message is not appended locally here. It shows up in the chat only when the
            // server echoes it back as "chatMessge", and the user-name match then colors it blue.
            socket.emit("broadcastMessage", object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onDestroy. It closes the socket, then detaches exactly the listener instances
     * that addSocketListeners registered. off() needs those same object references, and
     * errorListener is detached under both of its events.
     */
    public void removeSocketListeners() {
        socket.close();
        socket.off("connect", connectListener);
        socket.off("disconnect", disconnectListener);
        socket.off("connect_error", errorListener);
        socket.off("connect_timeout", errorListener);

        socket.off("liveInfo", liveInfoListener);
        socket.off("changeLiveUrl", changeLiveUrlListener);
        socket.off("IsLiving", liveStatusListener);
        socket.off("systemMsgAndType", systemMsgListener);
        socket.off("chatMessge", chatListener);
        socket.off("pullBlackList", blackListListener);
        socket.off("Liveing", livingListener);
        socket.off("LiveEnd", liveEndListener);
        socket.off("system", systemListener);
        socket.off("liveNumber", userCountListener);

    }

    // 初始化Socket
    private void initSocket() {
        // IO.socket only builds the client from the configured URL and does not connect. A
        // malformed URL is rethrown unchecked, which ends onCreate with an exception.
        try {

            String ADDRESS_DEVELOPMENT = net.ApiUrls.LIVE_SOCKET_URL;

            socket = IO.socket(ADDRESS_DEVELOPMENT);

        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends one styled line to the chat view. The leading "X" placeholder is replaced by an icon
     * chosen by type: "1" and "0" use the sender icons from emitBroadcastMessage's flag, "3" is a
     * system line, and anything else, including "2", uses the robot icon. A null message is
     * dropped.
     */
    private void appendChatMessage(String message, String username, String type) {
        if (message == null) {
            return;
        }

        String userInfoWithMessageContent;
        Drawable drawabb;

        // Icons are sized in pixels, 50x50 for normal lines and 55x55 for type "3". ImageSpan
        // needs bounds set, otherwise the drawable takes no space.
        if (type.equals("1")) {
            drawabb = getResources().getDrawable(R.drawable.nanxing);
            drawabb.setBounds(0, 0, 50, 50);

            userInfoWithMessageContent = "X  " + username + "：" + message.trim() + "\n";
        } else if (type.equals("0")) {
            drawabb = getResources().getDrawable(R.drawable.nvxing);
            drawabb.setBounds(0, 0, 50, 50);

            userInfoWithMessageContent = "X  " + username + "：" + message.trim() + "\n";
        } else if (type.equals("3")) {
            drawabb = getResources().getDrawable(R.drawable.jijian);
            drawabb.setBounds(0, 0, 55, 55);

            // Type "3" lines carry no user name, so the text is just the icon placeholder, two
            // spaces and the trimmed message.
            userInfoWithMessageContent = "X  "  + message.trim() + "\n";
        } else {
            drawabb = getResources().getDrawable(R.drawable.robot);
            drawabb.setBounds(0, 0, 50, 50);

            userInfoWithMessageContent = "X  " + username + "：" + message.trim() + "\n";
        }

        // 创建 SpannableStringBuilder 以便处理文本样式
        SpannableStringBuilder sb = new SpannableStringBuilder(userInfoWithMessageContent);

        ImageSpan imageSpan = new ImageSpan(drawabb);
        // The icon span covers only index 0, the "X", with exclusive edges, so text appended later
        // does not pick up the image.
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置用户信息和消息内容的显示样式
        if (type.equals("3")) {
            // For type "3" the whole line after the icon is enlarged 1.3 times, and the whole line
            // including the icon slot is orange.
            sb.setSpan(new RelativeSizeSpan(1.3f), 1, userInfoWithMessageContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, userInfoWithMessageContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if (type.equals("2")) {
            // Index arithmetic for "X  " + name + "：" + message + "\n". With name "abc" and
            // message "hi" the text is "X  abc：hi\n" (length 10). The name color covers 1 to 7,
            // which is the spaces, name and colon, and the content color covers 7 to 9, leaving
            // out the trailing newline.
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yellow)), 1, username.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.system_content)), username.length() + 4, userInfoWithMessageContent.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if (!TextUtils.isEmpty(username) && username.equals(UserSession.getInstance().getUserName())) {
            // 如果是特定用户名（例如当前用户），设置蓝色样式
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 1, username.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Only ordinary user lines reach the danmaku overlay. The flag is true when the sender
            // name matches the logged-in user, and type "2" and "3" lines never appear on the
            // video.
            player.danmaku.addMessage(message,true);

        } else {
            // 其他用户名，设置白色样式
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.write)), 1, username.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            player.danmaku.addMessage(message,false);
        }

        // append adds to the existing text, so the chat log keeps growing for the life of the
        // screen.
        chatView.append(sb);

        // 滚动到底部
        if (chatView.getLayout() == null) return;
        // The top of the line after the last one is the total text height. For a 900 px text in a
        // 600 px view the view scrolls to 300, and shorter text scrolls to 0. Before the first
        // layout getLayout() is null, so scrolling is skipped.
        final int scrollAmount = chatView.getLayout().getLineTop(chatView.getLineCount()) - chatView.getHeight();
        // if there is no need to scroll, scrollAmount will be <=0
        if (scrollAmount > 0)
            chatView.scrollTo(0, scrollAmount);
        else
            chatView.scrollTo(0, 0);
    }

    /**
     * The same list instance is handed to ProductListDialog when it is first created.
     * loadProductList appends to it on the UI thread.
     */
    private List<MallBean> mallList = new ArrayList<>();

    /**
     * Fetches the product list on a background thread and maps each JSON array entry to a
     * MallBean. The two fields passed as "" get no value from the response. Responses of two
     * characters or fewer, such as "[]", are skipped. Any exception, including a body that is not
     * a JSON array, is only printed.
     */
    private void loadProductList() {
        new Thread(() -> {
            try {
                String productResult = HttpClient.getWithParams(net.ApiUrls.HOST + "/liveRoom/api/obtainProductList",null);
                DebugLogger.log("######248 " + productResult);
                if (productResult != null && productResult.length() > 2) {
                    JSONArray splList = new JSONArray(productResult);
                    List<MallBean> loaded = new ArrayList<>();
                    if (splList.length() > 0) {
                        for (int j = 0; j < splList.length(); j++) {
                            JSONObject jsonObject = splList.getJSONObject(j);
                            MallBean mallBean = new MallBean(//商品名字
                                    jsonObject.optString("productTitle", ""),
                                    //商品图片/
                                    jsonObject.optString("productImage", ""),
                                    //商品连接地址
                                    jsonObject.optString("productUrl", ""),
                                    "",
                                    "",
                                    //商品原价
                                    jsonObject.optString("originalCost"),
                                    //商品现价
                                    jsonObject.optString("currentPrice"),
                                    //索引
                                    jsonObject.optString("index")

                            );
                            loaded.add(mallBean);
                        }
                        // The parsed beans are first collected in a local list and then added to
                        // mallList in one step on the UI thread, so the shared list is changed
                        // only on the main thread.
                        runOnUiThread(() -> mallList.addAll(loaded));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Binds the views and wires input handlers. The shop button starts hidden until a liveInfo or
     * IsLiving event, and the send button starts disabled until checkBlackList reports the user as
     * allowed.
     */
    private void initViews() {
        player=  findViewById(R.id.fullScreenVideoPlayer);
        // The viewer count view lives inside the player's own layout, so it is looked up on the
        // player rather than on the activity.
        userCountText = player.findViewById(R.id.userCountText);
        placeholderText = findViewById(R.id.placeTipText);
        backButton = findViewById(R.id.backButton);

        NetworkUtil.enabled = false;

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The fullscreen control closes the screen unless AppFlags.isFullscreen is set. In that
        // case it calls NetworkUtil.handleBack(), the same call onBackPressed uses.
        findViewById(R.id.fullscreen).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!AppFlags.isFullscreen) {
                    finish();
                } else {
                    NetworkUtil.handleBack();
                }
            }
        });
        timeText = findViewById(R.id.timeText);
        shopButton = findViewById(R.id.shopButton);
        shopButton.setVisibility(View.GONE);
        shopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWatchLive();
            }
        });
        noticeImageView = findViewById(R.id.noticeImageView);
        chatView = findViewById(R.id.chatTextView);
        inputText = findViewById(R.id.editTextInput);
        sendButton = findViewById(R.id.sendButton);
        sendButton.setEnabled(false);

        chatView.setMovementMethod(ScrollingMovementMethod.getInstance());
        inputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBlackListed) {
                    showKeyboard(inputText);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Only IME_ACTION_SEND sends, but returning true for every action consumes all editor
        // actions, so other IME actions do nothing here.
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                        sendMessage();
                        break;
                }
                return true;
            }
        });


    }
    /**
     * Asks the server on a background thread whether the current account is blacklisted, then
     * updates the input state on the UI thread. If the body is null, empty or not JSON, or the
     * request throws, nothing changes and the send button stays disabled as initViews left it.
     */
    private void checkBlackList() {
        new Thread(() -> {
            String url = net.ApiUrls.HOST + "/isVerificationBlacklist?accountId="
                    + UserSession.getInstance().getAccountId();

            try {
                String result = HttpClient.get(url);
                DebugLogger.log(result + "   XXXXX");

                if (result == null) {
                    return ;
                }
                if (result.length() > 0) {
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        // optBoolean gives false when "isBlackListUser" is missing, so a JSON body
                        // without it unlocks the input. The flag is written on this worker thread
                        // before the UI runnable reads it.
                        isBlackListed = jsonResponse.optBoolean("isBlackListUser");

                        LiveActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isBlackListed) {
                                    inputText.setClickable(false);
                                    sendButton.setEnabled(false);
                                    inputText.setText(getString(R.string.tip0));
                                    inputText.setCursorVisible(false);
                                    inputText.setFocusable(false);
                                    inputText.setFocusableInTouchMode(false);
                                    inputText.setEnabled(false);
                                } else {
                                    // Undoes the locked state for allowed users, re-enabling focus
                                    // and the cursor and turning on the send button for the first
                                    // time.
                                    inputText.setClickable(true);
                                    sendButton.setEnabled(true);
                                    inputText.setCursorVisible(true);
                                    inputText.setFocusable(true);
                                    inputText.setFocusableInTouchMode(true);
                                }
                            }
                        });
                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }).start();
    }


    /**
     * Opens the product dialog on the UI thread. The dialog is created once with mallList and
     * reused. The buy and cancel listeners are set again on every call, and each purchase click
     * emits "userGoBuyMessage" with the user's nickname.
     */
    public void showWatchLive() {
        DebugLogger.log("sssssssss   showWatchLive");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (productDialog == null) {
                    //Dialog对象
                    productDialog = new ProductListDialog(LiveActivity.this, mallList, R.style.transparentDialogTheme);
                }
                productDialog.setBuyListener(new ProductListDialog.OnBuyListener() {
                    @Override
                    public void onBuy() {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("nickName", UserSession.getInstance().getUserName());
                            socket.emit("userGoBuyMessage", object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                productDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        productDialog.dismiss();
                    }
                });

                productDialog.show();


            }
        });
    }

    /**
     * Restores focusability before requesting focus, because the blacklist handlers may have
     * switched it off. Otherwise requestFocus would fail and the keyboard would have no target.
     */
    public void showKeyboard(EditText editText) {
        //设置可获得焦点
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        //请求获得焦点
        editText.requestFocus();
        //调用系统输入法
        InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * NetworkUtil.handleBack() gets the first chance at the back key, and returning true from it
     * keeps the activity open.
     */
    @Override
    public void onBackPressed() {
        if (NetworkUtil.handleBack()) {
            return;

        }
        super.onBackPressed();
    }

    /**
     * Closing the socket and detaching listeners here keeps socket events from reaching the views
     * of a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        removeSocketListeners();

    }
    /**
     * Every pause calls NetworkUtil.stop(), whether the stream is live or not.
     */
    @Override
    protected void onPause() {
        super.onPause();
        NetworkUtil.stop();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Registers every handler and only then connects, so the first "connect", "liveInfo" and other
     * events cannot arrive before their listeners exist. Each event name must match the one used
     * in removeSocketListeners for off() to detach it.
     */
    public void addSocketListeners() {
        socket.on("connect", connectListener);
        socket.on("disconnect", disconnectListener);
        socket.on("connect_error", errorListener);
        socket.on("connect_timeout", errorListener);

        socket.on("liveInfo", liveInfoListener);
        socket.on("changeLiveUrl", changeLiveUrlListener);
        socket.on("IsLiving", liveStatusListener);
        socket.on("systemMsgAndType", systemMsgListener);
        socket.on("chatMessge", chatListener);
        socket.on("pullBlackList", blackListListener);
        socket.on("Liveing", livingListener);
        socket.on("LiveEnd", liveEndListener);
        socket.on("system", systemListener);
        socket.on("liveNumber", userCountListener);


        // Connecting is asynchronous. connectListener fires later on the socket thread, and
        // disconnects and errors lead back here through the reconnect listeners.
        socket.connect();

    }



}
