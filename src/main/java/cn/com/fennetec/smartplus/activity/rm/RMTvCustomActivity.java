/*
 * Shows the learned custom infrared buttons of one remote module in a draggable grid that ends
 * with an extra "add" cell. Buttons are loaded from the local database into mBtnList, and the
 * adapter shares that same list. Tapping a button either sends its codes or, when INTENT_ACTION
 * was supplied, forwards them to DevCmdsTransferStationActivity. Tapping the add cell starts
 * learning a code, tests it with SendStudyCodeTask, and then opens RmCustomBtnEditActivity with
 * request code 5. Edit mode gathers deletions, and saving posts the module's full button JSON to
 * the family server before writing the changes to the database.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.adapter.RmCustomBtnAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.common.rm.RmStudyUtils;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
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
import cn.com.fennetec.smartplus.view.DragGridView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用红外电视机自定义页面
 */
public class RMTvCustomActivity extends TitleActivity {

    /**
     * Grid over mBtnList with one trailing add cell at index mBtnList.size(). Long-press dragging
     * is switched on only in edit mode.
     */
    private DragGridView mCustomView;

    /** 自定义按钮列表 **/
    private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();

    /**
     * Sends a button's code list to the module's device when this screen is not in command-picking
     * mode.
     */
    private RmSendIrCodeUtils mRmSendIrCodeUtils;

    /** 模块信息 **/
    private BLModuleInfo mModuleInfo;

    /** 所属设备信息 **/
    private BLDeviceInfo mDevInfo;

    /** 当前家庭信息 **/
    private BLFamilyInfo mFamilyInfo;

    /** 自定义按钮适配器 **/
    private RmCustomBtnAdapter mCustomBtnAdapter;

    /**
     * Runs infrared learning on mDevInfo and reports the learned code string through a listener.
     */
    private RmStudyUtils mRmStudyUtils;

    /**
     * Buttons removed during the current edit session. The list is cleared on entering edit mode,
     * and its entries are deleted from the database only after a successful save.
     */
    private List<BLRmButtonInfo> mDeleteBtnList = new ArrayList<BLRmButtonInfo>();

    /** 是否处于编辑按钮状态 **/
    private boolean mInEditBtn = false;
    /**
     * Non-null when the screen was opened to pick a command; taps then forward the button's codes
     * instead of sending them.
     */
    private String mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. mModuleInfo must be read before the device lookup. initView
        // creates the adapter before setListener registers on it, and queryDBBtnList notifies that
        // adapter, so it runs last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_drag_gridview_layout);
        setBackWhiteVisible();

        setBodyNoPadding();

        mRmStudyUtils = RmStudyUtils.getInstance(this);

        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Looks up the target device in the manager's cache by the module's did; learning is sent
        // to this device.
        mDevInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        // The family comes from a static field on HomePageActivity; its version is sent with the
        // save request and replaced on success.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        findView();
        initView();
        setListener();

        queryDBBtnList();
    }

    private void findView() {
        mCustomView = (DragGridView) findViewById(R.id.module_gridview);
    }

    private void setListener() {
        mCustomView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter draws one cell after the buttons, so position == mBtnList.size() is
                // the add cell.
                if (position == mBtnList.size() && !mInEditBtn) {
                    // 点击列表末尾的添加项，学习新按钮的红外码
                    intoStudyRmBtn();
                } else if (!mInEditBtn) {
                    sendCode(mBtnList.get(position));
                } else if (mInEditBtn) {
                    // In edit mode a tap opens the editor for that button. Request code 5 makes
                    // onActivityResult reload the list.
                    Intent intent = new Intent();
                    intent.setClass(RMTvCustomActivity.this, RmCustomBtnEditActivity.class);
                    intent.putExtra("INTENT_MODULE", mModuleInfo);
                    intent.putExtra("INTENT_OBJECT", (Serializable) mBtnList.get(position));
                    startActivityForResult(intent, 5);
                }
            }
        });

        // 监听删除按钮
        mCustomBtnAdapter.setOnItemDeleteLister(new RmCustomBtnAdapter.OnItemDeleteLister() {
            @Override
            public void item(BLRmButtonInfo btnInfo) {
                // Only the in-memory list changes here. The database delete waits for a successful
                // save through mDeleteBtnList.
                mDeleteBtnList.add(btnInfo);
                mBtnList.remove(btnInfo);
            }
        });

        // Starts in normal mode, which also installs the "Edit" right-hand title button.
        existEdit();
    }

    /**
     * 退出编辑模式
     */
    private void existEdit() {
        // Leaving edit mode turns off both drag modes and puts back the "Edit" button. It does not
        // restore removed buttons; callers reload from the database when they need that.
        mInEditBtn = false;
        mCustomBtnAdapter.enableEdit(mInEditBtn);
        mCustomView.setLastBtDragEnable(false);
        mCustomView.setLongDragEnable(false);
        setRightButtonOnClickListener(R.string.str_common_edit, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                intoEditBtn();
            }
        });
    }

    /**
     * 进入编辑按钮模式
     */
    private void intoEditBtn() {
        // Clears pending deletions so that a session cancelled with back does not carry its
        // removals into this one. The right button becomes a green "Save" that runs SaveBtnTask.
        mDeleteBtnList.clear();
        mInEditBtn = true;
        mCustomBtnAdapter.enableEdit(mInEditBtn);
        mCustomView.setLongDragEnable(true);
        mCustomView.setLastBtDragEnable(true);

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        new SaveBtnTask().execute();
                    }
                });
    }

    private void initView() {

        setTitle(mModuleInfo.getName());

        // The grid's top margin leaves 55dp for the title bar, plus BLSettings.STATUS_HEIGHT on
        // API 19 and above.
        FrameLayout.LayoutParams topParams = (FrameLayout.LayoutParams) mCustomView.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            topParams.topMargin = BLCommonUtils.dip2px(this, 55) + BLSettings.STATUS_HEIGHT;
        } else {
            topParams.topMargin = BLCommonUtils.dip2px(this, 55);
        }

        mCustomView.setLayoutParams(topParams);
        mCustomView.setAutoExitDrag(true);

        // The column count is the screen width divided by 100dp in pixels, using integer division.
        // For example, a P_WIDTH of 1080 with 100dp equal to 300px gives 1080/300 = 3 columns, and
        // the remainder is dropped.
        mCustomView.setNumColumns(BLSettings.P_WIDTH / BLCommonUtils.dip2px(this, 100));

        // The adapter holds this exact list instance, so queryDBBtnList refreshes it with
        // clear/addAll plus notifyDataSetChanged.
        mCustomBtnAdapter = new RmCustomBtnAdapter(this, mBtnList);
        mCustomView.setAdapter(mCustomBtnAdapter);
    }

    /**
     * 进入按钮红外码学习
     */
    private void intoStudyRmBtn() {
        // When learning ends, the learned code goes straight into the test dialog so the user can
        // check it before saving.
        mRmStudyUtils.studyIRCode(mDevInfo, new RmStudyUtils.RMStudyIrdaListener() {
            @Override
            public void end(String irDa) {
                testStduyCode(irDa);
            }
        });
    }

    /**
     * 测试学习到的码是否有用
     *
     * @param irDa
     *            红外码
     */
    private void testStduyCode(final String irDa) {

        View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
        // The dialog shows only the inflated test layout, with no title or dialog buttons;
        // SendStudyCodeTask dismisses it.
        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, view, null, null, null);

        final Button testBtn = (Button) view.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Runs on the application's FULL_TASK_EXECUTOR with the learned code as the only
                // parameter.
                new SendStudyCodeTask(alertDialog, testBtn).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
            }
        });
    }

    /**
     * 发送学习到的红外码，判断是否有效
     */
    private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

        private AlertDialog alertDialog;
        private Button testBtn;

        public SendStudyCodeTask(AlertDialog alertDialog, Button testBtn) {
            this.alertDialog = alertDialog;
            this.testBtn = testBtn;
        }

        /**
         * Kept in a field so onPostExecute can pass the tested code to the editor.
         */
        private String mIrDa;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            testBtn.setText(R.string.str_devices_testing);
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            mIrDa = params[0];
            BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(mIrDa);

            BLStdControlResult result;
            // Tries up to three times and returns the first successful result. It returns null if
            // all three results are null or failed.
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
            alertDialog.dismiss();

            // Null means every attempt failed. The user sees a network error and nothing is saved.
            if (result == null) {
                BLCommonUtils.toastShow(RMTvCustomActivity.this, R.string.str_err_network);
                return;
            }

            // Asks whether the device reacted. "Yes" opens the editor with the code to create a
            // new button, and "No" starts learning again.
            if (result.succeed()) {
                BLAlert.showDilog(RMTvCustomActivity.this, null,
                        getString(R.string.str_devices_button_any_reaction), getString(R.string.str_common_yes),
                        getString(R.string.str_common_no), new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                Intent intent = new Intent();
                                intent.setClass(RMTvCustomActivity.this, RmCustomBtnEditActivity.class);
                                intent.putExtra("INTENT_MODULE", mModuleInfo);
                                intent.putExtra("INTENT_CODE", mIrDa);
                                startActivityForResult(intent, 5);
                            }

                            @Override
                            public void onNegativeClick() {
                                super.onNegativeClick();
                                intoStudyRmBtn();
                            }
                        });
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 covers both new and edited buttons; any OK result reloads the list from
        // the database.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // 数据发生变化
            queryDBBtnList();
        }
    }

    /**
     * 查询数据库拿到存储的已学习的红外按钮信息列表
     */
    private void queryDBBtnList() {
        // Loads the module's custom buttons together with their codes. If the query throws
        // SQLException, the trace is printed and mBtnList keeps its old contents.
        try {

            BLRmButtonInfoDao btnButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonInfo> btnList = btnButtonInfoDao.queryCustomBtnlistWithCode(mModuleInfo.getModuleId());
            mBtnList.clear();
            mBtnList.addAll(btnList);
            mCustomBtnAdapter.notifyDataSetChanged();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void sendCode(BLRmButtonInfo btnInfo) {
        // Buttons with an empty code list do nothing when tapped.
        if (!btnInfo.getCodeList().isEmpty()) {
            if (mComponentName != null) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ARRAY", (ArrayList) btnInfo.getCodeList());
                intent.putExtra("INTENT_NAME", btnInfo.getName());
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ACTION", mComponentName);
                intent.setClass(this, DevCmdsTransferStationActivity.class);
                // CLEAR_TOP finishes any activities above an existing
                // DevCmdsTransferStationActivity in the task and delivers the intent to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), btnInfo.getCodeList());
            }
        }
    }

    /**
     * Builds the module's full content JSON. Non-custom buttons come from the database first,
     * followed by the current custom list in grid order. If that query fails, only the custom
     * buttons are serialized.
     */
    private String contentCodeStr() {
        List<BLRmButtonInfo> btnList = new ArrayList<BLRmButtonInfo>();
        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
            btnList.addAll(dao.queryUnCustomBtnlistWithCode(mModuleInfo.getModuleId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        btnList.addAll(mBtnList);
        return JSON.toJSONString(btnList);
    }

    @Override
    public void onBackPressed() {
        // Back in edit mode acts as cancel. It leaves edit mode and reloads from the database,
        // which undoes unsaved removals and reordering.
        if (mInEditBtn) {
            existEdit();
            queryDBBtnList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 保存按钮编辑结果
     */
    private class SaveBtnTask extends AsyncTask<Void, Void, FamilyEditResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMTvCustomActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {

            // The timestamp response supplies the timestamp and the key used to encrypt the body
            // and sign the header. Without it the task returns null and nothing changes.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMTvCustomActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();

                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the family version the client holds; the server's new version is stored
                // after success.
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
                moduleContent.setContent(contentCodeStr());

                // moduledev gets a single entry: this module's device plus the whole button JSON
                // from contentCodeStr.
                moduleInfo.getModuledev().add(moduleContent);
                moduleParam.setModuleinfo(moduleInfo);

                String json = JSON.toJSONString(moduleParam);

                // The body is the request JSON, AES-encrypted with the returned key. The header
                // signature is the MD5 of the JSON, a fixed salt, the timestamp and the user id.
                byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMTvCustomActivity.this);
                return httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), baseHeadParam, data,
                        FamilyEditResult.class);
            }

            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);

            // Skips every UI update if the activity is already finishing.
            if (isFinishing()) {
                return;
            }

            // On failure the screen stays in edit mode with unsaved changes, so the user can press
            // Save again.
            if (result != null && result.getError() == 0) {
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                updateBtnList();
                existEdit();
                mCustomBtnAdapter.notifyDataSetChanged();
            }

            progressDialog.dismiss();
        }

        private void updateBtnList() {
            try {

                BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
                // Writes the current custom buttons first, then deletes the ones removed this
                // session, and clears the pending list only after both calls return.
                btnDao.createOrUpdate(mBtnList);
                btnDao.deleteBtnList(mDeleteBtnList);
                mDeleteBtnList.clear();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtnList.clear();
        mBtnList = null;
    }
}
