/*
 * Runs the account and security settings screen, where the user edits profile fields, changes
 * password or gesture lock, replaces the avatar and logs out. Display comes from locally stored
 * user and setting info, plus a phone and email result fetched in the background on each resume.
 * Edits to gender, birthday and avatar go through AsyncTasks that call the BLLet account API,
 * store the accepted values locally and then call initView to redraw. The avatar passes through a
 * chain of result requests: camera or gallery, then the crop screen, then upload. The birthday
 * fields kept here seed the date picker and are refreshed from the stored birthday on every
 * redraw.
 */
package cn.com.fennetec.smartplus.activity.set;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.sdk.result.account.BLModifyUserIconResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.AccountEmailShowActivity;
import cn.com.fennetec.smartplus.activity.AccountForgotPasswordResetActivity;
import cn.com.fennetec.smartplus.activity.AccountPasswordChangeActivity;
import cn.com.fennetec.smartplus.activity.AccountPhoneShowActivity;
import cn.com.fennetec.smartplus.activity.AccountUserInfoEditNickActivity;
import cn.com.fennetec.smartplus.activity.CropActivity;
import cn.com.fennetec.smartplus.activity.DestoryDataActivity;
import cn.com.fennetec.smartplus.activity.GesturePasswordSetActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.SettingThirdPlatformActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDatePickerAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

/**
 * 帐号安全界面
 */
public class AccountAndSecurityActivity extends TitleActivity {
    /**
     * Result code 0 (the value of RESULT_CANCELED) makes onActivityResult return early; the other
     * three are request codes that chain camera or gallery into the crop screen and the crop
     * screen into the upload.
     */
    private final static int NONE = 0;
    private final static int PHOTOHRAPH = 1;
    private final static int PHOTOZOOM = 2;
    private final static int PHOTO_CODE = 3;

    private LinearLayout mSetUserLayout;
    private Button mLoginOutButton;
    private ImageView mUserIconView;
    private TextView mNickNameView;
    private TextView mPhoneNumView;
    private TextView mGenderView;
    private TextView mBirthdayView;
    private TextView mEmailView;
    private TextView mPWView;
    private TextView mGestureView;
    private RelativeLayout mNickLayout;
    private RelativeLayout mGenderLayout;
    private RelativeLayout mBirthdayLayout;
    private RelativeLayout mPhoneLayout;
    private RelativeLayout mEmailLayout;
    private RelativeLayout mPWLayout;
    private RelativeLayout mGestureLayout;
    private LinearLayout mModifyGestureLayout;

    /**
     * Last phone/email lookup result, including failed ones; it stays null until the first lookup
     * finishes, and the phone, email and password handlers do nothing while it is null.
     */
    private BLGetUserPhoneAndEmailResult mGetUserNameResult;
    /**
     * Set while a GetUserNameTask is running so that repeated onResume calls do not start
     * overlapping lookups.
     */
    private boolean mGetingUserName;
    private String[] mGenderArray;
    /**
     * Birthday parts used to seed the date picker; parseBirthdayStr fills them from the stored
     * birthday or a fixed default.
     */
    private int mCurYear;
    private int mCurMon;
    private int mCurDay;

    private BLImageLoaderUtils mBlImageLoaderUtils;
    private LinearLayout mThirdPlatformContent;

    private LinearLayout ll_destorydata;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_and_security_layout);
        setTitle(R.string.str_settings_account_and_security);
        setBackWhiteVisible();

        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

        // Views must be looked up first, because setListener and init both dereference the view
        // fields.
        findView();
        setListener();
        init();
    }

    private void findView() {
        mSetUserLayout = (LinearLayout) findViewById(R.id.set_user_layout);
        mNickLayout = (RelativeLayout) findViewById(R.id.nick_layout);
        mGenderLayout = (RelativeLayout) findViewById(R.id.gender_layout);
        mBirthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
        mUserIconView = (ImageView) findViewById(R.id.user_icon_view);
        mNickNameView = (TextView) findViewById(R.id.user_nick_view);
        mGenderView = (TextView) findViewById(R.id.user_gender_view);
        mBirthdayView = (TextView) findViewById(R.id.user_birthday_view);
        mPhoneLayout = (RelativeLayout) findViewById(R.id.phone_num_layout);
        mPhoneNumView = (TextView) findViewById(R.id.phone_num_tv);
        mEmailLayout = (RelativeLayout) findViewById(R.id.email_address_layout);
        mEmailView = (TextView) findViewById(R.id.email_address_tv);
        mPWLayout = (RelativeLayout) findViewById(R.id.pw_layout);
        mPWView = (TextView) findViewById(R.id.pw_flag);
        mGestureLayout = (RelativeLayout) findViewById(R.id.gesture_layout);
        mGestureView = (TextView) findViewById(R.id.gesture_flag);

        mModifyGestureLayout = (LinearLayout) findViewById(R.id.modify_gesture_password);

        mThirdPlatformContent = (LinearLayout) findViewById(R.id.third_platform_content);
        ll_destorydata = (LinearLayout) findViewById(R.id.ll_destorydata);

        mLoginOutButton = (Button) findViewById(R.id.btn_loginout);
    }

    private void init() {
        mBirthdayView.setText(getString(R.string.str_common_date2, mCurYear, mCurMon, mCurDay));
        mGenderArray = getResources().getStringArray(R.array.gender_array);

        // The third-platform entry is hidden here and nothing in this class makes it visible
        // again, so its click handler is only reachable if another change shows it.
        mThirdPlatformContent.setVisibility(View.GONE);
    }

    private void setListener() {
        // 换头像
        mSetUserLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                selectIcon();
            }
        });

        // 设置昵称
        mNickLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this, AccountUserInfoEditNickActivity.class);
                startActivity(intent);
            }
        });

        // 设置性别
        mGenderLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(AccountAndSecurityActivity.this, getString(R.string.str_account_select_gender), mGenderArray, new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(final int whichButton) {
                        // The list index is passed as a string and the birthday as null, so the
                        // task maps index "0" to male and any other index to female, and keeps the
                        // stored birthday.
                        new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, String.valueOf(whichButton), null);
                    }
                });
            }
        });

        // 设置出生日期
        mBirthdayLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The picker opens on mCurYear/mCurMon/mCurDay, which initView last set from the
                // stored birthday or the default date.
                BLDatePickerAlert.showAlert(AccountAndSecurityActivity.this, getString(R.string.str_account_select_date), true, mCurYear, mCurMon, mCurDay, new BLDatePickerAlert.OnSelectListener() {
                    @Override
                    public void onSure(int year, int mon, int day) {
                        // A null sex tells the task to resend the stored sex, so only the birthday
                        // changes.
                        new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, null, getBirthdayStr(year, mon, day));
                    }
                });
            }
        });

        // 手机号码
        mPhoneLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The phone screen is only opened after a successful lookup, because it needs the
                // fetched phone number.
                if (null == mGetUserNameResult || mGetUserNameResult.getError() != 0) {
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                intent.setClass(AccountAndSecurityActivity.this, AccountPhoneShowActivity.class);
                startActivity(intent);
            }
        });

        // 邮箱
        mEmailLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // With password flag 1 the email screen is refused with a toast; any other flag
                // goes on to the usual lookup check.
                if (AppContents.getUserInfo().getPWDFlag() == 1) {
                    BLCommonUtils.toastShow(AccountAndSecurityActivity.this, R.string.str_settings_safety_unpwd);
                } else {
                    if (null == mGetUserNameResult || mGetUserNameResult.getError() != 0) {
                        return;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_EMAIL", mGetUserNameResult.getEmail());
                    intent.setClass(AccountAndSecurityActivity.this, AccountEmailShowActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 修改密码
        mPWLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 用户信息尚未加载
                if (null == mGetUserNameResult) {
                    return;
                }
                // Flag -1 disables this row. With a non-empty phone and flag 1 the user goes to
                // the reset screen with the phone passed along; every other case opens the
                // change-password screen.
                if (AppContents.getUserInfo().getPWDFlag() != -1) {
                    if (mGetUserNameResult.getPhone() != null && !mGetUserNameResult.getPhone().equals("")) {
                        if (AppContents.getUserInfo().getPWDFlag() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                            intent.setClass(AccountAndSecurityActivity.this, AccountForgotPasswordResetActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(AccountAndSecurityActivity.this, AccountPasswordChangeActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(AccountAndSecurityActivity.this, AccountPasswordChangeActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // 手势密码
        mGestureLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this, GesturePasswordSetActivity.class);
                // When a gesture password is already stored, these extras open the gesture screen
                // in the mode used to remove it, matching the cancel label initView shows in that
                // state.
                if (!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
                    intent.putExtra("INTENT_CODE", true);
                    intent.putExtra("INTENT_TYPE", false);
                }
                // Request code 5 is handled in onActivityResult: on RESULT_OK the stored gesture
                // password is cleared and the view redrawn.
                startActivityForResult(intent, 5);
            }
        });

        mModifyGestureLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
				// Opens the gesture screen without expecting a result; this row is only visible
				// while a gesture password is stored.
				intent.putExtra("INTENT_TYPE", false);
                intent.setClass(AccountAndSecurityActivity.this, GesturePasswordSetActivity.class);
    			startActivity(intent);
            }
        });

        mLoginOutButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAlert.showDilog(AccountAndSecurityActivity.this, R.string.str_common_hint, R.string.str_common_confirm_to_quit, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Every tracked activity except instances of this screen is finished
                        // first; this one stays alive long enough to launch the account screen and
                        // then finishes itself.
                        for(Activity activity : mApplication.mActivityList) {
                            if (!(activity instanceof AccountAndSecurityActivity)) {
                                activity.finish();
                            }
                        }
                        // Cached device data is cleared and the user logged out before the account
                        // screen opens, so it starts with no session.
                        mApplication.mBLDeviceManager.clearUserDevDate();
                        AppContents.getUserInfo().loginOut();
                        Intent intent = new Intent();
                        intent.setClass(AccountAndSecurityActivity.this, AccountMainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        mThirdPlatformContent.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Logs a click event for statistics before navigating.
                BLAppStatsticUtils.setEventOnClick("third_platform");

                Intent intent = new Intent ();
                intent.setClass(AccountAndSecurityActivity.this, SettingThirdPlatformActivity.class);
                startActivity(intent);
            }
        });
        // Uses a plain click listener, unlike the other rows, so rapid taps are not filtered here.
        ll_destorydata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent ();
                intent.setClass(AccountAndSecurityActivity.this, DestoryDataActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 格式化日期
     */
    private String getBirthdayStr(int year, int mon, int day) {
        // Values are left-padded with zeros and the last 4 or 2 characters kept; for example 2001,
        // 3, 7 gives "00002001", "003", "007" and the result "2001-03-07", and year 99 becomes
        // "0099".
        String yearStr = "0000" + String.valueOf(year);
        String monStr = "00" + String.valueOf(mon);
        String dayStr = "00" + String.valueOf(day);

        String resultStr = yearStr.substring(yearStr.length() - 4, yearStr.length()) + "-" + monStr.substring(monStr.length() - 2, monStr.length()) + "-" + dayStr.substring(dayStr.length() - 2, dayStr.length());
        return resultStr;
    }

    /**
     * 选择头像照片
     */
    private void selectIcon() {
        String[] items = {getString(R.string.str_common_take_photo), getString(R.string.str_common_choose_from_photos)};
        BLListAlert.showAlert(this, null, items, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int whichButton) {
                // Index 0 is the take-photo item and index 1 the choose-from-album item, in the
                // order of the items array above.
                switch (whichButton) {
                    case 0:
                        initCamera();
                        break;
                    case 1:
                        startToImage();
                        break;
                }
            }
        });
    }

    private void initCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
        // The camera writes its picture to temp.png in the cache directory, the same path the
        // PHOTOHRAPH branch later passes to the crop screen.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(BLStorageUtils.CACHE_PATH, "temp.png")));
        startActivityForResult(intent, PHOTOHRAPH);
    }

    private void startToImage() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, PHOTOZOOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled request of any kind stops here, so no crop or upload starts.
        if (resultCode == NONE)
            return;
        // 拍照
        if (requestCode == PHOTOHRAPH) {
            // This runs before the null-data check because the camera writes to a file and may
            // return no intent data; the crop screen reads that file by path.
            startPhotoZoom(null, BLStorageUtils.CACHE_PATH + File.separator + "temp.png");
        }

        // Any successful return from the gesture screen clears the stored gesture password and
        // redraws the gesture row.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            AppContents.getSettingInfo().setGesturePassword(null);
            initView();
        }

        // The gallery and crop branches below both read the returned intent, so they are skipped
        // when it is null.
        if (null == data) {
            return;
        }
        // 读取相册缩放图片
        if (requestCode == PHOTOZOOM) {
            Uri uri = data.getData();
            startPhotoZoom(uri, null);
        }

        if (requestCode == PHOTO_CODE) {
            if (resultCode == RESULT_OK) {
                // The crop screen returns the cropped file's path in the "data" extra; the bitmap
                // is scaled to 160x160 and shown as a circle right away, before the upload
                // finishes.
                File imageFile = new File(data.getStringExtra("data"));

                Bitmap bm = BLBitmapUtils.getBitmapFromFile(imageFile);
                bm = BLBitmapUtils.changBitmapSize(bm, 160, 160);
                mUserIconView.setImageDrawable(new BitmapDrawable(BLBitmapUtils.toImageCircle(bm)));

                String imagePath = BLStorageUtils.CACHE_PATH + File.separator + "temp.png";
                // The scaled bitmap overwrites temp.png, and that same path is handed to the
                // upload task.
                BLFileUtils.saveBitmapToFile(bm, BLStorageUtils.CACHE_PATH, "temp.png");
                new UpdateUserIconTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, imagePath);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 裁剪头像图片
     */
    public void startPhotoZoom(Uri uri, String path) {
        Intent intent = new Intent();
        // Asks the crop screen for a 160x160 crop. Exactly one of uri (gallery) and path (camera)
        // is non-null for the two callers here.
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
        // The flag is cleared in GetUserNameTask.onPostExecute only when the activity is not
        // finishing.
        if (!mGetingUserName) {
            mGetingUserName = true;
            new GetUserNameTask().execute();
        }
        // Draws the cached data at once; the lookup task calls initView again when its result
        // arrives.
        initView();
    }

    private void initView() {
        String path = AppContents.getUserInfo().getUserIconPath();
        if (!TextUtils.isEmpty(path)) {
            // The stored icon path is loaded asynchronously and, once loaded, replaced by its
            // circular version; an empty path leaves the current image as it is.
            mBlImageLoaderUtils.displayImage(path, mUserIconView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            });
        }
        // Any exception from the stored nickname, sex or birthday, such as a null getter result or
        // a birthday shorter than 10 characters, blanks all three fields.
        try {
            mNickNameView.setText(AppContents.getUserInfo().getUserNickName().equals("") ? getString(R.string.str_settings_safety_unsetting) : AppContents.getUserInfo().getUserNickName());
            // An empty sex shows the not-set text, "male" shows male, and any other value shows
            // female.
            mGenderView.setText(AppContents.getUserInfo().getSex().equals("") ? getString(R.string.str_settings_safety_unsetting) : (AppContents.getUserInfo().getSex().equals("male") ? getString(R.string.sex_male) : getString(R.string.sex_female)));
            // The stored birthday has a time part; only the first 10 characters are shown, so
            // "2001-03-07 00:00:00" shows as "2001-03-07".
            mBirthdayView.setText(AppContents.getUserInfo().getBirthday().equals("") ? getString(R.string.str_settings_safety_unsetting) : AppContents.getUserInfo().getBirthday().substring(0, 10));
        } catch (Exception e) {
            mNickNameView.setText("");
            mGenderView.setText("");
            mBirthdayView.setText("");
        }

        // Called on every redraw so that the date picker opens on the birthday just saved.
        parseBirthdayStr();

        // Phone, email and password labels are updated only after a successful lookup; an empty
        // phone or email leaves the label's previous text.
        if (null != mGetUserNameResult && mGetUserNameResult.getError() == 0) {
            if (!TextUtils.isEmpty(mGetUserNameResult.getPhone())) {
                mPhoneNumView.setText(mGetUserNameResult.getPhone());
            }
            if (!TextUtils.isEmpty(mGetUserNameResult.getEmail())) {
                mEmailView.setText(mGetUserNameResult.getEmail());
            }

            // Flag -1 leaves the password label untouched, 1 shows the not-set text, and any other
            // value shows the modify text.
            if (AppContents.getUserInfo().getPWDFlag() != -1) {
                if (AppContents.getUserInfo().getPWDFlag() == 1) {
                    mPWView.setText(getString(R.string.str_settings_safety_unsetting));
                } else {
                    mPWView.setText(getString(R.string.str_settings_safety_modify));
                }
            }
        }

        // The modify-gesture row is only visible while a gesture password is stored, and the
        // gesture row then shows the cancel text.
        if(TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
            mGestureView.setText(getString(R.string.str_settings_safety_unsetting));
            mModifyGestureLayout.setVisibility(View.GONE);
        } else {
            mGestureView.setText(getString(R.string.str_cancle));
            mModifyGestureLayout.setVisibility(View.VISIBLE);
        }
    }

    private void parseBirthdayStr() {
        try {
            // An empty birthday gives the picker a fixed default date.
            if (AppContents.getUserInfo().getBirthday().equals("")) {
                mCurYear = 1991;
                mCurMon = 11;
                mCurDay = 27;
            } else {
                // Reads fixed positions of "yyyy-MM-dd ...": characters 0-4, 5-7 and 8-10, so
                // "2001-03-07 00:00:00" gives 2001, 3 and 7; a parse error is only printed and
                // leaves the fields as they were.
                mCurYear = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(0, 4));
                mCurMon = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(5, 7));
                mCurDay = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(8, 10));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends gender and birthday together, so a change to one resends the stored value of the
     * other; params[0] is a list index as a string or null, params[1] a "yyyy-MM-dd" date or null.
     */
    class UpdateSexAndBirthdayTask extends AsyncTask<String, Void, BLBaseResult> {
        BLProgressDialog progressDialog;
        private String sex;
        private String birthday;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountAndSecurityActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Null keeps the stored sex; "0" becomes "male" and any other index "female".
            sex = params[0];
            if (sex == null) {
                sex = AppContents.getUserInfo().getSex();
            } else {
                sex = sex.equals("0") ? "male" : "female";
            }

            // Null keeps the stored birthday, or sends "0000-00-00 00:00:00" when none is stored;
            // a new date gets " 00:00:00" appended, so "2001-03-07" becomes "2001-03-07 00:00:00".
            birthday = params[1];
            if (birthday == null) {
                birthday = AppContents.getUserInfo().getBirthday().equals("") ? "0000-00-00 00:00:00" : AppContents.getUserInfo().getBirthday();
            } else {
                birthday = birthday + " 00:00:00";
            }

            return BLLet.Account.modifyUserGenderBirthday(sex, birthday);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The values are written to local user info only on error 0, and initView then reads
            // them back; a server error shows the result's message and a null result shows the
            // network error.
            if (result != null && result.getError() == 0) {
                AppContents.getUserInfo().setSex(sex);
                AppContents.getUserInfo().setBirthday(birthday);

                initView();
            } else if (result != null) {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, result.getMsg());
            } else {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, R.string.str_err_network);
            }
        }
    }

    /**
     * Uploads the image file whose path is params[0] and, on success, stores the icon address the
     * server returns.
     */
    class UpdateUserIconTask extends AsyncTask<String, Void, BLModifyUserIconResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountAndSecurityActivity.this, null);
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
                // Keeps the current nickname and stores the returned icon, so the following
                // initView reloads the avatar from the new address.
                AppContents.getUserInfo().updateUserInfo(AppContents.getUserInfo().getUserNickName(), result.getIcon());
                initView();
            } else if (result != null) {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, BLHttpErrCode.getErrorMsg(AccountAndSecurityActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, R.string.str_err_network);
            }
        }
    }

    /**
     * Fetches phone and email on the default AsyncTask executor; onResume starts it only while no
     * earlier lookup is running.
     */
    private class GetUserNameTask extends AsyncTask<Void, Void, BLGetUserPhoneAndEmailResult> {
        @Override
        protected BLGetUserPhoneAndEmailResult doInBackground(Void... params) {
            return BLLet.Account.getUserPhoneAndEmail();
        }

        @Override
        protected void onPostExecute(BLGetUserPhoneAndEmailResult result) {
            super.onPostExecute(result);
            // Nothing is stored after the activity starts finishing, and the running flag is then
            // never cleared.
            if (!isFinishing()) {
                if (result != null) {
                    // These three error codes show their mapped message and force a logout; any
                    // other error is just stored, which leaves the phone, email and password
                    // labels unchanged.
                    if (result.getError() == -1000 || result.getError() == -1012
                            || result.getError() == -1009) {
                        BLCommonUtils.toastShow(AccountAndSecurityActivity.this, BLHttpErrCode.getErrorMsg(AccountAndSecurityActivity.this, result.getError()));
                        AppContents.getUserInfo().loginOut();
                        HomePageActivity.mBlFamilyInfo = null;

                        Intent intent = new Intent(AccountAndSecurityActivity.this, AccountMainActivity.class);
                        // The new-task and clear-task flags empty the task's back stack, so the
                        // account screen becomes its only activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
                // The result is stored even on error so the row handlers can check getError; the
                // flag is cleared to allow the next lookup on resume.
                mGetingUserName = false;
                mGetUserNameResult = result;
                initView();
            }
        }
    }
}
