/*
 * Models one linkage rule and moves it between Android components as Parcelable. Like its sibling
 * types, it is parceled as a single fastjson string and rebuilt through the no-argument
 * constructor and setters. The trigger is not kept as an object: characteristicinfo holds it as a
 * JSON string that must be parsed into LinkageTriggerAttributeInfo separately. insertDevInfo fills
 * a subscription list from BLDeviceInfo devices, adding each parent before its sub-device and
 * skipping devices already listed.
 */
package cn.com.fennetec.smartplus.http.data.linkage;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;

/**
 * A linkage rule: when the trigger in characteristicinfo (JSON of
 * {@link LinkageTriggerAttributeInfo}) happens, the scenes in moduleid run after delay (ms).
 * ruletype: 0 = time, 1 = device property, 2 = other. enable: 1 = on.
 */
public class LinkageInfo implements Parcelable {

    private String ruleid;

    private String rulename;

    private int ruletype;

    private String familyid;

    /**
     * Starts at 1, so a new rule is on. A parsed JSON object without an enable key also stays on,
     * because only setters for keys present are called.
     */
    private int enable = 1;

    private int delay;

    /**
     * moduleid and subscribe start as empty lists, so items can be added directly.
     */
    private List<String> moduleid = new ArrayList<String>();

    /**
     * A JSON string rather than an object, so changes to the trigger must be serialized back into
     * it.
     */
    private String characteristicinfo;

    private List<LinkageSubscribeDevBaseInfo> subscribe = new ArrayList<LinkageSubscribeDevBaseInfo>();

    public LinkageInfo() {
    }

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    public int getRuletype() {
        return ruletype;
    }

    public void setRuletype(int ruletype) {
        this.ruletype = ruletype;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    /**
     * Kept out of JSON output so the derived flag never appears next to enable in requests or
     * parcels.
     */
    @JSONField(serialize = false)
    public boolean isLinkEnable() {
        return enable == 1;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public List<String> getModuleid() {
        return moduleid;
    }

    public void setModuleid(List<String> moduleid) {
        this.moduleid = moduleid;
    }

    public String getCharacteristicinfo() {
        return characteristicinfo;
    }

    public void setCharacteristicinfo(String characteristicinfo) {
        this.characteristicinfo = characteristicinfo;
    }

    public List<LinkageSubscribeDevBaseInfo> getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(List<LinkageSubscribeDevBaseInfo> subscribe) {
        this.subscribe = subscribe;
    }

    /**
     * Adds the device (with its parent for a sub-device) to the subscription list, once per did.
     */
    public void insertDevInfo(List<LinkageSubscribeDevBaseInfo> devList, BLDeviceInfo deviceInfo, BLDeviceInfo parentInfo) {
        // Linear scan by did, so each device appears once. A device with a null did never matches
        // here and is added on every call.
        for (LinkageSubscribeDevBaseInfo info : devList) {
            // deviceInfo must be non-null, because its did is read during the scan.
            if (info.getDid() != null && info.getDid().equals(deviceInfo.getDid())) {
                return;
            }
        }
        LinkageSubscribeDevBaseInfo info = new LinkageSubscribeDevBaseInfo();
        info.setDid(deviceInfo.getDid());
        info.setPid(deviceInfo.getPid());
        info.setMac(deviceInfo.getMac());
        // The device key is stored as aeskey, and terminal id, type, name and password are copied
        // as they are.
        info.setAeskey(deviceInfo.getKey());
        info.setTerminalid(deviceInfo.getTerminalId());
        info.setDevtype(deviceInfo.getDeviceType());
        info.setName(deviceInfo.getName());
        info.setPassword(deviceInfo.getPassword());
        // The parent goes in first, through a recursive call with no parent, so the recursion is
        // one level deep. For example, an empty list given child C with parent P becomes [P, C];
        // calling again with C returns at the scan. If P is already listed, only C is added, with
        // pdid set.
        if (parentInfo != null) {
            info.setPdid(parentInfo.getDid());
            insertDevInfo(devList, parentInfo, null);
        }
        // The new entry goes into devList, the list the caller passed, which need not be this
        // rule's subscribe list.
        devList.add(info);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole rule, including characteristicinfo and the subscribe entries, as one
        // JSON string; isLinkEnable is left out by its annotation.
        dest.writeString(JSON.toJSONString(this));
    }

    public static final Creator<LinkageInfo> CREATOR = new Creator<LinkageInfo>() {
        @Override
        public LinkageInfo createFromParcel(Parcel source) {
            return JSON.parseObject(source.readString(), LinkageInfo.class);
        }

        @Override
        public LinkageInfo[] newArray(int size) {
            return new LinkageInfo[size];
        }
    };
}
