/*
 * Adds the stored private data string of the user to the fields of BaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A private data entry of the user (JSON string) read back from the cloud.
 */
public class UserPrivateDateGetResult extends BaseResult {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
