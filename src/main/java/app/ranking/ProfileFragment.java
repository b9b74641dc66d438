/*
 * Profile tab that shows the user's name, avatar and follow, fan and post counts, and turns taps
 * on its tiles into activity launches. onCreateView inflates and caches the root view.
 * onActivityCreated then calls initViews, which binds the views, loads the avatar and zeroes the
 * counts, followed by fetchHomeInfo. fetchHomeInfo fetches the counts on a background thread and
 * posts the data JSON to the handler, which applies them on the handler's thread. onResume
 * refreshes the name and avatar. onClick switches on the tapped view's id; tiles that open web
 * pages pass a title and a URL built from the session's account or user id.
 */
package app.ranking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.dk.yingerjian.R;
import com.android.dk.yingerjian.activity.DeviceManagerActivity;
import com.android.dk.yingerjian.activity.DynamicActivity;
import com.android.dk.yingerjian.activity.GuideActivity;
import com.android.dk.yingerjian.activity.HelpPageActivity;
import com.android.dk.yingerjian.activity.HistoryActivity;
import com.android.dk.yingerjian.activity.MallActivity;
import com.android.dk.yingerjian.activity.PKHistoryActivity;
import com.android.dk.yingerjian.activity.RankActivity;
import com.android.dk.yingerjian.activity.RankPKActivity;
import com.android.dk.yingerjian.activity.RankRadomActivity;
import com.android.dk.yingerjian.activity.SettingActivity;
import com.android.dk.yingerjian.activity.UserInfoActivity;
import com.android.dk.yingerjian.views.BorderImageView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DebugLogger;
import app.util.ImageLoader;
import network.HttpClient;
import user.LocalDataStore;
import user.UserSession;

/**
 * NewApi suppression silences lint's API-level checks for the whole class.
 */
@SuppressLint("NewApi")
public class ProfileFragment extends LifecycleLoggingFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls so the same inflated hierarchy is reused.
     */
    private View rootView;

    private Fragment fragment;

    private TextView nameView;

    private Context context;

    BorderImageView avatarView;

    /**
     * Local store that supplies the avatar's image path; it is created in initViews, so
     * refreshUserInfo needs initViews to have run first.
     */
    LocalDataStore userInfo;

    TextView followsView;
    TextView fansView;
    TextView postsView;


    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Message what 1 carries the data object's JSON text from fetchHomeInfo.
     */
    Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {

            if(msg.what==1){

                try {
                    // Example: data {"fans":12,"follows":3,"posts":7} shows 12, 3 and 7; optString
                    // turns numbers into text and yields an empty string for a missing key, so a
                    // missing count shows blank. Malformed JSON is only printed.
                    JSONObject strr=new JSONObject(msg.obj.toString());

                    setFansCount(strr.optString("fans"));
                    setFollowsCount(strr.optString("follows"));
                    setPostsCount(strr.optString("posts"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    };

    /**
     * Runs only for a signed-in user. The request goes out on a new thread because network calls
     * are not allowed on the main thread, and results return through the handler because views may
     * be touched only on their own thread.
     */
    private void fetchHomeInfo() {
        if (AppUtils.isLoggedIn(getActivity())) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The account id is passed as both viewer and viewee, so the counts are the
                    // user's own.
                    String url = net.ApiUrls.HOST + "/wx/boat/obtainHomePageTopInfo?accountId=" + UserSession.getInstance().getAccountId()+"&vieweeId="+UserSession.getInstance().getAccountId();
                    DebugLogger.log("iiiiiiiiiiiiiii 1111 "+url);
                    try {
                        String result = HttpClient.get(url);
                        DebugLogger.log(url+"  bbbbbbbbbbbb    "+result);

                        // The length test rejects null, an empty reply or a two-character body
                        // such as {}. Only code 200 is accepted, and the data field's text form is
                        // then posted.
                        if (result != null && result.length() > 2) {
                            JSONObject resultJson = new JSONObject(result);
                            if (resultJson.optInt("code") == 200) {
                                if(handler!=null)
                                    handler.obtainMessage(1,new JSONObject(result).optString("data")).sendToTarget();


                            }
                        }

                    } catch (IOException | JSONException e) {
                        // Network and parse failures are only printed, so the zero placeholders
                        // remain.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Uses getView(), so it must run after onCreateView has returned the root view, which is why
     * it is called from onActivityCreated. Every tile gets this fragment as its click listener,
     * and onClick tells them apart by id.
     */
    private void initViews() {

        nameView=getView().findViewById(R.id.name);

        nameView.setText(UserSession.getInstance().getUserName());

        getView().findViewById(R.id.settings).setOnClickListener(this);
        getView().findViewById(R.id.module_shopping).setOnClickListener(this);
        getView().findViewById(R.id.module_rank_random).setOnClickListener(this);
        getView().findViewById(R.id.module_rank).setOnClickListener(this);
        getView().findViewById(R.id.module_device).setOnClickListener(this);

        getView().findViewById(R.id.module_rank_pk).setOnClickListener(this);
        getView().findViewById(R.id.module_hold_cup).setOnClickListener(this);

        getView().findViewById(R.id.module_guide).setOnClickListener(this);

        getView().findViewById(R.id.module_helper).setOnClickListener(this);


        getView().findViewById(R.id.module_sw).setOnClickListener(this);
        getView().findViewById(R.id.module_report).setOnClickListener(this);

        avatarView = getView().findViewById(R.id.avtar);
        avatarView.setOnClickListener(this);
        userInfo = new LocalDataStore();
        // Must come after avatarView and userInfo are assigned above, because refreshUserInfo
        // reads both.
        refreshUserInfo();

        getView().findViewById(R.id.headline).setOnClickListener(this);
        getView().findViewById(R.id.vip).setOnClickListener(this);
        getView().findViewById(R.id.homepage).setOnClickListener(this);

        followsView = getView().findViewById(R.id.follows_count);
        fansView = getView().findViewById(R.id.fans_count);
        postsView = getView().findViewById(R.id.posts_count);

        getView().findViewById(R.id.diy_member).setOnClickListener(this);

        // The condensed font is loaded from the app's assets and shared by the three count views.
        Typeface fontFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINCond-Bold.otf");
        fansView.setTypeface(fontFace);
        followsView.setTypeface(fontFace);
        postsView.setTypeface(fontFace);
        // Zero placeholders show until the background fetch delivers real counts.
        setFansCount("0");
        setPostsCount("0");
        setFollowsCount("0");
    }

    /**
     * Reads the name from the session and builds the avatar address by appending the stored image
     * column to a fixed server base. It is called from initViews and again on every resume.
     */
    public void refreshUserInfo()
    {
        nameView.setText(UserSession.getInstance().getUserName());

        ImageLoader.loadImage(getActivity(),net.ApiUrls.IMAGE_URL+userInfo.getUserColumn("imageUrl"),avatarView);


    }


    /**
     * Wraps the whole text in one size span and sets it on the fans view; an empty string gives a
     * zero-length span and a blank view. The three setters differ only in their target view.
     */
    public void setFansCount(String count)

    {
        SpannableString ss = new SpannableString(count);
        // The true flag means the size is in density-independent pixels, so 25 becomes 50 physical
        // pixels on a screen with density 2.0.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(25, true);

        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        fansView.setText(ss);

    }

    /**
     * Same span formatting as setFansCount, applied to the follows view.
     */
    public void setFollowsCount(String count)

    {
        SpannableString ss = new SpannableString(count);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(25, true);

        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        followsView.setText(ss);

    }

    /**
     * Same span formatting, applied to the posts view.
     */
    public void setPostsCount(String count)

    {
        SpannableString ss = new SpannableString(count);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(25, true);

        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        postsView.setText(ss);

    }

    /**
     * Views are bound before the fetch starts, so the handler always finds the count views
     * assigned when results arrive.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        fetchHomeInfo();

    }

    /**
     * Starts the activity that matches the tapped view's id; ids without a case do nothing.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.avtar:
                intent = new Intent(context, UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.module_device:
                intent = new Intent(context, DeviceManagerActivity.class);
                startActivity(intent);
                break;
            case R.id.module_shopping:
                intent = new Intent(context, MallActivity.class);
                startActivity(intent);
                break;

            case R.id.module_hold_cup:
                intent = new Intent(getActivity(), PKHistoryActivity.class);
                startActivity(intent);
                break;

            case R.id.module_rank_pk:
                intent = new Intent(getActivity(), RankPKActivity.class);
                startActivity(intent);
                break;

            case R.id.module_rank_random:
                intent = new Intent(context, RankRadomActivity.class);
                startActivity(intent);
                break;
            case R.id.module_rank:
                intent = new Intent(context, RankActivity.class);
                startActivity(intent);
                break;
            case R.id.settings:
                intent = new Intent(context, SettingActivity.class);
                startActivity(intent);
                break;
            // The vip, headline and diy_member tiles open DynamicActivity with a title extra and a
            // member-page URL of type 1, 2 or 3 for the current account.
            case R.id.vip:
                intent = new Intent(getActivity(), DynamicActivity.class)
                        .putExtra("title", context.getResources().getString(R.string.vip_title));
                intent.putExtra("url","https://apis.fitapp.example/wxposts/#/pages/mine/member/index?type=1&accountId="+ UserSession.getInstance().getAccountId());
                startActivity(intent);

                break;
            case R.id.headline:
                intent = new Intent(getActivity(), DynamicActivity.class)
                        .putExtra("title", context.getResources().getString(R.string.post_title));
                intent.putExtra("url","https://apis.fitapp.example/wxposts/#/pages/mine/member/index?type=2&accountId="+ UserSession.getInstance().getAccountId());
                startActivity(intent);

                break;
            // The account id is passed as both viewer and viewee, opening the user's own home
            // page.
            case R.id.homepage:

                intent = new Intent(getActivity(), DynamicActivity.class)
                        .putExtra("title", context.getResources().getString(R.string.homepage_title));

                intent.putExtra("url","https://apis.fitapp.example/wxposts/#/pages/dynamic/homepage/index?accountId="+ UserSession.getInstance().getAccountId()
                        +"&vieweeId="+ UserSession.getInstance().getAccountId());

                startActivity(intent);

                break;
            case R.id.diy_member:
                intent = new Intent(getActivity(), DynamicActivity.class)
                        .putExtra("title", context.getResources().getString(R.string.message_title));

                intent.putExtra("url","https://apis.fitapp.example/wxposts/#/pages/mine/member/index?type=3&accountId="+ UserSession.getInstance().getAccountId());
                startActivity(intent);

                break;

            // Opens only when the user is signed in, otherwise it shows a toast; this URL uses the
            // session's user id rather than the account id used by the other tiles.
            case R.id.module_sw:

                if (AppUtils.isLoggedIn(getActivity())) {
                    intent = new Intent(context, HelpPageActivity.class);
                    intent.putExtra("url","https://apis.fitapp.example/yejShareWeekly?accountId="+ UserSession.getInstance().getUserId());
                    DebugLogger.log("PPPPP  "+"https://apis.fitapp.example/yejShareWeekly?accountId="+ UserSession.getInstance().getUserId());
                    intent.putExtra("title", getResources().getString(R.string.title_session_trends));
                    startActivity(intent);
                }else {
                    AppUtils.showToast(getString(R.string.msg_tips_for_login));
                }

                break;

            // The help page also needs a signed-in user, though its URL carries no id.
            case R.id.module_helper:

                if (AppUtils.isLoggedIn(getActivity())) {
                    intent = new Intent(context, HelpPageActivity.class)
                            .putExtra("title", context.getResources().getString(R.string.msg_using_help));
                    intent.putExtra("url","https://apis.fitapp.example/yejUseVedio/index.html");
                    startActivity(intent);
                }else {
                    AppUtils.showToast(getString(R.string.msg_tips_for_login));
                }

                break;
            case R.id.module_report:
                intent = new Intent(context, HistoryActivity.class);
                startActivity(intent);
                break;

            // Opens the guide with type extra 1.
            case R.id.module_guide:
                intent = new Intent(getActivity(), GuideActivity.class)
                        .putExtra("type", 1);
                startActivity(intent);
                break;

            default:
                break;

        }

    }

    /**
     * Same caching as WebFragment: inflate once, then detach the view from any earlier parent so
     * it can be attached again without throwing.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        fragment = this;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Re-reads the name and avatar on every resume, so changes to the session name or stored image
     * path made while away show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();


    }
}
