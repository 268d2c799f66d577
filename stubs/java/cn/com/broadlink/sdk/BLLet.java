// Stand-in for the device SDK's entry point, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLGetAPListResult;
import cn.com.broadlink.sdk.interfaces.controller.BLDeviceScanListener;
import cn.com.broadlink.sdk.param.controller.BLConfigParam;
import cn.com.broadlink.sdk.param.controller.BLDeviceConfigParam;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.broadlink.sdk.result.account.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.sdk.result.account.BLModifyUserIconResult;
import cn.com.broadlink.sdk.result.controller.BLDeviceTimeResult;
import cn.com.broadlink.sdk.result.controller.BLDownloadScriptResult;
import cn.com.broadlink.sdk.result.controller.BLDownloadUIResult;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;
import cn.com.broadlink.sdk.result.controller.BLPairResult;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLProfileStringResult;
import cn.com.broadlink.sdk.result.controller.BLQueryResoureVersionResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevAddResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

/**
 * The SDK entry point. Devices are simulated (see SimLan for the data file: system property
 * "smartplus.sdk.devices", default "stubs/sdk-devices.json" under the working directory);
 * scripts and UIs live under the init context's files dir in "let/script" and "let/ui".
 * The licence is kept as given; it is not checked or decoded.
 */
public final class BLLet {

    static volatile boolean sDebug;
    static Context sContext;
    private static String sLicense;
    private static String sChannel;
    private static BLConfigParam sConfig = new BLConfigParam();

    private BLLet() {
    }

    public static void init(Context context, String license, String channel, BLConfigParam configParam) {
        sContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sLicense = license;
        sChannel = channel;
        if (configParam != null) {
            sConfig = configParam;
        }
        SimLan.ensureLoaded();
        Log.i(SimLan.TAG, "SDK stand-in started, channel " + sChannel + ", devices from " + SimLan.dataFile().getAbsolutePath());
    }

    /** The licence id; the stand-in does not decode licences, so it is the licence text as given. */
    public static String getLicenseId() {
        return sLicense;
    }

    /** The SDK's own folder: "let" under the init context's files dir (the temp dir before init). */
    static File root() {
        File base = sContext != null ? sContext.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "let");
    }

    public static final class DebugLog {

        public static void on() {
            sDebug = true;
        }

        public static void off() {
            sDebug = false;
        }
    }

    public static final class Controller {

        private static final Map<String, BLDNADevice> ADDED = new LinkedHashMap<String, BLDNADevice>();
        private static volatile BLDeviceScanListener sScanListener;
        private static Timer sProbeTimer;
        private static volatile boolean sConfigCancelled;

        /** Reports the devices on the LAN to the scan listener every interval ms, on a background thread. */
        public static synchronized void startProbe(int interval) {
            SimLan.ensureLoaded();
            if (sProbeTimer != null) {
                sProbeTimer.cancel();
            }
            sProbeTimer = new Timer("BLLet-probe", true);
            sProbeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    probeOnce();
                }
            }, 0, Math.max(interval, 100));
        }

        /** One probe round: each device on the LAN goes to the listener; shouldAdd decides whether it is added. */
        static void probeOnce() {
            BLDeviceScanListener listener = sScanListener;
            if (listener == null) {
                return;
            }
            for (BLDNADevice device : SimLan.onlineDevices()) {
                if (listener.shouldAdd(device)) {
                    addDevice(device);
                }
                listener.onDeviceUpdate(device, true);
            }
        }

        public static void setOnDeviceScanListener(BLDeviceScanListener listener) {
            sScanListener = listener;
        }

        public static synchronized void finish() {
            if (sProbeTimer != null) {
                sProbeTimer.cancel();
                sProbeTimer = null;
            }
            sScanListener = null;
        }

        public static synchronized void addDevice(BLDNADevice device) {
            if (device != null && device.getDid() != null) {
                ADDED.put(device.getDid(), device.copy());
                SimLan.addVirtual(device);
            }
        }

        public static synchronized void addDevice(List<BLDNADevice> devices) {
            for (BLDNADevice device : devices) {
                addDevice(device);
            }
        }

        public static synchronized void removeDevice(String did) {
            ADDED.remove(did);
        }

        public static synchronized void removeAllDevice() {
            ADDED.clear();
        }

        /** 1 online on the LAN, 3 offline or unknown. */
        public static int queryDeviceState(String did) {
            SimLan.Dev dev = SimLan.target(did, null);
            return SimLan.isOnline(dev) ? 1 : 3;
        }

        /** Hands back the device's control id and key. */
        public static BLPairResult pair(BLDNADevice device) {
            BLPairResult result = new BLPairResult();
            SimLan.Dev dev = device == null ? null : SimLan.target(device.getDid(), null);
            if (SimControl.check(dev, result)) {
                synchronized (SimLan.class) {
                    dev.info.setNewconfig(false);
                    result.setId(dev.info.getId());
                    result.setKey(dev.info.getKey());
                }
                result.fill(0, "success");
            }
            return result;
        }

        public static BLStdControlResult dnaControl(String did, String sDid, BLStdControlParam param) {
            return SimControl.control(did, sDid, param);
        }

        public static String dnaControl(String did, String sDid, String data, String command, BLConfigParam configParam) {
            return SimControl.control(did, sDid, data, command);
        }

        public static byte[] dnaControlData(String did, String sDid, BLStdControlParam param) {
            return SimControl.controlData(did, sDid, param);
        }

        public static BLPassthroughResult dnaPassthrough(String did, String sDid, byte[] data) {
            return SimControl.passthrough(did, sDid, data);
        }

        /**
         * Smart config: after about a second of sending (unless deviceConfigCancel comes first)
         * the simulated devices waiting in smart config mode join the network and the LAN.
         */
        public static BLBaseResult deviceConfig(BLDeviceConfigParam param) {
            sConfigCancelled = false;
            for (int i = 0; i < 10 && !sConfigCancelled; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    sConfigCancelled = true;
                }
            }
            if (sConfigCancelled) {
                BLBaseResult result = new BLBaseResult();
                result.fill(SimControl.ERR_PARAM, "config cancelled");
                return result;
            }
            // Only the network name is read from param and nothing is sent over Wi-Fi, whereas the
            // real SDK's smart config broadcasts the network credentials for the device to pick
            // up.
            return configResult(param == null ? null : param.getSsid(), false);
        }

        public static void deviceConfigCancel() {
            sConfigCancelled = true;
        }

        /** The networks a device in AP mode sees (the "networks" of the data file). */
        public static BLGetAPListResult deviceAPList(int timeout) {
            // The timeout is not used: the list comes at once from the data file, while the real
            // SDK waits up to that long for the device in AP mode to answer.
            SimLan.ensureLoaded();
            BLGetAPListResult result = new BLGetAPListResult();
            result.getList().addAll(SimLan.NETWORKS);
            result.fill(0, "success");
            return result;
        }

        /** AP config: the device in AP mode joins the network and comes onto the LAN. */
        public static BLBaseResult deviceAPConfig(String ssid, String password, int type, BLConfigParam configParam) {
            // The password, security type and config param are not used here, and success only
            // needs a simulated device waiting in AP mode; the real SDK instead sends the network
            // name and password to the device over its access point.
            return configResult(ssid, true);
        }

        private static BLBaseResult configResult(String ssid, boolean ap) {
            BLBaseResult result = new BLBaseResult();
            if (ssid == null || ssid.isEmpty()) {
                result.fill(SimControl.ERR_PARAM, "no network name");
            } else if (SimLan.configureNext(ap) == null) {
                result.fill(SimControl.ERR_NOT_FOUND, "no device waiting for config");
            } else {
                result.fill(0, "success");
            }
            return result;
        }

        public static BLBaseResult bindWithServer(BLDNADevice device) {
            BLBaseResult result = new BLBaseResult();
            SimLan.Dev dev = device == null ? null : SimLan.target(device.getDid(), null);
            if (SimControl.check(dev, result)) {
                dev.bound = true;
                result.fill(0, "success");
            }
            return result;
        }

        public static BLFirmwareVersionResult queryFirmwareVersion(String did) {
            return devSubDevVersion(did, null, null);
        }

        /** Firmware version of a device, or of sub-device sDid of gateway did. */
        public static BLFirmwareVersionResult devSubDevVersion(String did, String sDid, BLConfigParam configParam) {
            BLFirmwareVersionResult result = new BLFirmwareVersionResult();
            SimLan.Dev dev = SimLan.target(did, sDid);
            if (SimControl.check(dev, result)) {
                result.setVersion(dev.firmware);
                result.fill(0, "success");
            }
            return result;
        }

        /**
         * The device takes the image at url: its version becomes the last number in the url's
         * file name (e.g. ".../fw_10045.bin" gives 10045), or the old version + 1 without one.
         */
        public static BLBaseResult updateFirmware(String did, String url) {
            BLBaseResult result = new BLBaseResult();
            SimLan.Dev dev = SimLan.target(did, null);
            if (!SimControl.check(dev, result)) {
                return result;
            }
            if (url == null || url.isEmpty()) {
                result.fill(SimControl.ERR_PARAM, "no firmware url");
                return result;
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\D*$").matcher(url.substring(url.lastIndexOf('/') + 1));
            synchronized (SimLan.class) {
                dev.firmware = m.find() ? m.group(1) : String.valueOf(Integer.parseInt(dev.firmware) + 1);
            }
            result.fill(0, "success");
            return result;
        }

        public static BLDeviceTimeResult queryDeviceTime(String did) {
            BLDeviceTimeResult result = new BLDeviceTimeResult();
            SimLan.Dev dev = SimLan.target(did, null);
            if (SimControl.check(dev, result)) {
                // The simulated device runs on this machine's clock and time zone, so its zone
                // differs from the phone's by 0 s.
                result.setTime(new java.text.SimpleDateFormat("Z-yyyyMMdd-HHmmss", java.util.Locale.US).format(new java.util.Date()));
                result.setDifftime(0);
                result.fill(0, "success");
            }
            return result;
        }

        public static BLQueryResoureVersionResult queryScriptVersion(String pid) {
            return SimFiles.versions(single(pid), 0, true);
        }

        public static BLQueryResoureVersionResult queryScriptVersion(List<String> pids) {
            return SimFiles.versions(pids, 0, false);
        }

        public static BLQueryResoureVersionResult queryUIVersion(String pid) {
            return SimFiles.versions(single(pid), 1, true);
        }

        public static BLQueryResoureVersionResult queryUIVersion(List<String> pids) {
            return SimFiles.versions(pids, 1, false);
        }

        private static List<String> single(String pid) {
            List<String> list = new ArrayList<String>();
            list.add(pid);
            return list;
        }

        public static BLDownloadScriptResult downloadScript(String pid) {
            return SimFiles.downloadScript(pid);
        }

        public static BLDownloadUIResult downloadUI(String pid) {
            return SimFiles.downloadUI(pid);
        }

        /** The script file of a product: let/script/<pid>.script. */
        public static String queryScriptPath(String pid) {
            return SimFiles.scriptFile(pid).getAbsolutePath();
        }

        /** The profile of a product, read from its downloaded script. */
        public static BLProfileStringResult queryProfileByPid(String pid) {
            return SimFiles.profile(pid);
        }

        /** The profile of a device's product. */
        public static BLProfileStringResult queryProfile(String did) {
            SimLan.Dev dev = SimLan.target(did, null);
            if (dev == null) {
                BLProfileStringResult result = new BLProfileStringResult();
                result.fill(SimControl.ERR_NOT_FOUND, "device not found");
                return result;
            }
            return SimFiles.profile(dev.info.getPid());
        }

        /** The folder that holds all device UIs: let/ui. */
        public static String queryUIPath() {
            return SimFiles.uiRoot().getAbsolutePath();
        }

        /** The UI folder of a product: let/ui/<pid>. */
        public static String queryUIPath(String pid) {
            return new File(SimFiles.uiRoot(), pid).getAbsolutePath();
        }

        /** Starts looking for sub-devices (of product pid, or any when null) in range of a gateway. */
        public static BLBaseResult subDevScanStart(String did, String pid) {
            return SimGateway.scan(did, true);
        }

        public static BLBaseResult subDevScanStop(String did) {
            return SimGateway.scan(did, false);
        }

        /** Sub-devices in range of the gateway but not paired (found while scanning), one page. */
        public static BLSubDevListResult devSubDevNewListQuery(String did, String pid, int index, int count) {
            return SimGateway.list(did, false, pid, index, count);
        }

        /** The gateway's paired sub-devices, one page. */
        public static BLSubDevListResult devSubDevListQuery(String did, int index, int count) {
            return SimGateway.list(did, true, null, index, count);
        }

        public static BLBaseResult subDevAdd(String did, BLDNADevice subDevice) {
            return SimGateway.add(did, subDevice);
        }

        public static BLSubDevAddResult devSubDevAddResultQuery(String did, String sDid) {
            return SimGateway.addResult(did, sDid);
        }

        public static BLBaseResult subDevDel(String did, String sDid) {
            return SimGateway.delete(did, sDid);
        }
    }

    public static final class Account {

        public static BLLoginResult login(String userName, String password) {
            return SimAccounts.login(userName, password);
        }

        /**
         * Signs in with a third-party account (type e.g. "facebook", its user id and access
         * token). The first sign-in of a third-party id creates an account for it.
         */
        public static BLLoginResult thirdAuth(String thirdType, String thirdId, String accessToken) {
            return SimAccounts.thirdAuth(thirdType, thirdId, accessToken);
        }

        /** Resumes the session the app saved after an earlier login. */
        public static BLLoginResult localLogin(BLLoginResult loginResult) {
            return SimAccounts.localLogin(loginResult);
        }

        /** Public profiles (id, nickname, icon) of the users asked for; unknown ids are left out. */
        public static BLGetUserInfoResult getUserInfo(List<String> userIds) {
            BLGetUserInfoResult result = new BLGetUserInfoResult();
            if (SimAccounts.loggedIn(result) && userIds != null) {
                for (String id : userIds) {
                    SimAccounts.Account account = SimAccounts.find(id);
                    if (account != null) {
                        BLGetUserInfoResult.UserInfo info = new BLGetUserInfoResult.UserInfo();
                        info.setUserid(account.get("userid"));
                        info.setNickname(account.get("nickname"));
                        info.setIcon(account.get("iconpath"));
                        result.getInfo().add(info);
                    }
                }
            }
            return result;
        }

        public static BLGetUserPhoneAndEmailResult getUserPhoneAndEmail() {
            BLGetUserPhoneAndEmailResult result = new BLGetUserPhoneAndEmailResult();
            synchronized (SimAccounts.class) {
                if (SimAccounts.loggedIn(result)) {
                    result.setUserid(SimAccounts.sCurrent.get("userid"));
                    result.setPhone(SimAccounts.sCurrent.get("phone"));
                    result.setCountrycode(SimAccounts.sCurrent.get("countrycode"));
                    result.setEmail(SimAccounts.sCurrent.get("email"));
                }
            }
            return result;
        }

        public static BLBaseResult checkUserPassword(String password) {
            return SimAccounts.checkPassword(password);
        }

        /** Sends (logs) a verification code to an email address. */
        public static BLBaseResult sendModifyVCode(String email) {
            return SimAccounts.sendVCode(email, null);
        }

        /** Sends (logs) a verification code to a phone number. */
        public static BLBaseResult sendModifyVCode(String phone, String countryCode) {
            return SimAccounts.sendVCode(phone, countryCode);
        }

        public static BLBaseResult modifyPhone(String phone, String countryCode, String vcode, String password, String newPassword) {
            return SimAccounts.modifyWithCode("phone", phone, vcode, password, newPassword, countryCode);
        }

        public static BLBaseResult modifyEmail(String email, String vcode, String password, String newPassword) {
            return SimAccounts.modifyWithCode("email", email, vcode, password, newPassword, null);
        }

        public static BLBaseResult modifyPassword(String oldPassword, String newPassword) {
            synchronized (SimAccounts.class) {
                BLBaseResult result = SimAccounts.checkPassword(oldPassword);
                if (result.succeed()) {
                    if (newPassword == null || newPassword.isEmpty()) {
                        result.fill(SimAccounts.ERR_PARAM, "empty password");
                    } else {
                        SimAccounts.sCurrent.f.put("password", newPassword);
                    }
                }
                return result;
            }
        }

        public static BLBaseResult modifyUserNickname(String nickname) {
            return SimAccounts.modify("nickname", nickname);
        }

        public static BLBaseResult modifyUserGenderBirthday(String sex, String birthday) {
            synchronized (SimAccounts.class) {
                BLBaseResult result = SimAccounts.modify("sex", sex);
                return result.succeed() ? SimAccounts.modify("birthday", birthday) : result;
            }
        }

        /** Keeps a copy of the icon under let/account and answers its file:// address. */
        public static BLModifyUserIconResult modifyUserIcon(File icon) {
            BLModifyUserIconResult result = new BLModifyUserIconResult();
            synchronized (SimAccounts.class) {
                if (!SimAccounts.loggedIn(result)) {
                    return result;
                }
                if (icon == null || !icon.isFile()) {
                    result.fill(SimAccounts.ERR_PARAM, "no icon file");
                    return result;
                }
                File target = new File(new File(root(), "account"), "icon_" + SimAccounts.sCurrent.get("userid") + "_" + System.currentTimeMillis() + ".jpg");
                try {
                    SimFiles.write(target, SimFiles.read(icon));
                } catch (Exception e) {
                    result.fill(SimAccounts.ERR_PARAM, "cannot store icon");
                    return result;
                }
                String url = "file://" + target.getAbsolutePath();
                SimAccounts.sCurrent.f.put("iconpath", url);
                result.setIcon(url);
            }
            return result;
        }

        /** Sends (logs) a code for resetting the password of the account with this phone or email. */
        public static BLBaseResult sendRetrieveVCode(String account, String countryCode) {
            synchronized (SimAccounts.class) {
                if (SimAccounts.find(account) == null) {
                    BLBaseResult result = new BLBaseResult();
                    result.fill(SimAccounts.ERR_NO_ACCOUNT, "account does not exist");
                    return result;
                }
                return SimAccounts.sendVCode(account, countryCode);
            }
        }

        /** Sets a new password for the account after checking the code sent to it. */
        public static BLBaseResult retrievePassword(String account, String countryCode, String vcode, String newPassword) {
            synchronized (SimAccounts.class) {
                BLBaseResult result = new BLBaseResult();
                SimAccounts.Account found = SimAccounts.find(account);
                if (found == null) {
                    result.fill(SimAccounts.ERR_NO_ACCOUNT, "account does not exist");
                } else if (SimAccounts.takeVCode(account, vcode, result)) {
                    result.fill(0, "success");
                    found.f.put("password", newPassword);
                }
                return result;
            }
        }

        /** Sends (logs) the code that destroyAccount asks for. */
        public static BLBaseResult sendDestroyVCode(String phoneOrEmail, String countryCode) {
            return SimAccounts.sendVCode(phoneOrEmail, countryCode);
        }

        /** Deletes the logged-in account after checking the code sent to phoneOrEmail. */
        public static BLBaseResult destroyAccount(String phoneOrEmail, String countryCode, String vcode) {
            return SimAccounts.destroy(phoneOrEmail, vcode);
        }
    }
}
