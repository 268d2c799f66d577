/*
 * Plain serializable holder with no behaviour; all fields are public and set directly. Everything
 * starts at zero or null except eairSensorType, which starts at -1, and the two time infos, which
 * start as empty objects whose weeks array already has seven slots.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * One A1 linkage task: when the sensor eairSensorType (0 temperature, 1 humidity, 2 light, 3 air,
 * 4 noise, -1 not chosen) goes up (eairTrigger 0) or down (1) to eairSensorValueInteger, the
 * command bytes in data are sent to the device mac. The time window applies when timeEnable is 1.
 */
public class A1IFTTT implements Serializable {
    private static final long serialVersionUID = 1L;

    public int index;
    public int eairSensorType = -1;
    public int eairTrigger;
    public int eairSensorValueInteger;
    public int timeEnable;
    public EairTimeInfo mStartEairTimeInfo = new EairTimeInfo();
    public EairTimeInfo mEndEairTimeInfo = new EairTimeInfo();
    public int devType;
    public String mac;
    public int id;
    public byte[] publicKey;
    public byte[] data;
    public byte[] itemName;

    /**
     * Device-local time. weeks[i] is 1 when the task runs on week_array day i.
     */
    public static class EairTimeInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        /**
         * All seven slots start at 0, so a new time info has no day chosen until some are set to
         * 1.
         */
        public int[] weeks = new int[7];
    }
}
