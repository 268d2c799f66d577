/*
 * Serializable description of one sensor as the cloud sends it. Every attribute, numeric ones
 * included, is held as a string, so callers must parse min, max and the s1_ settings themselves
 * and handle null or non-numeric text. For enumerated types the data list pairs each raw value
 * with a display name through DataInfo; for type "cont" the range and unit apply instead. DataInfo
 * is Serializable too, so the whole description serializes together.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.List;

/**
 * One sensor of an S1 sensor type as described by the cloud. type "cont" is a continuous value (min..max, unit),
 * any other type lists its values in data. master "1" marks the main sensor.
 */
public class S1CloudSubSensorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Compare this with "cont" as text; any other value, null included, means the enumerated form.
     */
    private String type;
    private String unit;
    /**
     * Only the text "1" marks the main sensor; any other value, null included, does not.
     */
    private String master;
    /**
     * This is text, and text comparison puts "10" before "9", so parse max and min before
     * comparing them.
     */
    private String max;
    private String min;
    private String protect_set;
    /**
     * The s1_ fields are raw strings kept exactly as received; nothing in this class ties them to
     * each other or to the range.
     */
    private String s1_alarm;
    private String s1_alarm_trend;
    private String s1_alarm_value;
    private String s1_delay;
    private String s1_len;
    private String s1_offset;
    /**
     * No empty default, so a continuous sensor may carry null here.
     */
    private List<DataInfo> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getMaster() {
        return master;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getProtect_set() {
        return protect_set;
    }

    public void setProtect_set(String protect_set) {
        this.protect_set = protect_set;
    }

    public String getS1_alarm() {
        return s1_alarm;
    }

    public void setS1_alarm(String s1_alarm) {
        this.s1_alarm = s1_alarm;
    }

    public String getS1_alarm_trend() {
        return s1_alarm_trend;
    }

    public void setS1_alarm_trend(String s1_alarm_trend) {
        this.s1_alarm_trend = s1_alarm_trend;
    }

    public String getS1_alarm_value() {
        return s1_alarm_value;
    }

    public void setS1_alarm_value(String s1_alarm_value) {
        this.s1_alarm_value = s1_alarm_value;
    }

    public String getS1_delay() {
        return s1_delay;
    }

    public void setS1_delay(String s1_delay) {
        this.s1_delay = s1_delay;
    }

    public String getS1_len() {
        return s1_len;
    }

    public void setS1_len(String s1_len) {
        this.s1_len = s1_len;
    }

    public String getS1_offset() {
        return s1_offset;
    }

    public void setS1_offset(String s1_offset) {
        this.s1_offset = s1_offset;
    }

    public List<DataInfo> getData() {
        return data;
    }

    public void setData(List<DataInfo> data) {
        this.data = data;
    }

    /**
     * One possible value of an enumerated sensor and its name.
     */
    public static class DataInfo implements Serializable {
        /**
         * Fixed for the same reason as the outer class, so a serialized description restores its
         * values.
         */
        private static final long serialVersionUID = 1L;

        private String name;
        /**
         * Text like every other attribute, so a reading must be in the same text form to match,
         * e.g. "1" does not match "01".
         */
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
