/*
 * Sends create, update, delete and list requests for a family's linkage rules as POST calls, and
 * returns the parsed reply from the same call. Each method first asks
 * BLFamilyTimestampPresenter.getTimestamp for a timestamp and key. If that reply is null or its
 * error is nonzero, the method returns null and nothing is sent. Otherwise the method builds a
 * JSON body, encrypts it with the returned key and signs it with an MD5 hash. It then posts the
 * body with the logged-in user's session, user id and the family id in the header, and parses the
 * reply as the class that belongs to that operation.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageAddResult;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageInfo;
import cn.com.fennetec.smartplus.http.data.linkage.QueryLinkageListResult;
import cn.com.fennetec.smartplus.mvp.model.BLLinkageModel;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联动增删查改命令实现
 *
 */
public class BLLinkagePrensenter implements BLLinkageModel {

    /**
     * Passed to the timestamp fetch and to every BLHttpPostAccessor created here.
     */
    private Context mContext;

    public BLLinkagePrensenter(Context context) {
        this.mContext = context;
    }


    /**
     * Picks the endpoint from the rule id and sends the whole LinkageInfo, serialized with
     * fastjson, as the body. The reply is parsed as LinkageAddResult for both adding and updating.
     */
    @Override
    public LinkageAddResult editLinkage(LinkageInfo linkageInfo, String familyId) {
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (timestampResult != null && timestampResult.getError() == 0) {
            String params = JSON.toJSONString(linkageInfo);
            byte[] paramBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(),
                    params);
            // The signature input is the plain JSON text, not the encrypted bytes, followed by the
            // fixed string, the timestamp and the user id, in that order. Changing any part or the
            // order changes the MD5 value sent in the header.
            String cmd = params + "YOUR_SIGN_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId();
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(cmd));
            // getUserInfo() is dereferenced here with no null check, so these calls need user info
            // to be present.
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(familyId);
            BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(mContext);
            String linkApi;
            // TextUtils.isEmpty is true for both null and "", so a rule with no id goes to
            // LINKAGE_ADD and any other rule goes to LINKAGE_UPDATE.
            if (TextUtils.isEmpty(linkageInfo.getRuleid())) {
                linkApi = BLApiUrls.Family.LINKAGE_ADD();
            } else {
                linkApi = BLApiUrls.Family.LINKAGE_UPDATE();
            }
            return httpAccessor.execute(linkApi, baseHeadParam, paramBytes,
                    LinkageAddResult.class);
        }
        return null;
    }

    /**
     * The body is {"ruleid": ruleid}, sent to LINKAGE_DELETE. Only the generic BaseResult is
     * parsed from the reply.
     */
    @Override
    public BaseResult deleteLinkage(String ruleid, String familyId) {
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (timestampResult != null && timestampResult.getError() == 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                // If put throws, the stack trace is printed and the request still goes out with
                // whatever the object holds, at worst {}.
                jsonObject.put("ruleid", ruleid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String params = jsonObject.toString();
            byte[] paramBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(),
                    params);
            String cmd = params + "YOUR_SIGN_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId();
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(cmd));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(familyId);
            BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(mContext);
            return httpAccessor.execute(BLApiUrls.Family.LINKAGE_DELETE(), baseHeadParam, paramBytes,
                    BaseResult.class);
        }
        return null;
    }

    /**
     * The family id is sent twice: once in the JSON body, and once in the header like every call
     * here.
     */
    @Override
    public QueryLinkageListResult queryLinkageList(String familyId) {
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (timestampResult != null && timestampResult.getError() == 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("familyid", familyId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String params = jsonObject.toString();
            byte[] paramBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(),
                    params);
            String cmd = params + "YOUR_SIGN_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId();
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(cmd));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(familyId);
            BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(mContext);
            // The reply is parsed as QueryLinkageListResult. Its contents depend on the server,
            // not on this class.
            return httpAccessor.execute(BLApiUrls.Family.LINKAGE_QUERY(), baseHeadParam, paramBytes,
                    QueryLinkageListResult.class);
        }
        return null;
    }


}
