/*
 * Puts an RM device into IR-learning mode, waits for the learned air-conditioner code, sends it to
 * cloud recognition and saves a module from the code set that matches. onCreate starts the chain:
 * intoRmStudy runs RmIntoStudyTask, whose result goes to QueryCloudAcInfoTask, which calls
 * saveCloudAcModule. If nothing matches, or the user presses the "no remote controller" button,
 * QueryBrandCloudAcListTask fetches the brand's code sets and opens RMCloudAcMatch2Activity
 * instead. The tasks share mRmIntoStudyTask, so exitRmStudy can stop polling. They also share
 * mGetCloudCode, which makes a late study result be ignored while the brand-list flow is running.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.rm.RmACModuleSaveTask;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.RmBrandAcListResult;
import cn.com.fennetec.smartplus.http.data.RmBrandListACResp;
import cn.com.fennetec.smartplus.http.data.RmCloudAcRecognizeInfo;
import cn.com.fennetec.smartplus.http.data.RmCloudAcRecognizeResponse;
import cn.com.fennetec.smartplus.http.data.RmGetBrandSubListParam;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class RMCloudAcMatchActivity extends TitleActivity {

    private BLRoomInfo mRoomInfo;
    private BLDeviceInfo mDeviceInfo;
    private BLRmBrandInfo mBrandInfo;
    private String mIconPath;
    private String mModuleName;
    private ImageView mStucyAnimView;
    private RmIntoStudyTask mRmIntoStudyTask;
    private TextView mBrandNameView;
    private Button mNoRemoterButton;

    /**
     * Set to true in QueryBrandCloudAcListTask.onPreExecute, and back to false when that task
     * finishes or intoRmStudy restarts learning. While it is true, RmIntoStudyTask.onPostExecute
     * drops its result, so neither recognition nor the retry alert can start over the brand-list
     * flow.
     */
    private boolean mGetCloudCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_cloud_ac_match_layout);
        setTitle(R.string.str_common_cloud_match);
        setBackWhiteVisible();
        // The extras are read without null checks, and initView and the brand query dereference
        // mBrandInfo, so callers must supply INTENT_CAT.
        mBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        findView();
        setListener();
        initView();
        intoRmStudy();
    }

    private void findView() {
        mStucyAnimView = (ImageView) findViewById(R.id.study_anim_view);
        mBrandNameView = (TextView) findViewById(R.id.brand_name_view);
        mNoRemoterButton = (Button) findViewById(R.id.btn_no_remote_controller);
    }

    private void setListener() {
        mNoRemoterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The running study task is not stopped here; the flag set in this task's
                // onPreExecute makes its eventual result be ignored.
                new QueryBrandCloudAcListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }


    /**
     * Shown when learning produced no usable code; the positive button restarts the full learning
     * cycle through intoRmStudy.
     */
    private void studyRmErrAlert() {
        BLAlert.showDilog(RMCloudAcMatchActivity.this,
                R.string.str_common_hint,
                R.string.str_devices_air_conditioner_try_again,
                R.string.str_common_sure,
                R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        intoRmStudy();
                    }
                });
    }

    private void initView() {
        // The label is the brand name joined directly to the localized air-conditioner string,
        // with no separator.
        mBrandNameView.setText(mBrandInfo.getName() + getString(R.string.str_devices_air_conditioner));
    }

    /**
     * Resets mGetCloudCode so the new study result is handled. The image's drawable must be an
     * AnimationDrawable or the cast throws. The field is overwritten, so exitRmStudy only reaches
     * the latest task.
     */
    private void intoRmStudy() {
        mGetCloudCode = false;
        mStucyAnimView.setVisibility(View.VISIBLE);
        AnimationDrawable animation = (AnimationDrawable) mStucyAnimView.getDrawable();
        animation.start();
        mRmIntoStudyTask = new RmIntoStudyTask();
        mRmIntoStudyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDeviceInfo);
    }

    /**
     * Creates the module from the chosen code set's URL and random key. On success it opens
     * HomePageActivity, passing the room, the new module and RMCloudAcControlActivity's class
     * name, then closes this screen.
     */
    private void saveCloudAcModule(final RmCloudAcRecognizeInfo recognizeInfo) {
        RmACModuleSaveTask rmModuleSaveTask = new RmACModuleSaveTask(this, mRoomInfo, mDeviceInfo, 10, mIconPath);
        rmModuleSaveTask.setOnCreateModuleListener(new RmACModuleSaveTask.OnCreateModuleListener() {
            @Override
            public void success(BLModuleInfo blModuleInfo) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_MODEL", blModuleInfo);
                intent.putExtra("INTENT_CLASS", RMCloudAcControlActivity.class.getName());
                intent.setClass(RMCloudAcMatchActivity.this, HomePageActivity.class);
                startActivity(intent);
                back();
            }

            @Override
            public void familyUpdateSuccess() {
                // After a family update the whole save is rerun with the same recognized code set.
                saveCloudAcModule(recognizeInfo);
            }


        });
        rmModuleSaveTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mModuleName, recognizeInfo.getUrl(), recognizeInfo.getRandkey());
    }

    /**
     * Only clears the task's flag, so the polling loop ends at its next check, within one 500 ms
     * sleep. The task still returns, and its onPostExecute then shows the retry alert unless
     * mGetCloudCode is set or the activity is finishing.
     */
    private void exitRmStudy() {
        mStucyAnimView.setVisibility(View.GONE);
        AnimationDrawable animation = (AnimationDrawable) mStucyAnimView.getDrawable();
        animation.stop();
        if (mRmIntoStudyTask != null) {
            mRmIntoStudyTask.exitStudy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the animation and the polling.
        exitRmStudy();

    }

    /**
     * Background task that switches the device into learning mode and then polls its "irda" status
     * until a code is read.
     */
    private class RmIntoStudyTask extends AsyncTask<BLDeviceInfo, Void, BLStdControlResult> {
        private boolean mInStudyStatus;
        private int mQueryTime = 0;
        private BLDeviceInfo mDeviceInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset here on the UI thread, before doInBackground, so each run starts with a fresh
            // timeout.
            mQueryTime = 0;
            mInStudyStatus = false;
        }

        public void exitStudy() {
            mInStudyStatus = false;
        }

        @Override
        protected BLStdControlResult doInBackground(BLDeviceInfo... params) {
            mDeviceInfo = params[0];
            BLStdControlResult response = null;
            // Up to three tries to enter learning mode. If all fail, mInStudyStatus stays false,
            // polling is skipped and the last failed response is returned, which leads to the
            // retry alert.
            for (int i = 0; i < 3; i++) {
                response = BLLet.Controller.dnaControl(mDeviceInfo.getDid(),
                        null, BLDevCtrDataUtils.setDevStatus("irdastudy"));
                if (response != null && response.succeed()) {
                    mInStudyStatus = true;
                    break;
                }
            }

            // Poll for the learned IR code until it arrives, study is exited or 30 s pass
            while (mInStudyStatus && mQueryTime < 30 * 1000) {
                response = BLLet.Controller.dnaControl(mDeviceInfo.getDid(),
                        null, BLDevCtrDataUtils.getDevStatus("irda"));
                if (response != null && response.succeed()) {
                    // A successful "irda" status read means a code has been learned; that response
                    // is returned for parsing.
                    mInStudyStatus = false;
                    break;
                } else {
                    // Only sleep time is counted, not request time, so the loop gives up after 60
                    // failed polls (60 × 500 = 30,000 ms), even if wall-clock time is longer.
                    mQueryTime += 500;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // After a timeout or exitStudy this is the last failed poll, or null if no request
            // ran.
            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // Skipped when the activity is finishing or the brand-list flow has taken over.
            if (!isFinishing() && !mGetCloudCode) {
                String irda = null;
                if (result != null && result.succeed()) {
                    // The parsed code is a hex string; if it is null or empty the retry alert is
                    // shown instead of recognition.
                    irda = BLDevCtrDataUtils.rmIrdaParse(result.getData());
                    BLLog.i("study irda", irda + "");
                }
                // Cleared so a later exitRmStudy does not reach a task that has already finished.
                mRmIntoStudyTask = null;
                if (!TextUtils.isEmpty(irda)) {
                    new QueryCloudAcInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irda);
                } else {
                    studyRmErrAlert();
                }
            }
        }
    }


    /**
     * Uploads the learned code to the cloud recognition endpoint and rebuilds the reply as a list
     * of candidate code sets (URL, key, name).
     */
    private class QueryCloudAcInfoTask extends AsyncTask<String, Void, RmCloudAcRecognizeResponse> {
        @Override
        protected RmCloudAcRecognizeResponse doInBackground(String... params) {
            RmCloudAcRecognizeResponse rmCloudAcRecognizeResponse = null;
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            baseHeadParam.setLicenseid(BLLet.getLicenseId());
            baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            // The regex strips everything from the first '?', so the signature covers only the
            // path; for example "a/b?c=1" becomes "a/b".
            baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_AC_RECOGNIZE_LIST().replaceAll("\\?.+", ""), null);

            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RMCloudAcMatchActivity.this);
            // The request body is the raw bytes decoded from the learned hex string, not JSON.
            RmBrandListACResp result = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_AC_RECOGNIZE_LIST(),
                    baseHeadParam, BLCommonUtils.hexStringToByte(params[0]),
                    RmBrandListACResp.class);
            // A failed request leaves the response null, and onPostExecute then shows nothing.
            if (result != null) {
                rmCloudAcRecognizeResponse = new RmCloudAcRecognizeResponse();
                rmCloudAcRecognizeResponse.setError(result.getError());
                rmCloudAcRecognizeResponse.setMsg(result.getMsg());
                if (result.getRespbody() != null && result.getRespbody().getDownloadinfo() != null) {
                    RmCloudAcRecognizeResponse.RespbodyBean respbodyBean = new RmCloudAcRecognizeResponse.RespbodyBean();
                    RmCloudAcRecognizeInfo recognizeInfo = null;
                    // Each downloadinfo entry i becomes one candidate; its fixkey is stored as the
                    // random key later used to save the module.
                    for (int i = 0; i < result.getRespbody().getDownloadinfo().size(); i++) {
                        recognizeInfo = new RmCloudAcRecognizeInfo();
                        recognizeInfo.setUrl(result.getUrl(i));
                        recognizeInfo.setRandkey(result.getFixkey(i));
                        recognizeInfo.setName(result.getName(i));
                        respbodyBean.getDownloadinfo().add(recognizeInfo);
                    }
                    rmCloudAcRecognizeResponse.setRespbody(respbodyBean);
                }

            }
            return rmCloudAcRecognizeResponse;
        }

        @Override
        protected void onPostExecute(final RmCloudAcRecognizeResponse result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                // Recognition has returned, so the learning animation and any remaining polling
                // are stopped before results are shown.
                exitRmStudy();
                if (result != null && result.getError() == 0) {
                    if (result.getData() != null && result.getData().size() >= 1) {
                        // With several candidates the user picks one by name; the index of the
                        // picked item maps back to the same list.
                        if (result.getData().size() > 1) {   // list

                            String[] items = new String[result.getData().size()];
                            for (int i = 0; i < result.getData().size(); i++) {
                                items[i] = result.getData().get(i).getName();
                            }


                            BLListAlert.showAlert(RMCloudAcMatchActivity.this, null, items, new BLListAlert.OnItemClickLister() {
                                @Override
                                public void onClick(int whichButton) {
                                    saveCloudAcModule(result.getData().get(whichButton));

                                }
                            });


                        } else {  // only one
                            // A single candidate is saved without asking.
                            saveCloudAcModule(result.getData().get(0));
                        }
                    } else {
                        // dialog
                        BLAlert.showDilog(RMCloudAcMatchActivity.this, getString(R.string.str_common_hint),
                                getString(R.string.str_devices_match_correct_code_failed), getString(R.string.str_common_sure),
                                getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                                    @Override
                                    public void onPositiveClick() {
                                        super.onPositiveClick();
                                        // No candidate matched; confirming falls back to choosing
                                        // from the brand's full code-set list.
                                        new QueryBrandCloudAcListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                                    }
                                });
                    }
                } else if (result != null) {
                    // A nonzero error code shows its mapped message as a toast.
                    BLCommonUtils.toastShow(RMCloudAcMatchActivity.this, BLHttpErrCode.getErrorMsg(RMCloudAcMatchActivity.this, result.getError()));
                }
            }
        }
    }


    /**
     * Fetches the brand's code sets for this device type, keeps those whose IR code file
     * downloads, and forwards them to RMCloudAcMatch2Activity.
     */
    private class QueryBrandCloudAcListTask extends AsyncTask<Void, Void, RmBrandAcListResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the request, so a study result arriving meanwhile is
            // ignored.
            mGetCloudCode = true;
            progressDialog=BLProgressDialog.createDialog(RMCloudAcMatchActivity.this,null);
            progressDialog.show();
        }

        @Override
        protected RmBrandAcListResult doInBackground(Void... params) {
            RmBrandAcListResult result = null;
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            baseHeadParam.setLicenseid(BLLet.getLicenseId());
            baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_BRAND_CLASS_LIST().replaceAll("\\?.+", ""), null);

            RmGetBrandSubListParam rmGetBrandSubListParam = new RmGetBrandSubListParam();
            // The query uses the brand id and device type taken from the INTENT_CAT extra.
            rmGetBrandSubListParam.setBrandid(mBrandInfo.getBrandid());
            rmGetBrandSubListParam.setDevtypeid(mBrandInfo.getType());
            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RMCloudAcMatchActivity.this);
            RmBrandListACResp response = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_BRAND_CLASS_LIST(),
                    baseHeadParam, JSON.toJSONString(rmGetBrandSubListParam),
                    RmBrandListACResp.class);
            if (response != null) {
                result = new RmBrandAcListResult();
                result.setError(response.getError());
                result.setMsg(response.getMsg());
                if (response.getError() == 0) {
                    // One presenter is reused, and its URL is reset for each entry before the
                    // synchronous download.
                    BLCloudAcPrensenter blCloudAcPrensenter = BLCloudAcPrensenter.init(RMCloudAcMatchActivity.this, null);
                    // Keep only the code sets that can actually be downloaded
                    for (int i = 0; i < response.getRespbody().getDownloadinfo().size(); i++) {
                        // Each download runs synchronously in sequence, so this step takes longer
                        // as the number of code sets grows.
                        blCloudAcPrensenter.setmCodeUrl(BLFileUtils.getNewUrlByUrlKey(response.getUrl(i), response.getFixkey(i)));
                        boolean restFlag = blCloudAcPrensenter.downLoadIrCodeSyn();
                        if (restFlag) {
                            // Adding at index size() appends, so the URL and key lists stay
                            // parallel; both store the original URL and fixkey, not the combined
                            // download URL.
                            result.getUrl().add(result.getUrl().size(), response.getUrl(i));
                            result.getKey().add(result.getKey().size(), response.getFixkey(i));
                        }

                    }
                    // When no code set downloads, the result becomes null, which onPostExecute
                    // reports as a network error. A nonzero server error still returns a result
                    // with empty lists, and then nothing is shown.
                    if (result.getUrl().size() == 0) {
                        result = null;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(RmBrandAcListResult result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                mGetCloudCode = false;
                progressDialog.dismiss();
                if (result == null) {
                    BLCommonUtils.toastShow(RMCloudAcMatchActivity.this, R.string.str_err_network);
                } else if (result != null && result.getError() == 0 && (result.getUrl() != null && !result.getUrl().isEmpty())) {

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_CAT", mBrandInfo);
                    // URLs and keys travel as parallel string lists; the name, room and device are
                    // copied from this activity's own intent.
                    intent.putStringArrayListExtra("INTENT_ARRAY", result.getUrl());
                    intent.putStringArrayListExtra("INTENT_ARRAY_REF", result.getKey());
                    intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                    intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                    intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
                    intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
                    intent.setClass(RMCloudAcMatchActivity.this, RMCloudAcMatch2Activity.class);
                    startActivity(intent);
                    // This screen is closed so that going back from the next step skips it.
                    back();
                }
            }
        }
    }


}
