/*
 * Callback that receives download progress as an int through onDownLoad.
 */
package cn.com.fennetec.smartplus.mvp.itfs;

public interface OnCountryDataDownLoadListener {
    void onDownLoad(int pro);
}
