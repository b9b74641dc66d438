/*
 * Stores account, device-address and settings values in one private SharedPreferences file, and
 * keeps three in-memory workout flags, through a single instance tied to the current DKApplication
 * object. Every public getter ends in one private getString/getInt/getBoolean call on prefs, and
 * every setter ends in one putX that applies a one-key edit. There is therefore no cache to load
 * or refresh, and a write is seen by the next read at once. Many public methods only forward to
 * one canonical getter or setter, so changing a key or a default changes every alias of it.
 * clear() wipes the file and then resets the runtime flags through load().
 */
package user;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.dk.yingerjian.DKApplication;
import com.android.dk.yingerjian.R;

import org.json.JSONArray;

/**
 * 用户会话：保存在 SharedPreferences 里的账号、设备地址和设置，外加运动中的状态。
 * Callers read one stored value under several names; each key below is one value, and every
 * getter/setter of that value reads or writes the same key. Getters read the file each time.
 */
public class UserSession {
    private static final String PREFS_NAME = "com.android.dk.yingerjian.share";

    /**
     * These strings are the names on disk; renaming one leaves any value saved under the old name
     * unread, and its getter falls back to the default.
     */
    private static final String KEY_ACCOUNT_ID = "AccountId";
    private static final String KEY_PHONE = "Phone";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_LOGIN_TIME = "LoginTime";
    private static final String KEY_NICK_NAME = "NickName";
    private static final String KEY_LEGACY_ACCOUNT = "LegacyAccount";
    private static final String KEY_MEMBER = "Member";
    private static final String KEY_ACCOUNT_TYPE = "AccountType";
    private static final String KEY_INIT_TOKEN = "InitToken";
    private static final String KEY_GUIDE_SHOWN = "GuideShown";
    private static final String KEY_LICENSE_ACCEPTED = "LicenseAccepted";
    private static final String KEY_FIRST_LAUNCH = "FirstLaunch";
    private static final String KEY_LOGGED_IN = "LoggedIn";
    private static final String KEY_CONNECT_TYPE = "ConnectType";
    private static final String KEY_BLE_ADDRESS = "BleAddress";
    private static final String KEY_BOAT_ADDRESS = "BoatAddress";
    private static final String KEY_ELLIPTICAL_ADDRESS = "EllipticalAddress";
    private static final String KEY_ROPE_ADDRESS = "RopeAddress";
    private static final String KEY_WHEEL_ADDRESS = "WheelAddress";
    private static final String KEY_HEART_ADDRESS = "HeartAddress";
    private static final String KEY_TM_MODE = "TmMode";
    private static final String KEY_BOAT_NUM = "BoatNum";
    private static final String KEY_OVERLAY_ENABLED = "OverlayEnabled";
    private static final String KEY_NOTICE_DISABLED = "NoticeDisabled";
    private static final String KEY_NOTICE_DATE = "NoticeDate";
    private static final String KEY_UPDATE_CHECK_DATE = "UpdateCheckDate";
    // Stored as a String: SettingActivity reads this key with getString.
    private static final String KEY_LOTTERY_TIMES = "LotteryTimes";
    private static final String KEY_SCENE_NAME = "SceneName";
    private static final String KEY_SCENE_VALUE = "SceneValue";
    private static final String KEY_SELECTED_TAB_INDEX = "SelectedTabIndex";
    private static final String KEY_TAB_NAMES_JSON = "TabNamesJson";
    private static final String KEY_RANK_TYPES_JSON = "RankTypesJson";
    private static final String KEY_POINTS = "Points";
    private static final String KEY_PLANK_RECORD = "PlankRecord";
    private static final String KEY_UPLOAD_COUNT = "UploadCount";
    private static final String KEY_DEVICE_INFO_UPLOADED = "DeviceInfoUploaded";
    private static final String KEY_VERSION = "Version";
    private static final String KEY_THRESHOLD_SETTING = "ThresholdSetting";
    private static final String KEY_AUDIO_LINE = "AudioLine";
    private static final String KEY_USAGE_BLOCKED = "UsageBlocked";

    /**
     * Replaced whenever initialize runs or getInstance sees a different application object; a
     * replacement starts with every runtime flag false.
     */
    private static UserSession instance;

    /**
     * Held so getInstance can compare it by identity with DKApplication.getInstance(), and used
     * for the string resources of the default tab and rank lists.
     */
    private final Context context;
    private final SharedPreferences prefs;

    // Runtime only, never persisted.
    private boolean workoutActive;
    private boolean mainRunning;
    private int runState;

    private UserSession(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE: the file belongs to this app's user id only.
        this.prefs = context.getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Unlike getInstance, this always builds a new object, even for the same application, so a
     * workout flag set on the old instance is dropped.
     */
    public static synchronized void initialize() {
        instance = new UserSession(DKApplication.getInstance());
    }

    /**
     * Synchronized, so two threads calling at once for a new application get one shared object
     * instead of each building its own.
     */
    public static synchronized UserSession getInstance() {
        // A new Application (each Robolectric test) gets a new session bound to it.
        if (instance == null || instance.context != DKApplication.getInstance()) {
            instance = new UserSession(DKApplication.getInstance());
        }
        return instance;
    }

    /**
     * A shorter name for getInstance(), with the same rebinding.
     */
    public static UserSession get() {
        return getInstance();
    }

    /**
     * Resets only the runtime fields; nothing is read from disk, because every getter goes to
     * prefs directly.
     */
    public void load() {
        workoutActive = false;
        mainRunning = false;
        runState = 0;
    }

    // Persisted values are read from the file on every get, so there is nothing to re-read.
    public void init() {
    }

    public void refresh() {
    }

    /**
     * After this every getter returns its fallback: "" for text keys, -1 from getBoatNum, 1 from
     * getSceneValue, 0 from getLotteryTimes, true from isAudioLine and false from the other
     * booleans, while the tab and rank JSON are rebuilt from resources.
     */
    public void clear() {
        prefs.edit().clear().apply();
        load();
    }

    /**
     * SharedPreferences throws ClassCastException when a key holds another type, so each key must
     * always be written with the same putX its getter reads; that is why the lottery value stays a
     * String.
     */
    private String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * apply() updates the in-memory map at once and writes the file in the background, so the next
     * get sees the value; passing null removes the key, and the getter then returns its default.
     */
    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // ---- account id ----
    public String getAccountId() {
        // Returns "" until setAccountId or setUserId stores an id, and again after clear().
        return getString(KEY_ACCOUNT_ID, "");
    }

    public String getUserId() {
        return getAccountId();
    }

    public String getAccount() {
        return getAccountId();
    }

    public String getToken() {
        return getAccountId();
    }

    public String getSessionInfo() {
        return getAccountId();
    }

    /**
     * setUserId lands here too, so both names change the one id that every account getter returns.
     */
    public void setAccountId(String accountId) {
        putString(KEY_ACCOUNT_ID, accountId);
    }

    public void setUserId(String userId) {
        setAccountId(userId);
    }

    // ---- login phone ----
    public String getUsername() {
        // Holds the phone number that setUsername stores; getPhone reads the same key.
        return getString(KEY_PHONE, "");
    }

    public String getPhone() {
        return getUsername();
    }

    public void setUsername(String username) {
        putString(KEY_PHONE, username);
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    public void setLoginTime(String loginTime) {
        putString(KEY_LOGIN_TIME, loginTime);
    }

    // ---- nickname ----
    public String getNickname() {
        // The same key backs getUserName and getUserInfo, so every one of them shows whatever
        // setNickName last stored.
        return getString(KEY_NICK_NAME, "");
    }

    public String getUserName() {
        return getNickname();
    }

    public String getUserInfo() {
        return getNickname();
    }

    public void setNickName(String nickName) {
        putString(KEY_NICK_NAME, nickName);
    }

    public void setLegacyAccount(boolean legacy) {
        putBoolean(KEY_LEGACY_ACCOUNT, legacy);
    }

    // 会员：nothing in the app sets it, so it answers not-member unless the key is stored.
    public boolean isMember() {
        return getBoolean(KEY_MEMBER, false);
    }

    public void setAccountType(int accountType) {
        putInt(KEY_ACCOUNT_TYPE, accountType);
    }

    // ---- token ----
    public String getInitToken() {
        return getString(KEY_INIT_TOKEN, "");
    }

    public String getLoginToken() {
        return getInitToken();
    }

    // For net.AccountUtils.initToken(), which fetches the token.
    public void setInitToken(String token) {
        putString(KEY_INIT_TOKEN, token);
    }

    // ---- onboarding ----
    public boolean hasSeenGuide() {
        return getBoolean(KEY_GUIDE_SHOWN, false);
    }

    public void setGuideShown(boolean shown) {
        putBoolean(KEY_GUIDE_SHOWN, shown);
    }

    public boolean isLicenseAccepted() {
        return getBoolean(KEY_LICENSE_ACCEPTED, false);
    }

    public boolean isLicenseAgreed() {
        return isLicenseAccepted();
    }

    /**
     * setAgreed also lands here, so the licence getters report whichever of these setters ran
     * last.
     */
    public void setPrivacyAccepted(boolean accepted) {
        putBoolean(KEY_LICENSE_ACCEPTED, accepted);
    }

    public void setAgreed(boolean agreed) {
        setPrivacyAccepted(agreed);
    }

    public void setPasswordVisible(boolean visible) {
        setPrivacyAccepted(visible);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        putBoolean(KEY_FIRST_LAUNCH, firstLaunch);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean(KEY_LOGGED_IN, loggedIn);
    }

    // ---- connection type: "ble" / "line" ----
    public String getConnectType() {
        // Returns "" until setConnectType runs; that value equals neither "ble" nor "line".
        return getString(KEY_CONNECT_TYPE, "");
    }

    public String getConnectionType() {
        return getConnectType();
    }

    public String getConnectedDevice() {
        return getConnectType();
    }

    public String getDeviceType() {
        return getConnectType();
    }

    public String getBoundDeviceId() {
        return getConnectType();
    }

    public void setConnectType(String connectType) {
        putString(KEY_CONNECT_TYPE, connectType);
    }

    // ---- bike address ("ble", "ble-TM") ----
    public String getDeviceId() {
        // setDeviceId, setBleAddress and setBleDeviceId all write this key, and the six getters
        // from here to getMacAddress read it.
        return getString(KEY_BLE_ADDRESS, "");
    }

    public String getTreadmillDevice() {
        return getDeviceId();
    }

    public String getBicycleAddress() {
        return getDeviceId();
    }

    public String getBikeAddress() {
        return getDeviceId();
    }

    public String getDeviceAddress() {
        return getDeviceId();
    }

    public String getMacAddress() {
        return getDeviceId();
    }

    public void setBleDeviceId(String address) {
        putString(KEY_BLE_ADDRESS, address);
    }

    public void setBleAddress(String address) {
        setBleDeviceId(address);
    }

    public void setDeviceId(String address) {
        setBleDeviceId(address);
    }

    // ---- rowing machine address ("boat-ble") ----
    public String getBoatDevice() {
        // Each machine kind keeps its address under its own key, so binding a rowing machine
        // leaves the bike address as it was.
        return getString(KEY_BOAT_ADDRESS, "");
    }

    public String getRowingDevice() {
        return getBoatDevice();
    }

    public String getBoatAddress() {
        return getBoatDevice();
    }

    public void setBoatDeviceId(String address) {
        putString(KEY_BOAT_ADDRESS, address);
    }

    public void setBoatAddress(String address) {
        setBoatDeviceId(address);
    }

    // ---- elliptical address ("elliptical-ble") ----
    public String getEllipticalDevice() {
        return getString(KEY_ELLIPTICAL_ADDRESS, "");
    }

    public String getOtherBicycleAddress() {
        return getEllipticalDevice();
    }

    public void setEllipticalDeviceId(String address) {
        putString(KEY_ELLIPTICAL_ADDRESS, address);
    }

    public void setEllipticalAddress(String address) {
        setEllipticalDeviceId(address);
    }

    // ---- rope address ("rope-ble") ----
    public String getRopeDevice() {
        return getString(KEY_ROPE_ADDRESS, "");
    }

    public String getAuthToken() {
        return getRopeDevice();
    }

    public void setRopeDeviceId(String address) {
        putString(KEY_ROPE_ADDRESS, address);
    }

    public void setRopeAddress(String address) {
        setRopeDeviceId(address);
    }

    // ---- wheel address ("wheel-ble") ----
    public String getWheelDevice() {
        return getString(KEY_WHEEL_ADDRESS, "");
    }

    public void setWheelDeviceId(String address) {
        putString(KEY_WHEEL_ADDRESS, address);
    }

    public void setWheelAddress(String address) {
        setWheelDeviceId(address);
    }

    // ---- heart-rate strap address ("heart-ble") ----
    public String getHeartAddress() {
        return getString(KEY_HEART_ADDRESS, "");
    }

    public String getHeartDeviceAddress() {
        return getHeartAddress();
    }

    public String getConnectAddress() {
        return getHeartAddress();
    }

    public String getHeartRateDevice() {
        return getHeartAddress();
    }

    public void setHeartDeviceId(String address) {
        putString(KEY_HEART_ADDRESS, address);
    }

    public void setHeartAddress(String address) {
        setHeartDeviceId(address);
    }

    // ---- TM bike mode byte ----
    public void setBleTmMode(int mode) {
        putInt(KEY_TM_MODE, mode);
    }

    public void setSportMode(int mode) {
        setBleTmMode(mode);
    }

    public void setDeviceStatus(Integer status) {
        // Unboxing a null status throws NullPointerException before anything is stored.
        setBleTmMode(status);
    }

    // ---- rowing gear, -1 = not set ----
    public int getBoatNum() {
        return getInt(KEY_BOAT_NUM, -1);
    }

    public int getGearLevel() {
        return getBoatNum();
    }

    public int getRowerCount() {
        return getBoatNum();
    }

    // ---- floating display window ----
    public boolean isOverlayEnabled() {
        // Four other names read this flag, hasDeviceInfo and isDisplayConnected among them, so
        // each answers false until setOverlayEnabled(true).
        return getBoolean(KEY_OVERLAY_ENABLED, false);
    }

    public boolean isFloatWindowEnabled() {
        return isOverlayEnabled();
    }

    public boolean isDisplayEnabled() {
        return isOverlayEnabled();
    }

    public boolean isDisplayConnected() {
        return isOverlayEnabled();
    }

    public boolean hasDeviceInfo() {
        return isOverlayEnabled();
    }

    public void setOverlayEnabled(boolean enabled) {
        putBoolean(KEY_OVERLAY_ENABLED, enabled);
    }

    // ---- notices and daily stamps ----
    public boolean isNoticeDisabled() {
        return getBoolean(KEY_NOTICE_DISABLED, false);
    }

    public void setNoticeDisabled(boolean disabled) {
        putBoolean(KEY_NOTICE_DISABLED, disabled);
    }

    /**
     * Stored and returned as given, unparsed; "" when nothing is saved.
     */
    public String getNoticeDate() {
        return getString(KEY_NOTICE_DATE, "");
    }

    public void setNoticeDate(String date) {
        putString(KEY_NOTICE_DATE, date);
    }

    public String getUpdateCheckDate() {
        return getString(KEY_UPDATE_CHECK_DATE, "");
    }

    public void setUpdateCheckDate(String date) {
        putString(KEY_UPDATE_CHECK_DATE, date);
    }

    // ---- lottery times ----
    public int getLotteryTimes() {
        // A stored "3" gives 3; "" or any text that is not an int, such as something
        // setLotteryRecord wrote, makes parseInt throw, and the answer is 0, as it is when the key
        // is missing.
        try {
            return Integer.parseInt(getString(KEY_LOTTERY_TIMES, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setLotteryTimes(int times) {
        // String.valueOf keeps the key String-typed: 3 is stored as "3".
        putString(KEY_LOTTERY_TIMES, String.valueOf(times));
    }

    // Writes back the raw text of the same key (SettingActivity's logout).
    public void setLotteryRecord(String record) {
        putString(KEY_LOTTERY_TIMES, record);
    }

    // ---- game scene ----
    public String getSceneName() {
        return getString(KEY_SCENE_NAME, "");
    }

    public String getGameLevel() {
        return getSceneName();
    }

    public String getGameLevelName() {
        return getSceneName();
    }

    public String getLevel() {
        return getSceneName();
    }

    public void setSceneName(String name) {
        putString(KEY_SCENE_NAME, name);
    }

    public int getSceneValue() {
        // Defaults to 1, not 0, so the three getters of this key start at one when nothing is
        // saved.
        return getInt(KEY_SCENE_VALUE, 1);
    }

    public int getGameRounds() {
        return getSceneValue();
    }

    public int getRounds() {
        return getSceneValue();
    }

    public void setSceneValue(int value) {
        putInt(KEY_SCENE_VALUE, value);
    }

    // ---- home tabs and rank types ----
    public int getSelectedTabIndex() {
        return getInt(KEY_SELECTED_TAB_INDEX, 0);
    }

    public void setSelectedTabIndex(int index) {
        putInt(KEY_SELECTED_TAB_INDEX, index);
    }

    public String getTabNamesJson() {
        // A null default, not "", separates a missing key from any stored text; stored text comes
        // back as is, without a JSON check.
        String json = getString(KEY_TAB_NAMES_JSON, null);
        if (json != null) {
            return json;
        }
        // The fallback is a three-element JSON array of localized names, built on each call and
        // never saved, so it follows the current locale.
        return new JSONArray().put(context.getString(R.string.home)).put(context.getString(R.string.boat))
                .put(context.getString(R.string.elliptical)).toString();
    }

    public String getRankTypesJson() {
        String json = getString(KEY_RANK_TYPES_JSON, null);
        if (json != null) {
            return json;
        }
        // Same scheme as getTabNamesJson: three localized rank names, rebuilt on each call while
        // the key is absent.
        return new JSONArray().put(context.getString(R.string.str_rank_day)).put(context.getString(R.string.str_rank_week))
                .put(context.getString(R.string.str_rank_water_day)).toString();
    }

    // ---- reward points: add ? +n : -n ----
    public int getPoints() {
        return getInt(KEY_POINTS, 0);
    }

    public void setDistanceLevel(int n, boolean add) {
        // A read followed by a write: 10 points with n = 3 and add false stores 7; nothing clamps,
        // so the total may go negative, and int arithmetic wraps past Integer.MAX_VALUE.
        putInt(KEY_POINTS, getPoints() + (add ? n : -n));
    }

    public void updateSportLevel(int n, boolean add) {
        setDistanceLevel(n, add);
    }

    public void updateUser(int n, boolean add) {
        setDistanceLevel(n, add);
    }

    public void addReward(int n, boolean add) {
        setDistanceLevel(n, add);
    }

    // ---- plank record (JS bridge) ----
    public String getRecord() {
        // The plank record text is kept verbatim; "" when none is saved.
        return getString(KEY_PLANK_RECORD, "");
    }

    public void setRecord(String record) {
        putString(KEY_PLANK_RECORD, record);
    }

    // ---- line-mode uploads ----
    public int getUploadCount() {
        return getInt(KEY_UPLOAD_COUNT, 0);
    }

    public void setUploadCount(int count) {
        putInt(KEY_UPLOAD_COUNT, count);
    }

    /**
     * isCountUploaded reads this same flag and setCountUploaded writes it, so the two names never
     * differ.
     */
    public boolean isDeviceInfoUploaded() {
        return getBoolean(KEY_DEVICE_INFO_UPLOADED, false);
    }

    public boolean isCountUploaded() {
        return isDeviceInfoUploaded();
    }

    public void setDeviceInfoUploaded(boolean uploaded) {
        putBoolean(KEY_DEVICE_INFO_UPLOADED, uploaded);
    }

    public void setCountUploaded(boolean uploaded) {
        setDeviceInfoUploaded(uploaded);
    }

    // ---- values nothing in the app writes ----
    public int getVersion() {
        return getInt(KEY_VERSION, 0);
    }

    public String getThresholdSetting() {
        return getString(KEY_THRESHOLD_SETTING, "");
    }

    public boolean isAudioLine() {
        // The only boolean here that defaults to true, so isRideAllowed answers true on a fresh or
        // cleared file.
        return getBoolean(KEY_AUDIO_LINE, true);
    }

    public boolean isRideAllowed() {
        return isAudioLine();
    }

    public boolean isUsageBlocked() {
        return getBoolean(KEY_USAGE_BLOCKED, false);
    }

    // ---- runtime: workout running ----
    public boolean isStarted() {
        // Lives only in this object: it is false after load(), after clear(), after a process
        // restart and whenever getInstance binds a new instance.
        return workoutActive;
    }

    public boolean isSporting() {
        return isStarted();
    }

    public boolean isInWorkoutMode() {
        return isStarted();
    }

    public boolean isBusy() {
        return isStarted();
    }

    /**
     * setSporting and setWorkoutMode land here too; the value is never written to prefs.
     */
    public void setStarted(boolean started) {
        workoutActive = started;
    }

    public void setSporting(boolean sporting) {
        setStarted(sporting);
    }

    public void setWorkoutMode(boolean workoutMode) {
        setStarted(workoutMode);
    }

    public void setMainRunning(boolean running) {
        mainRunning = running;
    }

    public void setRunState(int state) {
        runState = state;
    }
}
