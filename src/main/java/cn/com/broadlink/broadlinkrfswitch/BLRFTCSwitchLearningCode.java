/*
 * Groups an RF frame with six three-byte codes, an on and off pair each for first, second and all;
 * the constructor allocates only the six codes, so RFFrame stays null until set.
 */
package cn.com.broadlink.broadlinkrfswitch;

public class BLRFTCSwitchLearningCode {
    public byte[] RFFrame;
    public byte[] allOFF;
    public byte[] allON;
    public byte[] firstOFF;
    public byte[] firstON;
    public byte[] secondOFF;
    public byte[] secondON;

    public BLRFTCSwitchLearningCode() {
        this.firstON = new byte[3];
        this.firstOFF = new byte[3];
        this.secondON = new byte[3];
        this.secondOFF = new byte[3];
        this.allON = new byte[3];
        this.allOFF = new byte[3];
    }
}
