package cn.com.fennetec.smartplus.data;

/**
 * A Xiami chart.
 */
public class BLXiaMiRankTypeInfo {
    private String type;
    private String title;
    private String logo;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
