/*
 * Serializable holder of one hub task slot, with getters and setters and no behaviour.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * A linkage task stored on the S1 hub: its slot index, the cloud task id and the address the hub
 * downloads the task from.
 */
public class S1IFTTT implements Serializable {
    private static final long serialVersionUID = 1L;

    private int index;
    /**
     * id and url stay raw bytes as the device gave them; the setters keep the caller's arrays, not
     * copies.
     */
    private byte[] id;
    private byte[] url;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] getId() {
        return id;
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    public byte[] getUrl() {
        return url;
    }

    public void setUrl(byte[] url) {
        this.url = url;
    }
}
