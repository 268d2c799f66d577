/*
 * Holds the two parts of one upload in a single object.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.File;

/**
 * A multipart upload: the encrypted request text and the picture file.
 */
public class FilePostParam {

    /**
     * The getter and setter pass this array by reference, so changing the array after setText
     * changes what this object holds.
     */
    private byte[] text;

    /**
     * picdata is only a File handle; nothing here checks that the file exists.
     */
    private File picdata;

    public byte[] getText() {
        return text;
    }

    public void setText(byte[] text) {
        this.text = text;
    }

    public File getPicdata() {
        return picdata;
    }

    public void setPicdata(File picdata) {
        this.picdata = picdata;
    }
}
