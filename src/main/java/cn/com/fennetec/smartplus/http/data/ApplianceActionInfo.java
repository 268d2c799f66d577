/*
 * Serializable holder for one action, so it can travel inside a serialized ApplianceInfo or a
 * Bundle. type and order are plain ints that default to 0 when a reply leaves them out.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * One action of an appliance behind a smart plug, with its icons and list position.
 */
public class ApplianceActionInfo implements java.io.Serializable {

    private String name;

    private int type;

    private String highlighticon;

    private String lowlighticon;

    /**
     * order is only stored here; nothing in this class sorts by it.
     */
    private int order;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHighlighticon() {
        return highlighticon;
    }

    public void setHighlighticon(String highlighticon) {
        this.highlighticon = highlighticon;
    }

    public String getLowlighticon() {
        return lowlighticon;
    }

    public void setLowlighticon(String lowlighticon) {
        this.lowlighticon = lowlighticon;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
