/*
 * Mutable serializable holder that parsing code fills through the setters; it does not read or
 * check any bytes itself.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * A device message split into its command number, status and payload.
 */
public class RokidCmdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int cmd;
    private int status;
    private byte[] data;

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
