/*
 * Draws a random address, turns it into the 3-byte codes of a one-, two- or three-channel switch,
 * and encodes the first ON code as the pairing frame. Each public get...Code method draws its own
 * address and fills a code object. It then ends in getBLRFTCSwtichControlBytes, which turns each
 * code bit into two pulse lengths through putPulse and puts the header in front. The only state is
 * the random generator, so the methods can be called in any order.
 */
package cn.com.broadlink.broadlinkrfswitch;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * Builds codes and RM send frames for learning-code RF touch switches (433 or 315 MHz).
 *
 * A code is 3 bytes: a 20-bit address chosen at random for each new switch, then a 4-bit key
 * number (one per channel and ON/OFF). Sending the switch's first ON code while it is in learning
 * mode teaches it the address, so that frame is the pairing frame (RFFrame).
 *
 * A frame is the RM RF send format: [type: 0xb2 for 433 MHz, 0xd7 for 315 MHz][repeat count]
 * [pulse bytes length, 2 bytes little-endian][pulses]. Each pulse length is in units of 2^-15 s,
 * one byte when below 256, otherwise 0x00 and 2 bytes big-endian. The code is sent as a sync
 * (1 high, 31 low) then 24 bits, most significant first: a 1 is 3 high + 1 low, a 0 is 1 high +
 * 3 low, in base units of 350 us.
 */
public class BLRFSwitch {
    /**
     * Key numbers go in the low 4 bits of a code, so they must stay within 0..15; a larger key
     * would overwrite address bits in makeCode.
     */
    private static final int KEY_FIRST_ON = 0x1;
    private static final int KEY_FIRST_OFF = 0x2;
    private static final int KEY_SECOND_ON = 0x3;
    private static final int KEY_SECOND_OFF = 0x4;
    private static final int KEY_THREE_ON = 0x5;
    private static final int KEY_THREE_OFF = 0x6;
    private static final int KEY_ALL_ON = 0x7;
    private static final int KEY_ALL_OFF = 0x8;

    private static final int TYPE_433 = 0xb2;
    private static final int TYPE_315 = 0xd7;
    private static final int BASE_US = 350;

    private final SecureRandom mRandom = new SecureRandom();

    /** Codes for a one-channel switch. */
    public BLRFTCSwitch1Code getBlrftcSwitch1Code(int frequency, int repeatCount) {
        // Every call draws a new random address, so keep the returned object to control the same
        // switch later; a second call gives codes with another address.
        int address = newAddress();
        BLRFTCSwitch1Code code = new BLRFTCSwitch1Code();
        code.firstON = makeCode(address, KEY_FIRST_ON);
        code.firstOFF = makeCode(address, KEY_FIRST_OFF);
        code.RFFrame = getBLRFTCSwtichControlBytes(code.firstON, frequency, repeatCount);
        return code;
    }

    /** Codes for a two-channel switch, with ON/OFF for both channels together. */
    public BLRFTCSwitchLearningCode getBLRFTCSwtichLearningCode(int frequency, int repeatCount) {
        BLRFTCSwitchLearningCode code = new BLRFTCSwitchLearningCode();
        fillLearningCode(code, newAddress(), frequency, repeatCount);
        return code;
    }

    /** Codes for a three-channel switch, with ON/OFF for all channels together. */
    public BLRFTCSwitch3Code getBlrftcSwitch3Code(int frequency, int repeatCount) {
        int address = newAddress();
        BLRFTCSwitch3Code code = new BLRFTCSwitch3Code();
        fillLearningCode(code, address, frequency, repeatCount);
        code.threeON = makeCode(address, KEY_THREE_ON);
        code.threeOFF = makeCode(address, KEY_THREE_OFF);
        return code;
    }

    /**
     * The RM frame that sends one 3-byte code, repeated repeatCount times by the RM. Any frequency
     * other than 315 is sent at 433 MHz.
     */
    public byte[] getBLRFTCSwtichControlBytes(byte[] code, int frequency, int repeatCount) {
        ByteArrayOutputStream pulses = new ByteArrayOutputStream();
        putPulse(pulses, BASE_US);
        putPulse(pulses, BASE_US * 31);
        for (int i = 0; i < 24; i++) {
            // Bit i comes from byte i / 8, most significant bit first: for bit 9, byte 1 is
            // shifted right by 6. Masking with 1 drops the sign bits the shift copies in from a
            // negative byte. Only the first 3 bytes are read, so code must hold at least 3.
            boolean one = ((code[i / 8] >> (7 - i % 8)) & 1) == 1;
            putPulse(pulses, BASE_US * (one ? 3 : 1));
            putPulse(pulses, BASE_US * (one ? 1 : 3));
        }
        byte[] body = pulses.toByteArray();
        byte[] frame = new byte[4 + body.length];
        frame[0] = (byte) (frequency == 315 ? TYPE_315 : TYPE_433);
        // Only the low 8 bits of repeatCount are kept, so 256 is sent as 0.
        frame[1] = (byte) repeatCount;
        // With 350 us units the body is always 52 bytes. The sync takes 1 + 3 bytes, since 10850
        // us is 356 ticks and needs the long form, and each of the 24 bits adds two 1-byte pulses.
        // So byte 2 is 52 and byte 3 is 0.
        frame[2] = (byte) (body.length & 0xff);
        frame[3] = (byte) ((body.length >> 8) & 0xff);
        System.arraycopy(body, 0, frame, 4, body.length);
        return frame;
    }

    private void fillLearningCode(BLRFTCSwitchLearningCode code, int address, int frequency, int repeatCount) {
        code.firstON = makeCode(address, KEY_FIRST_ON);
        code.firstOFF = makeCode(address, KEY_FIRST_OFF);
        code.secondON = makeCode(address, KEY_SECOND_ON);
        code.secondOFF = makeCode(address, KEY_SECOND_OFF);
        code.allON = makeCode(address, KEY_ALL_ON);
        code.allOFF = makeCode(address, KEY_ALL_OFF);
        code.RFFrame = getBLRFTCSwtichControlBytes(code.firstON, frequency, repeatCount);
    }

    /** A random non-zero 20-bit address. */
    private int newAddress() {
        // nextInt(0xFFFFF) gives 0..0xFFFFE, so the address is 1..0xFFFFF and never 0.
        return 1 + mRandom.nextInt(0xFFFFF);
    }

    private static byte[] makeCode(int address, int key) {
        // Example: address 0x12345 with key 0x1 gives 0x123451, sent as bytes 0x12, 0x34, 0x51.
        int value = (address << 4) | key;
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static void putPulse(ByteArrayOutputStream out, int microseconds) {
        // Microseconds become rounded ticks of 2^-15 s: 350 us gives 11, 1050 us gives 34, and
        // 10850 us gives 356, which is written as 0x00, 0x01, 0x64.
        int ticks = (int) Math.round(microseconds * 32768.0 / 1000000.0);
        if (ticks < 256) {
            out.write(ticks);
        } else {
            out.write(0);
            out.write((ticks >> 8) & 0xff);
            out.write(ticks & 0xff);
        }
    }
}
