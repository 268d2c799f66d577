/*
 * Builds one upload of changed channel numbers: the user id and a list of StbChannelModifyInfo
 * entries.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the channel numbers the user changed.
 */
public class StbChannelModifyParam {
    private String userid;
    /**
     * The list starts empty, so entries can be added straight away without calling setData.
     */
    private List<StbChannelModifyInfo> data = new ArrayList<StbChannelModifyInfo>();

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public List<StbChannelModifyInfo> getData() {
        return data;
    }

    public void setData(List<StbChannelModifyInfo> data) {
        this.data = data;
    }
}
