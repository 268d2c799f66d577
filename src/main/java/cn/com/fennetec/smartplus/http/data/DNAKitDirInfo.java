/*
 * Bean for one catalogue entry with an id, a display name, a link string and an int rank.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A product category of the product catalogue.
 */
public class DNAKitDirInfo {

    private String categoryid;

    private String name;

    private String link;

    /**
     * Carried for the caller to order entries; nothing in this class sorts or compares by it, and
     * it reads 0 when unset.
     */
    private int rank;

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
