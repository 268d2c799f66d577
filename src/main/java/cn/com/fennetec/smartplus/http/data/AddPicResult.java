/*
 * Adds only picpath to what BaseResult holds; it stays null until a reply sets it.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Reply to a picture upload: the stored picture's address.
 */
public class AddPicResult extends BaseResult {

    private String picpath;

    public String getPicpath() {
        return picpath;
    }

    public void setPicpath(String picpath) {
        this.picpath = picpath;
    }
}
