/*
 * Holds a learned RF code: a three-byte rfCode and an RFFrame array that stays null until
 * assigned.
 */
package cn.com.broadlink.broadlinkrfswitch;

public class BLRFCustomSwitchLearningCode {
    public byte[] rfCode;
    public byte[] RFFrame;

    public BLRFCustomSwitchLearningCode() {
        rfCode = new byte[3];
    }
}
