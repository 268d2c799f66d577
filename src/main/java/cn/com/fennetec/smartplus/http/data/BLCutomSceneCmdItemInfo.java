/*
 * Plain bean for one scene step: a name, an int delay and a list of command parameters whose
 * payload type is fixed to Object.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a custom scene: its name, the delay before it (ms) and the commands it sends.
 */
public class BLCutomSceneCmdItemInfo {

    private String name;

    private int delay;

    /**
     * Starts as an empty list, so getCmdParamList returns non-null until setCmdParamList replaces
     * it; the setter keeps the caller's list, not a copy.
     */
    private List<BLCustomSceneCmdParam<Object>> cmdParamList = new ArrayList<BLCustomSceneCmdParam<Object>>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public List<BLCustomSceneCmdParam<Object>> getCmdParamList() {
        return cmdParamList;
    }

    public void setCmdParamList(List<BLCustomSceneCmdParam<Object>> cmdParamList) {
        this.cmdParamList = cmdParamList;
    }
}
