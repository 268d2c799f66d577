/*
 * Holds the conditions a linkage must meet besides its trigger. It has a list of device properties
 * that must hold, using LinkageDevPropertyInfo, and a list of time windows, using
 * LinkageConditionTimeInfo.
 */
package cn.com.fennetec.smartplus.http.data.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions of a linkage: device properties that must hold and time windows.
 */
public class LinkageConditionsInfo {

    /**
     * property starts as an empty list, but datetime does not.
     */
    private List<LinkageDevPropertyInfo> property = new ArrayList<LinkageDevPropertyInfo>();

    /**
     * datetime stays null until set, so readers must check it before iterating.
     */
    private ArrayList<LinkageConditionTimeInfo> datetime;

    public List<LinkageDevPropertyInfo> getProperty() {
        return property;
    }

    public void setProperty(List<LinkageDevPropertyInfo> property) {
        this.property = property;
    }

    public ArrayList<LinkageConditionTimeInfo> getDatetime() {
        return datetime;
    }

    public void setDatetime(ArrayList<LinkageConditionTimeInfo> datetime) {
        this.datetime = datetime;
    }
}
