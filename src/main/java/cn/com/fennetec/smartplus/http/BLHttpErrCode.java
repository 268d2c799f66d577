/*
 * Turns a cloud error code into user text. The session and account codes share one account-check
 * message, the family-version code asks for a data update, and every other code gives a generic
 * failure text.
 */
package cn.com.fennetec.smartplus.http;

import android.content.Context;

import cn.com.fennetec.smartplus.R;

/**
 * Error codes of the cloud replies and the text shown for them.
 */
public class BLHttpErrCode {

    public static final int SUCCESS = 0;

    /** Login session no longer valid: the user must log in again. */
    public static final int SESSION_INVALID = -1000;

    public static final int SESSION_EXPIRED = -1009;

    public static final int SESSION_OTHER_LOGIN = -1012;

    public static final int ACCOUNT_INVALID = 10011;

    /** Family version on the cloud differs from the one sent: the data must be loaded again. */
    public static final int FAMILY_VERSION_CHANGED = -2014;

    /**
     * @return the text for a known code, or a general failure text with the code
     */
    public static String getErrorMsg(Context context, int code) {
        switch (code) {
            case SESSION_INVALID:
            case SESSION_EXPIRED:
            case SESSION_OTHER_LOGIN:
            case ACCOUNT_INVALID:
                return context.getString(R.string.str_common_failed_account_verification);
            case FAMILY_VERSION_CHANGED:
                return context.getString(R.string.str_common_update_data);
            default:
                // The code is passed as a format argument, so for code 5 the shown text carries 5.
                // SUCCESS (0) also lands here.
                return context.getString(R.string.str_common_request_failed, code);
        }
    }
}
