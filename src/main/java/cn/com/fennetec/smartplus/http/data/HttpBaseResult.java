/*
 * Plain base holding code and msg. Because code defaults to 0, a result whose code was never set
 * never reads as the 200 success value.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Base of the S1 / MS1 cloud replies: code (200 = success) and message.
 */
public class HttpBaseResult {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
