package cn.com.fennetec.smartplus.mvp.view;

import cn.com.fennetec.smartplus.mvp.data.ThirdDevCheckResult;

/**第三方设备有效性检查的监听
 *
 */
public interface ThirdDevValidityCheckListener {
    /**
     * before check start
     */
    void onPreExecute();

    /**
     * after the check finished
     */
    void onPostExecute(ThirdDevCheckResult result);
}
