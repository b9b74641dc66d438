/*
 * Hosts a live broadcast room in a dialog: a video player, a scrolling chat log and a chat input,
 * all driven by a Socket.IO connection. The constructor builds the views, creates the socket,
 * attaches every listener and connects, then starts two worker threads: one checks whether the
 * user is muted and one fetches the product list. Socket callbacks parse their payloads off the UI
 * thread and hand them to messageHandler as numbered messages, and the handler updates the views;
 * appendMessage formats each chat line. Outgoing chat and purchase notices go out through
 * socket.emit, and release() stops playback and closes the socket and its listeners.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.bean.MallBean;
import com.android.dk.yingerjian.live.MyJzvdStd;
import com.bumptech.glide.Glide;
import com.google.vr.cardboard.ThreadUtils;

import cn.jzvd.Jzvd;

import d.r_2;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import config.AppFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.HttpClient;

import app.util.AppUtils;
import app.util.DebugLogger;

import user.LocalDataStore;
import user.UserSession;

import io.socket.client.IO;
import io.socket.client.Socket;

import io.socket.emitter.Emitter;

public class LiveRoomDialog extends Dialog {
    Context context;
    TextView liveTimeView;
    TextView userCountView;
    TextView chatView;
    TextView offlineView;
    EditText inputEdit;
    Button sendButton;
    ImageView watchButton, coverImage;
    MyJzvdStd player;
    ProductListDialog mallDialog;
    String liveTime;
    boolean isLive;
    boolean isSportLive, isBlackListUser = false;
    String noticeImageUrl;
    String announcement;
    private Socket socket;
    private boolean connected = false;

    /**
     * Fires on the "IsLiving" event and reveals the product button; the change is posted to the UI
     * thread because socket callbacks arrive on another thread.
     */
    private Emitter.Listener isLivingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    watchButton.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    /**
     * Handles "systemMsgAndType": the message text is appended with userType "3", the horn style,
     * which shows no user name; a payload that is not valid JSON is logged and dropped.
     */
    private Emitter.Listener systemMsgListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject msg = new JSONObject(args[0].toString());
                DebugLogger.log("CCCCCCCC   systemMsgAndType  " + msg.toString());
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appendMessage(msg.optString("message"), "", "3");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles "liveInfo": the fields are stored on the socket thread, and handler code 1 then
     * applies them to the views; absent keys become "" or false because only opt getters are used.
     */
    private Emitter.Listener liveInfoListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject obj = new JSONObject(args[0].toString());
                DebugLogger.log(args[0].toString());
                liveTime = obj.optString("liveBroadcastTime");
                announcement = obj.optString("announcement");
                isLive = obj.optBoolean("IsLive");
                isSportLive = obj.optBoolean("IsSportLive");
                messageHandler.obtainMessage(1, obj).sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles "changeLiveUrl" through handler code 8, which points the player at the new "url" and
     * starts it.
     */
    private Emitter.Listener changeUrlListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject obj = new JSONObject(args[0].toString());
                DebugLogger.log(" &&&&&&&&&11111 " + obj.toString());
                messageHandler.obtainMessage(8, obj).sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles "chatMessge" through handler code 2; the payload is expected to carry its fields
     * inside a nested "data" object.
     */
    private Emitter.Listener chatListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject obj = new JSONObject(args[0].toString());
                DebugLogger.log("CCCCCCCC   " + obj.toString());
                messageHandler.obtainMessage(2, obj).sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * "pullBlackList", "LiveEnd" and "Liveing" carry no payload that is read; each only posts
     * handler codes 3, 4 and 5 respectively.
     */
    private Emitter.Listener pullBlackListListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            messageHandler.obtainMessage(3).sendToTarget();
        }
    };
    private Emitter.Listener liveEndListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            messageHandler.obtainMessage(4).sendToTarget();
        }
    };
    private Emitter.Listener livingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            messageHandler.obtainMessage(5).sendToTarget();
        }
    };

    /**
     * Handles "liveNumber": only the "userCount" string is forwarded, so code 6 shows "" if the
     * key is absent.
     */
    private Emitter.Listener liveNumberListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject object = new JSONObject(args[0].toString());
                DebugLogger.log("CCCCCCCC   " + object.toString());
                messageHandler.obtainMessage(6, object.optString("userCount")).sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles "system": the message goes to handler code 7, which appends it as userType "2" under
     * the system notice label.
     */
    private Emitter.Listener systemListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject obj = new JSONObject(args[0].toString());
                messageHandler.obtainMessage(7, obj.optString("message")).sendToTarget();
                DebugLogger.log("CCCCCCCC   " + obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Once connected, the client sets the flag and introduces itself by emitting "whoComing" with
     * the current user name.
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
            DebugLogger.log("ggggggggg   连接上了  1181");
        }
    };
    String defaultText = "";
    /**
     * A disconnect calls connect() again at once; the same reconnecting listener is also
     * registered for "connect_error" and "connect_timeout".
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            socket.connect();
        }
    };
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            socket.connect();
        }
    };
    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * dialog; every socket and worker thread goes through it to touch views. Codes: 0 mute state,
     * 1 live info, 2 chat, 3 muted, 4 live ended, 5 live started, 6 viewer count, 7 system
     * message, 8 new stream URL.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by checkBlacklist after the server answers; a muted user gets a fully
                // disabled input showing the mute text, and anyone else gets the send button
                // enabled.
                case 0:
                    if (isBlackListUser) {
                        inputEdit.setClickable(false);
                        sendButton.setEnabled(false);
                        inputEdit.setText(context.getResources().getString(R.string.user_mute));
                        inputEdit.setCursorVisible(false);
                        inputEdit.setFocusable(false);
                        inputEdit.setFocusableInTouchMode(false);
                        inputEdit.setEnabled(false);

                    } else {
                        inputEdit.setClickable(true);
                        sendButton.setEnabled(true);
                        inputEdit.setCursorVisible(true);
                        inputEdit.setFocusable(true);
                        inputEdit.setFocusableInTouchMode(true);

                    }
                    break;
                // liveTime and isLive were set by liveInfoListener before this message was posted,
                // so they are read here together with the JSON object.
                case 1:
                    JSONObject obj = (JSONObject) msg.obj;
                    liveTimeView.setText(liveTime + context.getResources().getString(R.string.txt_started));
                    player.setUp(obj.optString("liveAddress"), "", Jzvd.SCREEN_NORMAL); // 设置初始化播放地址和标题
                    noticeImageUrl = obj.optString("noticeImg");
                    Glide.with(context).load(noticeImageUrl).into(player.posterImageView); // 加载封面

                    // While live, the player is shown; otherwise the offline text and the notice
                    // image stand in for it.
                    if (isLive) {
                        offlineView.setVisibility(View.GONE);
                        coverImage.setVisibility(View.GONE);
                        player.setVisibility(View.VISIBLE);
                    } else {
                        player.setVisibility(View.GONE);
                        offlineView.setVisibility(View.VISIBLE);
                        coverImage.setVisibility(View.VISIBLE);
                        Glide.with(context).load(obj.optString("noticeImg")).into(coverImage); // 加载封面
                    }
                    break;
                case 2:
                    JSONObject chateObj = (JSONObject) msg.obj;
                    // getJSONObject throws if "data" is missing, and the message is then logged
                    // and skipped; the sender's "sex" value serves as the userType that picks the
                    // icon.
                    try {

                        appendMessage(chateObj.getJSONObject("data").optString("chateMessage"), chateObj.getJSONObject("data").optString("userName")
                                , chateObj.getJSONObject("data").optString("sex"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // A mid-session mute disables input and sending, but unlike code 0 it neither
                    // replaces the text nor calls setEnabled(false) on the field.
                    isBlackListUser = true;
                    inputEdit.setClickable(false);
                    sendButton.setEnabled(false);
                    inputEdit.setCursorVisible(false);
                    inputEdit.setFocusable(false);
                    inputEdit.setFocusableInTouchMode(false);
                    break;
                case 4:
                    // Stream ended: the player is hidden and all Jzvd playback released, leaving
                    // the cover image loaded from the last noticeImg.
                    isLive = false;
                    player.setVisibility(View.GONE);
                    offlineView.setVisibility(View.VISIBLE);
                    coverImage.setVisibility(View.VISIBLE);
                    Glide.with(context).load(noticeImageUrl).into(coverImage); // 加载封面

                    Jzvd.releaseAllVideos();

                    break;
                case 5:
                    // Stream resumed: the views are only toggled, and playback is not restarted
                    // here.
                    isLive = true;
                    offlineView.setVisibility(View.GONE);
                    coverImage.setVisibility(View.GONE);
                    player.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    userCountView.setText((String) msg.obj);
                    break;
                case 7:
                    // System messages are shown with the localized system notice label as the user
                    // name.
                    appendMessage((String) msg.obj, context.getResources().getString(R.string.system_notice), "2");

                    break;
                case 8:

                    JSONObject jsonObject = ((JSONObject) msg.obj);
                    // Player is set up with the new address and started right away.
                    player.setUp(jsonObject.optString("url"), "", Jzvd.SCREEN_NORMAL);
                    player.startVideoIfSetUp();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds one chat line and appends it to chatView. userType picks the icon and the colors: "1"
     * and "0" are the two chat user styles, "3" the horn notice with no name, and anything else,
     * including "2", the system style. Regular user lines are also pushed to the player's danmaku
     * overlay, flagged true when the sender is the current user. A null message is ignored.
     */
    private void appendMessage(String message, String userName, String userType) {
        if (message == null) return;
        // Only applied to horn lines, where the text after the icon is scaled to 130 percent.
        float numberSize = 1.3f;
        Drawable drawable;

        String addStr = "";
        if (userType.equals("1"))
        {
             drawable = context.getResources().getDrawable(R.drawable.user_prop_vip);
            drawable.setBounds(0, 0, 50, 50);
            addStr = "X  " + userName + "：" + message.trim() + "\n";
        }
        else if (userType.equals("0"))
        {
            drawable = context.getResources().getDrawable(R.drawable.user_prop_ivip);
            drawable.setBounds(0, 0, 50, 50);
            addStr = "X  " + userName + "：" + message.trim() + "\n";
        }
        else if (userType.equals("3"))
        {
            drawable = context.getResources().getDrawable(R.drawable.icon_horn);
            drawable.setBounds(0, 0, 55, 55);
             addStr =  "X  " + message.trim() + "\n";
        }
        else
        {
            drawable = context.getResources().getDrawable(R.drawable.user_prop_system);
            drawable.setBounds(0, 0, 50, 50);
            addStr = "X  " + userName + "：" + message.trim() + "\n";
        }

        // Every line starts with a placeholder "X" at index 0, which the ImageSpan below covers so
        // that the icon shows in its place.
        SpannableStringBuilder spanStr = new SpannableStringBuilder(addStr);
        ImageSpan imageSpan = new ImageSpan(drawable);
        spanStr.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The horn line is enlarged from index 1, so the icon keeps its bounds, and the whole
        // line, icon slot included, takes the horn color.
        if (userType.equals("3")) {
            spanStr.setSpan(new RelativeSizeSpan(numberSize),
                    1, addStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.horn_message)),
                    0, addStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (userType.equals("2")) {
            // With userName "Tom", the line begins "X  Tom：", with the name at indices 3 to 5 and
            // the colon at 6; the range 1 to 4 + 3 = 7 therefore colors the spaces, the name and
            // the colon, and the message is colored from 7 up to the trailing newline.
            spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.system_notice)),
                    1, 4 + userName.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.system_message)),
                    4 + userName.length(), addStr.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // The sender's name is compared with the logged-in name to tell the user's own lines
            // from those of other users; an empty name always counts as another user.
            if (!TextUtils.isEmpty(userName) && userName.equals(UserSession.getInstance().getUserName())) {
                spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.user_self)),
                        1, 4 + userName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                player.danmaku.addMessage(message, true);
            } else {
                spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.user_other)),
                        1, 4 + userName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                player.danmaku.addMessage(message, false);
            }
        }

        chatView.append(spanStr);
        // scroll so that the newest line stays visible
        if (chatView.getLayout() == null) return;
        // The view scrolls to the bottom of its text: with 10 lines of 40 px (bottom at 400) in a
        // 300 px view, offset is 100; if the text fits, it scrolls back to 0.
        int offset = chatView.getLayout().getLineTop(chatView.getLineCount()) - chatView.getHeight();
        if (offset > 0) {
            chatView.scrollTo(0, offset);
        } else {
            chatView.scrollTo(0, 0);
        }
    }

    /**
     * Filled on the main thread by loadProducts and handed by reference to ProductListDialog.
     */
    private List<MallBean> mallList = new ArrayList<>();

    /**
     * The steps run in a fixed order: views first because listeners and the handler use them, then
     * the socket, which must exist before registerListeners attaches to it and connects. The
     * blacklist check and product load run last on their own threads.
     */
    public LiveRoomDialog(Context activityContext, int style) {
        super(activityContext, style);
        context = activityContext;
        setContentView(R.layout.layout_dialog_liveroom);
        getWindow().setGravity(Gravity.RIGHT);

        initViews();
        connectSocket();
        registerListeners();
        checkBlacklist();
        loadProducts();

    }

    /**
     * Fetches the product list on a worker thread and turns each JSON entry into a MallBean.
     * Network or parse failures are logged, and the list is then left as it was.
     */
    private void loadProducts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String res = HttpClient.request(net.ApiUrls.HOST + "/liveRoom/api/obtainProductList", null);
                    DebugLogger.log("######248 " + res);
                    // Replies of two characters or fewer, such as "[]", are treated as empty and
                    // skipped.
                    if (res == null || res.length() <= 2) return;
                    JSONArray root = new JSONArray(res);
                    if (root.length() > 0) {
                        for (int i = 0; i < root.length(); i++) {
                            JSONObject item = root.getJSONObject(i);
                            MallBean mallBean = new MallBean(item.optString("productTitle", ""),
                                    item.optString("productImage", ""), item.optString("productUrl",""), "",
                                    "", item.optString("originalCost"), item.optString("currentPrice"), item.optString("index"));
                            // Each add is posted to messageHandler so that mallList is only
                            // changed on the handler's thread, where ProductListDialog reads it.
                            messageHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mallList.add(mallBean);
                                }
                            });

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * Finds and wires the views; the player area is sized to half the screen height, for example
     * 960 px on a 1920 px screen.
     */
    private void initViews() {
        player = findViewById(R.id.player);
        userCountView = player.findViewById(R.id.user_count_text);
        offlineView = findViewById(R.id.txt_offline);
        r_2.L = false;
        player.g0();
        RelativeLayout layoutPlayer = findViewById(R.id.live_player_layout);
        int viewHeight = AppUtils.getScreenHeight(context) / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight);
        params.height = viewHeight;
        layoutPlayer.setLayoutParams(params);
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight).height = viewHeight;

        // the player shares the container's layout params
        player.setLayoutParams(params);
        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In full screen, back leaves full screen through Jzvd; otherwise playback is
                // released and the dialog hidden (not dismissed), so it can be shown again.
                if (!AppFlags.isFullscreen) {
                    stopPlayback();
                    LiveRoomDialog.this.hide();
                } else {
                    Jzvd.backPress();
                }
            }
        });
        liveTimeView = findViewById(R.id.txt_live_time);

        // Hidden until the server sends "IsLiving".
        watchButton = findViewById(R.id.button_watch_item);
        watchButton.setVisibility(View.GONE);
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveRoomDialog.this.showWatchLive();
            }
        });
        coverImage = findViewById(R.id.img_cover);
        chatView = findViewById(R.id.txt_chat_content);
        inputEdit = findViewById(R.id.edit_input);
        sendButton = findViewById(R.id.btn_send);
        // Sending stays off until the blacklist check reports back through handler code 0.
        sendButton.setEnabled(false);
        // Lets chatView scroll by itself, which the manual scrollTo in appendMessage relies on.
        chatView.setMovementMethod(ScrollingMovementMethod.getInstance());

        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBlackListUser)
                    focusInput(inputEdit);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // Returns true for every action, so the keyboard's actions are consumed even when they are
        // not SEND.
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                }
                return true;
            }
        });
    }

    /**
     * Asks the server on a worker thread whether the account is blacklisted. If the reply is null,
     * empty or not JSON, nothing is posted, and sending stays disabled.
     */
    private void checkBlacklist() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = net.ApiUrls.HOST + "/isVerificationBlacklist?accountId=" + UserSession.getInstance().getAccountId();
                try {
                    String data = HttpClient.get(url);
                    DebugLogger.log(data + "   XXXXX");
                    if (data == null) return;
                    if (data.length() <= 0) return;
                    try {
                        JSONObject root = new JSONObject(data);
                        // A reply without the key reads as false, that is, not muted.
                        isBlackListUser = root.optBoolean("isBlackListUser");
                        messageHandler.obtainMessage(0).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Hides the keyboard and, when the text is non-empty and the user is not muted, sends it after
     * 500 ms. The text is read before the field is cleared, so clearing does not affect the
     * pending send.
     */
    private void sendMessage() {
        final String text = inputEdit.getText().toString();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        if (!TextUtils.isEmpty(text) && !isBlackListUser) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(text);

                }
            }, 500);


        }
        // Cleared in every case, including when nothing was sent.
        inputEdit.setText("");
    }

    /**
     * Emits "broadcastMessage" with the user's name, text, account id and a sex flag. Only "1"
     * maps to "1"; any other stored value becomes "0", and the server's echo of it becomes the
     * userType that picks the chat icon.
     */
    private void sendBroadcast(String text) {
        JSONObject object = new JSONObject();
        try {
            LocalDataStore localDataStore = new LocalDataStore();
            localDataStore.getUserRow();
            String sex = localDataStore.getUserColumn("sex");
            object.put("userName", UserSession.getInstance().getUserName());
            object.put("chateMessage", text);
            object.put("accountId", UserSession.getInstance().getAccountId());
            object.put("sex",sex.equals("1")?"1":"0");
            socket.emit("broadcastMessage", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void connectSocket() {
        try {
            // IO.socket only builds the client from the URL and does not connect; a malformed URL
            // is rethrown unchecked, which aborts the constructor.
            socket = IO.socket(net.ApiUrls.LIVE_SOCKET_URL);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Releases all Jzvd playback and closes the socket with its listeners.
     */
    public void release() {
        Jzvd.releaseAllVideos();
        removeListeners();
    }

    /**
     * connect() comes last so that every handler is attached before any event can arrive.
     */
    public void registerListeners() {
        socket.on("connect", connectListener);
        socket.on("disconnect", disconnectListener);
        socket.on("connect_error", connectErrorListener);
        socket.on("connect_timeout", connectErrorListener);
        socket.on("liveInfo", liveInfoListener);
        socket.on("changeLiveUrl", changeUrlListener);
        socket.on("IsLiving", isLivingListener);
        socket.on("systemMsgAndType", systemMsgListener);
        socket.on("chatMessge", chatListener);
        socket.on("pullBlackList", pullBlackListListener);
        socket.on("Liveing", livingListener);
        socket.on("LiveEnd", liveEndListener);
        socket.on("system", systemListener);
        socket.on("liveNumber", liveNumberListener);
        socket.connect();
    }

    public void stopPlayback() {
        Jzvd.releaseAllVideos();
    }


    /**
     * Opens the product sheet on the UI thread. The dialog is created once and reuses the same
     * mallList; its buy and cancel listeners are set again on every call.
     */
    public void showWatchLive() {
        DebugLogger.log("sssssssss   showWatchLive");
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mallDialog == null) {
                    mallDialog = new ProductListDialog(context, mallList, R.style.Dialog_Bottom);
                }
                mallDialog.setBuyListener(new ProductListDialog.OnBuyListener() {
                    @Override
                    public void onBuy() {
                        // Each purchase tap tells the server through "userGoBuyMessage" with the
                        // user's nickname.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("nickName", UserSession.getInstance().getUserName());
                            socket.emit("userGoBuyMessage", object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mallDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mallDialog.dismiss();
                    }
                });
                mallDialog.show();
            }
        });

    }

    /**
     * Makes the field focusable again, focuses it and asks for the soft keyboard; the click
     * listener calls it only for users who are not muted.
     */
    public void focusInput(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager mInputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputMethodManager.showSoftInput(editText, 0);
    }

    /**
     * Starts playback only if the player has already been set up with an address.
     */
    public void playVideo() {
        player.startVideoIfSetUp();
    }

    /**
     * Closes the socket and then detaches each listener registered in registerListeners, one off()
     * per on().
     */
    public void removeListeners() {
        socket.close();
        socket.off("connect", connectListener);
        socket.off("disconnect", disconnectListener);
        socket.off("connect_error", connectErrorListener);
        socket.off("connect_timeout", connectErrorListener);
        socket.off("liveInfo", liveInfoListener);
        socket.off("changeLiveUrl", changeUrlListener);
        socket.off("IsLiving", isLivingListener);
        socket.off("systemMsgAndType", systemMsgListener);
        socket.off("chatMessge", chatListener);
        socket.off("pullBlackList", pullBlackListListener);
        socket.off("Liveing", livingListener);
        socket.off("LiveEnd", liveEndListener);
        socket.off("system", systemListener);
        socket.off("liveNumber", liveNumberListener);
    }
}
