/*
 * Carries one device command of an S1 linkage as a serializable bean. It holds the command and its
 * display name, the target device's type, mac, terminal id and public key, and a delay and an
 * order value. S1CommandSceneInfo keeps a list of these as a scene's content.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * A device command an S1 linkage sends.
 */
public class S1CommandDevicelInfo implements Serializable {
    /**
     * A fixed serial version lets Java serialization keep reading instances across builds, as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private int deviceType;
    private String command;
    private String commandName;
    private String mac;
    private int terminalId;
    private String publicKey;
    private int delay;
    private int order;

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /** The command (hex string) and the type of the device that runs it. */
    public void setCommand(int deviceType, String command) {
        // Only deviceType and command change here. commandName, mac, terminalId, publicKey, delay
        // and order keep whatever the instance already held, so a reused instance carries its old
        // values for those fields.
        this.deviceType = deviceType;
        this.command = command;
    }
}
