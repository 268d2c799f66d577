/*
 * Checks whether the cloud holds a different version of a family than the local copy. The
 * background step fetches the cloud version for the given family. On the UI thread, unless the
 * activity is finishing, it calls the listener's onPostExecute and then takes exactly one path. A
 * differing version shows a dialog wired to the caller's click listener. A matching version calls
 * noUpdate, error -2008 calls familyNotExist, and every other case calls noUpdate.
 */
package cn.com.fennetec.smartplus.common.app;

import android.app.Activity;
import android.os.AsyncTask;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.http.data.FamilyVersionResult;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;

public class FamilyVersionQueryTask extends
		AsyncTask<BLFamilyInfo, Void, FamilyVersionResult> {

	private AsyncTaskListener mAsyncTaskListener;
	private Activity activity;
	private BLFamilyManager blFamilyManager;
	private BLFamilyInfo familyInfo;
	private BLDialogOnClickListener mBLDialogOnClickListener;

	public FamilyVersionQueryTask(Activity activity, BLFamilyManager blFamilyManager) {
		this.activity = activity;
		this.blFamilyManager = blFamilyManager;
	}

	public void setBLDialogOnClickListener(
			BLDialogOnClickListener dialogOnClickListener) {
		this.mBLDialogOnClickListener = dialogOnClickListener;
	}

	public void setAsyncTaskListener(AsyncTaskListener asyncTaskListener) {
		this.mAsyncTaskListener = asyncTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mAsyncTaskListener != null)
			mAsyncTaskListener.onPreExecute();
	}

	@Override
	protected FamilyVersionResult doInBackground(BLFamilyInfo... params) {
		familyInfo = params[0];
		// A null family gives a null result, which falls through to noUpdate.
		return familyInfo != null ? blFamilyManager
				.getCloudFamilyVersionSync(familyInfo.getFamilyId()) : null;
	}

	@Override
	protected void onPostExecute(FamilyVersionResult result) {
		super.onPostExecute(result);

		// While the activity is finishing, no listener callback runs at all, not even
		// onPostExecute.
		if (!activity.isFinishing()) {
			if (mAsyncTaskListener != null)
				mAsyncTaskListener.onPostExecute();
			if (result != null && result.getError() == 0
					&& familyInfo != null
					&& !result.getVersion().equals(familyInfo.getVersion())) {
				// What confirming or cancelling does is decided entirely by
				// mBLDialogOnClickListener; this task takes no further action.
				BLAlert.showDilog(
						activity,
						activity.getString(R.string.str_common_hint),
						activity.getString(R.string.str_main_find_new_data_update_or_not),
						activity.getString(R.string.str_common_sure),
						activity.getString(R.string.str_common_cancel),
						mBLDialogOnClickListener);
			} else if (result != null && result.getError() == 0
					&& familyInfo != null) {
				if (mAsyncTaskListener != null)
					mAsyncTaskListener.noUpdate();
			} else if (result != null && result.getError() == -2008) {
				if (mAsyncTaskListener != null)
					mAsyncTaskListener.familyNotExist();
			} else {
				if (mAsyncTaskListener != null)
					mAsyncTaskListener.noUpdate();
			}
		}
	}

	public interface AsyncTaskListener {
		void noUpdate();

		void familyNotExist();

		void onPreExecute();

		void onPostExecute();
	}
}
