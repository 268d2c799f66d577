// Stand-in for the device SDK's device side, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.com.broadlink.sdk.data.controller.BLAPInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;

/**
 * The simulated devices on "this machine's LAN" and their state, loaded once from a JSON file:
 * the system property "smartplus.sdk.devices" names it; without it "stubs/sdk-devices.json"
 * relative to the working directory is used. The file's format is described at its top
 * ("_about"). All state lives in memory; nothing is written back to the file.
 */
final class SimLan {

    static final String TAG = "BLLet";
    static final String PID_A1 = "00000000000000000000000014270000";
    static final String PID_S1 = "00000000000000000000000022270000";

    /** One simulated device (a Wi-Fi device or a gateway's sub-device). */
    static final class Dev {
        final BLDNADevice info = new BLDNADevice();
        boolean online;
        /** An RF device reached through an RM: never on the LAN. */
        boolean rf;
        /** Waits for Wi-Fi config in AP mode (its own hot spot), not listening to smart config. */
        boolean apMode;
        boolean bound;
        String firmware = "1";
        /** Gateways: pid of the sub-devices they register from "extrainfo"; null otherwise. */
        String subPid;
        /** Gateways: dids of the paired sub-devices. */
        final List<String> subs = new ArrayList<String>();
        /** Gateways: dids of sub-devices in range but not paired. */
        final List<String> newSubs = new ArrayList<String>();
        boolean subScan;
        /** Gateways: the last sub-device registered from "extrainfo", as sdid + pid. */
        String lastRegistered;
        final Map<String, ArrayList<BLStdData.Value>> params = new LinkedHashMap<String, ArrayList<BLStdData.Value>>();
        boolean studying;
        String learned;
        int learnCount;
        /** RM hubs: the AC remote held up to its IR learning (code and the state it sends), null for an unknown one. */
        JSONObject remote;
        /** Smart plugs: draw of the plugged appliance when on (mW) and its daily use before the run (hours). */
        int load;
        int[] usage;
        /** Smart plugs: pwr changes as {time ms, pwr}, the first one when the data was loaded. */
        final List<long[]> pwrLog = new ArrayList<long[]>();
        /** A virtual device (its product's service has protocol 8): no hardware, kept by the SDK and the cloud. */
        boolean virtual;
    }

    static final Map<String, Dev> DEVICES = new LinkedHashMap<String, Dev>();
    /** pid -> {script version, ui version, profile JSON}. */
    static final Map<String, String[]> RESOURCES = new LinkedHashMap<String, String[]>();
    /** pid -> the initial interface values of a new virtual device of the product ("params" of its resources). */
    static final Map<String, JSONObject> VIRTUAL_PARAMS = new LinkedHashMap<String, JSONObject>();
    static final List<BLAPInfo> NETWORKS = new ArrayList<BLAPInfo>();
    static JSONArray sAccounts = new JSONArray();
    private static boolean sLoaded;

    private SimLan() {
    }

    static File dataFile() {
        return new File(System.getProperty("smartplus.sdk.devices", "stubs/sdk-devices.json"));
    }

    static synchronized void ensureLoaded() {
        if (sLoaded) {
            return;
        }
        sLoaded = true;
        File file = dataFile();
        JSONObject root;
        try {
            root = JSON.parseObject(readText(file), Feature.OrderedField);
        } catch (Exception e) {
            Log.w(TAG, "no simulated devices: cannot read " + file.getAbsolutePath(), e);
            return;
        }
        JSONArray devices = root.getJSONArray("devices");
        for (int i = 0; devices != null && i < devices.size(); i++) {
            JSONObject item = devices.getJSONObject(i);
            Dev dev = load(item, null);
            JSONArray subs = item.getJSONArray("subdevices");
            for (int j = 0; subs != null && j < subs.size(); j++) {
                JSONObject subItem = subs.getJSONObject(j);
                Dev sub = load(subItem, dev.info.getDid());
                (subItem.getBooleanValue("paired") ? dev.subs : dev.newSubs).add(sub.info.getDid());
            }
        }
        JSONObject resources = root.getJSONObject("resources");
        if (resources != null) {
            for (String pid : resources.keySet()) {
                JSONObject res = resources.getJSONObject(pid);
                RESOURCES.put(pid, new String[]{res.getString("script"), res.getString("ui"), res.getString("profile")});
                if (res.getJSONObject("params") != null) {
                    VIRTUAL_PARAMS.put(pid, res.getJSONObject("params"));
                }
            }
        }
        JSONArray networks = root.getJSONArray("networks");
        for (int i = 0; networks != null && i < networks.size(); i++) {
            JSONObject net = networks.getJSONObject(i);
            NETWORKS.add(new BLAPInfo(net.getString("ssid"), net.getIntValue("type"), net.getIntValue("rssi")));
        }
        if (root.getJSONArray("accounts") != null) {
            sAccounts = root.getJSONArray("accounts");
        }
    }

    private static Dev load(JSONObject item, String pDid) {
        Dev dev = new Dev();
        BLDNADevice info = dev.info;
        info.setDid(item.getString("did"));
        info.setMac(item.getString("mac"));
        info.setPid(item.getString("pid"));
        info.setType(item.getIntValue("type"));
        info.setName(item.getString("name"));
        info.setKey(item.getString("key"));
        info.setId(item.getIntValue("id"));
        info.setPassword(item.getLongValue("password"));
        info.setLock(item.getBooleanValue("lock"));
        info.setLanaddr(item.getString("lanaddr"));
        info.setRoomtype(item.getIntValue("roomtype"));
        info.setpDid(pDid);
        info.setState(1);
        dev.rf = item.getBooleanValue("rf");
        dev.apMode = item.getBooleanValue("apmode");
        dev.online = !dev.rf && (pDid != null || !item.containsKey("configured") || item.getBooleanValue("configured"));
        if (item.getString("firmware") != null) {
            dev.firmware = item.getString("firmware");
        }
        dev.subPid = item.getString("subpid");
        dev.remote = item.getJSONObject("remote");
        dev.load = item.getIntValue("load");
        JSONArray usage = item.getJSONArray("usage");
        dev.usage = usage == null ? new int[]{0, 0} : new int[]{usage.getIntValue(0), usage.getIntValue(1)};
        if (item.getString("script") != null || item.getString("ui") != null) {
            RESOURCES.put(info.getPid(), new String[]{item.getString("script"), item.getString("ui"), item.getString("profile")});
        }
        putParams(dev, item.getJSONObject("params"));
        ArrayList<BLStdData.Value> pwr = dev.params.get("pwr");
        dev.pwrLog.add(new long[]{System.currentTimeMillis(), pwr == null || pwr.isEmpty() ? 0 : ((Number) pwr.get(0).getVal()).longValue()});
        DEVICES.put(info.getDid(), dev);
        return dev;
    }

    /** Initial interface values: a scalar is one value, an array a list. */
    private static void putParams(Dev dev, JSONObject params) {
        if (params != null) {
            for (String name : params.keySet()) {
                Object value = params.get(name);
                ArrayList<BLStdData.Value> list = new ArrayList<BLStdData.Value>();
                if (value instanceof JSONArray) {
                    for (Object element : (JSONArray) value) {
                        list.add(new BLStdData.Value<Object>(list.size() + 1, plain(element)));
                    }
                } else {
                    list.add(new BLStdData.Value<Object>(1, plain(value)));
                }
                dev.params.put(name, list);
            }
        }
    }

    /**
     * A device the app hands to the SDK: when it is unknown here and its product is virtual (the
     * first service of the profile in its resources has protocol 8), it becomes a virtual device,
     * always reachable, starting with its product's initial values.
     */
    static synchronized void addVirtual(BLDNADevice device) {
        ensureLoaded();
        String[] res = RESOURCES.get(device.getPid());
        if (DEVICES.containsKey(device.getDid()) || res == null || res[2] == null) {
            return;
        }
        JSONArray srvs = JSON.parseObject(res[2]).getJSONArray("srvs");
        String[] service = srvs == null || srvs.isEmpty() ? new String[0] : srvs.getString(0).split("\\.");
        if (service.length < 2 || !service[1].equals("8")) {
            return;
        }
        Dev dev = new Dev();
        dev.info.setDid(device.getDid());
        dev.info.setPid(device.getPid());
        dev.info.setName(device.getName());
        dev.info.setState(1);
        dev.virtual = true;
        dev.online = true;
        putParams(dev, VIRTUAL_PARAMS.get(device.getPid()));
        DEVICES.put(dev.info.getDid(), dev);
        Log.i(TAG, "virtual device added: " + device.getName() + " " + device.getDid());
    }

    /** JSON numbers as Integer when they fit (callers cast values to int), else as they are. */
    static Object plain(Object value) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (number.doubleValue() == number.intValue()) {
                return number.intValue();
            }
            return number.doubleValue();
        }
        return value;
    }

    /** The device a request goes to: the sub-device sDid of gateway did, or did itself. */
    static synchronized Dev target(String did, String sDid) {
        ensureLoaded();
        Dev dev = did == null ? null : DEVICES.get(did);
        if (dev == null || sDid == null || sDid.isEmpty()) {
            return dev;
        }
        return dev.subs.contains(sDid) ? DEVICES.get(sDid) : null;
    }

    /** A Wi-Fi device is online once configured; a sub-device while its gateway is online and has it paired. */
    static synchronized boolean isOnline(Dev dev) {
        if (dev == null) {
            return false;
        }
        String pDid = dev.info.getpDid();
        if (pDid == null) {
            return dev.online;
        }
        Dev gateway = DEVICES.get(pDid);
        return gateway != null && gateway.online && gateway.subs.contains(dev.info.getDid());
    }

    /** The Wi-Fi devices currently on the LAN, as copies. */
    static synchronized List<BLDNADevice> onlineDevices() {
        ensureLoaded();
        List<BLDNADevice> list = new ArrayList<BLDNADevice>();
        for (Dev dev : DEVICES.values()) {
            if (dev.info.getpDid() == null && dev.online) {
                list.add(dev.info.copy());
            }
        }
        return list;
    }

    /**
     * Smart config reaches every Wi-Fi device waiting in smart config mode; AP config the first one
     * waiting in AP mode (the phone is on its hot spot). They join the network and the LAN.
     * Returns the first one configured, or null when none waits.
     */
    static synchronized Dev configureNext(boolean ap) {
        ensureLoaded();
        Dev first = null;
        for (Dev dev : DEVICES.values()) {
            if (dev.info.getpDid() == null && !dev.online && !dev.rf && dev.apMode == ap) {
                dev.online = true;
                dev.info.setNewconfig(true);
                Log.i(TAG, "simulated device configured: " + dev.info.getName() + " " + dev.info.getDid());
                if (first == null) {
                    first = dev;
                }
                if (ap) {
                    break;
                }
            }
        }
        return first;
    }

    /** Forgets every change: the devices are read again from the data file (as a fresh LAN between tests). */
    static synchronized void reset() {
        DEVICES.clear();
        RESOURCES.clear();
        NETWORKS.clear();
        sLoaded = false;
    }

    /** Registers a new sub-device of a gateway from an "extrainfo" command; answers sdid + pid. */
    static synchronized String registerSub(Dev gateway, String cmd) {
        String hex = cmd == null ? "" : cmd.replaceAll("[^0-9a-fA-F]", "").toLowerCase();
        StringBuilder sdid = new StringBuilder(hex.length() > 32 ? hex.substring(0, 32) : hex);
        while (sdid.length() < 32) {
            sdid.insert(0, '0');
        }
        Dev sub = DEVICES.get(sdid.toString());
        if (sub == null) {
            sub = new Dev();
            sub.info.setDid(sdid.toString());
            sub.info.setPid(gateway.subPid);
            sub.info.setName(gateway.info.getName() + " sub-device");
            sub.info.setpDid(gateway.info.getDid());
            sub.info.setState(1);
            DEVICES.put(sub.info.getDid(), sub);
            gateway.newSubs.add(sub.info.getDid());
        }
        gateway.lastRegistered = sub.info.getDid() + sub.info.getPid();
        return gateway.lastRegistered;
    }

    static String readText(File file) throws java.io.IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
