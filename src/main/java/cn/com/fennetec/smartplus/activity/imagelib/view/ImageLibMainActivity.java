/*
 * Lets the user pick an icon from an official tab or a user tab, add photos to the user library,
 * or delete entries, then returns the chosen URL to the caller as the activity result. Photos come
 * from the camera or the gallery, are cropped into CACHE_PATH/temp.png, shrunk and uploaded by
 * AddImgJsonAndFileTask, after which the inner fragment refreshes. A picked URL goes through
 * setResult, which may download or re-upload it in TransferURLTask, and then through doResult,
 * which finishes the activity. Every background task shows the shared progress dialog and sets
 * isDoTaskNow, which blocks tab switching and the edit button until the task ends. The tasks read
 * filterInfo, fileInfo and dealBitmap from mCurrentFragment.mCurrentFragment.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.ImageLibCmd;
import cn.com.fennetec.smartplus.activity.imagelib.dao.ImageUrl;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.HttpResponse;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.HttpResponse.DataBean;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.service.PicHttpMethod;
import cn.com.fennetec.smartplus.activity.imagelib.view.adapter.ImgGirdAdapter;
import cn.com.fennetec.smartplus.activity.imagelib.view.fragment.BaseFragment;
import cn.com.fennetec.smartplus.activity.imagelib.view.fragment.offical.OfficalBaseFragment;
import cn.com.fennetec.smartplus.activity.imagelib.view.fragment.user.UserBaseFragment;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;

public class ImageLibMainActivity extends TitleActivity {

	/**
	 * Request codes that onActivityResult uses to tell camera, gallery and crop results apart.
	 */
	private static final int FROMCAMERA = 1;
	private static final int FROMALBUN = 2;
	private static final int CUT = 5;

	/**
	 * Set true in each task's onPreExecute and false in its onPostExecute. While it is true,
	 * switchView and the edit button do nothing.
	 */
	public volatile boolean isDoTaskNow;

	// ------------变量---------------
	private View.OnClickListener mTabOnClicklistener;
	private RadioGroup mTabContent;
	private RadioButton mTabOffical;
	private RadioButton mTabUser;
	private volatile BaseFragment mCurrentFragment;
	private volatile BLProgressDialog mProgressDialog;
	/**
	 * Taken from the launching intent in prepareData. It is null if the extra is missing or of
	 * another type, and the fragments then get UPDATE_CMD_NONE as their default page.
	 */
	public volatile UpdateTypeBean requestImgInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imagelib_main);
		// prepareData must run before attachView, which reads requestImgInfo. setListener must
		// follow attachView, which looks up the tab buttons. switchView(0) then opens the official
		// tab.
		checkNetwork();
		prepareData();
		attachView();
		setListener();
		switchView(0);
	}

	private void checkNetwork() {
		if (!BLCommonUtils.checkNetwork(getApplicationContext())) {
			Toast.makeText(this, R.string.str_err_network, Toast.LENGTH_SHORT).show();
		}
	}

	private void prepareData() {
		try {
			requestImgInfo = (UpdateTypeBean) this.getIntent()
					.getSerializableExtra(ImageLibCmd.UPDATE_CMD);
		} catch (Exception e) {
			requestImgInfo = null;
		}
		isDoTaskNow = false;
		mTabOnClicklistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton mView = (RadioButton) v;
				int mCheckedFlag;
				// The official tab maps to index 0 and the user tab to 1, matching the cases in
				// switchView.
				switch (mView.getId()) {
				case R.id.imagelib_main_tabs_offical:
					mCheckedFlag = 0;
					switchView(mCheckedFlag);
					break;
				case R.id.imagelib_main_tabs_define:
					mCheckedFlag = 1;
					switchView(mCheckedFlag);
					break;
				}
			}
		};
	}

	private void attachView() {
		setTitle(R.string.iamgeLib_title_mid);
		mTabContent = (RadioGroup) findViewById(R.id.imagelib_main_tabs);
		// Button icon requests hide the tab bar, so the user stays on the official tab opened in
		// onCreate.
		if (requestImgInfo != null && requestImgInfo.getUpdateCmd() == ImageLibCmd.UPDATE_CMD_BUTTON) {
			mTabContent.setVisibility(View.GONE);
		}
		mTabOffical = (RadioButton) findViewById(R.id.imagelib_main_tabs_offical);
		// Both tabs start unchecked; switchView checks the one it shows.
		mTabOffical.setChecked(false);
		mTabUser = (RadioButton) findViewById(R.id.imagelib_main_tabs_define);
		mTabUser.setChecked(false);
		mCurrentFragment = null;
		// One dialog is created here and reused by every task.
		mProgressDialog = BLProgressDialog.createDialog(this, null);
	}

	private void setListener() {
		setLeftButtonOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				ImageLibMainActivity.this.finish();
			}
		});
		setRightButtonOnClickListener(R.string.iamgeLib_title_right_edit, -1, new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				if (!isDoTaskNow) {
					// The edit action toggles the inner fragment's mode, but is ignored while a
					// task is running.
					mCurrentFragment.mCurrentFragment.switchStatus();
				}
			}
		});

		mTabOffical.setOnClickListener(mTabOnClicklistener);
		mTabUser.setOnClickListener(mTabOnClicklistener);
	}

	/**
	 * Tapping the tab already shown returns early without a new transaction. For example, with a
	 * UserBaseFragment displayed, switchView(1) only re-checks the radio button. Otherwise a fresh
	 * fragment gets the request's command as its default page and replaces the content area.
	 */
	private void switchView(int id) {
		if (!isDoTaskNow) {
			switch (id) {
			case 0:
				mTabOffical.setChecked(true);
				if (mCurrentFragment != null && mCurrentFragment instanceof OfficalBaseFragment) {
					return;
				} else {
					mCurrentFragment = new OfficalBaseFragment();
					mCurrentFragment.setDefaultPage(requestImgInfo != null ? requestImgInfo.getUpdateCmd() : ImageLibCmd.UPDATE_CMD_NONE);
				}
				break;
			case 1:
				mTabUser.setChecked(true);
				if (mCurrentFragment != null && mCurrentFragment instanceof UserBaseFragment) {
					return;
				} else {
					mCurrentFragment = new UserBaseFragment();
					mCurrentFragment.setDefaultPage(requestImgInfo != null ? requestImgInfo.getUpdateCmd() : ImageLibCmd.UPDATE_CMD_NONE);
				}
				break;
			}
			if (mCurrentFragment != null) {
				FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();// 开启一个事务

				fragmentTransaction.replace(R.id.imagelib_main_content, mCurrentFragment);
				fragmentTransaction.commit();
			}
		}
	}

	/**
	 * Both choices return through onActivityResult. The camera writes straight to
	 * CACHE_PATH/temp.png, while the gallery pick returns a content URI.
	 */
	public void showAddItem() {
		String[] items = {
				getResources().getString(R.string.str_common_take_photo), // 拍照
				getResources().getString(R.string.str_common_choose_from_photos) }; // 从图库中选择
		BLListAlert.showAlert(this, null, items, new BLListAlert.OnItemClickLister() {

			@Override
			public void onClick(int whichButton) {
				switch (whichButton) {
				case 0:
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(BLStorageUtils.CACHE_PATH, "temp.png")));
					startActivityForResult(intent, FROMCAMERA);
					break;
				case 1:
					Intent intent1 = new Intent(Intent.ACTION_PICK);
					intent1.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent1, FROMALBUN);
					break;
				}
			}
		});
	}

	/**
	 * Overloads Activity.setResult with a String and routes the chosen URL. When the request's
	 * other field equals "10", the string form of UPDATE_CMD_NO_URL, the image is downloaded and
	 * its local path is returned. When the URL contains "ownerlimit", it is downloaded and
	 * re-uploaded to the common store. Any other URL goes straight to doResult.
	 */
	public void setResult(String url) {
		Log.e("shmshmshm", "requestImgInfo.getOrther() = " + requestImgInfo.getOrther());
		if (requestImgInfo.getOrther().equals(String.valueOf(ImageLibCmd.UPDATE_CMD_NO_URL))) {
			new TransferURLTask(false).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new String[] { url });
		} else if (url.contains("ownerlimit")) {
			new TransferURLTask(true).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new String[] { url });
		} else {
			doResult(url);
		}
	}

	/**
	 * Skips the download and upload routing in setResult.
	 */
	public void setDoResult(String url) {
		doResult(url);
	}

	/**
	 * The button, home, device and none codes all return the URL under "INTENT_PHONE" with
	 * RESULT_OK. Any other code finishes without setting a result, so the caller gets the default
	 * cancelled result.
	 */
	private void doResult(String url) {
		int cmd = requestImgInfo.getUpdateCmd();
		switch (cmd) {
		case ImageLibCmd.UPDATE_CMD_BUTTON:// 按钮
			Intent intent3 = new Intent();
			intent3.putExtra("INTENT_PHONE", url);
			setResult(RESULT_OK, intent3);
			finish();
			break;
		case ImageLibCmd.UPDATE_CMD_HOME:// 家庭/房间
			Intent intent = new Intent();
			intent.putExtra("INTENT_PHONE", url);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case ImageLibCmd.UPDATE_CMD_DEVICE:// 设备
			Intent intent1 = new Intent();
			intent1.putExtra("INTENT_PHONE", url);
			setResult(RESULT_OK, intent1);
			finish();
			break;
		case ImageLibCmd.UPDATE_CMD_NONE:// 无意义
			Intent intent2 = new Intent();
			intent2.putExtra("INTENT_PHONE", url);
			setResult(RESULT_OK, intent2);
			finish();
			break;
		default:
			finish();
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FROMCAMERA && resultCode == RESULT_OK) {
			// The camera wrote its image to the EXTRA_OUTPUT file, so the returned intent is not
			// read.
			String path = BLStorageUtils.CACHE_PATH + File.separator + "temp.png";
			startPhotoZoom(Uri.fromFile(new File(path)));
		}
		if (requestCode == FROMALBUN && resultCode == RESULT_OK && data != null) {
			// The gallery returns a content URI, which is resolved to a file path before cropping.
			String path = BLCommonUtils.getPhotoPath(this, data.getData());
			startPhotoZoom(Uri.fromFile(new File(path)));
		}
		if (requestCode == CUT && resultCode == RESULT_OK) {
			Log.e("shmshmshm", "data.getData() = " + (data != null ? data.getData() : null));
			// The crop wrote its output over the same temp.png. Upload starts only if that file
			// exists.
			File file = new File(BLStorageUtils.CACHE_PATH, "temp.png");
			if (file.exists()) {
				newAddImgTask(file.getAbsolutePath());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the system crop action on the given image with output fixed at 1000 by 1000. The
	 * result is written to CACHE_PATH/temp.png and reported under CUT.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 9998);
		intent.putExtra("aspectY", 9999);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("output", Uri.fromFile(new File(BLStorageUtils.CACHE_PATH, "temp.png")));
		intent.putExtra("outputX", 1000);
		intent.putExtra("outputY", 1000);
		startActivityForResult(intent, CUT);
	}

	public void newGetImgTask(ArrayList<DataBean> imgUrlList, ImgGirdAdapter mGirdAdapter,
			PtrClassicFrameLayout mRefrushView, boolean isOffical) {
		new GetImgJsonTask(imgUrlList, mGirdAdapter, mRefrushView, isOffical)
				.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new Void[] {});
	}

	private void newAddImgTask(String path) {
		new AddImgJsonAndFileTask(path).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void newDelImgTask(ArrayList<DataBean> imgUrlList, ImgGirdAdapter mGirdAdapter,
			PtrClassicFrameLayout mRefrushView, DataBean dataBean) {
		new DelImgJsonAndFileTask(imgUrlList, mGirdAdapter, mRefrushView, dataBean)
				.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new Void[] {});
	}

	// ------------------------------异步刷新------------------------------------

	private class GetImgJsonTask extends AsyncTask<Void, Void, ArrayList<DataBean>> {

		// ----------------------变量--------------------
		private ArrayList<DataBean> imgUrlList;
		/**
		 * The adapter and list belong to the calling fragment. This task swaps the list contents
		 * and notifies the adapter.
		 */
		private ImgGirdAdapter mGirdAdapter;
		private PtrClassicFrameLayout mRefrushView;
		private boolean isOffical;

		public GetImgJsonTask(ArrayList<DataBean> imgUrlList, ImgGirdAdapter mGirdAdapter,
				PtrClassicFrameLayout mRefrushView, boolean isOffical) {
			this.imgUrlList = imgUrlList;
			this.mGirdAdapter = mGirdAdapter;
			this.mRefrushView = mRefrushView;
			this.isOffical = isOffical;
		}

		@Override
		protected void onPreExecute() {
			isDoTaskNow = true;
			mProgressDialog.show();
			mRefrushView.setRefreshing();
		}

		@Override
		protected ArrayList<DataBean> doInBackground(Void... params) {
			// The filter is read from the inner fragment on the background thread when the task
			// runs, not when it is created.
			return PicHttpMethod.getImgJson(ImageLibMainActivity.this, isOffical, mCurrentFragment.mCurrentFragment.filterInfo);
		}

		@Override
		protected void onPostExecute(ArrayList<DataBean> response) {
			// A null response leaves the previous list on screen. The spinner, dialog and task
			// flag are cleared in every case.
			if (response != null) {
				imgUrlList.clear();
				imgUrlList.addAll(response);
				mGirdAdapter.notifyDataSetChanged();
			}
			mRefrushView.refreshComplete();
			mProgressDialog.dismiss();
			isDoTaskNow = false;
		}

	}

	private class AddImgJsonAndFileTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Target size passed to the thumbnail step before upload.
		 */
		final private int SERVER_DEFAULT_PIC_SIZE = 512;
		private String path;

		public AddImgJsonAndFileTask(String path) {
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			isDoTaskNow = true;
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				Log.e("shmshmshm", "path = " + path);
				// The image is decoded within a 5000 by 5000 bound, reduced to a thumbnail, then
				// adjusted by the current fragment's dealBitmap. It is saved under a millisecond
				// timestamp name so successive uploads do not share a file name.
				Bitmap bitmap = BLBitmapUtils.getBitmapFromFile(new File(path), 5000, 5000);
				bitmap = BLBitmapUtils.getBitmapThumbnail(bitmap, SERVER_DEFAULT_PIC_SIZE);
				bitmap = mCurrentFragment.mCurrentFragment.dealBitmap(bitmap);

				File temp = BLFileUtils.saveBitmapToFile(bitmap, ImageUrl.CHCHE_PATH_IMAGE_UP,
						System.currentTimeMillis() + ".png");// 图片生成一个压缩文件

				return PicHttpMethod.addImgJsonAndFile(ImageLibMainActivity.this, false, temp, mCurrentFragment.mCurrentFragment.fileInfo);
			} catch (Exception e) {
				e.getMessage();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean response) {
			mProgressDialog.dismiss();
			if (response == null) {
				Toast.makeText(ImageLibMainActivity.this, R.string.imagelib_error_img, Toast.LENGTH_SHORT).show();
			} else if (response) {
				mCurrentFragment.mCurrentFragment.onRefrush(true);
			}
			// The cropped source (temp.png) is deleted in every outcome, so a later crop cannot
			// reuse a stale image.
			new File(path).delete();
			isDoTaskNow = false;
		}
	}

	private class TransferURLTask extends AsyncTask<String, Void, String> {

		/**
		 * True re-uploads the downloaded image to the common store and returns its lookup URL.
		 * False returns the local download path.
		 */
		private boolean isOnlineCommon;

		public TransferURLTask(boolean isOnlineCommon) {
			this.isOnlineCommon = isOnlineCommon;
		}

		@Override
		protected void onPreExecute() {
			isDoTaskNow = true;
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String fileStr = PicHttpMethod.downloadImage(ImageLibMainActivity.this, params[0], ImageUrl.CHCHE_PATH_IMAGE_DOWN);
			Log.e("shmshmshm", " fileStr = " + fileStr);
			if (isOnlineCommon && fileStr != null) {
				File file = new File(fileStr);
				// The uploaded name is the part after the last separator. For example,
				// "/a/b/x.png" becomes "x.png".
				int fileNamePosition = fileStr.lastIndexOf(File.separator);
				String fileName = fileStr.substring(fileNamePosition + 1);
				String respStr = PicHttpMethod.uploadImage(ImageLibMainActivity.this,
						ImageUrl.getAddImgFileUrl(true),
						file, fileName);

				// Every "_id" in the reply becomes "id" so the JSON maps onto HttpResponse's id
				// field. For example, {"_id":"7"} becomes {"id":"7"}.
				while (respStr.contains("_id")) {
					respStr = respStr.replace("_id", "id");
				}

				HttpResponse response;
				try {
					response = JSON.parseObject(respStr, HttpResponse.class);
				} catch (Exception e) {
					response = null;
				}
				// Only status 0 swaps in the server URL. Otherwise the local download path is
				// passed on.
				if (response != null && response.getStatus() == 0) {
					fileStr = ImageUrl.getFindImgFileUrlByKey(true, response.getId());
				}
			}

			return fileStr;
		}

		@Override
		protected void onPostExecute(String response) {
			mProgressDialog.dismiss();
			// The flag is cleared before doResult finishes the activity. A null result leaves the
			// screen open with no message.
			isDoTaskNow = false;
			if (response != null) {
				doResult(response);
			}
		}

	}

	private class DelImgJsonAndFileTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The same list the fragment displays. A successful delete removes the entry from it.
		 */
		private ArrayList<DataBean> imgUrlList;
		private ImgGirdAdapter mGirdAdapter;
		private PtrClassicFrameLayout mRefrushView;
		private DataBean dataBean;

		public DelImgJsonAndFileTask(ArrayList<DataBean> imgUrlList, ImgGirdAdapter mGirdAdapter,
				PtrClassicFrameLayout mRefrushView, DataBean dataBean) {
			this.imgUrlList = imgUrlList;
			this.mGirdAdapter = mGirdAdapter;
			this.mRefrushView = mRefrushView;
			this.dataBean = dataBean;
		}

		@Override
		protected void onPreExecute() {
			isDoTaskNow = true;
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return PicHttpMethod.delImgJsonAndFile(ImageLibMainActivity.this, false, dataBean);
		}

		@Override
		protected void onPostExecute(Boolean response) {
			// Only an explicit true removes the entry and refreshes the fragment. A false or null
			// result leaves the list unchanged.
			if (response != null && response) {
				imgUrlList.remove(dataBean);
				mCurrentFragment.mCurrentFragment.onRefrush(false);
			}
			mProgressDialog.dismiss();
			isDoTaskNow = false;
		}

	}

}
