/*
 * Shows a remote's custom air-conditioner buttons, sends their IR codes, and manages learning new
 * codes. On every resume the custom buttons and the separate "off" button for the host activity's
 * module are reloaded from the database into a list that the adapter shares. Tapping a row sends
 * its codes, or in edit mode starts learning for that row; the power button sends the off code, or
 * learns it when there is none or edit mode is on. A learned off code is saved through the
 * activity's edit presenter, while a learned custom code is handed to the activity's edit screen.
 * When the profile's first suid lists "envtemp", a status query runs and its result fills the room
 * temperature view.
 */
package cn.com.fennetec.smartplus.activity.rm.fragemnt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.rm.RMCustomAcActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.common.rm.RmStudyUtils;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.mvp.presenter.RMDevStatusQueryPresenter;
import cn.com.fennetec.smartplus.mvp.view.RMDevStatusListener;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements RMDevStatusListener so the status presenter created in setContentView can report the
 * temperature query through startQuery and endQuery.
 */
public class RMCustomAcFragment extends BaseFragment implements RMDevStatusListener {
    private RMCustomAcActivity mActivity;
    private ImageButton mAddBtn;
    private Button mPowerBtn;
    private ListView mBtnListView;
    private CustomBtnAdpter mCustomBtnAdpter;
    /**
     * The adapter keeps this same list object, so it must be changed in place with clear and
     * addAll; assigning a new list would leave the ListView showing stale rows.
     */
    private List<BLRmButtonInfo> mBtnList = new ArrayList<>();
    /**
     * Null until initView finds a stored button with function "off" or saveOffBtn creates one; the
     * power button uses this to choose between sending and learning.
     */
    private BLRmButtonInfo mOffBtnInfo;
    private RmStudyUtils mRmStudyUtils;
    private RmSendIrCodeUtils mRMSendIrCodeUtils;

    /**
     * Switches row taps between learning and sending, and controls whether each row's delete icon
     * is shown.
     */
    private boolean mInEditBtn = false;
    private TextView mTempView;
    private RelativeLayout mTempDisplyView;
    private RMDevStatusQueryPresenter mRMDevStatusQueryPresenter;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rm_custom_ac_layout, container, false);
        // The cast requires the host to be RMCustomAcActivity, whose device, module, presenter and
        // component name fields are read throughout.
        mActivity = (RMCustomAcActivity) getActivity();
        mRmStudyUtils = RmStudyUtils.getInstance(mActivity);
        mRMSendIrCodeUtils = RmSendIrCodeUtils.getInstance(mActivity);
        mRMDevStatusQueryPresenter = new RMDevStatusQueryPresenter(this);
        findView(view);
        setListener();
        mCustomBtnAdpter = new CustomBtnAdpter(mActivity, mBtnList);
        mBtnListView.setAdapter(mCustomBtnAdpter);
        initRoomTempView();
        return view;
    }

    private void initRoomTempView() {
        // Room temperature is queried only when the profile exists and its first suid lists
        // "envtemp"; models.get(0) expects at least one suid.
        BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(mActivity.mDeviceInfo.getPid());
        if (profile != null) {
            List<BLDevSuidInfo> models = profile.getSuids();
            if (models.get(0).getIntfsList().contains("envtemp")) {
                // The answer comes back asynchronously through endQuery.
                mRMDevStatusQueryPresenter.queryDevStatus(mActivity.mModuleInfo.getDid());
            }
        }
    }

    private void findView(View view) {
        mTempView = (TextView) view.findViewById(R.id.cur_ac_temp_view);
        mAddBtn = (ImageButton) view.findViewById(R.id.btn_add);
        mPowerBtn = (Button) view.findViewById(R.id.btn_power);
        mTempDisplyView = (RelativeLayout) view.findViewById(R.id.screen_display_view);
        mBtnListView = (ListView) view.findViewById(R.id.btn_listview);
    }

    private void setListener() {
        mAddBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                studyCustomBtn(null);
            }
        });
        mPowerBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // In edit mode the power button always relearns, even when an off code is already
                // stored.
                if (mOffBtnInfo != null && !mInEditBtn) {
                    sendCmd(mOffBtnInfo);
                } else {
                    studyOffBtn();
                }
            }
        });

        mBtnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mInEditBtn) {
                    // Passing the existing button lets the edit screen change that button; the add
                    // button passes null instead.
                    studyCustomBtn(mBtnList.get(position));
                } else {
                    sendCmd(mBtnList.get(position));
                }
            }
        });
    }

    private void studyCustomBtn(final BLRmButtonInfo btnInfo) {
        final boolean studyOffBtn = false;
        btnStudy(studyOffBtn, btnInfo);
    }

    private void studyOffBtn() {
        final boolean studyOffBtn = true;
        btnStudy(studyOffBtn, null);
    }

    private void btnStudy(final boolean studyOffBtn, final BLRmButtonInfo btnInfo) {
        RmStudyUtils.RmStudyGuideInfo rmStudyGuideInfo = null;
        // The flag is appended to the guide key, giving "rm_custon_ac_studytrue" and
        // "rm_custon_ac_studyfalse", so the off and custom guides are tracked apart; when
        // commonGuide returns false the guide info stays null.
        if (AppContents.getSettingInfo().commonGuide("rm_custon_ac_study" + studyOffBtn)) {
            rmStudyGuideInfo = new RmStudyUtils.RmStudyGuideInfo();
            if (studyOffBtn) {
                rmStudyGuideInfo.hintStr = getString(R.string.str_btn_ac_study_guide_open);
            } else {
                rmStudyGuideInfo.hintStr = getString(R.string.str_btn_ac_study_guide);
            }
            AppContents.getSettingInfo().commonGuideClose("rm_custon_ac_study" + studyOffBtn);
        }
        mRmStudyUtils.irStudy(mActivity.mDeviceInfo, getString(R.string.str_btn_study), getString(studyOffBtn ? R.string.str_btn_ac_study_hint_close : R.string.str_btn_ac_study_hint), rmStudyGuideInfo,
                "irdastudy", new RmStudyUtils.RMStudyIrdaListener() {
                    @Override
                    public void end(String irDa) {
                        if (studyOffBtn) {
                            saveOffBtn(irDa);
                        } else {
                            mActivity.toEditButtonFragment(btnInfo, irDa);
                        }
                    }
                });
    }

    private void saveOffBtn(String irDa) {
        // An existing off button is reused so the presenter edits that record; a new one gets
        // function "off", which is the key initView later uses to find it.
        if (mOffBtnInfo == null) {
            mOffBtnInfo = new BLRmButtonInfo();
            mOffBtnInfo.setFunction("off");
            mOffBtnInfo.setName(getString(R.string.str_rm_ac_sleep_off));
            mOffBtnInfo.setModuleId(mActivity.mModuleInfo.getModuleId());
        }
        BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
        codeInfo.setCode(irDa);
        // The learned code replaces every earlier code, so the off button ends up holding exactly
        // one code.
        mOffBtnInfo.getCodeList().clear();
        mOffBtnInfo.getCodeList().add(codeInfo);
        //新增|编辑
        mActivity.mRMBtnEditPresenter.editRMModuleBtn(mOffBtnInfo);
    }

    private void sendCmd(BLRmButtonInfo btnInfo) {
        List<BLRmButtonCodeInfo> codeList = btnInfo.getCodeList();
        if (codeList != null && codeList.isEmpty() == false) {
            // When the activity holds a component name, the codes are not sent; they go to
            // DevCmdsTransferStationActivity together with the name, module and that component
            // name.
            if (mActivity.mComponentName != null) {
                Intent intent = new Intent();
                // The cast only works if the code list is really an ArrayList at runtime.
                intent.putExtra("INTENT_ARRAY", (ArrayList) codeList);
                intent.putExtra("INTENT_NAME", btnInfo.getName());
                intent.putExtra("INTENT_MODEL", mActivity.mModuleInfo);
                intent.putExtra("INTENT_ACTION", mActivity.mComponentName);
                intent.setClass(mActivity, DevCmdsTransferStationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                //发送
                mRMSendIrCodeUtils.execute(mActivity.mModuleInfo.getDid(), codeList);
            }
        } else {
            // Buttons with a null or empty code list cannot be sent, so a toast asks the user to
            // learn the button first.
            BLCommonUtils.toastShow(mActivity, R.string.str_devices_learn_button_first);
        }
    }

    private List<BLRmButtonCodeInfo> queryCodeList(BLRmButtonInfo btnInfo) {
        List<BLRmButtonCodeInfo> codeInfos = null;
        try {
            BLRmButtonCodeInfoDao btnCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
            // Returns null when the query throws SQLException, and that null becomes the off
            // button's code list.
            codeInfos = btnCodeInfoDao.queryCodeListbyBtnId(btnInfo.getButtonId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return codeInfos;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume brings in buttons added or changed on the edit screen.
        initView();
    }

    public void setInEditBtn() {
        mInEditBtn = true;
        // Rebinding the rows makes getView show or hide each delete icon.
        mCustomBtnAdpter.notifyDataSetChanged();
    }

    public boolean isInEditBtn() {
        return mInEditBtn;
    }

    public void exitInEditBtn() {
        mInEditBtn = false;
        mCustomBtnAdpter.notifyDataSetChanged();
    }

    public void initView() {
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            mBtnList.clear();
            mBtnList.addAll(blRmButtonInfoDao.queryCustomBtnlistWithCode(mActivity.mModuleInfo.getModuleId()));
            if (mOnBtnListListener != null) {
                // The listener receives only the count of custom buttons, because the off button
                // is loaded separately below.
                mOnBtnListListener.getBtnListListenerSize(mBtnList.size());
            }
            mCustomBtnAdpter.notifyDataSetChanged();

            // The off button is fetched by its function key, and its codes are attached just after
            // so that sendCmd finds them on the power button.
            mOffBtnInfo = blRmButtonInfoDao.queryBtnInfoByFuncation(mActivity.mModuleInfo.getModuleId(), "off");
            if (mOffBtnInfo != null) {
                //queryBtn
                mOffBtnInfo.setCodeList(queryCodeList(mOffBtnInfo));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startQuery() {

    }

    @Override
    public void endQuery(BLStdControlResult result) {
        if (result != null && result.succeed()) {
            mTempDisplyView.setVisibility(View.VISIBLE);
            // The raw status data is turned into a temperature by rmTempParse, and the view stays
            // hidden until a query succeeds.
            mTempView.setText(String.valueOf(BLDevCtrDataUtils.rmTempParse(result.getData())));
        }
    }

    private class CustomBtnAdpter extends ArrayAdapter<BLRmButtonInfo> {
        public CustomBtnAdpter(Context context, List<BLRmButtonInfo> objects) {
            // The resource id is 0 because getView inflates its own row layout instead of relying
            // on ArrayAdapter's default.
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(R.layout.rm_custom_ac_item_layout, null);
                viewHolder.modeView = (TextView) convertView.findViewById(R.id.mode_view);
                viewHolder.tempView = (TextView) convertView.findViewById(R.id.temp_view);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.btn_name_view);
                viewHolder.deleteBtn = (ImageView) convertView.findViewById(R.id.btn_delete_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so the delete icon visibility is set on every bind to follow the
            // current edit mode.
            viewHolder.deleteBtn.setVisibility(mInEditBtn ? View.VISIBLE : View.GONE);
            BLRmButtonInfo btnInfo = getItem(position);
            viewHolder.nameView.setText(btnInfo.getName());
            String extend = btnInfo.getExtend();
            try {
                // extend holds "mode|temperature"; for "1|26" the temperature view gets "26" plus
                // the celsius string and mode 1 picks the cool icon and label.
                if (TextUtils.isEmpty(extend) == false) {
                    String[] vals = extend.split("\\|");
                    viewHolder.tempView.setText(vals[1] + getString(R.string.str_devices_celsius));
                    // The temperature is set before the mode is parsed, so a non-numeric mode
                    // leaves the temperature shown; a missing part or a parse error is swallowed
                    // by the catch.
                    int mode = Integer.parseInt(vals[0]);
                    // A mode outside 0 to 4 matches no case, so the mode view keeps whatever icon
                    // and text it already had.
                    switch (mode) {
                        case 0:
                            viewHolder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_auto_black, 0, 0, 0);
                            viewHolder.modeView.setText(R.string.str_devices_mode_auto);
                            break;
                        case 1:
                            viewHolder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_cool_black, 0, 0, 0);
                            viewHolder.modeView.setText(R.string.str_devices_mode_refrigeration);
                            break;
                        case 2:
                            viewHolder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_humidity_black, 0, 0, 0);
                            viewHolder.modeView.setText(R.string.str_devices_mode_dehumidification);
                            break;
                        case 3:
                            viewHolder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_wind_black, 0, 0, 0);
                            viewHolder.modeView.setText(R.string.str_devices_mode_ventilation);
                            break;
                        case 4:
                            viewHolder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_heat_black, 0, 0, 0);
                            viewHolder.modeView.setText(R.string.str_devices_mode_heating);
                            break;
                    }
                }
            } catch (Exception e) {
            }
            // The listener is replaced on each bind so that it captures this row's current
            // position.
            viewHolder.deleteBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    deleteBtn(position);
                }
            });
            return convertView;
        }

        private void deleteBtn(final int position) {
            BLAlert.showDilog(mActivity, getString(R.string.str_common_hint), getString(R.string.str_settings_place_confirm_delete_member),
                    getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // The deletion works on a copy, so mBtnList stays unchanged until the
                            // next initView reload.
                            List<BLRmButtonInfo> btnList = new ArrayList<BLRmButtonInfo>();
                            btnList.addAll(mBtnList);
                            btnList.remove(position);
                            // The count is reported before the off button is appended, so it
                            // covers custom buttons only.
                            if (mOnBtnListListener != null) {
                                mOnBtnListListener.getBtnListListenerSize(btnList.size());
                            }
                            if (mOffBtnInfo != null) {
                                // The off button is added back so the list handed to the presenter
                                // still contains it next to the remaining custom buttons.
                                btnList.add(mOffBtnInfo);
                            }
                            mActivity.mRMBtnEditPresenter.editRMModuleBtnList(btnList);
                        }
                    });
        }

        private class ViewHolder {
            ImageView deleteBtn;
            TextView modeView;
            TextView nameView;
            TextView tempView;
        }
    }

    /**
     * Optional; every use checks for null, so the fragment works with no listener set.
     */
    private OnBtnListListener mOnBtnListListener;

    public interface OnBtnListListener {
        /**
         * Called with the number of custom buttons after each reload and after a deletion is
         * confirmed.
         */
        public void getBtnListListenerSize(int size);
    }

    public void setBtnListListener(OnBtnListListener l) {
        mOnBtnListListener = l;
    }

    public void removeBtnListListener() {
        if (mOnBtnListListener != null) {
            mOnBtnListListener = null;
        }
    }

}
