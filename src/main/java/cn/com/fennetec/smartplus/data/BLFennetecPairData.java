/*
 * Extends the SDK's BLStdData with one extra field, srv, a list of strings that stays null until
 * setSrv is called.
 */
package cn.com.fennetec.smartplus.data;

import cn.com.broadlink.sdk.data.controller.BLStdData;

import java.util.List;

/**
 * <h1>是否能连接服务器</h1>
 * <p>
 * <b>Description: 是否能连接服务器</b>
 * <p>
 *
 */
public class BLFennetecPairData extends BLStdData {

    private List<String> srv;

    public List<String> getSrv() {
        return srv;
    }

    public void setSrv(List<String> srv) {
        this.srv = srv;
    }
}
