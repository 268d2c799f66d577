/*
 * Extends BaseResult with two parallel lists, in which entry i of url pairs with entry i of key.
 * Both must have the same length and be walked together. Both default to empty ArrayLists.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;

/**
 * Download urls and keys of the AC code sets that could be downloaded (same index = same code set).
 */
public class RmBrandAcListResult extends BaseResult {
    private ArrayList<String> url = new ArrayList<String>();
    private ArrayList<String> key = new ArrayList<String>();

    public ArrayList<String> getUrl() {
        return url;
    }

    public void setUrl(ArrayList<String> url) {
        this.url = url;
    }

    public ArrayList<String> getKey() {
        return key;
    }

    public void setKey(ArrayList<String> key) {
        this.key = key;
    }
}
