/*
 * Callbacks around a query whose result is a list of module infos.
 */
package cn.com.fennetec.smartplus.mvp.view;

import cn.com.fennetec.smartplus.db.data.BLModuleInfo;

import java.util.List;

public interface DevLinkQueryListener {
    void onPreExecute();
    void onPostExecute(List<BLModuleInfo> result);
}
