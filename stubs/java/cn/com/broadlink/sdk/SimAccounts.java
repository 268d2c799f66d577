// Stand-in for the device SDK's account service, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.Profile;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLLoginResult;

/**
 * Accounts kept in memory, seeded from the "accounts" of the simulated-devices file. One account
 * is logged in at a time. Verification codes are logged (tag "BLLet") for a person to read.
 */
final class SimAccounts {

    static final int ERR_NOT_LOGGED_IN = -1009;
    static final int ERR_NO_ACCOUNT = -1006;
    static final int ERR_PASSWORD = -1008;
    static final int ERR_VCODE = -1010;
    static final int ERR_PARAM = -1005;

    /** One account: userid, email, phone, countrycode, password, nickname, iconpath, sex, birthday. */
    static final class Account {
        final Map<String, String> f = new HashMap<String, String>();

        String get(String key) {
            return f.get(key);
        }
    }

    private static final List<Account> ACCOUNTS = new ArrayList<Account>();
    private static final Map<String, String> VCODES = new HashMap<String, String>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean sSeeded;
    static Account sCurrent;
    static String sSession;

    private SimAccounts() {
    }

    /** Forgets every change: the accounts are read again from the data file (a fresh service, as between tests). */
    static synchronized void reset() {
        ACCOUNTS.clear();
        VCODES.clear();
        sSeeded = false;
        sCurrent = null;
        sSession = null;
    }

    private static void seed() {
        if (sSeeded) {
            return;
        }
        sSeeded = true;
        SimLan.ensureLoaded();
        JSONArray list = SimLan.sAccounts;
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            Account account = new Account();
            for (String key : item.keySet()) {
                account.f.put(key, item.getString(key));
            }
            ACCOUNTS.add(account);
        }
    }

    /** The account whose email, phone or userid is name; null when there is none. */
    static synchronized Account find(String name) {
        seed();
        if (name == null) {
            return null;
        }
        for (Account account : ACCOUNTS) {
            if (name.equalsIgnoreCase(account.get("email")) || name.equals(account.get("phone"))
                    || name.equals(account.get("userid"))) {
                return account;
            }
        }
        return null;
    }

    static synchronized BLLoginResult login(String name, String password) {
        BLLoginResult result = new BLLoginResult();
        Account account = find(name);
        if (account == null) {
            result.fill(ERR_NO_ACCOUNT, "account does not exist");
        } else if (password == null || !password.equals(account.get("password"))) {
            result.fill(ERR_PASSWORD, "wrong password");
        } else {
            sCurrent = account;
            sSession = UUID.randomUUID().toString().replace("-", "");
            result.fill(0, "success");
            profile(result);
        }
        return result;
    }

    /**
     * Signs in a third-party id; its first sign-in creates the account ("thirdtype"/"thirdid" fields), named
     * as the third party's profile for the token.
     */
    static synchronized BLLoginResult thirdAuth(String type, String thirdId, String token) {
        BLLoginResult result = new BLLoginResult();
        if (type == null || thirdId == null || thirdId.isEmpty() || token == null || token.isEmpty()) {
            result.fill(ERR_PARAM, "missing third-party id or token");
            return result;
        }
        seed();
        Account found = null;
        for (Account account : ACCOUNTS) {
            if (type.equals(account.get("thirdtype")) && thirdId.equals(account.get("thirdid"))) {
                found = account;
            }
        }
        if (found == null) {
            found = new Account();
            found.f.put("userid", UUID.randomUUID().toString().replace("-", ""));
            found.f.put("thirdtype", type);
            found.f.put("thirdid", thirdId);
            found.f.put("nickname", profileName(type, thirdId, token));
            ACCOUNTS.add(found);
        }
        sCurrent = found;
        sSession = UUID.randomUUID().toString().replace("-", "");
        result.fill(0, "success");
        profile(result);
        return result;
    }

    /**
     * The name of the profile the token is for, as the service reads it with the token: that of the
     * Facebook stand-in's signed-in profile (com.facebook) when the token is its own; else none ("").
     */
    private static String profileName(String type, String thirdId, String token) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        if ("facebook".equals(type) && current != null && token.equals(current.getToken())
                && profile != null && thirdId.equals(profile.getId())) {
            return profile.getName();
        }
        return "";
    }

    /** Resumes a session the app saved earlier; the user must exist. */
    static synchronized BLLoginResult localLogin(BLLoginResult saved) {
        BLLoginResult result = new BLLoginResult();
        Account account = saved == null ? null : find(saved.getUserid());
        if (account == null) {
            result.fill(ERR_NO_ACCOUNT, "account does not exist");
            return result;
        }
        sCurrent = account;
        sSession = saved.getLoginsession();
        result.fill(0, "success");
        profile(result);
        return result;
    }

    private static void profile(BLLoginResult result) {
        result.setUserid(sCurrent.get("userid"));
        result.setLoginsession(sSession);
        result.setNickname(sCurrent.get("nickname"));
        result.setIconpath(sCurrent.get("iconpath"));
        result.setSex(sCurrent.get("sex"));
        result.setBirthday(sCurrent.get("birthday"));
        result.setPwdflag(sCurrent.get("password") == null || sCurrent.get("password").isEmpty() ? 1 : 0); // 1: no password (third-party account)
        result.setCountrycode(sCurrent.get("countrycode"));
        result.setPhone(sCurrent.get("phone"));
        result.setEmail(sCurrent.get("email"));
    }

    /** Fills ERR_NOT_LOGGED_IN and answers false when nobody is logged in. */
    static synchronized boolean loggedIn(BLBaseResult result) {
        if (sCurrent == null) {
            result.fill(ERR_NOT_LOGGED_IN, "not logged in");
            return false;
        }
        result.fill(0, "success");
        return true;
    }

    static synchronized BLBaseResult checkPassword(String password) {
        BLBaseResult result = new BLBaseResult();
        if (loggedIn(result) && (password == null || !password.equals(sCurrent.get("password")))) {
            result.fill(ERR_PASSWORD, "wrong password");
        }
        return result;
    }

    /** Makes and logs a 6-digit code for the phone or email given. */
    static synchronized BLBaseResult sendVCode(String target, String countryCode) {
        BLBaseResult result = new BLBaseResult();
        if (target == null || target.isEmpty()) {
            result.fill(ERR_PARAM, "no phone or email");
            return result;
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        VCODES.put(target.toLowerCase(), code);
        Log.i(SimLan.TAG, "verification code for " + (countryCode == null ? "" : countryCode + " ") + target + ": " + code);
        result.fill(0, "success");
        return result;
    }

    /** Consumes the code sent to target; fills ERR_VCODE and answers false when it does not match. */
    static synchronized boolean takeVCode(String target, String code, BLBaseResult result) {
        String expected = target == null ? null : VCODES.get(target.toLowerCase());
        if (expected == null || !expected.equals(code)) {
            result.fill(ERR_VCODE, "wrong verification code");
            return false;
        }
        VCODES.remove(target.toLowerCase());
        return true;
    }

    /** Changes a field of the logged-in account after checking the password (when given) and the code. */
    static synchronized BLBaseResult modifyWithCode(String key, String value, String vcode, String password,
                                                    String newPassword, String countryCode) {
        BLBaseResult result = new BLBaseResult();
        if (!loggedIn(result)) {
            return result;
        }
        if (password != null && !password.isEmpty() && !password.equals(sCurrent.get("password"))) {
            result.fill(ERR_PASSWORD, "wrong password");
            return result;
        }
        if (!takeVCode(value, vcode, result)) {
            return result;
        }
        sCurrent.f.put(key, value);
        if (countryCode != null) {
            sCurrent.f.put("countrycode", countryCode);
        }
        if (newPassword != null && !newPassword.isEmpty()) {
            sCurrent.f.put("password", newPassword);
        }
        return result;
    }

    static synchronized BLBaseResult modify(String key, String value) {
        BLBaseResult result = new BLBaseResult();
        if (loggedIn(result)) {
            sCurrent.f.put(key, value);
        }
        return result;
    }

    static synchronized BLBaseResult destroy(String target, String vcode) {
        BLBaseResult result = new BLBaseResult();
        if (!loggedIn(result) || !takeVCode(target, vcode, result)) {
            return result;
        }
        ACCOUNTS.remove(sCurrent);
        sCurrent = null;
        sSession = null;
        return result;
    }
}
