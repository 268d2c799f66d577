/*
 * Serializable key entry: index and name identify the button, function and value describe its
 * action, and code holds the raw IR bytes. setCode stores the caller's array reference, not a
 * copy, so later changes to that array also change this entry.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * One key of a TV code set: button, function, value and the IR code.
 */
public class RmTvCodeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int index;
    private String name;
    private String function;
    /**
     * A long, wider than the int index, so values beyond int range fit.
     */
    private long value;
    private byte[] code;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public byte[] getCode() {
        return code;
    }

    public void setCode(byte[] code) {
        this.code = code;
    }
}
