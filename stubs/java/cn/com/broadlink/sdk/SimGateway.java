// Stand-in for the device SDK's gateway sub-device calls, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk;

import java.util.List;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevAddResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

/**
 * Sub-devices of simulated gateways: a gateway has paired sub-devices and others in range. The
 * ones in range show up while a scan runs; adding one pairs it, deleting unpairs it.
 */
final class SimGateway {

    private SimGateway() {
    }

    static BLBaseResult scan(String did, boolean on) {
        BLBaseResult result = new BLBaseResult();
        SimLan.Dev gateway = SimLan.target(did, null);
        if (SimControl.check(gateway, result)) {
            synchronized (SimLan.class) {
                gateway.subScan = on;
            }
            result.fill(0, "success");
        }
        return result;
    }

    static BLSubDevListResult list(String did, boolean paired, String pid, int index, int count) {
        BLSubDevListResult result = new BLSubDevListResult();
        SimLan.Dev gateway = SimLan.target(did, null);
        if (!SimControl.check(gateway, result)) {
            return result;
        }
        BLSubDevListResult.SubDevList page = new BLSubDevListResult.SubDevList();
        synchronized (SimLan.class) {
            List<String> dids = paired ? gateway.subs : gateway.newSubs;
            int total = 0;
            if (paired || gateway.subScan) {
                for (String sdid : dids) {
                    BLDNADevice sub = SimLan.DEVICES.get(sdid).info;
                    if (pid == null || pid.equals(sub.getPid())) {
                        if (total >= index && total < index + count) {
                            page.getList().add(sub.copy());
                        }
                        total++;
                    }
                }
            }
            page.setTotal(total);
            page.setIndex(index);
        }
        result.setData(page);
        result.fill(0, "success");
        return result;
    }

    /** Pairs a sub-device in range; one the gateway has never seen is taken as it is given. */
    static BLBaseResult add(String did, BLDNADevice device) {
        BLBaseResult result = new BLBaseResult();
        SimLan.Dev gateway = SimLan.target(did, null);
        if (!SimControl.check(gateway, result)) {
            return result;
        }
        if (device == null || device.getDid() == null) {
            result.fill(SimControl.ERR_PARAM, "no sub-device");
            return result;
        }
        synchronized (SimLan.class) {
            String sdid = device.getDid();
            if (!SimLan.DEVICES.containsKey(sdid)) {
                SimLan.Dev sub = new SimLan.Dev();
                sub.info.setDid(sdid);
                sub.info.setPid(device.getPid());
                sub.info.setName(device.getName());
                sub.info.setType(device.getType());
                sub.info.setExtend(device.getExtend());
                sub.info.setpDid(gateway.info.getDid());
                sub.info.setState(1);
                SimLan.DEVICES.put(sdid, sub);
            } else if (!did.equals(SimLan.DEVICES.get(sdid).info.getpDid())) {
                result.fill(SimControl.ERR_PARAM, "sub-device belongs to another gateway");
                return result;
            }
            gateway.newSubs.remove(sdid);
            if (!gateway.subs.contains(sdid)) {
                gateway.subs.add(sdid);
            }
        }
        result.fill(0, "success");
        return result;
    }

    /** download_status 0 once the sub-device is paired. */
    static BLSubDevAddResult addResult(String did, String sDid) {
        BLSubDevAddResult result = new BLSubDevAddResult();
        SimLan.Dev gateway = SimLan.target(did, null);
        if (!SimControl.check(gateway, result)) {
            return result;
        }
        result.setDid(sDid);
        synchronized (SimLan.class) {
            if (gateway.subs.contains(sDid)) {
                result.setDownload_status(0);
                result.fill(0, "success");
            } else {
                result.fill(SimControl.ERR_NOT_FOUND, "sub-device not added");
            }
        }
        return result;
    }

    static BLBaseResult delete(String did, String sDid) {
        BLBaseResult result = new BLBaseResult();
        SimLan.Dev gateway = SimLan.target(did, null);
        if (!SimControl.check(gateway, result)) {
            return result;
        }
        synchronized (SimLan.class) {
            if (gateway.subs.remove(sDid)) {
                gateway.newSubs.add(sDid);
                result.fill(0, "success");
            } else {
                result.fill(SimControl.ERR_NOT_FOUND, "sub-device not paired");
            }
        }
        return result;
    }
}
