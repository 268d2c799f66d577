/*
 * Lets the user re-learn the infrared codes of one custom remote module's buttons and then save
 * them. On create, it reads the module from the intent, finds that module's device in the cache,
 * and loads the module's buttons with their codes from the local database into a list that a
 * ListView adapter shows. A row's learn button starts IR learning on the device and then offers a
 * test send. If the user confirms the appliance reacted, the learned code replaces the button's
 * codes and the button goes into a map of amended buttons. Save posts the whole button list to the
 * server, and only after success updates the family version, writes the buttons to the database
 * and leaves.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.common.rm.RmStudyUtils;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RmCustomAmendActivity extends TitleActivity {

    private ListView mBtnListView;

    private BLModuleInfo mModuleInfo;
    private BLDeviceInfo mDeviceInfo;

    private RmStudyUtils mRmStudyUtils;

    /**
     * Backing list shared by reference with the adapter; queryBtnList refills it in place so the
     * adapter keeps seeing the same list, and the same list is what gets uploaded and stored.
     */
    private List<BLRmButtonInfo> mBtnList;
    /**
     * Amended buttons keyed by button id; a key here makes the row show the learned state, and a
     * non-empty map makes Save upload. Learning the same button twice keeps one entry because put
     * replaces by id.
     */
    private Map<Long, BLRmButtonInfo> mAmendBtnList = new HashMap<Long, BLRmButtonInfo>();

    private BtnAmendAdapter mBtnAmendAdapter;
    /**
     * Taken from a static field of HomePageActivity; its version is sent with the edit and
     * replaced by the server's version after a successful save.
     */
    private BLFamilyInfo mFamilyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);

        setBackWhiteVisible();
        setBodyImageResource(R.drawable.rm_black_temp_bg);

        mBtnList = new ArrayList<BLRmButtonInfo>();
        mRmStudyUtils = RmStudyUtils.getInstance(this);

        // The intent must carry the module under "INTENT_MODEL"; without it getSerializableExtra
        // returns null and the next line throws a NullPointerException.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;

        findView();
        setListener();

        setTitle(mModuleInfo.getName());
        mBtnListView.setDivider(null);
        mBtnListView.setDividerHeight(1);

        // The adapter must exist before queryBtnList runs, because queryBtnList calls
        // notifyDataSetChanged on it.
        mBtnAmendAdapter = new BtnAmendAdapter(this, mBtnList);
        mBtnListView.setAdapter(mBtnAmendAdapter);

        queryBtnList();
    }

    private void findView() {
        mBtnListView = (ListView) findViewById(R.id.listview);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        // With no button re-learned there is nothing to upload, so the screen just
                        // closes without a request.
                        if (!mAmendBtnList.isEmpty()) {
                            new EditStbChannelTask().execute();
                        } else {
                            back();
                        }
                    }

                });
    }

    /**
     * 更新数据库
     */
    private void updateDBBtnList() {
        // Writes every button in mBtnList with its codes. It is called only after the server
        // accepted the edit, and a SQLException is only printed while the caller still leaves the
        // screen.
        try {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            btnDao.createOrUpdateBtnListWithCode(mBtnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void queryBtnList() {
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            // Loads the buttons of this module with their codes; on a SQLException the list keeps
            // its previous contents, which are empty on first load.
            List<BLRmButtonInfo> list = blRmButtonInfoDao.queryBtnlistWithCode(mModuleInfo.getModuleId());
            mBtnList.clear();
            mBtnList.addAll(list);
            mBtnAmendAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private class BtnAmendAdapter extends ArrayAdapter<BLRmButtonInfo> {

        private BLImageLoaderUtils mImageLoaderUtils;

        public BtnAmendAdapter(Context context, List<BLRmButtonInfo> objects) {
            // The resource ids are 0 because getView inflates its own row layout and never calls
            // super.getView.
            super(context, 0, 0, objects);
            mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_btn_item_amend_layout, null);

                viewHolder.btnIconView = (ImageView) convertView.findViewById(R.id.btn_icon_view);
                viewHolder.btnNameView = (TextView) convertView.findViewById(R.id.btn_name_view);
                viewHolder.stateLayout = (LinearLayout) convertView.findViewById(R.id.state_layout);

                viewHolder.studyBtn = (Button) convertView.findViewById(R.id.btn_study);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            mImageLoaderUtils.displayImage(getItem(position).getBackgroud(), viewHolder.btnIconView, null);
            viewHolder.btnNameView.setText(getItem(position).getName());

            // Both branches set background, text and icon, because rows are recycled and a reused
            // row would otherwise keep the previous row's state.
            if (mAmendBtnList.containsKey(getItem(position).getButtonId())) {
                viewHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
                viewHolder.studyBtn.setText(R.string.str_devices_learn_successfully);
                viewHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);

            } else {
                viewHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.gray));
                viewHolder.studyBtn.setText(R.string.str_devices_learn_again);
                viewHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
            }

            // A fresh listener is set on every bind so a recycled button always acts on the row's
            // current position.
            viewHolder.studyBtn.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    intoStudyRmBtn(position);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            ImageView btnIconView;
            TextView btnNameView;
            LinearLayout stateLayout;
            Button studyBtn;
        }
    }

    private void intoStudyRmBtn(final int position) {
        // Learning runs on mDeviceInfo; the listener's end callback gets the learned code as a
        // string and passes it on with the same position.
        mRmStudyUtils.studyIRCode(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {

            @Override
            public void end(String irDa) {
                testStduyCode(position, irDa);
            }
        });
    }

    private void testStduyCode(int position, String irDa) {
        View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
        // The dialog holds only a test button; each press starts a SendStudyCodeTask with the
        // learned code, and that task closes the dialog when it finishes.
        AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, view, null, null, null);
        Button testBtn = (Button) view.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                new SendStudyCodeTask(alertDialog, testBtn, position).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                        irDa);
            }
        });
    }

    /**
     * 发送学习到的红外码进行测试
     */
    private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

        /**
         * Kept from the task parameter so the confirm handler can store the code that was actually
         * sent.
         */
        private String mIrDa;
        private AlertDialog alertDialog;
        private Button testBtn;
        private int position;

        public SendStudyCodeTask(AlertDialog alertDialog, Button testBtn, int position) {
            this.alertDialog = alertDialog;
            this.testBtn = testBtn;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            testBtn.setText(R.string.str_devices_testing);
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            BLStdControlResult result = null;
            mIrDa = params[0];
            // The control parameter is built once and reused by every attempt.
            BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(mIrDa);
            // Up to three attempts. For example, if attempts one and two fail and the third
            // succeeds, the third result is returned. If all three fail, null is returned even
            // though the SDK gave a failed result, so onPostExecute only ever sees null or a
            // succeeded result.
            for (int i = 0; i < 3; i++) {
                result = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, controlJson);
                if (result != null && result.succeed()) {
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // The test dialog is closed whatever the outcome.
            alertDialog.dismiss();
            if (result == null) {
                // On failure the button stays unchanged, and the user has to start learning again
                // from the row.
                BLCommonUtils.toastShow(RmCustomAmendActivity.this, R.string.str_err_network);
            } else if (result.succeed()) {
                // Asks whether the appliance reacted to the test send.
                BLAlert.showDilog(RmCustomAmendActivity.this, null, getString(R.string.str_devices_button_any_reaction),
                        getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();

                                // Confirmed: the button is marked amended and its codes are
                                // replaced in memory only; nothing reaches the database until the
                                // save succeeds.
                                BLRmButtonInfo rmButtonInfo = mBtnList.get(position);
                                mAmendBtnList.put(rmButtonInfo.getButtonId(), rmButtonInfo);
                                // Clearing first leaves the button with exactly one code, the
                                // learned one.
                                rmButtonInfo.getCodeList().clear();
                                BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
                                codeInfo.setCode(mIrDa);
                                rmButtonInfo.getCodeList().add(codeInfo);

                                mBtnAmendAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onNegativeClick() {
                                super.onNegativeClick();
                                // Not confirmed: learning restarts for the same button.
                                intoStudyRmBtn(position);
                            }
                        });
            }
        }
    }


    /**
     * 网络请求编辑模块
     */
    private class EditStbChannelTask extends AsyncTask<Void, Void, FamilyEditResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmCustomAmendActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            // The request needs a fresh timestamp and key; if that call returns null or a non-zero
            // error, no request is made and null is returned.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RmCustomAmendActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the family version currently held in memory.
                moduleParam.setVersion(mFamilyInfo.getVersion());

                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setRoomid(mModuleInfo.getRoomId());

                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mModuleInfo.getDid());
                // The content is the entire button list serialized as JSON, not only the amended
                // buttons.
                moduleContent.setContent(JSON.toJSONString(mBtnList));

                // The new ModuleInfo gets a single device entry holding this module's did and
                // button content.
                moduleInfo.getModuledev().add(moduleContent);

                moduleParam.setModuleinfo(moduleInfo);

                String json = JSON.toJSONString(moduleParam);
                // The body is the JSON encrypted with AES using the key from the timestamp
                // response.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                // The signature is the MD5 of the same JSON followed by a constant string, the
                // timestamp and the user id.
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "<SIGN_SALT>" + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RmCustomAmendActivity.this);
                // Posts to the edit-module address for this family and parses the reply as
                // FamilyEditResult.
                return httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), baseHeadParam, loginBytes,
                        FamilyEditResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // If the activity is already finishing, nothing is dismissed, stored or navigated.
            if (!isFinishing()) {
                progressDialog.dismiss();
                // Only an error code of 0 counts as success. On any other outcome the progress
                // dialog closes, no message is shown, and the edits stay in memory on this screen.
                if (result != null && result.getError() == 0) {
                    // The new version is set before updateFamilyInfo, so the stored family carries
                    // the server's version.
                    mFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                    updateDBBtnList();
                    back();
                }
            }
        }
    }
}
