/*
 * Bean for one catalogue product: an identifier, naming strings, an icon reference string and an
 * int rank, with no logic.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A product of the product catalogue.
 */
public class DNAKitProductInfo {

    private String pid;

    private String name;

    private String model;

    private String alias;

    /**
     * A string reference, not image data; the bean does not resolve it.
     */
    private String shortcuticon;

    /**
     * Same role as the rank of DNAKitDirInfo: an int that nothing here sorts by, 0 when unset.
     */
    private int rank;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getShortcuticon() {
        return shortcuticon;
    }

    public void setShortcuticon(String shortcuticon) {
        this.shortcuticon = shortcuticon;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
