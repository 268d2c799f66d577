/*
 * Exposes a native library through one lazily created shared instance: most methods are native
 * calls that either build request bytes or decode response bytes into values and data objects. The
 * Java code adds two requests built from a message type alone and, for IFTTT records in one
 * device-type range, prefixes the data with a two-byte little-endian length before native
 * encoding. That header comes from a chain of hex-string helpers: to hex, byte pairs reversed,
 * right-padded to four digits, parsed back to bytes.
 */
package cn.com.broadlink.econtrol.dataparse;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTTResult;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.broadlink.econtrol.dataparse.data.RokidCmdInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1AlarmNoticeTime;
import cn.com.broadlink.econtrol.dataparse.data.S1AlarmState;
import cn.com.broadlink.econtrol.dataparse.data.S1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorDelayInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorFortifyInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtect;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtectMap;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorUseInfo;

import java.util.ArrayList;

public class BLNetWorkDataParser {
    static {
        // Runs once at class initialisation, so the library is bound before any native method can
        // be called; if it cannot be loaded, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("BLEcontrol4DataParse");
    }

    /**
     * The single shared instance, created on the first getInstace call and never reset.
     */
    private static BLNetWorkDataParser mBLNetWorkDataParser = null;

    /**
     * Natives returning byte[] build request payloads; those taking a byte[] decode a response
     * into an int, int array, list or data object.
     */
    public native byte[] a1RefreshBytes();

    public native A1Info a1RefreshBytesParse(byte[] bArr);

    public native byte[] deleteIFTTT(int i);

    public native byte[] getIFTTT();

    public native byte[] s1AddIfttt(byte[] bArr, byte[] bArr2);

    public native byte[] s1AddNewSensor(S1SensorInfo s1SensorInfo);

    public native byte[] s1DeleteIfttt(int i);

    public native byte[] s1DeleteOldSensor(long j);

    public native byte[] s1EditSensorName(int i, byte[] bArr);

    public native byte[] s1GetIfttt();

    public native byte[] s1GetSensorAlarmState();

    public native byte[] s1GetSensorFortify(int i);

    public native byte[] s1GetSensorList();

    public native byte[] s1GetSensorUseInfo(int i);

    public native byte[] s1GetSystemConfig();

    public native byte[] s1GetWorkState();

    public native int s1ParseAddIftttResult(byte[] bArr);

    public native int s1ParseAddIftttStatus(byte[] bArr);

    public native S1AlarmNoticeTime s1ParseGetAlarmNoticeTime(byte[] bArr);

    public native S1AlarmState s1ParseGetSensorAlarmState(byte[] bArr);

    public native S1SensorUseInfo s1ParseGetSensorUseInfo(byte[] bArr);

    public native ArrayList<S1IFTTT> s1ParseIftttList(byte[] bArr);

    public native S1SensorProtectMap s1ParseQuerySensorPritectMap(byte[] bArr);

    public native S1SensorFortifyInfo s1ParseSensorFortify(byte[] bArr);

    public native ArrayList<S1SensorInfo> s1ParseSensorList(byte[] bArr);

    public native S1SensorProtect s1ParseSensorProtect(byte[] bArr);

    public native byte[] s1QueryAddIftttStatus(int i);

    public native byte[] s1QuerySensorDelayInfo(int i);

    public native byte[] s1QuerySensorPritectMap();

    public native byte[] s1QuerySensorProtect(int i);

    public native S1SensorDelayInfo s1SensorDelayParse(byte[] bArr);

    public native byte[] s1SetAlarmNoticeTime(int i, int i2);

    public native byte[] s1SetQuerySensorPritectMap(S1SensorProtectMap s1SensorProtectMap);

    public native byte[] s1SetSensorDelay(int i, int[] iArr);

    public native byte[] s1SetSensorFortify(S1SensorFortifyInfo s1SensorFortifyInfo);

    public native byte[] s1SetSensorProtect(int i, int i2);

    public native byte[] s1SetSensorUseInfo(S1SensorUseInfo s1SensorUseInfo);

    public native byte[] s1SetSystemConfig(int[] iArr);

    public native byte[] s1UpdateIfttt(int i, byte[] bArr, byte[] bArr2);

    public native int[] s1parseSystemConfig(byte[] bArr);

    public native A1IFTTTResult parseIFTTTList(byte[] b);

    public native byte[] setIFTTT(A1IFTTT ifttt);

    /**
     * Builds a request carrying only a message type; the two no-argument wrappers below rely on
     * it.
     */
    public native byte[] setMsgType(int msgType);

    public native RokidCmdInfo rokidCmdParse(byte[] b);

    private BLNetWorkDataParser() {
    }

    public static BLNetWorkDataParser getInstace() {
        if (mBLNetWorkDataParser == null) {
            mBLNetWorkDataParser = new BLNetWorkDataParser();
        }
        return mBLNetWorkDataParser;
    }

    /**
     * Only device types strictly between 20000 and 30000 get the length header; others, including
     * exactly 20000 or 30000, go straight to setIFTTT. The branch replaces ifttt.data on the
     * caller's object, so passing the same object again adds a second header.
     */
    public byte[] setIFTTTbytes(A1IFTTT ifttt) {
        byte[] sendIFTT;
        if (ifttt.devType <= 20000 || ifttt.devType >= 30000) {
            sendIFTT = setIFTTT(ifttt);
        } else {
            ifttt.data = packageV2Data(ifttt.data);
            sendIFTT = setIFTTT(ifttt);
        }
        return sendIFTT;
    }

    public byte[] s1GetAlarmNoticeTime() {
        return setMsgType(22);
    }

    public byte[] s1EliminateSystemAlarm() {
        return setMsgType(25);
    }

    // Prefixes the data with its length as two little-endian bytes.
    public static byte[] packageV2Data(byte[] ifttt) {
        // A null input gives null rather than a bare header.
        if (ifttt == null) {
            return null;
        }

        // Example: 300 data bytes give hex 012c, reversed to 2c01, so the result starts 0x2c 0x01;
        // an empty array gives just 0x00 0x00. Only two header bytes are copied, so lengths must
        // stay below 65536.
        int length2 = ifttt.length + 2;
        byte[] sendIFTT = new byte[length2];
        String head = tenTo16_2(ifttt.length);
        byte[] headarry = parseStringToByte(sendToSize(head, 2));
        System.arraycopy(headarry, 0, sendIFTT, 0, 2);
        System.arraycopy(ifttt, 0, sendIFTT, 2, ifttt.length);
        return sendIFTT;
    }

    /**
     * Reads each pair of hex digits as one byte, so "2c01" gives {0x2c, 0x01}; values above 7f
     * become negative bytes, and an odd trailing digit is dropped.
     */
    private static byte[] parseStringToByte(String str) {
        int a = str.length() / 2;
        byte[] bytearry = new byte[a];
        int pos = 0;
        for (int i = 0; i < a; i++) {
            String string = str.substring(pos, pos + 2);
            bytearry[i] = (byte) Integer.parseInt(string, 16);
            pos += 2;
        }
        return bytearry;
    }

    /**
     * Evens the digit count so Hexbackrow reverses whole bytes, e.g. 5 becomes "05".
     */
    private static String tenTo16_2(int len) {
        String result = Integer.toHexString(len);
        if (result.length() % 2 != 0) {
            result = "0" + result;
        }
        return Hexbackrow(result);
    }

    /**
     * Right-pads zeros to size*2 digits, filling the high-order bytes of a little-endian value:
     * "05" with size 2 becomes "0500"; longer strings are not cut.
     */
    private static String sendToSize(String src, int size) {
        String returnSrc = src;
        if (returnSrc.length() % 2 != 0) {
            returnSrc = "0" + src;
        }
        int padCount = (size * 2) - returnSrc.length();
        for (int i = 0; i < padCount; i++) {
            returnSrc = new StringBuilder(String.valueOf(returnSrc)).append("0").toString();
        }
        return returnSrc.toString();
    }

    /**
     * Reverses the order of two-digit groups by taking them from the end, so "012c" becomes
     * "2c01".
     */
    private static String Hexbackrow(String str) {
        String result = "";
        String host = "";
        int strlen = str.length();
        int cishu = strlen / 2;
        if (str.length() % 2 != 0) {
            host = "0" + str.substring(0, 1);
        }
        for (int i = 0; i < cishu; i++) {
            result = new StringBuilder(String.valueOf(result)).append(str.substring(strlen - 2, strlen)).toString();
            strlen -= 2;
        }
        return new StringBuilder(String.valueOf(result)).append(host).toString();
    }
}
