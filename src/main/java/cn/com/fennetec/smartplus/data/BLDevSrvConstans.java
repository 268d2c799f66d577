/*
 * Answers questions about a device from its profile. Category checks split each service string at
 * the dots and compare the first part, and the protocol comes from the second part of the first
 * service only. Gateway and sub-device checks by pid look the profile up through BLProfileTools.
 * All methods are static and keep no state.
 */
package cn.com.fennetec.smartplus.data;

import java.util.List;

import cn.com.fennetec.smartplus.common.app.BLProfileTools;

/**
 * Device services of the profiles. A service is written "category.protocol.version": the category says
 * what kind of device it is, the protocol how it is reached (a gateway lists in its profile the
 * protocols of the sub-devices it hosts).
 */
public class BLDevSrvConstans {

    /** Smart plugs and switches. */
    public static final String CATEGORY_SP = "1";

    /** IR / RF remote controllers. */
    public static final String CATEGORY_RM = "2";

    /** MS1 music players. */
    public static final String CATEGORY_MS1 = "3";

    /** Virtual terminal reached through the local network. */
    public static final String PROTOCOL_LOCAL_VT = "7";

    /** Virtual terminal (no hardware). */
    public static final String PROTOCOL_VT = "8";

    public static boolean isSPCategory(List<String> srvs) {
        return hasCategory(srvs, CATEGORY_SP);
    }

    public static boolean isRMCategory(List<String> srvs) {
        return hasCategory(srvs, CATEGORY_RM);
    }

    public static boolean isMS1Category(List<String> srvs) {
        return hasCategory(srvs, CATEGORY_MS1);
    }

    /** Devices that can act in a linkage by sending IR or RF codes. */
    public static boolean isIFTTTCategory(List<String> intfs) {
        // Unlike the other checks, this takes interface names rather than services; either the IR
        // interface or "rfsend" is enough.
        return intfs != null && (intfs.contains(BLDevInterfacer.ITF_IRDA) || intfs.contains("rfsend"));
    }

    /** Protocol part of the first service, null when there is none. */
    public static String getDevProtocol(List<String> srvs) {
        if (srvs == null || srvs.isEmpty() || srvs.get(0) == null) {
            return null;
        }
        // Example: "2.1.1" splits into 2, 1 and 1 and gives "1"; a service with no dot gives null.
        String[] parts = srvs.get(0).split("\\.");
        return parts.length > 1 ? parts[1] : null;
    }

    /** A gateway lists the protocols of the sub-devices it hosts. */
    public static boolean isGetway(BLDevProfileInfo profileInfo) {
        // A missing profile and an empty protocol list both count as not a gateway.
        return profileInfo != null && profileInfo.getProtocol() != null && !profileInfo.getProtocol().isEmpty();
    }

    public static boolean isGetway(String pid) {
        // When no profile is found for the pid, this method and isSubDev both return false.
        return isGetway(BLProfileTools.queryProfileInfoByPid(pid));
    }

    public static boolean isSubDev(String pid) {
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(pid);
        return profileInfo != null && profileInfo.getIssubdev() == 1;
    }

    /** Virtual terminals (local or not). */
    public static boolean isVT(BLDevProfileInfo profileInfo) {
        String protocol = getDevProtocol(profileInfo.getSrvs());
        return PROTOCOL_VT.equals(protocol) || PROTOCOL_LOCAL_VT.equals(protocol);
    }

    private static boolean hasCategory(List<String> srvs, String category) {
        if (srvs != null) {
            for (String srv : srvs) {
                // Only the first part must match, so "1.8.1" is SP whatever its protocol; one
                // matching service is enough, and null entries are skipped.
                if (srv != null && srv.split("\\.")[0].equals(category)) {
                    return true;
                }
            }
        }
        return false;
    }
}
