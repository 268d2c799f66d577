package cn.com.fennetec.smartplus.activity.imagelib.dao.bean;

import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;

/**
 * Header values of a signed family request; timestampResult holds the key the body is encrypted with.
 */
public class HttpHeader {
    private String userid;
    private String familyid;
    private String loginsession;
    private String timestamp;
    private String token;
    private RequestTimestampResult timestampResult;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public RequestTimestampResult getTimestampResult() {
        return timestampResult;
    }

    public void setTimestampResult(RequestTimestampResult timestampResult) {
        this.timestampResult = timestampResult;
    }
}
