/*
 * Adds threeON and threeOFF three-byte codes to the inherited set, allocated after the superclass
 * constructor fills the others.
 */
package cn.com.broadlink.broadlinkrfswitch;

public class BLRFTCSwitch3Code extends BLRFTCSwitchLearningCode {
    public byte[] threeON;
    public byte[] threeOFF;

    public BLRFTCSwitch3Code() {
        this.threeON = new byte[3];
        this.threeOFF = new byte[3];
    }
}
