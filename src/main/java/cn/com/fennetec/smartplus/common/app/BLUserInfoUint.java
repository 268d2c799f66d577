/*
 * Mirrors the signed-in account between fields and the "userInfoFile" preferences. The constructor
 * loads every value, login stores a whole sign-in at once, loginOut removes everything but the
 * user name, and each setter updates its field and preference together. Each instance holds its
 * own copies, so an instance made earlier does not see changes made through another. Writes use
 * apply(), so memory changes at once and the disk write follows in the background.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;

/**
 * The signed-in user, kept in the "userInfoFile" preferences so it survives a restart. The values are
 * read once here; every setter writes through. Session and user id are null when nobody is signed in.
 */
public class BLUserInfoUint {

    private static final String USER_ID = "USER_ID";
    private static final String USER_NAME = "USER_NAME";
    private static final String USER_PASSWORD = "USER_PASSWORD";
    private static final String USER_NICK_NAME = "USER_NICK_NAME";
    private static final String USER_ICON_PATH = "USER_ICON_PATH";
    private static final String SEX = "SEX";
    private static final String BIRTHDAY = "BIRTHDAY";
    private static final String SESSION = "SESSION";
    private static final String PWD_FLAG = "PWD_FLAG";
    private static final String COUNTRY_CODE = "COUNTRY_CODE";
    private static final String PHONE = "PHONE";
    private static final String EMAIL = "EMAIL";

    private SharedPreferences mPreferences;

    private String userId;
    private String userName;
    private String userPassword;
    private String userNickName;
    private String userIconPath;
    private String sex;
    private String birthday;
    private String session;
    /**
     * Whether the account has a password: 1 yes, 0 no, -1 unknown.
     */
    private int pwdFlag;
    private String countryCode;
    private String phone;
    private String email;

    public BLUserInfoUint(Context context) {
        mPreferences = context.getSharedPreferences("userInfoFile", Context.MODE_PRIVATE);
        // User id and session default to null, which marks that nobody is signed in; the other
        // texts default to "" and pwdFlag to -1.
        userId = mPreferences.getString(USER_ID, null);
        userName = mPreferences.getString(USER_NAME, "");
        userPassword = mPreferences.getString(USER_PASSWORD, "");
        userNickName = mPreferences.getString(USER_NICK_NAME, "");
        userIconPath = mPreferences.getString(USER_ICON_PATH, "");
        sex = mPreferences.getString(SEX, "");
        birthday = mPreferences.getString(BIRTHDAY, "");
        session = mPreferences.getString(SESSION, null);
        pwdFlag = mPreferences.getInt(PWD_FLAG, -1);
        countryCode = mPreferences.getString(COUNTRY_CODE, "");
        phone = mPreferences.getString(PHONE, "");
        email = mPreferences.getString(EMAIL, "");
    }

    /**
     * Keeps everything the sign-in returned.
     */
    public void login(String userId, String userName, String userPassword, String nickName, String iconPath,
                      String sex, String birthday, String session, int pwdFlag, String countryCode,
                      String phone, String email) {
        this.userId = userId;
        this.userName = userName;
        this.userPassword = userPassword;
        // Optional fields go through nullToEmpty so their getters never return null; id, name,
        // password and session are kept exactly as given.
        this.userNickName = nullToEmpty(nickName);
        this.userIconPath = nullToEmpty(iconPath);
        this.sex = nullToEmpty(sex);
        this.birthday = nullToEmpty(birthday);
        this.session = session;
        this.pwdFlag = pwdFlag;
        this.countryCode = nullToEmpty(countryCode);
        this.phone = nullToEmpty(phone);
        this.email = nullToEmpty(email);
        // Putting a null string removes that key from SharedPreferences. After a restart a null id
        // or session is read back as null, but a null name or password comes back as "".
        mPreferences.edit()
                .putString(USER_ID, userId)
                .putString(USER_NAME, userName)
                .putString(USER_PASSWORD, userPassword)
                .putString(USER_NICK_NAME, this.userNickName)
                .putString(USER_ICON_PATH, this.userIconPath)
                .putString(SEX, this.sex)
                .putString(BIRTHDAY, this.birthday)
                .putString(SESSION, session)
                .putInt(PWD_FLAG, pwdFlag)
                .putString(COUNTRY_CODE, this.countryCode)
                .putString(PHONE, this.phone)
                .putString(EMAIL, this.email)
                .apply();
    }

    /**
     * Signs out: everything but the account name is forgotten, so the sign-in screen can offer it
     * again.
     */
    public void loginOut() {
        userId = null;
        session = null;
        // The password is cleared to "" rather than null, matching what the constructor reads once
        // the key is gone.
        userPassword = "";
        userNickName = "";
        userIconPath = "";
        sex = "";
        birthday = "";
        pwdFlag = -1;
        countryCode = "";
        phone = "";
        email = "";
        // USER_NAME is left out of the removals, so the next start still reads the last account
        // name.
        mPreferences.edit()
                .remove(USER_ID)
                .remove(SESSION)
                .remove(USER_PASSWORD)
                .remove(USER_NICK_NAME)
                .remove(USER_ICON_PATH)
                .remove(SEX)
                .remove(BIRTHDAY)
                .remove(PWD_FLAG)
                .remove(COUNTRY_CODE)
                .remove(PHONE)
                .remove(EMAIL)
                .apply();
    }

    public void updateUserInfo(String nickName, String iconPath) {
        // Two separate apply() writes; each getter sees its new value at once.
        setUserNickName(nickName);
        setUserIconPath(iconPath);
    }

    /**
     * Whether the signed-in user created (administers) the family.
     */
    public boolean isFamilyAdmin(BLFamilyInfo familyInfo) {
        // False when signed out, because userId is then null, and false when the family is null.
        return familyInfo != null && userId != null && userId.equals(familyInfo.getAdminId());
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        // Keeps the rule that these text fields are never null.
        this.userNickName = nullToEmpty(userNickName);
        mPreferences.edit().putString(USER_NICK_NAME, this.userNickName).apply();
    }

    public String getUserIconPath() {
        return userIconPath;
    }

    public void setUserIconPath(String userIconPath) {
        this.userIconPath = nullToEmpty(userIconPath);
        mPreferences.edit().putString(USER_ICON_PATH, this.userIconPath).apply();
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = nullToEmpty(sex);
        mPreferences.edit().putString(SEX, this.sex).apply();
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = nullToEmpty(birthday);
        mPreferences.edit().putString(BIRTHDAY, this.birthday).apply();
    }

    public String getSession() {
        return session;
    }

    /**
     * After loginOut, or before any sign-in, this is -1, since both the removed key and the
     * constructor default lead there.
     */
    public int getPWDFlag() {
        return pwdFlag;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    private static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
