// Stand-in for the app's cloud service: the in-memory data behind CloudServer and the answer to
// each endpoint, in the shape of the app's result classes.
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Families (info, rooms, devices, sub-devices, modules, members, device authorities), the room
 * and authority catalogues, users' private data, uploaded pictures and firmware releases. Whatever the app posts is
 * kept as posted and returned by the later queries; a family is made with its control centre, which lists the family's
 * modules that it can switch as they come and go. Every change of a family gives it a new
 * version; a request carrying an older version is refused with -2014.
 */
public class CloudData {

    public static final String PIC_PATH = "/appfront/v1/pic/";

    public static final int ERR_FAMILY_NOT_EXIST = -2008;

    public static final int ERR_VERSION = -2014;

    /** The module type of a family's control centre. */
    static final int CONTROL_CENTRE = 4;

    private static final String FAMILY = "/appfront/v1/family/";

    private static final String LINKAGE = "/appfront/v1/linkage/";

    /** One decoded request. */
    static class Call {
        String path;
        JSONObject param;
        String userid;
        String familyid;
        byte[] picture;
        String pictureName;
        String baseUrl;
        Map<String, List<String>> headers;
    }

    /** A family with everything in it. */
    static class Family {
        JSONObject info = new JSONObject();
        String createuser;
        List<JSONObject> rooms = new ArrayList<JSONObject>();
        List<JSONObject> devices = new ArrayList<JSONObject>();
        List<JSONObject> subdevices = new ArrayList<JSONObject>();
        List<JSONObject> modules = new ArrayList<JSONObject>();
        /** user id to member type: 0 administrator, 1 member */
        Map<String, Integer> members = new LinkedHashMap<String, Integer>();
        /** did to the business codes of the authorities granted on it */
        Map<String, Set<String>> authorities = new HashMap<String, Set<String>>();
        /** linkage rules, as posted, each with its ruleid */
        List<JSONObject> linkages = new ArrayList<JSONObject>();
    }

    private static Set<String> sSwitchPids;

    private final Map<String, Family> mFamilies = new LinkedHashMap<String, Family>();

    private final List<JSONObject> mRoomCatalogue = new ArrayList<JSONObject>();

    private final List<JSONObject> mAuthorityCatalogue = new ArrayList<JSONObject>();

    private final Map<String, String> mPrivateData = new HashMap<String, String>();

    private final Map<String, byte[]> mPictures = new HashMap<String, byte[]>();

    private long mVersion;

    /** user id to the peak/valley electricity prices the user set */
    private final Map<String, JSONObject> mPeakInfo = new HashMap<String, JSONObject>();

    /** switch events reported by smart plugs: {mac without colons, "yyyy-MM-dd HH:mm:ss", task} */
    private final List<String[]> mSwitchEvents = new ArrayList<String[]>();

    private final List<JSONObject> mAppliances = new ArrayList<JSONObject>();

    /** device type to its firmware releases; "url" holds the path under this server */
    private final Map<Integer, List<JSONObject>> mFirmware = new HashMap<Integer, List<JSONObject>>();

    public CloudData() {
        addFirmware(10004, "30", "2026-11-02", "a1_30.bin", "Steadier humidity readings");
        addFirmware(10024, "41", "2026-10-15", "sp_41.bin", "Faster switching");
        addAuthority("alexa", "Amazon Alexa");
        addAuthority("google", "Google Assistant");
        String[] names = {"Living room", "Bedroom", "Kitchen", "Bathroom", "Study", "Dining room"};
        for (int i = 0; i < names.length; i++) {
            addRoomTemplate(i + 1, names[i]);
        }
        String[] appliances = {"Lamp", "Fan", "Heater", "Kettle", "TV", "Other"};
        for (String name : appliances) {
            JSONObject appliance = new JSONObject();
            appliance.put("name", name);
            appliance.put("icon", name.toLowerCase() + ".png");
            appliance.put("openicon", name.toLowerCase() + "_on.png");
            appliance.put("closeicon", name.toLowerCase() + "_off.png");
            // the module shortcut menu's actions: 0 switch, 1 anti-theft, 2 timer, 3 delay, 4 schedule, 5 cycle
            JSONArray actions = new JSONArray();
            String[] actionNames = {"Switch", "Anti-theft", "Timer", "Delay", "Schedule", "Cycle"};
            for (int type = 0; type < actionNames.length; type++) {
                JSONObject action = new JSONObject();
                action.put("name", actionNames[type]);
                action.put("type", type);
                action.put("order", type);
                actions.add(action);
            }
            appliance.put("actions", actions);
            mAppliances.add(appliance);
        }
    }

    synchronized void addSwitchEvent(String mac, long time, int pwr) {
        String plain = mac == null ? "" : mac.replace(":", "").toLowerCase();
        mSwitchEvents.add(new String[]{plain,
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(time)),
                String.valueOf(pwr)});
    }

    /** Adds a room template; the first three are the rooms of a new default family. */
    public synchronized void addRoomTemplate(int type, String name) {
        JSONObject room = new JSONObject();
        room.put("type", type);
        room.put("name", name);
        room.put("icon", "");
        mRoomCatalogue.add(room);
    }

    /** Publishes a firmware release of a device type, its image at /firmware/fileName. */
    public synchronized void addFirmware(int devtype, String version, String date, String fileName, String changelog) {
        JSONObject release = new JSONObject();
        release.put("version", version);
        release.put("date", date);
        release.put("url", "/firmware/" + fileName);
        JSONObject log = new JSONObject();
        log.put("cn", changelog);
        log.put("en", changelog);
        release.put("changelog", log);
        if (!mFirmware.containsKey(devtype)) {
            mFirmware.put(devtype, new ArrayList<JSONObject>());
        }
        mFirmware.get(devtype).add(release);
    }

    /** Adds an authority that can be granted on devices. */
    private synchronized void addAuthority(String bizcode, String authname) {
        JSONObject authority = new JSONObject();
        authority.put("bizcode", bizcode);
        authority.put("authname", authname);
        mAuthorityCatalogue.add(authority);
    }

    /** Puts a device (fields as the app posts them in "devinfo") into a family's first room; false without the family. */
    public synchronized boolean addDevice(String familyid, JSONObject device) {
        Family family = mFamilies.get(familyid);
        if (family == null) {
            return false;
        }
        if (!device.containsKey("roomid") && !family.rooms.isEmpty()) {
            device.put("roomid", family.rooms.get(0).getString("roomid"));
        }
        saveDevice(family.devices, device, family);
        changed(family);
        return true;
    }

    /** Saves a module as the app posts "module/add" (moduleinfo, devinfo, subdevinfo) into a family; its id, or null without the family. */
    public synchronized String addModule(String familyid, JSONObject posted) {
        Family family = mFamilies.get(familyid);
        if (family == null) {
            return null;
        }
        String moduleid = saveModule(family, posted).getString("moduleid");
        changed(family);
        return moduleid;
    }

    /** A family of the user's own (familylimit 0 open, 1 by invitation, 2 locked), e.g. a neighbour's; its id. */
    public synchronized String addFamily(String userid, String name, int familylimit) {
        Call c = new Call();
        c.param = new JSONObject();
        c.param.put("name", name);
        c.param.put("familylimit", familylimit);
        return createFamily(c, userid, true).getString("familyid");
    }

    /** Makes the user an ordinary member of the family. */
    public synchronized void addMember(String familyid, String userid) {
        mFamilies.get(familyid).members.put(userid, 1);
    }

    /** The user ids of the family's members. */
    public synchronized Set<String> getMembers(String familyid) {
        return new LinkedHashSet<String>(mFamilies.get(familyid).members.keySet());
    }

    /** The business codes of the authorities granted on a device of the family. */
    public synchronized Set<String> getAuthorities(String familyid, String did) {
        Set<String> codes = mFamilies.get(familyid).authorities.get(did);
        return codes == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(codes);
    }

    /** The family as the detail query returns it, or null. */
    public synchronized JSONObject getFamilyData(String familyid) {
        Family family = mFamilies.get(familyid);
        return family == null ? null : familyData(family);
    }

    /** The family's linkage rules as the query returns them, or null. */
    public synchronized JSONArray getLinkages(String familyid) {
        Family family = mFamilies.get(familyid);
        return family == null ? null : new JSONArray(new ArrayList<Object>(family.linkages));
    }

    /**
     * Adds a module with its device to a family, as another phone of the family would (the
     * "moduleinfo" and "devinfo" of a module/add request); returns the module id.
     */
    public synchronized String addModule(String familyid, JSONObject moduleinfo, JSONObject devinfo) {
        Family family = mFamilies.get(familyid);
        JSONObject p = new JSONObject();
        p.put("moduleinfo", moduleinfo);
        p.put("devinfo", devinfo);
        String moduleid = saveModule(family, p).getString("moduleid");
        changed(family);
        return moduleid;
    }

    /** The electricity prices the user last set, or null. */
    public synchronized JSONObject getPeakInfo(String userid) {
        return mPeakInfo.get(userid);
    }

    public synchronized byte[] getPicture(String name) {
        return mPictures.get(name);
    }

    static JSONObject ok() {
        JSONObject reply = new JSONObject();
        reply.put("error", 0);
        reply.put("msg", "ok");
        return reply;
    }

    static JSONObject error(int code, String msg) {
        JSONObject reply = new JSONObject();
        reply.put("error", code);
        reply.put("msg", msg);
        return reply;
    }

    /** Answers one request, or null for an unknown path. */
    synchronized JSONObject call(Call c) {
        String path = c.path;
        JSONObject p = c.param;
        String userid = p.getString("userid") != null ? p.getString("userid") : c.userid;
        if (path.equals("/appfront/v1/pic/add")) {
            return addPicture(c);
        } else if (path.equals("/appfront/v1/userdata/get")) {
            JSONObject reply = ok();
            reply.put("data", mPrivateData.get(privateKey(userid, familyId(c), p.getString("key"))));
            return reply;
        } else if (path.equals("/appfront/v1/userdata/set")) {
            mPrivateData.put(privateKey(userid, familyId(c), p.getString("key")), p.getString("data"));
            return ok();
        } else if (path.equals("/appfront/v1/peak/set")) {
            JSONObject info = new JSONObject(p);
            info.put("userid", userid);
            mPeakInfo.put(userid, info);
            return ok();
        } else if (path.equals("/appfront/v1/peak/query")) {
            JSONObject reply = ok();
            reply.put("electricpriinfo", mPeakInfo.get(userid));
            return reply;
        } else if (path.equals("/appmanager/v1/sp/appliancelist")) {
            JSONObject show = new JSONObject();
            show.put("pid", p.getString("pid"));
            show.put("smallicon", CloudImages.ICON_PATH + "sp_small.png");
            show.put("bigicon", CloudImages.ICON_PATH + "sp_big.png");
            JSONArray appliances = new JSONArray();
            for (JSONObject appliance : mAppliances) { // the app shows these icons at the address as given
                JSONObject shown = (JSONObject) appliance.clone();
                for (String icon : new String[]{"icon", "openicon", "closeicon"}) {
                    shown.put(icon, c.baseUrl + CloudImages.ICON_PATH + appliance.getString(icon));
                }
                appliances.add(shown);
            }
            JSONObject reply = ok();
            reply.put("smartplugappshowinfo", show);
            reply.put("smartplugapplianceinfo", appliances);
            return reply;
        } else if (path.equals("/appfront/v1/firmware/versionlist")) {
            JSONArray versions = new JSONArray();
            List<JSONObject> releases = mFirmware.get(p.getIntValue("devtype"));
            for (int i = 0; releases != null && i < releases.size(); i++) {
                JSONObject release = (JSONObject) releases.get(i).clone();
                release.put("url", c.baseUrl + release.getString("url"));
                versions.add(release);
            }
            JSONObject reply = ok();
            reply.put("versions", versions);
            return reply;
        } else if (path.equals("/spmini/history/status")) {
            return switchHistory(c);
        } else if (path.startsWith(LINKAGE)) {
            return linkage(path.substring(LINKAGE.length()), mFamilies.get(familyId(c)), p);
        } else if (!path.startsWith(FAMILY)) {
            return null;
        }
        String op = path.substring(FAMILY.length());
        // calls that do not need an existing family
        if (op.equals("add") || op.equals("adddefault")) {
            return createFamily(c, userid, op.equals("adddefault"));
        } else if (op.equals("versionlist")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Family> entry : mFamilies.entrySet()) {
                if (entry.getValue().members.containsKey(userid)) {
                    JSONObject item = new JSONObject();
                    item.put("id", entry.getKey());
                    item.put("version", entry.getValue().info.getString("version"));
                    list.add(item);
                }
            }
            JSONObject reply = ok();
            reply.put("familyinfo", list);
            return reply;
        } else if (op.equals("detail")) {
            JSONArray list = new JSONArray();
            JSONArray ids = p.getJSONArray("familyid");
            if (ids != null) {
                for (int i = 0; i < ids.size(); i++) {
                    Family family = mFamilies.get(ids.getString(i));
                    if (family != null) {
                        list.add(familyData(family));
                    }
                }
            }
            JSONObject reply = ok();
            reply.put("familyallinfo", list);
            return reply;
        } else if (op.equals("bydevice")) {
            return familiesByDevice(p.getJSONArray("dids"));
        } else if (op.equals("destroyall")) {
            Iterator<Family> it = mFamilies.values().iterator();
            while (it.hasNext()) {
                Family family = it.next();
                family.members.remove(userid);
                if (userid != null && userid.equals(family.createuser)) {
                    it.remove();
                }
            }
            return ok();
        } else if (op.equals("qrcode") || op.equals("joinbyqr")) {
            Family family = mFamilies.get(p.getString("qrcode"));
            if (family == null) {
                return error(ERR_FAMILY_NOT_EXIST, "family not exist");
            }
            JSONObject reply = ok();
            reply.put("familyid", family.info.getString("familyid"));
            if (op.equals("qrcode")) {
                reply.put("familyname", family.info.getString("name"));
                reply.put("icon", family.info.getString("icon"));
                reply.put("createuser", family.createuser);
            } else if (!family.members.containsKey(userid)) {
                family.members.put(userid, 1);
            }
            return reply;
        } else if (op.equals("device/configlist")) {
            // which of the given devices and sub-devices already belong to a family
            JSONArray asked = new JSONArray();
            if (p.getJSONArray("dids") != null) {
                asked.addAll(p.getJSONArray("dids"));
            }
            if (p.getJSONArray("sdids") != null) {
                asked.addAll(p.getJSONArray("sdids"));
            }
            JSONArray configured = new JSONArray();
            for (Family family : mFamilies.values()) {
                for (JSONObject device : allDevices(family)) {
                    if (asked.contains(deviceId(device)) && !configured.contains(deviceId(device))) {
                        configured.add(deviceId(device));
                    }
                }
            }
            JSONObject reply = ok();
            reply.put("configdev", configured);
            return reply;
        } else if (op.equals("room/list")) {
            JSONObject reply = ok();
            reply.put("defineroom", new JSONArray(new ArrayList<Object>(mRoomCatalogue)));
            return reply;
        } else if (op.equals("auth/list")) {
            JSONObject reply = ok();
            reply.put("result", new JSONArray(new ArrayList<Object>(mAuthorityCatalogue)));
            return reply;
        }

        // calls on one family
        Family family = mFamilies.get(familyId(c));
        if (family == null) {
            return error(ERR_FAMILY_NOT_EXIST, "family not exist");
        }
        String sentVersion = p.getString("version");
        if (sentVersion != null && sentVersion.length() > 0 && !sentVersion.equals(family.info.getString("version"))) {
            return error(ERR_VERSION, "family version changed");
        }
        if (op.equals("version")) {
            return withVersion(family);
        } else if (op.equals("edit")) {
            JSONObject info = new JSONObject(p);
            info.remove("userid");
            info.remove("version");
            info.remove("familyid");
            family.info.putAll(info);
            return changed(family);
        } else if (op.equals("icon")) {
            if (c.picture != null) {
                family.info.put("icon", storePicture(c));
            }
            JSONObject reply = changed(family);
            reply.put("iconpath", family.info.getString("icon"));
            return reply;
        } else if (op.equals("quit")) {
            family.members.remove(userid);
            return ok();
        } else if (op.equals("delete")) {
            mFamilies.remove(family.info.getString("familyid"));
            return ok();
        } else if (op.equals("joinpublic")) {
            if (!family.members.containsKey(userid)) {
                family.members.put(userid, 1);
            }
            return ok();
        } else if (op.equals("member/list")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> member : family.members.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("userid", member.getKey());
                item.put("type", member.getValue());
                list.add(item);
            }
            JSONObject reply = ok();
            reply.put("familymember", list);
            return reply;
        } else if (op.equals("member/delete")) {
            JSONArray list = p.getJSONArray("familymember");
            for (int i = 0; list != null && i < list.size(); i++) {
                family.members.remove(list.getString(i));
            }
            return ok();
        } else if (op.equals("room/edit")) {
            return editRooms(family, p.getJSONArray("manageinfo"));
        } else if (op.equals("module/add") || op.equals("module/edit") || op.equals("module/editnew")
                || op.equals("module/editinfoandroom")) {
            JSONObject module = saveModule(family, p);
            JSONObject reply = changed(family);
            reply.put("moduleid", module.getString("moduleid"));
            return reply;
        } else if (op.equals("module/addlist")) {
            JSONArray ids = new JSONArray();
            JSONArray list = p.getJSONArray("modulelist");
            for (int i = 0; list != null && i < list.size(); i++) {
                JSONObject module = saveModule(family, list.getJSONObject(i));
                JSONObject item = new JSONObject();
                item.put("moduleid", module.getString("moduleid"));
                item.put("name", module.getString("name"));
                ids.add(item);
            }
            JSONObject data = new JSONObject();
            data.put("version", changed(family).getString("version"));
            data.put("modulelist", ids);
            JSONObject reply = ok();
            reply.put("data", data);
            return reply;
        } else if (op.startsWith("module/")) {
            return editModule(family, op.substring("module/".length()), p);
        } else if (op.equals("device/delete")) {
            deleteDevice(family, p.getString("did"));
            return changed(family);
        } else if (op.equals("device/move")) {
            for (JSONObject device : allDevices(family)) {
                if (p.getString("did") != null && p.getString("did").equals(deviceId(device))) {
                    device.put("roomid", p.getString("roomid"));
                }
            }
            return changed(family);
        } else if (op.startsWith("auth/")) {
            return authority(family, op.substring("auth/".length()), p);
        }
        return null;
    }

    /** The switch events of a plug (header or query "mac") between "timestart" and "timeend" (yyyy-MM-dd/HH:mm:ss). */
    private JSONObject switchHistory(Call c) {
        String mac = field(c, "mac");
        String start = field(c, "timestart");
        String end = field(c, "timeend");
        JSONArray list = new JSONArray();
        for (String[] event : mSwitchEvents) {
            String time = event[1].replace(' ', '/');
            if (event[0].equalsIgnoreCase(mac) && (start == null || time.compareTo(start) >= 0)
                    && (end == null || time.compareTo(end) <= 0)) {
                JSONObject item = new JSONObject();
                item.put("time", event[1]);
                item.put("task", event[2]);
                list.add(item);
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("code", 200);
        reply.put("msg", "ok");
        reply.put("list", list);
        return reply;
    }

    private static String field(Call c, String name) {
        if (c.param.getString(name) != null) {
            return c.param.getString(name);
        }
        List<String> values = c.headers == null ? null : c.headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private JSONObject createFamily(Call c, String userid, boolean withRooms) {
        Family family = new Family();
        String familyid = newId();
        family.info.putAll(c.param);
        family.info.remove("userid");
        family.info.put("familyid", familyid);
        family.createuser = userid;
        family.members.put(userid, 0);
        if (c.picture != null) {
            family.info.put("icon", storePicture(c));
        }
        if (withRooms) {
            for (int i = 0; i < 3 && i < mRoomCatalogue.size(); i++) {
                JSONObject room = new JSONObject();
                room.put("roomid", newId());
                room.put("familyid", familyid);
                room.put("name", mRoomCatalogue.get(i).getString("name"));
                room.put("type", mRoomCatalogue.get(i).getIntValue("type"));
                room.put("order", i);
                family.rooms.add(room);
            }
        }
        JSONObject centre = new JSONObject(); // every family has its control centre, in no room
        centre.put("moduleid", newId());
        centre.put("familyid", familyid);
        centre.put("name", "Control center");
        centre.put("moduletype", CONTROL_CENTRE);
        family.modules.add(centre);
        mFamilies.put(familyid, family);
        JSONObject reply = changed(family);
        reply.put("familyid", familyid);
        reply.put("iconpath", family.info.getString("icon"));
        reply.put("roominfo", new JSONArray(new ArrayList<Object>(family.rooms)));
        return reply;
    }

    private JSONObject familyData(Family family) {
        JSONObject data = new JSONObject();
        data.put("familyinfo", family.info);
        data.put("createuser", family.createuser);
        data.put("roominfo", new JSONArray(new ArrayList<Object>(family.rooms)));
        data.put("devinfo", new JSONArray(new ArrayList<Object>(family.devices)));
        data.put("subdevinfo", new JSONArray(new ArrayList<Object>(family.subdevices)));
        JSONArray modules = new JSONArray();
        for (JSONObject module : family.modules) {
            modules.add(module.getIntValue("moduletype") == CONTROL_CENTRE ? controlCentre(family, module) : module);
        }
        data.put("moduleinfo", modules);
        return data;
    }

    /**
     * The control centre with one entry for each device module it switches (types 1 and 3 of a device that has a power
     * switch, touch switches 15-17), the module named in the entry's content.
     */
    private static JSONObject controlCentre(Family family, JSONObject centre) {
        JSONArray entries = new JSONArray();
        for (JSONObject module : family.modules) {
            JSONArray devs = module.getJSONArray("moduledev");
            int type = module.getIntValue("moduletype");
            if (devs != null && !devs.isEmpty() && (((type == 1 || type == 3) && switchable(family, devs.getJSONObject(0)))
                    || (type >= 15 && type <= 17))) {
                JSONObject entry = new JSONObject();
                entry.put("did", devs.getJSONObject(0).getString("did"));
                entry.put("sdid", devs.getJSONObject(0).getString("sdid"));
                entry.put("order", entries.size());
                JSONObject content = new JSONObject();
                content.put("moduleId", module.getString("moduleid"));
                entry.put("content", content.toJSONString());
                entries.add(entry);
            }
        }
        JSONObject shown = (JSONObject) centre.clone();
        shown.put("moduledev", entries);
        return shown;
    }

    /** Whether the module's device is of a product whose profile has the power switch ("pwr"). */
    private static boolean switchable(Family family, JSONObject moduleDev) {
        for (JSONObject device : allDevices(family)) {
            if (deviceId(device).equals(deviceId(moduleDev))) {
                return switchPids().contains(device.getString("pid"));
            }
        }
        return false;
    }

    /**
     * The products with a power switch: those whose profile (as the products' data file of the device SDK holds them,
     * the system property smartplus.sdk.devices or stubs/sdk-devices.json) has "pwr" among its first suid's interfaces.
     */
    private static synchronized Set<String> switchPids() {
        if (sSwitchPids == null) {
            sSwitchPids = new HashSet<String>();
            JSONObject root;
            try {
                root = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("smartplus.sdk.devices",
                        "stubs/sdk-devices.json"))), "UTF-8"));
            } catch (IOException e) {
                return sSwitchPids;
            }
            JSONArray devices = root.getJSONArray("devices");
            for (int i = 0; devices != null && i < devices.size(); i++) {
                addIfSwitch(devices.getJSONObject(i).getString("pid"), devices.getJSONObject(i));
                JSONArray subs = devices.getJSONObject(i).getJSONArray("subdevices");
                for (int j = 0; subs != null && j < subs.size(); j++) {
                    addIfSwitch(subs.getJSONObject(j).getString("pid"), subs.getJSONObject(j));
                }
            }
            JSONObject resources = root.getJSONObject("resources");
            for (String pid : resources == null ? new HashSet<String>() : resources.keySet()) {
                addIfSwitch(pid, resources.getJSONObject(pid));
            }
        }
        return sSwitchPids;
    }

    private static void addIfSwitch(String pid, JSONObject product) {
        JSONObject profile = product.getString("profile") == null ? null : JSON.parseObject(product.getString("profile"));
        JSONArray suids = profile == null ? null : profile.getJSONArray("suids");
        if (suids != null && !suids.isEmpty() && suids.getJSONObject(0).getJSONObject("intfs") != null
                && suids.getJSONObject(0).getJSONObject("intfs").containsKey("pwr")) {
            sSwitchPids.add(pid);
        }
    }

    private JSONObject familiesByDevice(JSONArray dids) {
        JSONArray list = new JSONArray();
        for (Family family : mFamilies.values()) {
            boolean found = false;
            for (JSONObject device : allDevices(family)) {
                if (dids != null && dids.contains(deviceId(device))) {
                    found = true;
                }
            }
            if (found) {
                JSONObject item = new JSONObject();
                item.put("familyid", family.info.getString("familyid"));
                item.put("userid", family.createuser);
                item.put("familylimit", family.info.getIntValue("familylimit"));
                item.put("name", family.info.getString("name"));
                item.put("icon", family.info.getString("icon"));
                list.add(item);
            }
        }
        JSONObject reply = ok();
        reply.put("familylist", list);
        return reply;
    }

    private JSONObject editRooms(Family family, JSONArray changes) {
        JSONArray added = new JSONArray();
        for (int i = 0; changes != null && i < changes.size(); i++) {
            JSONObject change = changes.getJSONObject(i);
            String action = change.getString("action");
            JSONObject room = new JSONObject(change);
            room.remove("action");
            room.put("familyid", family.info.getString("familyid"));
            if ("add".equals(action)) {
                room.put("roomid", newId());
                family.rooms.add(room);
                added.add(room);
            } else {
                JSONObject old = find(family.rooms, "roomid", change.getString("roomid"));
                if (old != null && "del".equals(action)) {
                    family.rooms.remove(old);
                } else if (old != null) {
                    old.putAll(room);
                }
            }
        }
        JSONObject reply = changed(family);
        reply.put("addroom", added);
        return reply;
    }

    /** Adds or updates the module of the parameter with its device and sub-device. */
    private JSONObject saveModule(Family family, JSONObject p) {
        saveDevice(family.devices, p.getJSONObject("devinfo"), family);
        saveDevice(family.subdevices, p.getJSONObject("subdevinfo"), family);
        JSONObject posted = p.getJSONObject("moduleinfo");
        if (posted == null) {
            posted = new JSONObject();
        }
        JSONObject module = find(family.modules, "moduleid", posted.getString("moduleid"));
        if (module == null) {
            module = new JSONObject();
            module.put("moduleid", newId());
            family.modules.add(module);
        }
        String moduleid = module.getString("moduleid");
        module.putAll(posted);
        module.put("moduleid", moduleid);
        module.put("familyid", family.info.getString("familyid"));
        int movetype = p.getIntValue("movetype");
        if (movetype == 1) {
            module.put("roomid", p.getString("newroomid"));
        } else if (movetype == 2) {
            module.put("roomid", "");
        }
        return module;
    }

    private void saveDevice(List<JSONObject> list, JSONObject device, Family family) {
        if (device == null || deviceId(device) == null) {
            return;
        }
        JSONObject old = null;
        for (JSONObject item : list) {
            if (deviceId(device).equals(deviceId(item))) {
                old = item;
            }
        }
        if (old == null) {
            old = new JSONObject();
            list.add(old);
        }
        old.putAll(device);
        old.put("familyid", family.info.getString("familyid"));
    }

    private JSONObject editModule(Family family, String op, JSONObject p) {
        JSONObject module = find(family.modules, "moduleid", p.getString("moduleid"));
        if (op.equals("order")) {
            JSONArray orders = p.getJSONArray("moduleorder");
            for (int i = 0; orders != null && i < orders.size(); i++) {
                JSONObject item = orders.getJSONObject(i);
                JSONObject target = find(family.modules, "moduleid", item.getString("moduleid"));
                if (target != null) {
                    target.put("order", item.getIntValue("order"));
                }
            }
            return changed(family);
        }
        if (module == null) {
            return error(-1, "module not exist");
        }
        if (op.equals("delete")) {
            family.modules.remove(module);
        } else if (op.equals("editname")) {
            module.put("name", p.getString("newname"));
        } else if (op.equals("editroom")) {
            module.put("roomid", p.getString("roomid"));
        } else if (op.equals("flag")) {
            module.put("flag", p.getIntValue("newflag"));
        } else if (op.equals("relation")) {
            JSONArray devs = module.getJSONArray("moduledev");
            if (devs == null || devs.isEmpty()) {
                devs = new JSONArray();
                devs.add(new JSONObject());
                module.put("moduledev", devs);
            }
            for (int i = 0; i < devs.size(); i++) {
                devs.getJSONObject(i).put("did", p.getString("newdid"));
                devs.getJSONObject(i).put("sdid", p.getString("newsdid"));
            }
            if (p.getString("newroom") != null) {
                module.put("roomid", p.getString("newroom"));
            }
        } else {
            return null;
        }
        JSONObject reply = changed(family);
        reply.put("moduleid", module.getString("moduleid"));
        return reply;
    }

    /** Removes the device, its sub-devices and its place in modules; emptied modules go too. */
    private void deleteDevice(Family family, String did) {
        if (did == null) {
            return;
        }
        Iterator<JSONObject> it = family.devices.iterator();
        while (it.hasNext()) {
            if (did.equals(deviceId(it.next()))) {
                it.remove();
            }
        }
        it = family.subdevices.iterator();
        while (it.hasNext()) {
            JSONObject sub = it.next();
            if (did.equals(sub.getString("did")) || did.equals(sub.getString("sdid"))) {
                it.remove();
            }
        }
        it = family.modules.iterator();
        while (it.hasNext()) {
            JSONArray devs = it.next().getJSONArray("moduledev");
            if (devs == null || devs.isEmpty()) {
                continue;
            }
            Iterator<Object> devIt = devs.iterator();
            while (devIt.hasNext()) {
                JSONObject dev = (JSONObject) devIt.next();
                if (did.equals(dev.getString("did")) || did.equals(dev.getString("sdid"))) {
                    devIt.remove();
                }
            }
            if (devs.isEmpty()) {
                it.remove();
            }
        }
        family.authorities.remove(did);
    }

    private JSONObject authority(Family family, String op, JSONObject p) {
        JSONObject reply = ok();
        JSONArray result = new JSONArray();
        if (op.equals("devauthlist")) {
            Set<String> codes = family.authorities.get(p.getString("did"));
            for (JSONObject authority : mAuthorityCatalogue) {
                if (codes != null && codes.contains(authority.getString("bizcode"))) {
                    result.add(authority);
                }
            }
        } else if (op.equals("updatedevauthlist")) {
            JSONArray codes = p.getJSONArray("bizcodelist");
            Set<String> set = new LinkedHashSet<String>();
            for (int i = 0; codes != null && i < codes.size(); i++) {
                set.add(codes.getString(i));
            }
            family.authorities.put(p.getString("did"), set);
            return reply;
        } else if (op.equals("devlistbyauth")) {
            for (Map.Entry<String, Set<String>> entry : family.authorities.entrySet()) {
                if (entry.getValue().contains(p.getString("bizcode"))) {
                    result.add(entry.getKey());
                }
            }
        } else if (op.equals("updatedevlistbyauth")) {
            String bizcode = p.getString("bizcode");
            JSONArray dids = p.getJSONArray("didlist");
            for (Set<String> codes : family.authorities.values()) {
                codes.remove(bizcode);
            }
            for (int i = 0; dids != null && i < dids.size(); i++) {
                Set<String> codes = family.authorities.get(dids.getString(i));
                if (codes == null) {
                    codes = new LinkedHashSet<String>();
                    family.authorities.put(dids.getString(i), codes);
                }
                codes.add(bizcode);
            }
            return reply;
        } else if (op.equals("authorizeddevlist")) {
            for (JSONObject device : allDevices(family)) {
                result.add(deviceId(device));
            }
        } else {
            return null;
        }
        reply.put("result", result);
        return reply;
    }

    private JSONObject addPicture(Call c) {
        if (c.picture == null) {
            return error(-1, "no picture");
        }
        JSONObject reply = ok();
        reply.put("picpath", storePicture(c));
        return reply;
    }

    private String storePicture(Call c) {
        String name = newId();
        if (c.pictureName != null && c.pictureName.lastIndexOf('.') > 0) {
            name += c.pictureName.substring(c.pictureName.lastIndexOf('.'));
        }
        mPictures.put(name, c.picture);
        return c.baseUrl + PIC_PATH + name;
    }

    /** Gives the family a new version and returns a success reply carrying it. */
    private JSONObject changed(Family family) {
        family.info.put("version", String.valueOf(++mVersion));
        return withVersion(family);
    }

    private JSONObject withVersion(Family family) {
        return withVersion(ok(), family);
    }

    private JSONObject withVersion(JSONObject reply, Family family) {
        reply.put("version", family.info.getString("version"));
        return reply;
    }

    private static List<JSONObject> allDevices(Family family) {
        List<JSONObject> list = new ArrayList<JSONObject>(family.devices);
        list.addAll(family.subdevices);
        return list;
    }

    /** A sub-device is known by its sdid, a device by its did. */
    private static String deviceId(JSONObject device) {
        String sdid = device.getString("sdid");
        return sdid != null && sdid.length() > 0 ? sdid : device.getString("did");
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JSONObject item : list) {
            if (value.equals(item.getString(key))) {
                return item;
            }
        }
        return null;
    }

    /** Linkage rules: add (a new ruleid), update, delete (by ruleid) and query of the family's list. */
    private static JSONObject linkage(String op, Family family, JSONObject p) {
        if (family == null) {
            return error(ERR_FAMILY_NOT_EXIST, "family not exist");
        }
        JSONObject rule = find(family.linkages, "ruleid", p.getString("ruleid"));
        JSONObject reply = ok();
        if (op.equals("add")) {
            rule = new JSONObject(p);
            rule.put("ruleid", newId());
            family.linkages.add(rule);
            reply.put("ruleid", rule.getString("ruleid"));
        } else if (op.equals("update") || op.equals("delete")) {
            if (rule == null) {
                return error(-1, "linkage not exist");
            }
            family.linkages.remove(rule);
            if (op.equals("update")) {
                family.linkages.add(new JSONObject(p));
                reply.put("ruleid", rule.getString("ruleid"));
            }
        } else if (op.equals("query")) {
            reply.put("linkages", new JSONArray(new ArrayList<Object>(family.linkages)));
        } else {
            return null;
        }
        return reply;
    }

    private static String familyId(Call c) {
        String id = c.param.getString("familyid");
        return id != null && !(c.param.get("familyid") instanceof JSONArray) ? id : c.familyid;
    }

    private static String privateKey(String userid, String familyid, String key) {
        return userid + "|" + familyid + "|" + key;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
