/*
 * Startup splash screen. It first makes sure camera, phone state, coarse location and external
 * storage permissions are held: on Android 6.0 and later it requests them, and if they are refused
 * it shows a dialog that ends the screen. It then initializes the application and SDK and restores
 * a saved login session. After a 1.5 s timer it copies the cordova.js asset into the SDK's UI
 * folder and, back on the UI thread, shows a cached advert image if it is within its time window.
 * Every path then reaches toActivity, which picks the next screen from the privacy setting,
 * company page flag, login, gesture password and family data, sometimes after a background cloud
 * check.
 */
package cn.com.fennetec.smartplus.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.http.BLDownLoadAccessser;
import cn.com.fennetec.smartplus.http.DownloadParameter;
import cn.com.fennetec.smartplus.http.data.ADResult;
import cn.com.fennetec.smartplus.http.data.MyFamilyVersionInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends BaseActivity {
    private ImageView mLoadingView;
    /**
     * Runs the delayed startup work off the UI thread; cancelled and set to null in onDestroy.
     */
    private Timer mTimer = new Timer();
    private static final int LOSS_PERMISSION           = 2;
    //Permission request code
    private static final int REQUEST_PERMISSION_CAMERA = 1;
    /**
     * Only LOSS_PERMISSION is handled; its dialog finishes the activity when confirmed, so startup
     * goes no further without the permissions.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOSS_PERMISSION:
                    new AlertDialog.Builder(LoadingActivity.this)
                            .setMessage("You lack necessary permissions. Please enable the permission in settings.")
                            .setPositiveButton(getString(R.string.str_common_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    finish();
                                }
                            })
                            .show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        checkCameraPermission();
    }

    private void initData() {
        mApplication.init();
        findView();
        mSystemBarTintManager.setStatusBarTintColor(Color.TRANSPARENT);
        mApplication.appFolderCreate();
        mApplication.initEControlSDK();

        // With a stored session, the SDK account is logged in locally from the saved session and
        // user id, and SDK debug logging is turned on.
        if (AppContents.getUserInfo().getSession() != null) {
            BLLoginResult blLoginResult = new BLLoginResult();
            blLoginResult.setLoginsession(AppContents.getUserInfo().getSession());
            blLoginResult.setUserid(AppContents.getUserInfo().getUserId());
            BLLet.Account.localLogin(blLoginResult);

            BLLet.DebugLog.on();
        }

        try {
            // The 1500 ms delay keeps the splash visible. The asset copy runs on the timer thread,
            // and the advert work is posted to the UI thread because it touches views.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    copyAssertJSToAPP();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAdImage();
                        }
                    });
                }
            }, 1500);
        } catch (Exception p) {
            Log.e("shmshmshm", "e = " + p);
        }
    }

    private void findView() {
        mLoadingView = (ImageView) findViewById(R.id.laoding_iv);
    }
    //---------------[Permission request]-------------------
    private void checkCameraPermission() {
        // Below API 23 permissions are granted at install time, so initialization starts at once.
        // Otherwise all four must already be granted; if any is missing, all four are requested
        // together and initialization waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED && readPhonePermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED && writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
                initData();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CAMERA);
            }
        } else {
            initData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA:
                // Only the first entry of grantResults is checked, and it matches CAMERA, the
                // first permission in the request; an empty array counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initData();
                } else {
                    handler.sendEmptyMessage(LOSS_PERMISSION);
                }
                break;
            default:
                break;
        }
    }

    private void showAdImage() {

        // Every branch below ends in toActivity, either directly (no stored advert, outside its
        // time window, image file missing, load failed or cancelled) or after the advert animation
        // finishes.
        ADResult adInfo = AppContents.getSettingInfo().getAdInfo(ADResult.class);
        if (adInfo != null) {

            long startMillis = BLDateUtils.dateToMillis(adInfo.getStartTime());
            long endMillis = BLDateUtils.dateToMillis(adInfo.getEndTime());
            long currentMillis = System.currentTimeMillis();

            // Both bounds are exclusive: with a start of 1000 and an end of 5000, the advert shows
            // for current times 1001 to 4999 but not at exactly 1000 or 5000.
            if (currentMillis < endMillis && currentMillis > startMillis) {

                // Local copy under TEMP_PATH/data, named after the URL's file name; the advert
                // appears only if this file is already on disk.
                String adImageFile = BLStorageUtils.TEMP_PATH + File.separator + "data" + File.separator + BLFileUtils.getFileNameByUrl(adInfo.getUrl());
                File file = new File(adImageFile);
                if (file.exists()) {
                    BLImageLoaderUtils.getInstence(this).displayImage(adImageFile, mLoadingView, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            toActivity();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            playAdAnim();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            toActivity();
                        }
                    });
                } else {
                    toActivity();
                }
            } else {
                toActivity();
            }
        } else {
            toActivity();
        }
    }

    private void playAdAnim() {

        // Zooms the shown advert to 1.5 times its size over one second, then moves to the next
        // screen when the animation ends.
        ViewPropertyAnimator.animate(mLoadingView)
                .scaleX(1.5f)
                .scaleY(1.5f)
                .setDuration(1000)
                .alpha(100)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        toActivity();
                    }
                });
    }

    private boolean downLoadAdImage(String url) {
        DownloadParameter downloadParameter = new DownloadParameter();
        downloadParameter.setSaveFilePath(BLStorageUtils.TEMP_PATH + File.separator + "data" + File.separator + BLFileUtils.getFileNameByUrl(url));
        downloadParameter.setTempFilePath(BLStorageUtils.CACHE_PATH + File.separator + BLFileUtils.getFileNameByUrl(url));
        return new BLDownLoadAccessser(this).execute(url, null, downloadParameter);
    }

    private void toActivity() {
        Intent intent = new Intent();
        // The privacy screen opens unless the installed versionCode is at most the stored privacy
        // version code and the privacy flag is false. For example, installed 12 with stored 10
        // goes to PrivacyActivity, while installed 10 with stored 10 and the flag false continues.
        boolean privacy=AppContents.getSettingInfo().getPrivacyenable();
        int privacy_versionCode=AppContents.getSettingInfo().getPrivacyVersioncode();
        int versionCode=0;
        PackageManager packageManager=getPackageManager();
        try {
            PackageInfo packInfo=packageManager.getPackageInfo(getPackageName(),0);
            // If the package lookup fails, versionCode stays 0, which passes the version check
            // whenever the stored code is 0 or more.
            versionCode=packInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        Log.d("versionCode","versionCode:"+versionCode+" "+privacy_versionCode+"  "+privacy);
        if(versionCode<=privacy_versionCode&&!privacy){
            // With the company page flag set, a logged-in user goes to gesture unlock if a gesture
            // password exists, otherwise to home or the cloud check; with no user id the account
            // screen opens. With the flag unset, the company capture screen opens if the camera is
            // usable, otherwise a non-cancelable error dialog finishes the activity.
            if (AppContents.getSettingInfo().isShowCompanyPage()) {
                if (!TextUtils.isEmpty(AppContents.getUserInfo().getUserId())) {

                    if (!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
                        intent.setClass(this, GestureUnlockActivity.class);
                    } else {

                        //Open the home page directly when family data is stored locally
                        mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
                        // The family manager is initialized for the current user just before this
                        // local data query.
                        if (mApplication.mBLFamilyManager.hasLocalFamilyData()) {
                            intent.putExtra("INTENT_ACTION", true);
                            intent.setClass(this, HomePageActivity.class);
                        } else {
                            //No local family data: check the cloud before choosing the next screen
                            new CheckCloudDataTask().execute();
                            // Returns early because CheckCloudDataTask starts the next activity
                            // and finishes this one itself.
                            return;
                        }
                    }
                } else {
                    intent.setClass(this, AccountMainActivity.class);
                }
                startActivity(intent);
                finish();
            } else if (BLCommonUtils.isCameraUseable()) {
                intent.setClass(this, CaptureCompanyActivity.class);
                startActivity(intent);
                finish();
            } else {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.str_camera_error));
                builder.setPositiveButton(getString(R.string.str_common_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        }else{
            intent.setClass(this,PrivacyActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Back presses are ignored, so this screen ends only through the navigation in toActivity, the
     * cloud check or a dialog.
     */
    @Override
    public void onBackPressed() {
    }

    class CheckCloudDataTask extends AsyncTask<Void, Void, Boolean> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(LoadingActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<MyFamilyVersionInfo> cloudFamilyList = mApplication.mBLFamilyManager.getCloudUserFamilyVersionSync();

            // Three outcomes: null when the cloud list could not be obtained, true when the user
            // has no cloud families, and false when some exist.
            return cloudFamilyList != null ? cloudFamilyList.isEmpty() : null;
        }

        @Override
        protected void onPostExecute(Boolean isEmpty) {
            super.onPostExecute(isEmpty);
            blProgressDialog.dismiss();
            Intent intent = new Intent();
            // Only a confirmed empty cloud list leads to the welcome screen; a failed query or
            // existing cloud families log the user out and open the account screen.
            if (isEmpty != null && isEmpty) {
                intent.setClass(LoadingActivity.this, WelcomeHomePageActivity.class);
            } else {
                AppContents.getUserInfo().loginOut();
                intent.setClass(LoadingActivity.this, AccountMainActivity.class);
            }
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the delayed startup task if it has not run yet, so it cannot reach a
        // destroyed activity.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void copyAssertJSToAPP() {
        // The destination is cordova.js inside the SDK's UI path, copied from the js folder of the
        // app's assets.
        String traPath = BLLet.Controller.queryUIPath() + File.separator + "cordova.js";
        String srcPath = "js/cordova.js";
        BLFileUtils.copyAssertToSDCard(this, srcPath, traPath);
    }
}
