/*
 * Extends HttpBaseResult with one id string, which is null until the reply fills it.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Id the cloud gave to a new S1 linkage.
 */
public class S1AddIftttResult extends HttpBaseResult {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
