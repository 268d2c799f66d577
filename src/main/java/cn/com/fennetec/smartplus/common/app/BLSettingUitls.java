/*
 * Reads and writes app preferences in one private SharedPreferences file. Setters open an editor
 * and commit synchronously, and most return commit's success flag; getters read the file on each
 * call with a per-key default. The vibrate flag and the city are the exceptions: they are loaded
 * once in the constructor and then served from fields that their setters keep in step. Ad info and
 * peak-time info are stored as fastjson strings and parsed back on read. Some keys are built at
 * run time: user and family ids serve directly as keys, and peak-time info appends the current
 * user id.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.fennetec.smartplus.http.data.UserPeakTimeInfo;

import com.alibaba.fastjson.JSON;

public class BLSettingUitls {
    private static final String AD_INFO = "AD_INFO";
    private static final String SHOW_GUIDE_PAGE = "SHOW_GUIDE_PAGE";
    private static final String SHOW_COMPANY_PAGE = "SHOW_COMPANY_PAGE";
    private static final String SHOW_ENJOY = "SHOW_ENJOY";
    private static final String SHOW_COMPANY = "SHOW_COMPANY";
    private static final String SHOW_PANPAN = "SHOW_PANPAN";
    private static final String MS1_FW_VERSION = "MS1_FW_VERSION";
    private static final String GESTURE_PASSWORD = "GESTURE_PASSWORD"; // 手势解锁密码
    private static final String USER_PEAK_TIME = "USER_PEAK_TIME"; // 用户高峰时段
    private static final String INIT_STBLIST_INDEX = "INIT_STBLIST_INDEX";
    private static final String AUTO_CHECK_APP_VERSION = "AUTO_CHECK_APP_VERSION";
    public static final String PRIVACY_VERSIONCODE = "PRIVACY_VERSIONCODE";
    public static final String PRIVACY_ENABLE = "PRIVACY_ENABLE";

    private static final String HIK_LOGIN = "HIK_LOGIN";
    private static final String HIK_LOGIN_TIME = "HIK_LOGIN_TIME";
    private static final String HIK_VERIFY_CODE = "HIK_VERIFY_CODE";

    private static final String RM_VIBRATE = "RM_VIBRATE";
    private static final String RM_GUIDE = "RM_GUIDE";
    public static final String GUIDE_CONFIG = "GUIDE_CONFIG";
    public static final String GUIDE_CONFIG_COMMON = "GUIDE_CONFIG_COMMON";
    public static final String GUIDE_CONFIG_SP = "GUIDE_CONFIG_SP";
    public static final String GUIDE_ADD_DEV_INFO_LIST = "GUIDE_ADD_DEV_INFO_LIST";
    public static final String GUIDE_ADD_CLASS = "GUIDE_ADD_CLASS";
    public static final String GUIDE_ADD_CLASS_LIST = "GUIDE_ADD_CLASS_LIST";
    public static final String GUIDE_ADD_CLASS_MORE = "GUIDE_ADD_CLASS_MORE";
    public static final String GUIDE_HOME_ADD_DEV = "GUIDE_HOME_ADD_DEV";
    public static final String GUIDE_FAMILY_CREATE = "GUIDE_FAMILY_CREATE";
    public static final String GUIDE_HOME_MODULE = "GUIDE_HOME_MODULE";
    private static final String CITY = "city";

    /**
     * Cached copies read in the constructor; another instance's setters do not refresh them.
     */
    private boolean rmIsVibrate;
    private String city;

    private SharedPreferences mConfigPreferences;

    public BLSettingUitls(Context context) {
        this.mConfigPreferences = context.getSharedPreferences("eControlConfigFile", Context.MODE_PRIVATE);
        // The vibrate flag defaults to true and the city to a fixed city name until setters store
        // other values.
        rmIsVibrate = mConfigPreferences.getBoolean(RM_VIBRATE, true);
        city = mConfigPreferences.getString(CITY, "杭州");
    }

    /**
     * Both values go into one commit, so they are saved together.
     */
    public boolean setPrivacyenable(boolean privacyenable,int versioncode) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean(PRIVACY_ENABLE, privacyenable);
        editor.putInt(PRIVACY_VERSIONCODE,versioncode);
        return editor.commit();
    }

    /**
     * Defaults to true when never set; the version code read below defaults to 0.
     */
    public  boolean getPrivacyenable() {
        return mConfigPreferences.getBoolean(PRIVACY_ENABLE, true);
    }

    public  int getPrivacyVersioncode() {
        return mConfigPreferences.getInt(PRIVACY_VERSIONCODE, 0);
    }

    public boolean isAutoCheckAppVersion() {
        return mConfigPreferences.getBoolean(AUTO_CHECK_APP_VERSION, true);
    }

    public boolean setAutCheckAppVersion(boolean autoCheck) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean(AUTO_CHECK_APP_VERSION, autoCheck);
        return editor.commit();
    }

    public boolean setShowGuidePage(boolean isShowGuidePage) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean(SHOW_GUIDE_PAGE, isShowGuidePage);
        return editor.commit();
    }

    public synchronized boolean isShowGuidePage() {
        return mConfigPreferences.getBoolean(SHOW_GUIDE_PAGE, true);
    }

    /**
     * Writes the flag read by isInitStbListIndex, which defaults to true until this stores false.
     */
    public boolean setInitStbListIndex(boolean isShowGuidePage) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean(INIT_STBLIST_INDEX, isShowGuidePage);
        return editor.commit();
    }

    public synchronized boolean isInitStbListIndex() {
        return mConfigPreferences.getBoolean(INIT_STBLIST_INDEX, true);
    }

    public synchronized boolean isShowEnjoy() {
        return mConfigPreferences.getBoolean(SHOW_ENJOY, false);
    }

    public boolean setShowEnjoy(boolean isShowEnjoy) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean(SHOW_ENJOY, isShowEnjoy);
        return editor.commit();
    }

    public boolean setShowCompany(String isShowJoy) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putString(SHOW_COMPANY, isShowJoy);
        return editor.commit();
    }

    public synchronized String getShowCompany() {
        return mConfigPreferences.getString(SHOW_COMPANY, "");
    }

    public boolean setShowCompanyPage(boolean isShowCompany) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean(SHOW_COMPANY_PAGE, isShowCompany);
        return editor.commit();
    }

    public synchronized boolean isShowCompanyPage() {
        return mConfigPreferences.getBoolean(SHOW_COMPANY_PAGE, false);
    }

    /**
     * Any object is serialized to JSON; getAdInfo parses it back into whichever class the caller
     * passes.
     */
    public boolean setAdInfo(Object adInfo) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putString(AD_INFO, JSON.toJSONString(adInfo));
        return editor.commit();
    }

    public <T> T getAdInfo(Class<T> aClass) {
        String ad = mConfigPreferences.getString(AD_INFO, null);
        // Nothing stored, or an empty stored string, gives null instead of a parse attempt.
        if (!TextUtils.isEmpty(ad)) {
            T adInfo = JSON.parseObject(ad, aClass);
            return adInfo;
        } else {
            return null;
        }
    }

    /**
     * The user id itself is the key, and its value is a family id written by setShowFamilyId.
     */
    public String getShowFamilyId(String slowedUserId) {
        return mConfigPreferences.getString(slowedUserId, null);
    }

    /**
     * The family id itself is the key, and its value is the room id saved with it.
     */
    public String getShowRoomId(String familyId) {
        return mConfigPreferences.getString(familyId, null);
    }

    public boolean setShowFamilyId(String userId, String familyId, String roomId) {
        boolean ret = false;
        // Nothing is written and false is returned unless both the user id and the family id are
        // non-empty. Example: ("u1", "f1", "r1") stores u1→f1 and f1→r1 in one commit.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(familyId)) {
            SharedPreferences.Editor editor = this.mConfigPreferences.edit();
            editor.putString(userId, familyId);
            editor.putString(familyId, roomId);
            ret = editor.commit();
        }
        return ret;
    }

    public String getGesturePassword() {
        return mConfigPreferences.getString(GESTURE_PASSWORD, null);
    }

    public boolean setGesturePassword(String password) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putString(GESTURE_PASSWORD, password);
        return editor.commit();
    }

    public void setPeakTimeInfo(UserPeakTimeInfo peakTimeInfo) {
        if (peakTimeInfo != null) {
            SharedPreferences.Editor editor = this.mConfigPreferences.edit();
            // The key is USER_PEAK_TIME plus the current user's id read from AppContents at call
            // time, so each user has a separate record. Null input is ignored.
            editor.putString(USER_PEAK_TIME + AppContents.getUserInfo().getUserId(), JSON.toJSONString(peakTimeInfo));
            editor.commit();
        }
    }

    public UserPeakTimeInfo getPeakTimeInfo() {
        String ad = mConfigPreferences.getString(USER_PEAK_TIME + AppContents.getUserInfo().getUserId(), null);
        if (!TextUtils.isEmpty(ad)) {
            // With no stored record, a fresh UserPeakTimeInfo is returned instead of null, so
            // callers need no null check.
            return JSON.parseObject(ad, UserPeakTimeInfo.class);
        } else {
            return new UserPeakTimeInfo();
        }
    }

    public String getIemi() {
        // Stored under the literal key "emptyDevId"; null until putIemi writes a value.
        return mConfigPreferences.getString("emptyDevId", null);
    }

    public void putIemi(String iemi) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putString("emptyDevId", iemi);
        editor.commit();
    }

    /**
     * The no-argument overload reads the flag, with false as the default; the boolean overload
     * below writes it.
     */
    public boolean ctrlCentreIsLandscape() {
        return mConfigPreferences.getBoolean("ctrlCentreIsLandscape", false);
    }

    public void ctrlCentreIsLandscape(boolean ctrlCentreIsLandscape) {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean("ctrlCentreIsLandscape", ctrlCentreIsLandscape);
        editor.commit();
    }

    public boolean rmIsVibrate() {
        // Returns the cached field, not a fresh preferences read.
        return rmIsVibrate;
    }

    public void setRmVibrate(boolean rmIsVibrate) {
        // The field is set before the commit, so this instance sees the new value even if the
        // commit fails.
        this.rmIsVibrate = rmIsVibrate;
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean(RM_VIBRATE, rmIsVibrate);
        editor.commit();
    }

    public boolean rmGuide() {
        // True until rmGuideClose stores false; nothing here sets it back to true.
        return mConfigPreferences.getBoolean(RM_GUIDE, true);
    }

    public void rmGuideClose() {
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean(RM_GUIDE, false);
        editor.commit();
    }

    /**
     * The caller's key names the guide flag, which defaults to true (show). A null or empty key
     * also returns true, and commonGuideClose ignores such a key, so that guide can never be
     * closed.
     */
    public boolean commonGuide(String key) {
        if (key == null || key.equals("")) {
            return true;
        }
        return mConfigPreferences.getBoolean(key, true);
    }

    public void commonGuideClose(String key) {
        if (key == null || key.equals("")) {
            return;
        }
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putBoolean(key, false);
        editor.commit();
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        // Updates the cached city first, then persists it, so getCity reflects the change at once.
        this.city = city;
        SharedPreferences.Editor editor = this.mConfigPreferences.edit();
        editor.putString(CITY, city);
        editor.commit();

    }
}
