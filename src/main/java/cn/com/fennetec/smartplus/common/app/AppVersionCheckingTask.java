/*
 * Checks for an app update off the main thread. The first execute argument goes to HttpAccessor,
 * and the parsed APPUpdateInfo is compared on the main thread with a fixed current version. Set
 * the listener before execute, because onPreExecute calls onStart only if one is already present.
 * onFinish runs whenever onPostExecute does and a listener is set, including when the request
 * returned null.
 */
package cn.com.fennetec.smartplus.common.app;

import android.app.Activity;
import android.os.AsyncTask;

import cn.com.fennetec.smartplus.http.HttpAccessor;
import cn.com.fennetec.smartplus.http.data.APPUpdateInfo;

public class AppVersionCheckingTask extends AsyncTask<String, Void, APPUpdateInfo> {


  public interface OnCheckListener {

    void onStart();

    void onFinish(boolean isNews, String updateContent, String url);

  }

  private Activity mContext;

  private OnCheckListener mOnCheckListener;

  public AppVersionCheckingTask(Activity context) {

    mContext = context;

  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    if (mOnCheckListener != null) {
      mOnCheckListener.onStart();
    }
  }

  public void setCheckListener(OnCheckListener onCheckListener) {
    mOnCheckListener = onCheckListener;
  }

  @Override
  protected APPUpdateInfo doInBackground(String... params) {

    HttpAccessor jsonAccessor = new HttpAccessor(mContext, 2);
    jsonAccessor.enableJsonLog(true);
    APPUpdateInfo result = jsonAccessor.execute(params[0], null, APPUpdateInfo.class);

    return result;
  }

  @Override
  protected void onPostExecute(APPUpdateInfo result) {
    if (mOnCheckListener != null) {
      boolean isNews = true;
      String updateContent = null;
      String url = null;
      // isNews stays true, with null content and url, when the request gave null or the activity
      // is finishing. Only a server version above 8 sets it to false. For example, version 9 gives
      // false plus getUpdates and getUrl, while version 8 keeps true.
      if (result != null && false == mContext.isFinishing()) {
        int mCurrentVer = 8;
        if (mCurrentVer < result.getVersion()) {
          isNews = false;
          updateContent = result.getUpdates();
          url = result.getUrl();
        }
      }
      mOnCheckListener.onFinish(isNews, updateContent, url);
    }
  }

}
