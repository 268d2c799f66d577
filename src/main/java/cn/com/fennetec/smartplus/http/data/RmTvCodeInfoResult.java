/*
 * Serializable holder of one code set: irId identifies it and functionList holds its RmTvCodeInfo
 * keys, starting empty. Serializing it also writes every key with its code bytes, because
 * RmTvCodeInfo is Serializable as well.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A downloaded TV code set: its ir code id and keys.
 */
public class RmTvCodeInfoResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private int irId;
    private List<RmTvCodeInfo> functionList = new ArrayList<RmTvCodeInfo>();

    public int getIrId() {
        return irId;
    }

    public void setIrId(int irId) {
        this.irId = irId;
    }

    public List<RmTvCodeInfo> getFunctionList() {
        return functionList;
    }

    public void setFunctionList(List<RmTvCodeInfo> functionList) {
        this.functionList = functionList;
    }
}
