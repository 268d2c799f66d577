/*
 * Lets the user build one custom air-conditioner button from three inputs: a temperature set on a
 * seek bar, a mode picked from a grid, and an infrared code. The code either arrives as the
 * INTENT_CODE argument or is learned through RmStudyUtils. Arguments may carry an existing
 * BLRmButtonInfo, whose extend string init parses to preset the mode and temperature; otherwise a
 * new button is built on save. mSelectMode, mSelectWind and mCurTempPosition hold the current
 * choices; the grid adapters read them to highlight items, and saveBtnInfo reads them to build the
 * name and the extend string. The host must be RMCustomAcActivity, which supplies the module, the
 * device and the presenter that stores the button.
 */
package cn.com.fennetec.smartplus.activity.rm.fragemnt;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.rm.RMCustomAcActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.rm.RmStudyUtils;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义空调按键编辑Fragment
 */
public class RMCustomAcBtnEditFragment extends BaseFragment {

    private TextView mTempView;
    private SeekBar mTempSeekBar;
    private GridView mModeGridView;
    private GridView mWindGridView;
    private Button mLeanBtn;
    private Button mSaveBtn;
    private String[] mModeStrs;
    private String[] mTempStrs;
    private List<Integer> mModeList = new ArrayList<>();
    private List<Integer> mWindList = new ArrayList<>();

    /**
     * Holds degrees, not a seek bar index: progress plus 16, so progress 10 gives 26. init can
     * also restore it from the extend string.
     */
    private int mCurTempPosition;
    /**
     * One eighteenth of the seek bar's width in pixels, recomputed before each draw. It stays 0
     * until the first pre-draw pass.
     */
    private float mTempSeekBarWidthUnit;

    private ModeAdapter mModeAdapter;
    private WindAdapter mWindAdapter;

    /**
     * Holds a mode code, not a grid position. Codes 0 to 4 map to the five mode strings in
     * packageBtnName and ModeAdapter.
     */
    private int mSelectMode = 0;
    /**
     * Holds a wind code from 0 to 3, chosen in the wind grid. WindAdapter compares against it to
     * highlight the chosen item.
     */
    private int mSelectWind = 0;

    private RMCustomAcActivity mActivity;
    private RmStudyUtils mRmStudyUtils;
    private BLModuleInfo mModuleInfo;
    /**
     * Starts as the INTENT_CODE argument and is replaced by each learned code. It stays null if
     * neither exists.
     */
    private String mIrCodeStr;
    /**
     * Null means a new button is being made. Otherwise the button from the arguments is edited in
     * place and saved again.
     */
    private BLRmButtonInfo mRmButtonInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them the fragment starts with no button and no code.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Serializable object = bundle.getSerializable("INTENT_OBJECT");
            if (object != null) {
                mRmButtonInfo = (BLRmButtonInfo) object;
            }
            mIrCodeStr = bundle.getString("INTENT_CODE");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rm_custom_ac_btn_edit_layout, container, false);
        // The cast requires the host to be RMCustomAcActivity. init must run before initView,
        // because the delayed seek bar setup reads the temperature that init restores.
        mActivity = (RMCustomAcActivity) getActivity();
        mRmStudyUtils = RmStudyUtils.getInstance(mActivity);
        mModuleInfo = mActivity.mModuleInfo;
        findView(view);
        setListener();
        init();
        initView();
        return view;
    }

    private void findView(View view) {
        mTempView = (TextView) view.findViewById(R.id.temp_tv);
        mTempSeekBar = (SeekBar) view.findViewById(R.id.temp_seekbar);
        mModeGridView = (GridView) view.findViewById(R.id.mode_gridview);
        mWindGridView = (GridView) view.findViewById(R.id.wind_gridview);
        mLeanBtn = (Button) view.findViewById(R.id.btn_lean);
        mSaveBtn = (Button) view.findViewById(R.id.btn_save);
    }

    private void setListener() {
        // The width is measured in a pre-draw listener because getWidth returns 0 before layout.
        // Returning true lets each draw proceed.
        mTempSeekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mTempSeekBarWidthUnit = mTempSeekBar.getWidth() / 18.0f;
                return true;
            }
        });
        mTempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires both for user drags and for the setProgress call in initView, so the
                // label's position and text stay in step with the thumb.
                setTempTextViewPostion(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mModeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid order differs from code order, so the code is looked up through mModeList.
                // The grid is then redrawn so the highlight moves.
                mSelectMode = mModeList.get(position);
                mModeAdapter.notifyDataSetChanged();
            }
        });
        mWindGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectWind = mWindList.get(position);
                mWindAdapter.notifyDataSetChanged();
            }
        });
        mLeanBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                studyAcCode();
            }
        });
        mSaveBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                saveBtnInfo();
            }
        });
    }

    /**
     * 学习空调码
     */
    private void studyAcCode() {
        // The callback only stores the learned code; nothing is saved until the save button is
        // pressed. A later study replaces the earlier code.
        mRmStudyUtils.irStudy(mActivity.mDeviceInfo, getString(R.string.str_btn_study), getString(R.string
                .str_btn_ac_study_hint), null, "irdastudy", new RmStudyUtils.RMStudyIrdaListener() {
            @Override
            public void end(String irda) {
                mIrCodeStr = irda;
            }
        });
    }

    /**
     * 更新温度View的位置
     *
     * @param progress 进度
     */
    private void setTempTextViewPostion(int progress) {
        mCurTempPosition = progress + 16;
        LinearLayout.LayoutParams paramsStrength = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The label follows the thumb: the width unit times progress, plus a 10dp offset that
        // shrinks linearly to zero at progress 16. Progress 0 gives the full 10dp in pixels;
        // progress 12 gives 12 units plus 2.5dp.
        paramsStrength.leftMargin = (int) (mTempSeekBarWidthUnit * progress + ((16 - progress) / 16.0f) * BLCommonUtils
                .dip2px(mActivity, 10.0f));
        mTempView.setLayoutParams(paramsStrength);
        mTempView.setText(mCurTempPosition + getString(R.string.str_devices_celsius));
    }

    /**
     * 封装按键信息并保存
     */
    private void saveBtnInfo() {
        // When editing, the button from the arguments is reused so its other fields are kept; a
        // new one is created only when none was passed.
        if (mRmButtonInfo == null) {
            mRmButtonInfo = new BLRmButtonInfo();
        }
        mRmButtonInfo.setName(packageBtnName());
        mRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
        mRmButtonInfo.setType(1);
        // The extend string stores the mode code and the temperature as mode|temp, for example
        // 1|26. init parses this same format back.
        mRmButtonInfo.setExtend(mSelectMode + "|" + mCurTempPosition);
        List<BLRmButtonCodeInfo> codeInfoList = new ArrayList<>();
        BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
        // mIrCodeStr may be null here if no code was passed in and none was learned.
        codeInfo.setCode(mIrCodeStr);
        codeInfoList.add(codeInfo);
        // The button gets a new one-entry list, which replaces any code list it held before.
        mRmButtonInfo.setCodeList(codeInfoList);
        // Storing the button is left to the host's presenter.
        mActivity.mRMBtnEditPresenter.editRMModuleBtn(mRmButtonInfo);
    }

    /**
     * @return 组装按键名称
     */
    private String packageBtnName() {
        StringBuffer benName = new StringBuffer();
        // A mode outside 0 to 4 adds no prefix, leaving only the spaces and the temperature. Mode
        // 1 at 26 gives the refrigeration string, two spaces, then 26 and the celsius string.
        switch (mSelectMode) {
            case 0:
                benName.append(getString(R.string.str_devices_mode_auto));
                break;
            case 1:
                benName.append(getString(R.string.str_devices_mode_refrigeration));
                break;
            case 2:
                benName.append(getString(R.string.str_devices_mode_dehumidification));
                break;
            case 3:
                benName.append(getString(R.string.str_devices_mode_ventilation));
                break;
            case 4:
                benName.append(getString(R.string.str_devices_mode_heating));
                break;
        }
        benName.append("  ");
        benName.append(mCurTempPosition + getString(R.string.str_devices_celsius));
        return benName.toString();
    }

    private void init() {
        mModeStrs = new String[5];
        mModeStrs[0] = getString(R.string.str_devices_mode_auto);
        mModeStrs[1] = getString(R.string.str_devices_mode_refrigeration);
        mModeStrs[2] = getString(R.string.str_devices_mode_dehumidification);
        mModeStrs[3] = getString(R.string.str_devices_mode_ventilation);
        mModeStrs[4] = getString(R.string.str_devices_mode_heating);

        mTempStrs = new String[17];
        for (int i = 0; i < 17; i++) {
            mTempStrs[i] = String.valueOf(i + 16);
        }

        // Any parse failure is swallowed. Values assigned before the failure stay, and the rest
        // keep their defaults of mode 0 and temperature 0.
        if (mRmButtonInfo != null) {
            try {
                String[] vals = mRmButtonInfo.getExtend().split("\\|");
                mSelectMode = Integer.parseInt(vals[0]);
                mCurTempPosition = Integer.parseInt(vals[1]);
            } catch (Exception e) {
            }
        }
    }

    private void initView() {
        // The grid shows the codes in the order 0, 1, 4, 3, 2, so from the third item on the
        // position differs from the code. The click handlers map positions back through this list.
        mModeList.clear();
        mModeList.add(0);
        mModeList.add(1);
        mModeList.add(4);
        mModeList.add(3);
        mModeList.add(2);

        mWindList.clear();
        mWindList.add(0);
        mWindList.add(1);
        mWindList.add(2);
        mWindList.add(3);

        mModeAdapter = new ModeAdapter(mActivity, mModeList);
        mModeGridView.setAdapter(mModeAdapter);
        mWindAdapter = new WindAdapter(mActivity, mWindList);
        mWindGridView.setAdapter(mWindAdapter);
        // The label margin uses the width unit, which stays 0 until the seek bar is drawn, so this
        // step is deferred. A temperature outside 16 to 32, including the 0 of a new button, falls
        // back to progress 12, which is 28 degrees. setTempTextViewPostion is called directly
        // because setProgress gives no change callback when the value is unchanged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int position;
                if (mCurTempPosition >= 16 && mCurTempPosition <= 32) {
                    position = mCurTempPosition - 16;
                } else position = 12;
                mTempSeekBar.setProgress(position);
                setTempTextViewPostion(position);
            }
        }, 600);
    }

    /**
     * Shows each mode code as its text and highlights the item equal to mSelectMode. Item views
     * are recycled through a ViewHolder stored in the view's tag.
     */
    private class ModeAdapter extends ArrayAdapter<Integer> {

        public ModeAdapter(Context context, List<Integer> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(R.layout.rm_custom_ac_btn_item_layout, null);
                viewHolder.modeView = (TextView) convertView.findViewById(R.id.mode_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Each item is a code, not a position, so the label follows the code whatever order
            // the list uses.
            switch (getItem(position)) {
                case 0:
                    viewHolder.modeView.setText(R.string.str_devices_mode_auto);
                    break;
                case 1:
                    viewHolder.modeView.setText(R.string.str_devices_mode_refrigeration);
                    break;
                case 2:
                    viewHolder.modeView.setText(R.string.str_devices_mode_dehumidification);
                    break;
                case 3:
                    viewHolder.modeView.setText(R.string.str_devices_mode_ventilation);
                    break;
                case 4:
                    viewHolder.modeView.setText(R.string.str_devices_mode_heating);
                    break;
            }
            if (mSelectMode == getItem(position)) {
                viewHolder.modeView.setTextColor(getResources().getColor(R.color.white));
                viewHolder.modeView.setBackgroundResource(R.drawable.circle_yellow_selector);
            } else {
                viewHolder.modeView.setTextColor(getResources().getColor(R.color.bl_black_color));
                viewHolder.modeView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView modeView;
        }
    }

    /**
     * Uses the same recycling scheme as ModeAdapter, but for wind codes 0 to 3. Code 0 reuses the
     * auto mode string, and the highlight follows mSelectWind.
     */
    private class WindAdapter extends ArrayAdapter<Integer> {

        public WindAdapter(Context context, List<Integer> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(R.layout.rm_custom_ac_btn_item_layout, null);
                viewHolder.modeView = (TextView) convertView.findViewById(R.id.mode_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            switch (getItem(position)) {
                case 0:
                    viewHolder.modeView.setText(R.string.str_devices_mode_auto);
                    break;
                case 1:
                    viewHolder.modeView.setText(R.string.str_common_wind_low);
                    break;
                case 2:
                    viewHolder.modeView.setText(R.string.str_common_wind_middle);
                    break;
                case 3:
                    viewHolder.modeView.setText(R.string.str_common_wind_high);
                    break;
            }
            if (mSelectWind == getItem(position)) {
                viewHolder.modeView.setTextColor(getResources().getColor(R.color.white));
                viewHolder.modeView.setBackgroundResource(R.drawable.circle_yellow_selector);
            } else {
                viewHolder.modeView.setTextColor(getResources().getColor(R.color.bl_black_color));
                viewHolder.modeView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView modeView;
        }
    }
}
