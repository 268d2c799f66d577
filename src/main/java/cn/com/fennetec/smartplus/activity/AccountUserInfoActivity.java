/*
 * Shows and edits the signed-in account's profile: avatar, nickname, gender and birthday. Each
 * onResume redraws the screen from the cached user info in AppContents and parses the birthday
 * into mCurYear, mCurMon and mCurDay, which seed the date picker. An avatar change runs camera or
 * gallery, then CropActivity, then onActivityResult, then UpdateUserIconTask. A gender or birthday
 * choice goes through UpdateSexAndBirthdayTask, which always sends both values together. The
 * nickname is edited in AccountUserInfoEditNickActivity, and the onResume that follows its return
 * refreshes this screen.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLModifyUserIconResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.BLDatePickerAlert;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

public class AccountUserInfoActivity extends TitleActivity{

	/**
	 * NONE is compared with resultCode and equals RESULT_CANCELED (0). The other three are request
	 * codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	private static final int NONE = 0;
	private static final int PHOTOHRAPH = 1;// 拍照
	private static final int PHOTOZOOM = 2; // 缩放
	private static final int PHOTO_CODE = 3;// 结果

	private LinearLayout mSetUserLayout;
	private RelativeLayout mNickLayout;
	private RelativeLayout mGenderLayout;
	private RelativeLayout mBirthdayLayout;
	private ImageView mUserIconView;
	private TextView mNickNameView;
	private TextView mGenderView;
	private TextView mBirthdayView;

	private String[] mGenderArray;
	/**
	 * Year, month and day of the stored birthday, filled by parseBirthdayStr and used as the date
	 * picker's initial selection.
	 */
	private int mCurYear;
	private int mCurMon;
	private int mCurDay;
	
    private BLImageLoaderUtils mBlImageLoaderUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_user_info_layout);
		setTitle(R.string.str_settings_personal_information);
		setBackWhiteVisible();		
		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

		findView();
		setListener();
		// init runs before onResume, so the birthday text it sets is replaced by initView as soon
		// as the activity resumes.
		init();
	}
	
	private void findView(){
		mSetUserLayout = (LinearLayout)findViewById(R.id.set_user_layout);
		mNickLayout = (RelativeLayout)findViewById(R.id.nick_layout);
		mGenderLayout = (RelativeLayout)findViewById(R.id.gender_layout);
		mBirthdayLayout = (RelativeLayout)findViewById(R.id.birthday_layout);
		mUserIconView = (ImageView)findViewById(R.id.user_icon_view);
		mNickNameView = (TextView)findViewById(R.id.user_nick_view);
		mGenderView = (TextView)findViewById(R.id.user_gender_view);
		mBirthdayView = (TextView)findViewById(R.id.user_birthday_view);
	}

	private void init() {
		// At this point the three date fields still hold their int default of 0.
		mBirthdayView.setText(getString(R.string.str_common_date2, mCurYear, mCurMon, mCurDay));		
		mGenderArray = getResources().getStringArray(R.array.gender_array);
	}
	
	private void setListener(){
		mSetUserLayout.setOnClickListener(new OnSingleClickListener() {			
			@Override
			public void doOnClick(View v) {
				selectIcon();
			}
		});
		mNickLayout.setOnClickListener(new OnSingleClickListener() {			
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AccountUserInfoActivity.this, AccountUserInfoEditNickActivity.class);
				startActivity(intent);
			}
		});
		mGenderLayout.setOnClickListener(new OnSingleClickListener() {			
			@Override
			public void doOnClick(View v) {
				BLListAlert.showAlert(AccountUserInfoActivity.this, getString(R.string.str_account_select_gender), 
						mGenderArray,
						new BLListAlert.OnItemClickLister() {
							@Override
							public void onClick(int whichButton) {
								// Only the gender changes here, so the null birthday tells the
								// task to resend the stored one. The list index is sent as text,
								// and the task turns "0" into "male" and any other index into
								// "female".
								new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
										String.valueOf(whichButton), null);
							}
						});
			}
		});
		mBirthdayLayout.setOnClickListener(new OnSingleClickListener() {			
			@Override
			public void doOnClick(View v) {
				BLDatePickerAlert.showAlert(AccountUserInfoActivity.this, 
						getString(R.string.str_account_select_date), true, mCurYear, mCurMon, mCurDay,
						new BLDatePickerAlert.OnSelectListener() {
							@Override
							public void onSure(int year, int mon, int day) {
								// Only the birthday changes here; the null gender tells the task
								// to keep the cached sex.
								new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
										null, getBirthdayStr(year, mon, day));
							}
						});
			}
		});
	}
	
	/**
	 * Left-pads each part with zeros and keeps the last 4, 2 and 2 characters. For example, (1991,
	 * 1, 5) gives "00001991", "001" and "005", which become "1991-01-05". A year over four digits
	 * loses its leading digits, so 12345 becomes "2345".
	 */
	private String getBirthdayStr(int year, int mon, int day) {
		String yearStr = "0000" + String.valueOf(year);
		String monStr = "00" + String.valueOf(mon);
		String dayStr = "00" + String.valueOf(day);
		String result = yearStr.substring(yearStr.length()-4, yearStr.length()) + "-"
				+ monStr.substring(monStr.length()-2, monStr.length()) + "-"
				+ dayStr.substring(dayStr.length()-2, dayStr.length());
		return result;
	}
	
	private void selectIcon(){
        String[] items = new String[]{getString(R.string.str_common_take_photo),
        		getString(R.string.str_common_choose_from_photos)};
        BLListAlert.showAlert(this, null, items ,new BLListAlert.OnItemClickLister() {
    		@Override
    		public void onClick(int whichButton) {
    			switch (whichButton) {
				case 0:
	                initCamera();
					break;
				case 1:
					startToImage();
					break;
				default:
					break;
				}  
    		}
        });
	}
	
	/**
	 * 初始化相机
	 */
	private void initCamera(){
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// 指定调用相机拍照后照片的储存路径
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(BLStorageUtils.CACHE_PATH, "temp.png")));
		startActivityForResult(openCameraIntent, PHOTOHRAPH);
	}
	
	private void startToImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PHOTOZOOM);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, photo or crop stops here and leaves the current avatar in place.
		if (resultCode == NONE)
			return;
		// 拍照
		if (requestCode == PHOTOHRAPH) {
			// A camera result is handled before the null-data check because the photo is already
			// at the known file path, not in the intent.
			startPhotoZoom(null, BLStorageUtils.CACHE_PATH + File.separator + "temp.png");
		}

		// Gallery and crop results need the returned intent: the image Uri for the first, and the
		// cropped file path for the second.
		if (data == null)
			return;

		// 读取相册缩放图片
		if (requestCode == PHOTOZOOM) {
			startPhotoZoom(data.getData(), null);
		}
		// 处理结果
		if (requestCode == PHOTO_CODE) {			
			if (resultCode == RESULT_OK) {
				// CropActivity returns the path of the cropped image in the "data" extra.
				Bitmap photo = BLBitmapUtils.getBitmapFromFile(new File(data.getStringExtra("data")));
				photo = BLBitmapUtils.changBitmapSize(photo, 160,160);
				// Only the displayed copy is made circular. The square 160×160 bitmap is what gets
				// saved and uploaded.
				mUserIconView.setImageDrawable(new BitmapDrawable(BLBitmapUtils.toImageCircle(photo)));
				String path = BLStorageUtils.CACHE_PATH + File.separator + "temp.png";
				// Overwrites the camera's temp.png with the scaled photo so the upload task reads
				// the cropped version from the same path.
				BLFileUtils.saveBitmapToFile(photo, BLStorageUtils.CACHE_PATH, "temp.png");
				new UpdateUserIconTask().executeOnExecutor(
						EControlApplication.FULL_TASK_EXECUTOR, path);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Exactly one of uri or path is non-null: a gallery Uri or the camera file path. CropActivity
	 * is asked for a 160×160 crop, and its result comes back under PHOTO_CODE.
	 */
	public void startPhotoZoom(Uri uri, String path) {
		Intent intent = new Intent();
		intent.putExtra("INTENT_CROP_X", 160);
		intent.putExtra("INTENT_CROP_Y", 160);
		intent.putExtra("INTENT_IMAGE_URI", uri);
		intent.putExtra("INTENT_IMAGE_PATH", path);
		intent.setClass(this, CropActivity.class);
		startActivityForResult(intent, PHOTO_CODE);
	}
	
    @Override  
    protected void onResume() {  
        super.onResume();  
        // Reloading here also picks up a nickname saved in the edit screen, because that screen
        // finishes and this one resumes.
        initView();
    }
    
    private void initView(){
    	String iconPath = AppContents.getUserInfo().getUserIconPath();    	
    	if(!TextUtils.isEmpty(iconPath))
    	{
    		// The loaded image is turned into a circle before it is shown, matching the upload
    		// path in onActivityResult.
    		mBlImageLoaderUtils.displayImage(iconPath, mUserIconView,
        			new SimpleImageLoadingListener() {
        		@Override
        		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
        			((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
        		}
        	});
    	}
    	
    	try {
        	// An empty field shows the "not set" string. Any exception, such as a missing field or
        	// a birthday shorter than 10 characters, blanks all three texts in the catch below.
        	mNickNameView.setText(AppContents.getUserInfo().getUserNickName().equals("") ?
        			getString(R.string.str_settings_safety_unsetting) : AppContents.getUserInfo().getUserNickName());
        	mGenderView.setText(AppContents.getUserInfo().getSex().equals("") ?
        			getString(R.string.str_settings_safety_unsetting) :
        				AppContents.getUserInfo().getSex().equals("male") ?
        						getString(R.string.sex_male) : getString(R.string.sex_female));
        	// Stored birthdays have the form "yyyy-MM-dd 00:00:00", so the first 10 characters are
        	// the date.
        	mBirthdayView.setText(AppContents.getUserInfo().getBirthday().equals("") ?
        			getString(R.string.str_settings_safety_unsetting) :
        				AppContents.getUserInfo().getBirthday().substring(0, 10));
		} catch (Exception e) {
			mNickNameView.setText("");
		   	mGenderView.setText("");
        	mBirthdayView.setText("");
		}
    	
    	parseBirthdayStr();
    }
    
    /**
     * Reads fixed positions from "yyyy-MM-dd…": year from 0–4, month from 5–7, day from 8–10. An
     * empty birthday falls back to 1991-11-27 as the picker's starting date.
     */
    private void parseBirthdayStr(){
    	try {
			if(AppContents.getUserInfo().getBirthday().equals("")){
				mCurYear = 1991;
				mCurMon = 11;
				mCurDay = 27;
			} else {
				mCurYear = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(0, 4));
				mCurMon = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(5, 7));
				mCurDay = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(8, 10));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Sends gender and birthday in one call. A null parameter means "keep the cached value". sex
	 * and birthday are fields so onPostExecute can write the exact values that were sent into the
	 * cache.
	 */
	class UpdateSexAndBirthdayTask extends AsyncTask<String, Void, BLBaseResult> {
		
		BLProgressDialog progressDialog;
		private String sex;
		private String birthday;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(AccountUserInfoActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected BLBaseResult doInBackground(String... params) {
			// params[0] is the gender list index as text, or null.
			sex = params[0];
			if(sex == null){
				sex = AppContents.getUserInfo().getSex();
			} else {
				sex = sex.equals("0")?"male":"female";
			}
			// A null birthday with nothing cached is sent as the all-zero date "0000-00-00
			// 00:00:00".
			birthday = params[1];
			if(birthday == null){
				birthday = AppContents.getUserInfo().getBirthday().equals("") ?
						"0000-00-00 00:00:00" : AppContents.getUserInfo().getBirthday();
			} else{
				// The picker gives "yyyy-MM-dd", and a midnight time is appended to match the
				// stored format.
				birthday = birthday + " 00:00:00";
			}
			return BLLet.Account.modifyUserGenderBirthday(sex, birthday);
		}

		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The cache is updated only when the error code is 0. A non-null failure shows the
			// server's message, and a null result is treated as a network error.
			if (result != null && result.getError() == 0) {				

				AppContents.getUserInfo().setSex(sex);
				AppContents.getUserInfo().setBirthday(birthday);
            	initView();

			} else if(result != null){
				BLCommonUtils.toastShow(AccountUserInfoActivity.this, result.getMsg());
			} else{
				BLCommonUtils.toastShow(AccountUserInfoActivity.this, R.string.str_err_network);
			}
		}
	}
	
	/**
	 * params[0] is the path of the saved 160×160 PNG. On success the icon value returned by the
	 * server replaces the cached icon path, and the nickname is kept.
	 */
	class UpdateUserIconTask extends AsyncTask<String, Void, BLModifyUserIconResult> {		
		BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(AccountUserInfoActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected BLModifyUserIconResult doInBackground(String... params) {
			File icon = new File(params[0]);
			return BLLet.Account.modifyUserIcon(icon);
		}

		@Override
		protected void onPostExecute(BLModifyUserIconResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null && result.getError() == 0) {
				AppContents.getUserInfo().updateUserInfo(AppContents.getUserInfo().getUserNickName(), result.getIcon());
            	initView();
			} else if(result != null){
				// Unlike the gender task, this one maps the error code to a local message through
				// BLHttpErrCode.
				BLCommonUtils.toastShow(AccountUserInfoActivity.this, BLHttpErrCode.getErrorMsg(AccountUserInfoActivity.this, result.getError()));
			} else{
				BLCommonUtils.toastShow(AccountUserInfoActivity.this, R.string.str_err_network);
			}
		}
	}
}
