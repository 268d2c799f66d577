/*
 * Holds an RF frame array and two three-byte codes, firstON and firstOFF; the frame starts null.
 */
package cn.com.broadlink.broadlinkrfswitch;

public class BLRFTCSwitch1Code {
    public byte[] RFFrame;
    public byte[] firstON;
    public byte[] firstOFF;

    public BLRFTCSwitch1Code() {
        this.firstON = new byte[3];
        this.firstOFF = new byte[3];
    }
}
