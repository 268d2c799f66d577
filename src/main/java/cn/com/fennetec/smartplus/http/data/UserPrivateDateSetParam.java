/*
 * Request that stores one private data string under a key for a family. The matching read returns
 * the string in UserPrivateDateGetResult.data.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Stores one private data entry (a JSON string) of the user under a key.
 */
public class UserPrivateDateSetParam {
    private String familyid;
    private String key;
    /**
     * Holds the data as one already-built string; no JSON is produced or checked here.
     */
    private String data;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
