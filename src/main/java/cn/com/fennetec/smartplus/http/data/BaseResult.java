/*
 * Base of the reply beans: subclasses add their payload fields and inherit the error code and
 * message.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Common part of every cloud reply: error code (0 = success) and message.
 */
public class BaseResult {

    private int error;

    private String msg;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Only an error of exactly 0 counts; since an int field starts at 0, a fresh instance reads as
     * success until setError stores a non-zero value.
     */
    public boolean isSuccess() {
        return error == 0;
    }
}
