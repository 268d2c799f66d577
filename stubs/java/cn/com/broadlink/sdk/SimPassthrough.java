// Stand-in for the device SDK's passthrough to S1 and A1 devices, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simulates S1 security kits and A1 environment sensors behind
 * BLLet.Controller.dnaPassthrough. Each device (by did) keeps its state in memory for the life of
 * the process. Requests and answers use the byte format described at the top of
 * stubs/native/BLEcontrol4DataParse.c: [cmd][status][length u16 LE][payload], little-endian ints,
 * u16-length blobs. Commands 1..26 are S1 commands, 40..43 A1 commands.
 */
public class SimPassthrough {
    private static final int OK = 0;
    private static final int BAD_REQUEST = 1;
    private static final int NO_SUCH_INDEX = 2;
    private static final int FULL = 3;
    private static final int UNKNOWN_COMMAND = 4;

    private static final int S1_MAX_SENSORS = 16;
    private static final int S1_MAX_RULES = 16;
    private static final int A1_MAX_RULES = 8;

    private static final Map<String, S1Device> sS1Devices = new HashMap<String, S1Device>();
    private static final Map<String, A1Device> sA1Devices = new HashMap<String, A1Device>();

    private static class S1Sensor {
        int index;
        long deviceId;
        long vendorId;
        long productId;
        long privateKey;
        int alarm;
        int protect;
        byte[] name;
        /** Per sub-sensor: alarm, alarm_tread, alarm_value, delay, len, master, offset, value. */
        int[][] subs;
        int use;
        int alarmStatus;
    }

    private static class S1Rule {
        int index;
        byte[] id;
        byte[] url;
    }

    private static class S1Device {
        List<S1Sensor> sensors = new ArrayList<S1Sensor>();
        List<S1Rule> rules = new ArrayList<S1Rule>();
        /** 0 arm mode (0 off, 1 at home, 2 away), 4 and 5 entry delay minutes and seconds. */
        int[] config = new int[32];
        int noticeDisable;
        int noticePeriod;
    }

    private static class A1Rule {
        int index;
        /** The rule record as sent, without its leading index. */
        byte[] record;
    }

    /** Starts as a quiet room: 25.0 C, 50.0 %, normal light (2), quiet (0), optimal air (0). */
    private static class A1Device {
        int temperatureTenths = 250;
        int humidityTenths = 500;
        int light = 2;
        int noise = 0;
        int air = 0;
        List<A1Rule> rules = new ArrayList<A1Rule>();
    }

    /**
     * Answers one request for the device did. pid is not needed: the command number says whether
     * the request is for an S1 or an A1.
     */
    public static synchronized byte[] answer(String did, String pid, byte[] request) {
        if (request == null || request.length < 4) {
            return message(0, BAD_REQUEST, null);
        }
        int cmd = request[0] & 0xff;
        int length = (request[2] & 0xff) | ((request[3] & 0xff) << 8);
        if (length > request.length - 4) {
            return message(cmd, BAD_REQUEST, null);
        }
        ByteBuffer in = ByteBuffer.wrap(request, 4, length).order(ByteOrder.LITTLE_ENDIAN);
        Out out = new Out();
        int status;
        try {
            if (cmd >= 40) {
                status = a1(a1Device(did), cmd, in, out);
            } else {
                status = s1(s1Device(did), cmd, in, out);
            }
        } catch (BufferUnderflowException e) {
            status = BAD_REQUEST;
        }
        return message(cmd, status, status == OK ? out.toByteArray() : null);
    }

    /** Forgets every simulated S1 and A1 (as new devices, e.g. between tests). */
    public static synchronized void reset() {
        sS1Devices.clear();
        sA1Devices.clear();
    }

    /** Sets the readings an A1 reports, e.g. for tests. */
    public static synchronized void setA1Readings(String did, float temperature, float humidity, int light,
                                                  int noise, int air) {
        A1Device a1 = a1Device(did);
        a1.temperatureTenths = Math.round(temperature * 10);
        a1.humidityTenths = Math.round(humidity * 10);
        a1.light = light;
        a1.noise = noise;
        a1.air = air;
    }

    /** Sets whether an S1 sensor is alarming (1) or not (0), as if it had been triggered. */
    public static synchronized boolean setS1SensorAlarm(String did, int index, int status) {
        S1Sensor sensor = findSensor(s1Device(did), index);
        if (sensor != null) {
            sensor.alarmStatus = status;
        }
        return sensor != null;
    }

    private static S1Device s1Device(String did) {
        S1Device device = sS1Devices.get(did);
        if (device == null) {
            device = new S1Device();
            sS1Devices.put(did, device);
        }
        return device;
    }

    private static A1Device a1Device(String did) {
        A1Device device = sA1Devices.get(did);
        if (device == null) {
            device = new A1Device();
            sA1Devices.put(did, device);
        }
        return device;
    }

    private static int s1(S1Device s1, int cmd, ByteBuffer in, Out out) {
        S1Sensor sensor;
        switch (cmd) {
            case 1:
                break;
            case 2:
                S1Sensor added = readSensor(in);
                if (findSameSensor(s1, added) == null) {
                    if (s1.sensors.size() >= S1_MAX_SENSORS) {
                        return FULL;
                    }
                    added.index = 1;
                    while (findSensor(s1, added.index) != null) {
                        added.index++;
                    }
                    s1.sensors.add(added);
                }
                break;
            case 3:
                sensor = findSensor(s1, in.getInt());
                if (sensor == null) {
                    return NO_SUCH_INDEX;
                }
                s1.sensors.remove(sensor);
                break;
            case 4:
                sensor = findSensor(s1, in.getInt());
                byte[] name = readBlob(in);
                if (sensor == null) {
                    return NO_SUCH_INDEX;
                }
                sensor.name = name;
                break;
            case 5:
            case 25:
                out.putInt(s1.sensors.size());
                for (S1Sensor item : s1.sensors) {
                    if (cmd == 25) {
                        item.alarmStatus = 0;
                    }
                    out.putInt(item.index);
                    out.putInt(item.alarmStatus);
                }
                return OK;
            case 7:
                int count = in.getInt();
                for (int i = 0; i < count; i++) {
                    int value = in.getInt();
                    if (i < s1.config.length) {
                        s1.config[i] = value;
                    }
                }
                // falls through: answers with the config now in use
            case 6:
                out.putInt(s1.config.length);
                for (int value : s1.config) {
                    out.putInt(value);
                }
                return OK;
            case 8:
                int alarming = 0;
                for (S1Sensor item : s1.sensors) {
                    if (item.alarmStatus == 1) {
                        alarming = 1;
                    }
                }
                out.putInt(s1.config[0]);
                out.putInt(alarming);
                return OK;
            case 9:
            case 10:
                sensor = findSensor(s1, in.getInt());
                int[] delays = cmd == 10 ? readInts(in) : null;
                if (sensor == null) {
                    return NO_SUCH_INDEX;
                }
                for (int i = 0; delays != null && i < delays.length && i < sensor.subs.length; i++) {
                    sensor.subs[i][3] = delays[i];
                }
                out.putInt(sensor.index);
                out.putInt(4);
                for (int i = 0; i < 4; i++) {
                    out.putInt(i < sensor.subs.length ? sensor.subs[i][3] : 0);
                }
                return OK;
            case 11:
            case 12:
                sensor = findSensor(s1, in.getInt());
                if (sensor == null) {
                    return NO_SUCH_INDEX;
                }
                if (cmd == 12) {
                    sensor.protect = in.getInt();
                }
                out.putInt(sensor.index);
                out.putInt(sensor.protect);
                return OK;
            case 14:
                int type = in.getInt();
                int delayMin = in.getInt();
                int delaySec = in.getInt();
                int entries = in.getInt();
                for (int i = 0; i < entries; i++) {
                    sensor = findSensor(s1, in.getInt());
                    int attr = in.getInt();
                    if (sensor != null) {
                        sensor.protect = attr;
                    }
                }
                s1.config[0] = type;
                s1.config[4] = delayMin;
                s1.config[5] = delaySec;
                // falls through: answers with the map now in use
            case 13:
                out.putInt(s1.config[0]);
                out.putInt(s1.config[4]);
                out.putInt(s1.config[5]);
                out.putInt(s1.sensors.size());
                for (S1Sensor item : s1.sensors) {
                    out.putInt(item.index);
                    out.putInt(item.protect);
                }
                return OK;
            case 15:
            case 16:
            case 17:
            case 18:
                sensor = findSensor(s1, in.getInt());
                if (sensor == null) {
                    return NO_SUCH_INDEX;
                }
                if (cmd == 16) {
                    sensor.alarm = in.getInt();
                } else if (cmd == 18) {
                    sensor.use = in.getInt();
                }
                out.putInt(sensor.index);
                out.putInt(cmd <= 16 ? sensor.alarm : sensor.use);
                return OK;
            case 19:
                putS1Rules(s1, out);
                return OK;
            case 20:
            case 21:
            case 26:
                S1Rule rule;
                if (cmd == 20) {
                    rule = new S1Rule();
                    rule.id = readBlob(in);
                    rule.url = readBlob(in);
                    if (s1.rules.size() >= S1_MAX_RULES) {
                        return FULL;
                    }
                    while (findRule(s1, rule.index) != null) {
                        rule.index++;
                    }
                    s1.rules.add(rule);
                } else {
                    rule = findRule(s1, in.getInt());
                    if (rule == null) {
                        return NO_SUCH_INDEX;
                    }
                    if (cmd == 21) {
                        rule.id = readBlob(in);
                        rule.url = readBlob(in);
                    }
                }
                // The simulated hub takes the rule at once, so the download status is 0 (done).
                out.putInt(rule.index);
                out.putInt(0);
                return OK;
            case 23:
                s1.noticeDisable = in.getInt();
                s1.noticePeriod = in.getInt();
                // falls through: answers with the setting now in use
            case 22:
                out.putInt(s1.noticeDisable);
                out.putInt(s1.noticePeriod);
                return OK;
            case 24:
                S1Rule deleted = findRule(s1, in.getInt());
                if (deleted == null) {
                    return NO_SUCH_INDEX;
                }
                s1.rules.remove(deleted);
                putS1Rules(s1, out);
                return OK;
            default:
                return UNKNOWN_COMMAND;
        }
        // Commands 1 to 4 answer with the sensor list.
        out.putInt(s1.sensors.size());
        for (S1Sensor item : s1.sensors) {
            writeSensor(item, out);
        }
        return OK;
    }

    private static int a1(A1Device a1, int cmd, ByteBuffer in, Out out) {
        switch (cmd) {
            case 40:
                out.putInt(a1.temperatureTenths);
                out.putInt(a1.humidityTenths);
                out.putInt(a1.light);
                out.putInt(a1.noise);
                out.putInt(a1.air);
                return OK;
            case 41:
                break;
            case 42:
                in.getInt();
                int start = in.position();
                skipA1Rule(in);
                if (a1.rules.size() >= A1_MAX_RULES) {
                    return FULL;
                }
                A1Rule rule = new A1Rule();
                rule.record = new byte[in.position() - start];
                System.arraycopy(in.array(), start, rule.record, 0, rule.record.length);
                while (findA1Rule(a1, rule.index) != null) {
                    rule.index++;
                }
                a1.rules.add(rule);
                break;
            case 43:
                A1Rule deleted = findA1Rule(a1, in.getInt());
                if (deleted == null) {
                    return NO_SUCH_INDEX;
                }
                a1.rules.remove(deleted);
                break;
            default:
                return UNKNOWN_COMMAND;
        }
        out.putInt(a1.rules.size());
        for (A1Rule item : a1.rules) {
            out.putInt(item.index);
            out.write(item.record, 0, item.record.length);
        }
        return OK;
    }

    /** Steps over an A1 rule record after its index, checking that it is complete. */
    private static void skipA1Rule(ByteBuffer in) {
        // sensor type, trigger, value, time enable, two times of 12 ints, device type, device id
        for (int i = 0; i < 4 + 24 + 2; i++) {
            in.getInt();
        }
        for (int i = 0; i < 4; i++) {
            readBlob(in);
        }
    }

    private static S1Sensor readSensor(ByteBuffer in) {
        S1Sensor sensor = new S1Sensor();
        sensor.index = in.getInt();
        sensor.deviceId = in.getLong();
        sensor.vendorId = in.getLong();
        sensor.productId = in.getLong();
        sensor.privateKey = in.getLong();
        sensor.alarm = in.getInt();
        sensor.protect = in.getInt();
        sensor.name = readBlob(in);
        int count = in.getInt();
        if (count < 0 || count > in.remaining() / 32) {
            throw new BufferUnderflowException();
        }
        sensor.subs = new int[count][8];
        for (int i = 0; i < count; i++) {
            for (int k = 0; k < 8; k++) {
                sensor.subs[i][k] = in.getInt();
            }
        }
        return sensor;
    }

    private static void writeSensor(S1Sensor sensor, Out out) {
        out.putInt(sensor.index);
        out.putLong(sensor.deviceId);
        out.putLong(sensor.vendorId);
        out.putLong(sensor.productId);
        out.putLong(sensor.privateKey);
        out.putInt(sensor.alarm);
        out.putInt(sensor.protect);
        out.putBlob(sensor.name);
        out.putInt(sensor.subs.length);
        for (int[] sub : sensor.subs) {
            for (int value : sub) {
                out.putInt(value);
            }
        }
    }

    private static void putS1Rules(S1Device s1, Out out) {
        out.putInt(s1.rules.size());
        for (S1Rule rule : s1.rules) {
            out.putInt(rule.index);
            out.putBlob(rule.id);
            out.putBlob(rule.url);
        }
    }

    private static S1Sensor findSensor(S1Device s1, int index) {
        for (S1Sensor sensor : s1.sensors) {
            if (sensor.index == index) {
                return sensor;
            }
        }
        return null;
    }

    /** The same physical sensor is known by its device, vendor and product ids. */
    private static S1Sensor findSameSensor(S1Device s1, S1Sensor other) {
        for (S1Sensor sensor : s1.sensors) {
            if (sensor.deviceId == other.deviceId && sensor.vendorId == other.vendorId
                    && sensor.productId == other.productId) {
                return sensor;
            }
        }
        return null;
    }

    private static S1Rule findRule(S1Device s1, int index) {
        for (S1Rule rule : s1.rules) {
            if (rule.index == index) {
                return rule;
            }
        }
        return null;
    }

    private static A1Rule findA1Rule(A1Device a1, int index) {
        for (A1Rule rule : a1.rules) {
            if (rule.index == index) {
                return rule;
            }
        }
        return null;
    }

    private static byte[] readBlob(ByteBuffer in) {
        int length = in.getShort() & 0xffff;
        byte[] blob = new byte[length];
        in.get(blob);
        return blob;
    }

    private static int[] readInts(ByteBuffer in) {
        int count = in.getInt();
        if (count < 0 || count > in.remaining() / 4) {
            throw new BufferUnderflowException();
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.getInt();
        }
        return values;
    }

    private static byte[] message(int cmd, int status, byte[] payload) {
        int length = payload == null ? 0 : Math.min(payload.length, 0xffff);
        byte[] message = new byte[4 + length];
        message[0] = (byte) cmd;
        message[1] = (byte) status;
        message[2] = (byte) length;
        message[3] = (byte) (length >> 8);
        if (length > 0) {
            System.arraycopy(payload, 0, message, 4, length);
        }
        return message;
    }

    /** Little-endian writer for answer payloads. */
    private static class Out extends ByteArrayOutputStream {
        void putInt(int value) {
            for (int i = 0; i < 4; i++) {
                write(value >> (8 * i));
            }
        }

        void putLong(long value) {
            for (int i = 0; i < 8; i++) {
                write((int) (value >> (8 * i)));
            }
        }

        void putBlob(byte[] blob) {
            int length = blob == null ? 0 : Math.min(blob.length, 0xffff);
            write(length);
            write(length >> 8);
            if (length > 0) {
                write(blob, 0, length);
            }
        }
    }
}
