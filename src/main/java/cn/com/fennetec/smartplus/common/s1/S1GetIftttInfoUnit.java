/*
 * Fetches task info by id from the cloud for list view holders, keeping an in-memory cache and at
 * most one running request per id. downLoadIftttInfo answers from mIftttCache when it can.
 * Otherwise it starts a DownIftttInfoTask, or gives the task already running for that id another
 * waiting holder. The task posts the request in the background. Back on the main thread it removes
 * itself from mTaskManager, caches a non-null result and passes the result to every waiting
 * listener with that caller's own view holder.
 */
package cn.com.fennetec.smartplus.common.s1;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.fennetec.smartplus.activity.s1.S1IFTTTFragment.IFTTTAdapter.S1IftttViewHolder;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.http.BLAesHttpAccessor;
import cn.com.fennetec.smartplus.http.data.S1GetIftttInfoParam;
import cn.com.fennetec.smartplus.http.data.S1GetIftttInfoResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class S1GetIftttInfoUnit {

    private Context mContext;

    /**
     * Holds non-null results for the life of this object; a null result is never stored, so the
     * next request for that id goes to the network again.
     */
    private Map<String, S1GetIftttInfoResult> mIftttCache = new HashMap<String, S1GetIftttInfoResult>();

    /**
     * Maps each id to its running task, so a second request for the same id waits on that task
     * instead of starting another.
     */
    private Map<String, DownIftttInfoTask> mTaskManager = new HashMap<String, DownIftttInfoTask>();

    private ExecutorService FULL_TASK_EXECUTOR;

    public S1GetIftttInfoUnit(Context context) {
        this.mContext = context;
        // A cached pool adds threads as needed, so downloads for different ids run side by side
        // instead of on AsyncTask's serial default executor.
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    }

    public void downLoadIftttInfo(String id, S1IftttViewHolder s1IftttViewHolder,
                                  OnLoadIftttInfoListener onLoadSensorInfoListener) {
        // A cache hit calls the listener synchronously; a miss calls it later from onPostExecute.
        if (mIftttCache.containsKey(id)) {
            if (onLoadSensorInfoListener != null) {
                onLoadSensorInfoListener.onLoad(s1IftttViewHolder, mIftttCache.get(id));
            }
        } else {
            downLoadIftttInfoFromClud(id, s1IftttViewHolder, onLoadSensorInfoListener);
        }
    }

    private void downLoadIftttInfoFromClud(final String id, S1IftttViewHolder s1IftttViewHolder,
                                           OnLoadIftttInfoListener onLoadSensorInfoListener) {

        ImageLoaderHolder holder = new ImageLoaderHolder();
        holder.onLoadListener = onLoadSensorInfoListener;
        holder.targetView = s1IftttViewHolder;

        if (mTaskManager.containsKey(id)) {
            DownIftttInfoTask task = mTaskManager.get(id);
            task.addHolder(holder);
        } else {
            DownIftttInfoTask downIftttInfoTask = new DownIftttInfoTask();
            downIftttInfoTask.addHolder(holder);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                downIftttInfoTask.executeOnExecutor(FULL_TASK_EXECUTOR, id);
            } else {
                downIftttInfoTask.execute(id);
            }
            // The task is stored after it starts, but onPostExecute is posted to the main thread,
            // so a call made there records the task before the task can remove itself.
            mTaskManager.put(id, downIftttInfoTask);
        }
    }

    private class ImageLoaderHolder {
        public S1IftttViewHolder targetView;
        public OnLoadIftttInfoListener onLoadListener;
    }

    class DownIftttInfoTask extends AsyncTask<String, Void, S1GetIftttInfoResult> {

        private String id;
        private List<ImageLoaderHolder> mHolderList = new ArrayList<ImageLoaderHolder>();

        public void addHolder(ImageLoaderHolder holder) {
            mHolderList.add(holder);
        }

        @Override
        protected S1GetIftttInfoResult doInBackground(String... params) {

            id = params[0];

            S1GetIftttInfoParam headerParam = new S1GetIftttInfoParam(mContext);
            headerParam.setTaskid(id);

            BLAesHttpAccessor mBlAesHttpAccessor = new BLAesHttpAccessor(mContext);
            return mBlAesHttpAccessor.execute(BLCommonUtils.getDistrictUrl("http://%1$s-ifttt.vendor-cloud.example/sensor/tasklist/downapp"),
                    headerParam,
                    null,
                    S1GetIftttInfoResult.class);

        }

        @Override
        protected void onPostExecute(S1GetIftttInfoResult result) {
            super.onPostExecute(result);
            // The task is removed before the listeners run, so any later request hits the cache or
            // starts fresh; listeners are still called when the result is null.
            mTaskManager.remove(id);
            if (result != null) {
                mIftttCache.put(id, result);
            }
            for (ImageLoaderHolder holder : mHolderList) {
                if (holder.onLoadListener != null) {
                    holder.onLoadListener.onLoad(holder.targetView, result);
                }
            }
            mHolderList.clear();
        }
    }

    public interface OnLoadIftttInfoListener {
        public void onLoad(S1IftttViewHolder s1IftttViewHolder, S1GetIftttInfoResult result);
    }

}
