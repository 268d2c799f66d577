/*
 * The object form of a linkage trigger: the device property events that fire it and the conditions
 * that must hold. LinkageInfo stores it as the JSON string characteristicinfo.
 */
package cn.com.fennetec.smartplus.http.data.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * What triggers a linkage: device property events, plus its conditions.
 */
public class LinkageTriggerAttributeInfo {

    private List<LinkageDevPropertyInfo> events = new ArrayList<LinkageDevPropertyInfo>();

    /**
     * conditionsinfo starts as a new, non-null object, but its datetime list inside is still null
     * until set.
     */
    private LinkageConditionsInfo conditionsinfo = new LinkageConditionsInfo();

    public List<LinkageDevPropertyInfo> getEvents() {
        return events;
    }

    public void setEvents(List<LinkageDevPropertyInfo> events) {
        this.events = events;
    }

    public LinkageConditionsInfo getConditionsinfo() {
        return conditionsinfo;
    }

    public void setConditionsinfo(LinkageConditionsInfo conditionsinfo) {
        this.conditionsinfo = conditionsinfo;
    }
}
