/*
 * Generic envelope in which T is the body type the caller chooses when parsing, so one class
 * serves every reply. error is an int, so a reply lacking it reads as 0.
 */
package cn.com.fennetec.smartplus.data;

/**
 * Reply of the RM code cloud: error (0 = success), message and the body.
 */
public class BLHttpBaseResponse<T> {
    private int error;
    private String msg;
    private T respbody;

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

    public T getRespbody() {
        return respbody;
    }

    public void setRespbody(T respbody) {
        this.respbody = respbody;
    }
}
