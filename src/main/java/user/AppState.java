/*
 * Acts as a second access point to the session: every method forwards to
 * UserSession.getInstance(), and this class holds no state of its own. Values set through either
 * class are therefore seen through both. Some calls are renamed on the way: getAccountInfo reads
 * getSessionInfo, getPhoneNumber reads getPhone and getSecondBikeAddress reads
 * getOtherBicycleAddress.
 */
package user;

/**
 * Another name for the session: every value is read and written through UserSession.
 */
public class AppState {
    /**
     * Created eagerly when the class loads. It holds nothing, so sharing it across threads adds no
     * state of its own.
     */
    private static final AppState instance = new AppState();

    public static AppState getInstance() {
        return instance;
    }

    public String getAccountId() {
        return UserSession.getInstance().getAccountId();
    }

    public String getAccountInfo() {
        return UserSession.getInstance().getSessionInfo();
    }

    public String getPhoneNumber() {
        return UserSession.getInstance().getPhone();
    }

    public String getNickname() {
        return UserSession.getInstance().getNickname();
    }

    public String getUserName() {
        return UserSession.getInstance().getUserName();
    }

    /**
     * Reads getBikeAddress, a separate session getter from getBicycleAddress below; each returns
     * its own value.
     */
    public String getBikeAddress() {
        return UserSession.getInstance().getBikeAddress();
    }

    public String getBicycleAddress() {
        return UserSession.getInstance().getBicycleAddress();
    }

    public String getSecondBikeAddress() {
        return UserSession.getInstance().getOtherBicycleAddress();
    }

    public String getBoatAddress() {
        return UserSession.getInstance().getBoatAddress();
    }

    public String getHeartAddress() {
        return UserSession.getInstance().getHeartAddress();
    }

    public int getBoatNum() {
        return UserSession.getInstance().getBoatNum();
    }

    public String getGameLevel() {
        return UserSession.getInstance().getGameLevel();
    }

    public int getGameRounds() {
        return UserSession.getInstance().getGameRounds();
    }

    /**
     * Passes n and add to the session unchanged.
     */
    public void setDistanceLevel(int n, boolean add) {
        UserSession.getInstance().setDistanceLevel(n, add);
    }

    public int getPoints() {
        return UserSession.getInstance().getPoints();
    }

    public void consumePoints(int n, boolean add) {
        UserSession.getInstance().setDistanceLevel(n, add);
    }

    public boolean isDisplayEnabled() {
        return UserSession.getInstance().isDisplayEnabled();
    }

    public boolean isStarted() {
        return UserSession.getInstance().isStarted();
    }

    /**
     * Writes straight to the session, so isStarted here and on UserSession reflect the change at
     * once.
     */
    public void setStarted(boolean started) {
        UserSession.getInstance().setStarted(started);
    }
}
