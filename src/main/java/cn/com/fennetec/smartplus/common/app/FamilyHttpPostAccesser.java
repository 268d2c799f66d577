/*
 * Wraps the base POST accessor for family requests. After the parent's execute returns, a
 * BaseResult with error -2014 posts a confirmation dialog through mHandler. Confirming it starts a
 * FamilyDataUpdateSingleTask for the given family id, using the listener set through
 * setOnLoadListener. The result is returned unchanged in every case.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;
import android.util.Log;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyHttpPostAccesser extends BLHttpPostAccessor {

	public FamilyHttpPostAccesser(Context context) {
		super(context);
	}

	private FamilyDataUpdateSingleTask.OnLoadListener mOnLoadListener;

	public <T> T execute(String url, final String familyId, Object headParam,
			Object params, Class<T> returnClass) {
		T t = super.execute(url, headParam, params, returnClass);
		if (t != null && t instanceof BaseResult) {
			BaseResult resultDto = (BaseResult) t;
			// Logs the whole result as JSON under a fixed tag.
			Log.e("shmshmshm", "resultDto = " + JSON.toJSONString(resultDto));
			if (resultDto.getError() == -2014) {
				// The dialog goes through mHandler rather than being shown directly, because
				// callers such as DevRoomMoveTask call execute from doInBackground.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						BLAlert.showDilog(
								mContext,
								R.string.str_common_hint,
								R.string.str_common_update_data,
								R.string.str_common_sure,
								R.string.str_common_cancel,
								new BLDialogOnClickListener() {
									@Override
									public void onPositiveClick() {
										super.onPositiveClick();
										// mContext is cast to BaseActivity here, so this path
										// needs the accessor to have been built with a
										// BaseActivity.
										FamilyDataUpdateSingleTask blLoadFamilyDataTask = new FamilyDataUpdateSingleTask(
												(BaseActivity) mContext,
												((EControlApplication) mContext
														.getApplicationContext()).mBLFamilyManager);
										// mOnLoadListener is read at click time, so setting it any
										// time before the user confirms is enough.
										blLoadFamilyDataTask
												.setOnLoadListener(mOnLoadListener);
										blLoadFamilyDataTask
												.executeOnExecutor(
														EControlApplication.FULL_TASK_EXECUTOR,
														familyId);
									}
								});
					}
				});
			}
		}
		return t;
	}

	public void setOnLoadListener(FamilyDataUpdateSingleTask.OnLoadListener onLoadListener) {
		mOnLoadListener = onLoadListener;
	}
}
