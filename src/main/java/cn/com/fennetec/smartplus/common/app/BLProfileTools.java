/*
 * Asks the SDK for a device profile by product id or device id and parses the JSON text into
 * BLDevProfileInfo with fastjson; both queries share parse.
 */
package cn.com.fennetec.smartplus.common.app;

import android.text.TextUtils;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLProfileStringResult;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;

import com.alibaba.fastjson.JSON;

/**
 * Reads a device's profile (its services, interfaces and limits) from the SDK, which takes it from
 * the device script. Null when the script is not there or the profile cannot be read.
 */
public class BLProfileTools {

    public static BLDevProfileInfo queryProfileInfoByPid(String pid) {
        // An empty or null id returns null without calling the SDK.
        if (TextUtils.isEmpty(pid)) {
            return null;
        }
        return parse(BLLet.Controller.queryProfileByPid(pid));
    }

    public static BLDevProfileInfo queryProfileInfoByDid(String did) {
        if (TextUtils.isEmpty(did)) {
            return null;
        }
        return parse(BLLet.Controller.queryProfile(did));
    }

    private static BLDevProfileInfo parse(BLProfileStringResult result) {
        // A null result, a failed query, an empty profile and unreadable JSON all give null, so
        // callers cannot tell why a profile is missing.
        if (result == null || !result.succeed() || TextUtils.isEmpty(result.getProfile())) {
            return null;
        }
        try {
            return JSON.parseObject(result.getProfile(), BLDevProfileInfo.class);
        } catch (Exception e) {
            return null;
        }
    }
}
