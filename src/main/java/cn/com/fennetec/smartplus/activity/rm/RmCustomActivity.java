/*
 * Shows one learned-infrared remote module as a grid of buttons and lets the user send, learn,
 * edit, reorder and delete them. onCreate reads the module, room and optional component name from
 * the intent, builds the grid and loads the buttons from the local database. A tap sends a
 * button's codes to the device, or forwards them to the scene screen when a component name was
 * passed; the extra cell after the last button starts learning. A learned code is tested with
 * SendStudyCodeTask before it goes to the edit screen. Edit mode collects removed buttons in
 * mDeleteBtnList, and SaveBtnTask pushes the new list to the family server and, only on success,
 * writes it to the database.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.AlertDialog;
import android.content.Context;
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
import cn.com.fennetec.smartplus.adapter.TitleMoreAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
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
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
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
import java.util.HashMap;
import java.util.List;

/**
 * 遥控器通用
 */
public class RmCustomActivity extends TitleActivity {

    /**
     * Draggable grid whose cells are the buttons in mBtnList plus one more cell after them;
     * onItemClick treats that final position as the "learn new button" cell.
     */
    private DragGridView mChannelGridView;
    /**
     * Built in initView over the same mBtnList instance, so in-place changes to that list show
     * after notifyDataSetChanged.
     */
    private RmCustomBtnAdapter mBtnAdapter;
    /**
     * 按钮列表
     */
    private List<BLRmButtonInfo> mBtnList = new ArrayList<>();
    /**
     * 被删除的按钮信息
     */
    private List<BLRmButtonInfo> mDeleteBtnList = new ArrayList<>();
    /**
     * 是否处于编辑进入按钮
     */
    private boolean mInEditBtn = false;
    /**电器模块信息实体**/
    private BLModuleInfo mModuleInfo;
    /** 房间信息对象**/
    private BLRoomInfo mRoomInfo;
    /** 电器信息对象**/
    private BLDeviceInfo mDeviceInfo;
    /**
     * Sends a button's code list to the module's device when the screen is not in scene mode.
     */
    private RmSendIrCodeUtils mRmSendIrCodeUtils;
    /**家庭数据**/
    private BLFamilyInfo mFamilyInfo;
    /**设备学习工具**/
    private RmStudyUtils mRmStudyUtils;
    /**组件名**/
    private String mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_drag_gridview_layout);

        setBackWhiteVisible();
        setBodyNoPadding();

        mRmStudyUtils = RmStudyUtils.getInstance(this);

        // A non-null value puts the screen in scene mode: taps forward codes instead of sending
        // them, and the "more" button is never installed.
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        // The device is looked up in the device manager's cache by the module's did; learning and
        // the test send both use it.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        // Family data comes from a static field of HomePageActivity; SaveBtnTask reads its version
        // and id and writes back the new version.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);

        findView();
        initView();// 初始化界面
        setListener();
        initTitle();

        // onResume also calls queryBtnList, so on first start the list is read twice.
        queryBtnList();// 读取按钮列表
    }

    /**
     * 初始化findview
     */
    private void findView() {
        mChannelGridView = (DragGridView) findViewById(R.id.module_gridview);
    }

    /**
     * 设置按钮的点击事件
     */
    private void setListener() {
        //普通点击事件
        mChannelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps do nothing in edit mode. With three buttons, positions 0 to 2 send codes
                // and position 3, equal to mBtnList.size(), starts learning.
                if (!mInEditBtn) {
                    if (position == mBtnList.size()) {
                        intoStudyRmBtn();
                    } else {
                        sendCode(mBtnList.get(position));
                    }
                }
            }
        });
        //防抖动点击事件
        mChannelGridView.setOnSingleItemClickListener(new OnSingleItemClickListener() {
            // The debounced listener acts only in edit mode and opens the editor for the tapped
            // button.
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                if (mInEditBtn) {
                    Intent intent = new Intent();
                    intent.setClass(RmCustomActivity.this, RmCustomBtnEditActivity.class);
                    intent.putExtra("INTENT_MODULE", mModuleInfo);
                    intent.putExtra("INTENT_OBJECT", (Serializable) mBtnList.get(position));
                    startActivity(intent);
                }
            }
        });
        // A deleted button moves from mBtnList to mDeleteBtnList; the database is not touched
        // until SaveBtnTask succeeds.
        mBtnAdapter.setOnItemDeleteLister(new RmCustomBtnAdapter.OnItemDeleteLister() {
            @Override
            public void item(BLRmButtonInfo mBtnInfo) {
                mDeleteBtnList.add(mBtnInfo);
                mBtnList.remove(mBtnInfo);
            }
        });

        // Starts the screen in normal mode, which also installs the "more" title button.
        existEditBtn();
    }

    /**
     * The positions follow the item order drawn by MoreAdapter: 0 correction, 1 edit, 2 timers, 3
     * properties.
     */
    @Override
    public void onMoreItemClick(int position, Object object) {
        super.onMoreItemClick(position, object);
        if (position == 0) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.setClass(this, RmCustomAmendActivity.class);
            startActivity(intent);
        } else if (position == 1) {
            intoEditBtn();
        } else if (position == 2) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.setClass(this, RMTimerListActivity.class);
            startActivity(intent);
        } else if (position == 3) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.setClass(this, RMModuleMoreActivity.class);
            // Request code 5 is the one onActivityResult checks for updated module and room data.
            startActivityForResult(intent, 5);
        }
    }

    /**
     * 发送红外编码数据
     *
     * @param btnInfo 按钮信息
     */
    private void sendCode(BLRmButtonInfo btnInfo) {
        // In scene mode the button's code list, name and module go to
        // DevCmdsTransferStationActivity with CLEAR_TOP; the cast selects the Serializable
        // overload of putExtra.
        if (mComponentName != null) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_ARRAY", (ArrayList) btnInfo.getCodeList());
            intent.putExtra("INTENT_NAME", btnInfo.getName());
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ACTION", mComponentName);
            intent.setClass(this, DevCmdsTransferStationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // 返回情景模式
        } else {
            // 正常发送红外编码
            mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), btnInfo.getCodeList());
        }
    }

    /**
     * 进入编辑按钮模式
     */
    private void intoEditBtn() {
        // Pending deletions from an earlier session are dropped, dragging is enabled and the right
        // title button becomes a green Save that runs SaveBtnTask.
        mDeleteBtnList.clear();
        mInEditBtn = true;
        mBtnAdapter.enableEdit(mInEditBtn);
        mChannelGridView.inToDrag(View.GONE);
        mChannelGridView.setLongDragEnable(true);
        mChannelGridView.setLastBtDragEnable(true);
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new SaveBtnTask().execute();
            }
        });
    }

    /**
     * 退出编辑按钮模式
     */
    private void existEditBtn() {
        // Only switches the mode and controls back; it does not restore mBtnList, so callers
        // reload it (onBackPressed) or have just saved it (SaveBtnTask).
        mInEditBtn = false;
        mBtnAdapter.enableEdit(mInEditBtn);
        mChannelGridView.existDrag(View.VISIBLE);
        mChannelGridView.setLastBtDragEnable(false);
        mChannelGridView.setLongDragEnable(false);
        // Outside scene mode the right button opens the "more" window after logging a click event
        // with the module id and did.
        if (mComponentName == null)
            setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    HashMap<String, String> dataMap = new HashMap<>();
                    dataMap.put("moduleId", mModuleInfo.getModuleId());
                    dataMap.put("did", mModuleInfo.getDid());
                    BLAppStatsticUtils.setEventOnClick("dev_more_option", dataMap);
                    showMoreSelectWindow();
                }
            });
    }

    /**
     * 页面初始化
     */
    private void initView() {
        // 设置gridview距离上方的偏移量
        FrameLayout.LayoutParams topParams = (FrameLayout.LayoutParams) mChannelGridView.getLayoutParams();
        // The top margin is 55dp for the title bar, plus the stored status bar height on KitKat
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            topParams.topMargin = BLCommonUtils.dip2px(this, 55) + BLSettings.STATUS_HEIGHT;
        } else
            topParams.topMargin = BLCommonUtils.dip2px(this, 55);
        mChannelGridView.setLayoutParams(topParams);
        // Column count is screen width divided by 102dp, rounded down: if 102dp is 306px, a 1080px
        // width gives 1080 / 306 = 3 columns.
        mChannelGridView.setNumColumns(BLSettings.P_WIDTH / BLCommonUtils.dip2px(this, 102));
        mBtnAdapter = new RmCustomBtnAdapter(this, mBtnList);
        mChannelGridView.setAdapter(mBtnAdapter);

        setMoreAdapter(new MoreAdapter(this));
    }

    @Override
    protected void onActivityResult(int requerstCode, int resultCode, Intent data) {
        super.onActivityResult(requerstCode, resultCode, data);
        // Only a successful return from RMModuleMoreActivity replaces the module and room objects,
        // and the title is refreshed from the new module name.
        if (requerstCode == 5 && resultCode == RESULT_OK) {
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            mRoomInfo = (BLRoomInfo) data.getSerializableExtra("INTENT_ROOM");
            initTitle();
        }
    }

    /**
     * 标题
     */
    private void initTitle() {
        setTitle(mModuleInfo.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears pending deletions and reloads from the database, so removals not yet saved are
        // dropped whenever the screen resumes.
        mDeleteBtnList.clear();
        queryBtnList();
    }

    /**
     * 读取按钮列表
     */
    private void queryBtnList() {
        // Refills the existing list in place so the adapter keeps its reference; the right title
        // button is hidden when there are no buttons. On SQLException the list is left as it was.
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonInfo> list = blRmButtonInfoDao.queryBtnlistWithCode(mModuleInfo.getModuleId());
            mBtnList.clear();
            mBtnList.addAll(list);
            mBtnAdapter.notifyDataSetChanged();
            setRightVisibility(mBtnList.isEmpty() ? View.GONE : View.VISIBLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 进入学习红外编码
     */
    private void intoStudyRmBtn() {
        // When learning ends, the learned code string is passed to the test dialog.
        mRmStudyUtils.studyIRCode(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
            @Override
            public void end(String irDa) {
                testStduyCode(irDa);
            }
        });
    }

    /**
     * 测试学习到的code
     *
     * @param irDa 学习到的红外编码
     */
    private void testStduyCode(final String irDa) {
        // Shows a dialog with a Test button; each tap sends the learned code through
        // SendStudyCodeTask on the application's FULL_TASK_EXECUTOR.
        View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, view, null, null, null);
        final Button testBtn = (Button) view.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new SendStudyCodeTask(alertDialog, testBtn).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back in edit mode leaves edit mode and reloads from the database, throwing away unsaved
        // reordering and deletions instead of closing the screen.
        if (mInEditBtn) {
            existEditBtn();
            queryBtnList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 发送学习到的命令数据
     */
    private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

        /**
         * The dialog is dismissed and the button relabelled "testing" by this task; mIrDa keeps
         * the code so the follow-up dialog can pass it on.
         */
        private AlertDialog alertDialog;
        private Button testBtn;
        private String mIrDa;

        public SendStudyCodeTask(AlertDialog alertDialog, Button testBtn) {
            this.alertDialog = alertDialog;
            this.testBtn = testBtn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            testBtn.setText(R.string.str_devices_testing);
        }

        /**
         * Builds the infrared control parameters once and tries dnaControl up to three times,
         * returning the first result that succeeded; three failed or null results give null.
         */
        @Override
        protected BLStdControlResult doInBackground(String... params) {
            mIrDa = params[0];
            BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(mIrDa);

            BLStdControlResult result = null;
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
            // Null, meaning all three tries failed, shows a network error toast.
            if (result == null) {
                BLCommonUtils.toastShow(RmCustomActivity.this, R.string.str_err_network);
            } else {
                if (result.succeed()) {
                    // Asks whether the device reacted: yes opens RmCustomBtnEditActivity with the
                    // code to create a button, no starts learning again.
                    BLAlert.showDilog(RmCustomActivity.this, null, getString(R.string.str_devices_button_any_reaction),
                            getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {
                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    Intent intent = new Intent();
                                    intent.setClass(RmCustomActivity.this, RmCustomBtnEditActivity.class);
                                    intent.putExtra("INTENT_MODULE", mModuleInfo);
                                    intent.putExtra("INTENT_CODE", mIrDa);
                                    startActivity(intent);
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
    }

    /**
     * 保存编辑的按钮数据
     */
    private class SaveBtnTask extends AsyncTask<Void, Void, FamilyEditResult> {
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmCustomActivity.this, null);
            progressDialog.show();
        }

        /**
         * Fetches a timestamp and key first; if that is null or reports an error, null is returned
         * and nothing is sent. The request carries the family version and the module fields, and
         * its content is mBtnList serialized to JSON in its current, possibly reordered, order.
         */
        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            FamilyEditResult result = null;
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RmCustomActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleParam.setVersion(mFamilyInfo.getVersion());
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setRoomid(mRoomInfo.getRoomId());
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mModuleInfo.getDid());
                moduleContent.setContent(JSON.toJSONString(mBtnList));
                moduleInfo.getModuledev().add(moduleContent);
                moduleParam.setModuleinfo(moduleInfo);
                String json = JSON.toJSONString(moduleParam);
                // The JSON request body is AES-encrypted with the key from the timestamp response.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                // The header signature is the MD5 of the JSON, then a fixed salt string, then the
                // timestamp, then the user id, concatenated in that order.
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String((json
                                + "YOUR_EDIT_MODULE_SALT"
                                + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId())));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RmCustomActivity.this);
                result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, FamilyEditResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // Nothing runs if the activity is finishing. On success the family version from the
            // server is stored locally before the buttons are written, then edit mode ends; on
            // failure the screen stays in edit mode and only the progress dialog closes.
            if (!isFinishing()) {
                if (result != null && result.getError() == 0) {
                    mFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager
                            .updateFamilyInfo(getHelper(), mFamilyInfo);
                    updateBtnList();
                    existEditBtn();
                    setRightVisibility(mBtnList.isEmpty() ? View.GONE : View.VISIBLE);
                    mBtnAdapter.notifyDataSetChanged();
                }
                progressDialog.dismiss();
            }
        }

        /**
         * 更新或添加按钮信息到数据库
         */
        private void updateBtnList() {
            try {
                BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
                btnDao.createOrUpdate(mBtnList);
                btnDao.deleteBtnList(mDeleteBtnList);
                mDeleteBtnList.clear();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Supplies the four "more" menu entries; their order must match the positions handled in
     * onMoreItemClick.
     */
    private class MoreAdapter extends TitleMoreAdapter {

        public MoreAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemCount() {
            return 4;
        }

        @Override
        public void getView(int position, TitleViewHolder viewHolder) {
            if (position == 0) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_telecontrol);
                viewHolder.moreTextView.setText(R.string.str_devices_remote_correction);
            } else if (position == 1) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_telecontrol);
                viewHolder.moreTextView.setText(R.string.str_common_edit);
            } else if (position == 2) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_timer_white);
                viewHolder.moreTextView.setText(R.string.str_appliances_more_timing);
            } else if (position == 3) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_set_white);
                viewHolder.moreTextView.setText(R.string.str_common_properties);
            }
        }

    }
}
