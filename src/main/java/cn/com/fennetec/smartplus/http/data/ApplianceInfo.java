/*
 * Serializable holder for one appliance and its actions. Since ApplianceActionInfo is Serializable
 * too, the whole object, actions included, can be written out in one piece.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An appliance type that can be plugged into a smart plug: its icons and actions.
 */
public class ApplianceInfo implements java.io.Serializable {

    private String name;

    private String icon;

    private String openicon;

    private String closeicon;

    /**
     * Starts as an empty list, so getActions returns null only after setActions(null). The getter
     * hands out the live list, so changes to it change this object.
     */
    private List<ApplianceActionInfo> actions = new ArrayList<ApplianceActionInfo>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOpenicon() {
        return openicon;
    }

    public void setOpenicon(String openicon) {
        this.openicon = openicon;
    }

    public String getCloseicon() {
        return closeicon;
    }

    public void setCloseicon(String closeicon) {
        this.closeicon = closeicon;
    }

    public List<ApplianceActionInfo> getActions() {
        return actions;
    }

    public void setActions(List<ApplianceActionInfo> actions) {
        this.actions = actions;
    }
}
