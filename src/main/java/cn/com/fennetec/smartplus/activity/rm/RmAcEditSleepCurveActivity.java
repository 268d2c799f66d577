/*
 * Edits an air conditioner sleep curve, a list of points that each hold a temperature, a time, a
 * mode and a wind speed, and saves it locally or to the device as timers. Intent extras supply the
 * device, module, stored curve and cloud AC data; an IR product loaded through BLCloudAcPrensenter
 * then decides which modes and wind speeds the two grids offer. Dragging a point on the
 * DragLineGraph writes its temperature and time into the shared point list and makes both grid
 * adapters show that point, and grid taps change the selected point's mode or wind. Save either
 * writes the curve to the database and opens the control screen, or, when the add-timer flag is
 * set, runs TurnOnSleepCurveTask, which queries the device timers and hands them to
 * AddRMSleepCurveTask to replace the old sleep timers with one timer per point.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.rm.RMSleepCurveTool;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.db.dao.AcSleepCurveDao;
import cn.com.fennetec.smartplus.db.data.AcSleepCurve;
import cn.com.fennetec.smartplus.db.data.AcSleepCurvePointInfo;
import cn.com.fennetec.smartplus.db.data.BLCloudAcInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.fennetec.smartplus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.DragLineGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * IR设备 空调 睡眠曲线编辑界面
 *
 */
public class RmAcEditSleepCurveActivity extends BaseActivity{
    private DragLineGraph mDragLineGraph;
    private GridView mgv_params_mode, mgv_params_wind;
    private ImageView miv_cancel, miv_save;
    /**
     * Shared point list: the graph listener, both grid click handlers, both adapters, the device
     * timer task and updateDB all read or change these same objects.
     */
    private ArrayList<AcSleepCurvePointInfo> mAcSleepCurvePointInfos = new ArrayList<>();
    /**
     * Index of the point the grids edit; it starts at 0 to match the adapters, which are built on
     * point 0. mPointIndex_pre starts at -1, so the first drag always rebinds the adapters.
     */
    private int mPointIndex = 0, mPointIndex_pre = -1;
    private ModeAdapter mModeAdapter;
    private WindAdapter mWindAdapter;
    private BLCloudAcPrensenter mBLCloudAcPrensenter;

    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfo mModuleInfo;
    private ModuleRelationInfo mModuleRelationInfo;
    private BLCloudAcInfo mCloudAcInfo;
    private BLIrdaConProduct mBLIrdaConProduct;
    private AcSleepCurve mAcSleepCurve;
    /**
     * Read from the INTENT_ADD_TIMER extra; when true, saving also sends the curve to the device
     * as timers.
     */
    private boolean mIsOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_sleep_line_layout);
        // Views are found before init() because the asynchronous product callback calls
        // initView(), which sets adapters on these views.
        findViews();
        init();
        setListener();
    }

    //init data
    private void init() {
        // Each extra is cast straight to its type; a missing extra leaves the field null.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mAcSleepCurve = (AcSleepCurve) getIntent().getSerializableExtra("INTENT_ACTION");
        mCloudAcInfo = (BLCloudAcInfo) getIntent().getSerializableExtra("INTENT_CODE_DATA");
        mModuleRelationInfo = (ModuleRelationInfo) getIntent().getSerializableExtra("INTENT_RELATION");
        mIsOpen = getIntent().getBooleanExtra("INTENT_ADD_TIMER", false);

        // The presenter is built only when both the cloud AC info and the relation are present.
        // Without them the product is never loaded, initView() never runs, and the grids get no
        // adapters.
        if (mCloudAcInfo != null && mModuleRelationInfo != null) {
            mBLCloudAcPrensenter = BLCloudAcPrensenter.init(RmAcEditSleepCurveActivity.this, mModuleRelationInfo.getCodeUrl());
            mBLCloudAcPrensenter.getCloudAcModule(new BLCloudAcPrensenter.LoadIrCodeListener() {
                @Override
                public void complete(BLIrdaConProduct BLIrdaConProduct) {
                    // A null product is ignored, so the screen keeps its empty grids.
                    if (BLIrdaConProduct != null) {
                        mBLIrdaConProduct = BLIrdaConProduct;
                        initView();
                    }
                }
            });
        }
    }

    private void findViews() {
        mDragLineGraph = (DragLineGraph) findViewById(R.id.sleep_line_graph);
        mgv_params_mode = (GridView) findViewById(R.id.gv_params_mode);
        mgv_params_wind = (GridView) findViewById(R.id.gv_params_wind);
        miv_cancel = (ImageView) findViewById(R.id.iv_cancel);
        miv_save = (ImageView) findViewById(R.id.iv_save);
    }

    private void initView() {
        // Both wind arrays get windspeed_count entries. Each product code from 0 to 3 gets a label
        // and the same number as its value; for example windspeed {0, 2} gives labels auto and mid
        // with values {0, 2}. A code outside 0 to 3 leaves its label null and its value 0.
        mWindValues = new int[mBLIrdaConProduct.windspeed_count];
        mWinds = new String[mBLIrdaConProduct.windspeed_count];
        for (int i = 0; i < mBLIrdaConProduct.windspeed_count; i++) {
            switch (mBLIrdaConProduct.windspeed[i]) {
                case 0:
                    mWinds[i] = getString(R.string.str_rm_ac_sleep_wind_auto);
                    mWindValues[i] = 0;
                    break;
                case 1:
                    mWinds[i] = getString(R.string.str_rm_ac_sleep_wind_low);
                    mWindValues[i] = 1;
                    break;
                case 2:
                    mWinds[i] = getString(R.string.str_rm_ac_sleep_wind_mid);
                    mWindValues[i] = 2;
                    break;
                case 3:
                    mWinds[i] = getString(R.string.str_rm_ac_sleep_wind_high);
                    mWindValues[i] = 3;
                    break;
            }
        }

        // Modes are mapped the same way, codes 0 to 4 from auto to hot. These value arrays are the
        // lookup that the click handlers and adapters use to turn a grid position into a mode or
        // wind code.
        mModes = new String[mBLIrdaConProduct.mode_count];
        mModeValues = new int[mBLIrdaConProduct.mode_count];
        for (int i = 0; i < mBLIrdaConProduct.mode_count; i++) {
            switch (mBLIrdaConProduct.mode[i]) {
                case 0:
                    mModes[i] = getString(R.string.str_ac_mode_auto);
                    mModeValues[i] = 0;
                    break;
                case 1:
                    mModes[i] = getString(R.string.str_ac_mode_cool);
                    mModeValues[i] = 1;
                    break;
                case 2:
                    mModes[i] = getString(R.string.str_ac_mode_arefaction);
                    mModeValues[i] = 2;
                    break;
                case 3:
                    mModes[i] = getString(R.string.str_ac_mode_ventilate);
                    mModeValues[i] = 3;
                    break;
                case 4:
                    mModes[i] = getString(R.string.str_ac_mode_hot);
                    mModeValues[i] = 4;
                    break;
            }
        }

        // The screen needs an existing curve to edit; without one, or when parsing gives null, the
        // activity finishes.
        if (mAcSleepCurve != null) {
            try {
                mAcSleepCurvePointInfos = RMSleepCurveTool.parseSleepCurveToPoint(mAcSleepCurve);
                if (mAcSleepCurvePointInfos == null) {
                    finish();
                    return;
                }
                // Both adapters start on the first point, which matches the initial mPointIndex of
                // 0.
                mModeAdapter = new ModeAdapter(mAcSleepCurvePointInfos.get(0));
                mWindAdapter = new WindAdapter(mAcSleepCurvePointInfos.get(0));
            } catch (Exception e) {
            }
        } else {
            finish();
        }
        mgv_params_mode.setAdapter(mModeAdapter);
        mgv_params_wind.setAdapter(mWindAdapter);

        // The graph gets the curve and the product and reports each drag back through the listener
        // set in setListener().
        mDragLineGraph.initView(mAcSleepCurve, mBLIrdaConProduct);
    }

    /**
     * 判断产品参数中是否有默认模式，没有则把所有点的模式设置为第一个模式
     */
    private void checkDeaultModeWind() {
        // When the product has no auto mode (value 0), every point's mode is set to the first mode
        // the product offers; for example mode values {1, 4} set every point to 1. Empty value
        // arrays leave the points unchanged.
        boolean isHaveAutoMode = false, isHaveAutoWind = false;
        //模式判断
        for(int i : mModeValues){
            if(i == 0) {
                isHaveAutoMode = true;
                break;
            }
        }
        if(!isHaveAutoMode && mModeValues.length!= 0){
            for(int i = 0; i < mAcSleepCurvePointInfos.size(); i++){
                mAcSleepCurvePointInfos.get(i).mode = mModeValues[0];
            }
        }
        //风速判断
        for(int i : mWindValues){
            if(i == 2) {
                isHaveAutoWind = true;
                break;
            }
        }
        if(!isHaveAutoWind && mWindValues.length != 0){
            for(int i = 0; i < mAcSleepCurvePointInfos.size(); i++){
                mAcSleepCurvePointInfos.get(i).wind = mWindValues[0];
            }
        }
    }

    //设置事件监听
    private void setListener() {
        miv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit animation is applied right after finish() so that it replaces the
                // default transition.
                finish();
                overridePendingTransition(R.anim.roll_up, R.anim.roll);
            }
        });
        miv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Point names are fixed on the shared list before either save path runs, so the
                // device timers and the database record are both built from the result.
                RMSleepCurveTool.fixPointName(mAcSleepCurvePointInfos);
                // With the add-timer flag, the device timers are checked and written first, and
                // the database is updated only after every timer is set. Without it, only the
                // local record changes.
                if (mIsOpen) {
                    new TurnOnSleepCurveTask()
                            .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else {
                    updateDB();
                    backToControl();
                }
            }
        });

        mDragLineGraph.setOnChangeListener(new DragLineGraph.OnPointChangeListener() {
            @Override
            public void onChange(int index, int tem, int hour, int min) {
                try {
                    mPointIndex = index;
                    // The dragged point's temperature and time are written into the shared list on
                    // every change, even when the selected point stays the same.
                    mAcSleepCurvePointInfos.get(index).tem = tem;
                    mAcSleepCurvePointInfos.get(index).hour = hour;
                    mAcSleepCurvePointInfos.get(index).min = min;
                    // The adapters are rebound only when the drag moves to a different point, so a
                    // long drag on one point does not redraw the grids each time.
                    if (mPointIndex_pre != mPointIndex || mPointIndex_pre < 0) {
                        mModeAdapter.setmAcSleepCurvePointInfo(mAcSleepCurvePointInfos.get(index));
                        mModeAdapter.notifyDataSetChanged();
                        mWindAdapter.setmAcSleepCurvePointInfo(mAcSleepCurvePointInfos.get(index));
                        mWindAdapter.notifyDataSetChanged();
                        mPointIndex_pre = mPointIndex;
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });

        mgv_params_mode.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The grid position is turned into a mode code through mModeValues. Auto
                    // always sets 0, and each other mode toggles: tapping cool on a point whose
                    // mode is 1 sets it back to 0, and tapping it again sets 1.
                    switch (mModeValues[position]) {
                        case 0:  //Auto
                            if (mAcSleepCurvePointInfos.get(mPointIndex).mode != 0)
                                mAcSleepCurvePointInfos.get(mPointIndex).mode = 0;
                            break;
                        case 1:  //Cool
                            if (mAcSleepCurvePointInfos.get(mPointIndex).mode == 1)
                                mAcSleepCurvePointInfos.get(mPointIndex).mode = 0;
                            else
                                mAcSleepCurvePointInfos.get(mPointIndex).mode = 1;
                            break;
                        case 2:  //arefaction
                            if (mAcSleepCurvePointInfos.get(mPointIndex).mode == 2)
                                mAcSleepCurvePointInfos.get(mPointIndex).mode = 0;
                            else
                                mAcSleepCurvePointInfos.get(mPointIndex).mode = 2;
                            break;
                        case 3: //ventilate
                            if (mAcSleepCurvePointInfos.get(mPointIndex).mode == 3)
                                mAcSleepCurvePointInfos.get(mPointIndex).mode = 0;
                            else
                                mAcSleepCurvePointInfos.get(mPointIndex).mode = 3;
                            break;
                        case 4:  //Hot
                            if (mAcSleepCurvePointInfos.get(mPointIndex).mode == 4)
                                mAcSleepCurvePointInfos.get(mPointIndex).mode = 0;
                            else
                                mAcSleepCurvePointInfos.get(mPointIndex).mode = 4;
                            break;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.getStackTrace();
                }
                // The adapter is rebound to the edited point and redrawn, so the pressed icon
                // follows the new mode.
                mModeAdapter.setmAcSleepCurvePointInfo(mAcSleepCurvePointInfos.get(mPointIndex));
                mModeAdapter.notifyDataSetChanged();
            }
        });
        mgv_params_wind.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The grid position is turned into a wind code through mWindValues. Low, mid
                    // and high toggle between their code and 0 in the same way as the modes.
                    switch (mWindValues[position]) {
                        case 0:  //Auto
                            if (mAcSleepCurvePointInfos.get(mPointIndex).wind == 0)
                                mAcSleepCurvePointInfos.get(mPointIndex).wind = 0;
                            else
                                mAcSleepCurvePointInfos.get(mPointIndex).wind = 0;
                            break;
                        case 1:  //Low
                            if (mAcSleepCurvePointInfos.get(mPointIndex).wind == 1)
                                mAcSleepCurvePointInfos.get(mPointIndex).wind = 0;
                            else
                                mAcSleepCurvePointInfos.get(mPointIndex).wind = 1;
                            break;
                        case 2:  //Mid
                            if (mAcSleepCurvePointInfos.get(mPointIndex).wind == 2)
                                mAcSleepCurvePointInfos.get(mPointIndex).wind = 0;
                            else
                                mAcSleepCurvePointInfos.get(mPointIndex).wind = 2;
                            break;
                        case 3: //high
                            if (mAcSleepCurvePointInfos.get(mPointIndex).wind == 3)
                                mAcSleepCurvePointInfos.get(mPointIndex).wind = 0;
                            else
                                mAcSleepCurvePointInfos.get(mPointIndex).wind = 3;
                            break;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.getStackTrace();
                }

                // The wind grid is redrawn so that its pressed icon matches the point's new wind
                // value.
                mWindAdapter.setmAcSleepCurvePointInfo(mAcSleepCurvePointInfos.get(mPointIndex));
                mWindAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The roll-down animation runs as this screen is destroyed, whichever way it was closed.
        overridePendingTransition(R.anim.roll_up, R.anim.roll_down);
    }

    /**
     * Grid adapter for the product's modes. It shows mModes as labels and marks as pressed the
     * cell whose value equals the bound point's mode.
     */
    public class ModeAdapter extends BaseAdapter {

        private AcSleepCurvePointInfo mAcSleepCurvePointInfo;
        private LayoutInflater mInflater;

        public ModeAdapter(AcSleepCurvePointInfo info) {
            setmAcSleepCurvePointInfo(info);
            mInflater = LayoutInflater.from(RmAcEditSleepCurveActivity.this);
        }


        public int getCount() {
            // The count comes from the product rather than mModes.length; both are set from
            // mode_count in initView().
            return mBLIrdaConProduct.mode_count;
        }

        public String getItem(int position) {
            return mModes[position];
        }

        public long getItemId(int position) {
            // Every item reports id 0, so click handlers must use the position.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled cells keep their ViewHolder in the view tag, so findViewById runs only when
            // a cell is first inflated.
            if (convertView == null) {
                // Inflate a new view and setup the view holder for future use
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_sleepline_param, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            initView(viewHolder, position);
            return convertView;
        }

        private void initView(ViewHolder viewHolder, int position) {
            // With no bound point, a new default AcSleepCurvePointInfo is used, so drawing never
            // reads a null point.
            if (mAcSleepCurvePointInfo == null) mAcSleepCurvePointInfo = new AcSleepCurvePointInfo();
            try {
                viewHolder.name.setText(mModes[position]);
                // Mode codes 0 to 4 index the first five entries of the icon arrays directly; for
                // example cool (1) with the point's mode 1 shows mParamPressedIconList[1].
                switch (mModeValues[position]) {
                    case 0:  //Auto
                        viewHolder.icon.setImageDrawable(getResources().getDrawable(mAcSleepCurvePointInfo.mode == 0 ? mParamPressedIconList[0] : mParamIconList[0]));
                        break;
                    case 1:  //Cool
                        viewHolder.icon.setImageDrawable(getResources().getDrawable(mAcSleepCurvePointInfo.mode == 1 ? mParamPressedIconList[1] : mParamIconList[1]));
                        break;
                    case 2:  //arefaction
                        viewHolder.icon.setImageDrawable(getResources().getDrawable(mAcSleepCurvePointInfo.mode == 2 ? mParamPressedIconList[2] : mParamIconList[2]));
                        break;
                    case 3: //ventilate
                        viewHolder.icon.setImageDrawable(getResources().getDrawable(mAcSleepCurvePointInfo.mode == 3 ? mParamPressedIconList[3] : mParamIconList[3]));
                        break;
                    case 4:  //Hot
                        viewHolder.icon.setImageDrawable(getResources().getDrawable(mAcSleepCurvePointInfo.mode == 4 ? mParamPressedIconList[4] : mParamIconList[4]));
                        break;

                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.getStackTrace();
            }
        }

        /**
         * Rebinding alone does not redraw; callers follow it with notifyDataSetChanged().
         */
        public void setmAcSleepCurvePointInfo(AcSleepCurvePointInfo mAcSleepCurvePointInfo) {
            this.mAcSleepCurvePointInfo = mAcSleepCurvePointInfo;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }

    /**
     * Grid adapter for the product's wind speeds. It shows mWinds as labels and marks as pressed
     * the cell whose value equals the bound point's wind.
     */
    public class WindAdapter extends BaseAdapter {

        private AcSleepCurvePointInfo mAcSleepCurvePointInfo;
        private LayoutInflater mInflater;

        public WindAdapter(AcSleepCurvePointInfo curvePointInfo) {
            setmAcSleepCurvePointInfo(curvePointInfo);
            mInflater = LayoutInflater.from(RmAcEditSleepCurveActivity.this);
        }

        public int getCount() {
            // The count comes from the product's windspeed_count, which is also the length of
            // mWinds and mWindValues.
            return mBLIrdaConProduct.windspeed_count;
        }

        public String getItem(int position) {
            return mWinds[position];
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflate a new view and setup the view holder for future use
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_sleepline_param, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            initView(viewHolder, position);
            return convertView;
        }

        private void initView(ViewHolder viewHolder, int position) {
            if (mAcSleepCurvePointInfo == null)
                mAcSleepCurvePointInfo = new AcSleepCurvePointInfo();
            try {
                viewHolder.name.setText(mWinds[position]);
                switch (mWindValues[position]) {
                    case 0:  //Auto
                        // Wind icons follow the five mode icons in both arrays, so the icon index
                        // is position + 5; position 0 uses index 5 and position 3 uses index 8.
                        viewHolder.icon.setImageDrawable(getResources().getDrawable(mAcSleepCurvePointInfo.wind == 0 ? mParamPressedIconList[position + 5] : mParamIconList[position + 5]));
                        break;
                    case 1:  //Low
                        viewHolder.icon.setImageDrawable(getResources().getDrawable(mAcSleepCurvePointInfo.wind == 1 ? mParamPressedIconList[position + 5] : mParamIconList[position + 5]));
                        break;
                    case 2:  //Mid
                        viewHolder.icon.setImageDrawable(getResources().getDrawable(mAcSleepCurvePointInfo.wind == 2 ? mParamPressedIconList[position + 5] : mParamIconList[position + 5]));
                        break;
                    case 3: //High
                        viewHolder.icon.setImageDrawable(getResources().getDrawable(mAcSleepCurvePointInfo.wind == 3 ? mParamPressedIconList[position + 5] : mParamIconList[position + 5]));
                        break;

                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.getStackTrace();
            }
        }

        public void setmAcSleepCurvePointInfo(AcSleepCurvePointInfo mAcSleepCurvePointInfo) {
            this.mAcSleepCurvePointInfo = mAcSleepCurvePointInfo;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }

    private String[] mModes;
    private String[] mWinds;
    private int[] mModeValues, mWindValues;

    /**
     * Unpressed icons: entries 0 to 4 match mode codes 0 to 4, and entries 5 to 8 are the wind
     * icons. mParamPressedIconList below follows the same order.
     */
    private final int[] mParamIconList = {R.drawable.ac_sleep_moder_auto2, R.drawable.ac_sleep_moder_cool2, R.drawable.ac_sleep_moder_rain2, R.drawable.ac_sleep_moder_wind2, R.drawable.ac_sleep_moder_sun2,
            R.drawable.ac_sleep_wind_auto2, R.drawable.ac_sleep_wind_low2, R.drawable.ac_sleep_wind_norm2, R.drawable.ac_sleep_wind_hight2};
    private final int[] mParamPressedIconList = {R.drawable.ac_sleep_moder_auto, R.drawable.ac_sleep_moder_cool, R.drawable.ac_sleep_moder_rain, R.drawable.ac_sleep_moder_wind, R.drawable.ac_sleep_moder_sun,
            R.drawable.ac_sleep_wind_auto, R.drawable.ac_sleep_wind_low, R.drawable.ac_sleep_wind_norm, R.drawable.ac_sleep_wind_hight,};

    /**
     * mAcSleepCurve is passed on after updateDB() has replaced it, so the control screen gets the
     * curve just saved.
     */
    private void backToControl() {
        Intent intent = new Intent(this, RMCloudAcControlActivity.class);
        intent.putExtra("INTENT_ACTION", mAcSleepCurve);
        startActivity(intent);
    }

    /**
     * 添加定时任务
     */
    private class AddRMSleepCurveTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Result codes that doInBackground returns and onPostExecute reads.
         */
        private static final int SUCCESS = 1;
        private static final int ERR_DELETE = -2;
        private static final int ERR_OVER_MAX = -3;
        private static final int ERR_ADD = -4;

        private BLProgressDialog mProgressDialog;
        /**
         * The device's full timer list from TurnOnSleepCurveTask. Timers deleted here are also
         * removed from this list, so its size counts only the timers that remain.
         */
        private List<BLRmPeriodTaskInfo> mListTimer;

        public AddRMSleepCurveTask(List<BLRmPeriodTaskInfo> listTimer) {
            mListTimer = listTimer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(RmAcEditSleepCurveActivity.this, R.string.str_rm_ac_sleep_open_dialog);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            //筛选硬件获取的任务列表，只留下本APP的睡眠曲线。
            List<BLRmPeriodTaskInfo> listSleep = RMSleepCurveTool.filterSleepTimer(mListTimer);

            //删除旧睡眠曲线后，再设置新睡眠曲线
            for (BLRmPeriodTaskInfo periodTaskInfo : listSleep) {
                // Each deletion is tried up to twice. The first old sleep timer that still fails
                // stops the task with ERR_DELETE, and timers deleted before it stay deleted.
                boolean failed = true;
                BLStdControlParam delStr = BLDevCtrDataUtils.rmTimerTaskDel(periodTaskInfo.getIndex());
                for (int i = 0; i < 2; i++) {
                    BLStdControlResult delResponse = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, delStr);
                    if (delResponse != null && delResponse.succeed()) {
                        mListTimer.remove(periodTaskInfo);
                        failed = false;
                        break;
                    }
                }

                if (failed) return ERR_DELETE;
            }

            //获取硬件最大的定时器数目。
            int mMaxTimerTaskSize = 14;

            BLDevProfileInfo serviceResponse = BLProfileTools.queryProfileInfoByDid(mModuleInfo.getDid());
            if (serviceResponse != null) {
                List<Integer> count = serviceResponse.getLimitValue("rmtimer");
                if (count != null) {
                    mMaxTimerTaskSize = count.get(0);
                }
            }

            //总任务数量+要添加的曲线数量是否超过硬件的最大数量。
            if (mListTimer.size() + 5 <= mMaxTimerTaskSize) {
                for (AcSleepCurvePointInfo acSleepCurvePointInfo : mAcSleepCurvePointInfos) {
                    // Each point becomes one period timer, built from the device's time difference
                    // and the presenter.
                    BLRmSetPeriodTaskInfo blRmSetPeriodTaskInfo = RMSleepCurveTool.parsePointToTimer(acSleepCurvePointInfo, mDeviceInfo.getTimeDiff(), mBLCloudAcPrensenter);

                    BLStdControlParam sendStr = BLDevCtrDataUtils.rmPeriodTaskSet(blRmSetPeriodTaskInfo);
                    boolean failed = true;
                    // Each timer is sent up to twice. The first point that still fails returns
                    // ERR_ADD, and timers already set for earlier points stay on the device.
                    for (int i = 0; i < 2; i++) {
                        BLStdControlResult delResponse = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, sendStr);
                        if (delResponse != null && delResponse.succeed()) {
                            failed = false;
                            break;
                        }
                    }

                    if (failed) return ERR_ADD;
                }

                //控制完成，所有曲线的定时任务都构建完成，跟新本地数据库
                updateDB();
                return SUCCESS;
            } else
                return ERR_OVER_MAX;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            mProgressDialog.dismiss();

            // Success goes back to the control screen. Too few free timers offers a dialog that
            // opens the timer list for this module, and any other result shows a failure toast.
            if (integer == SUCCESS) {
                backToControl();
            } else if (integer == ERR_OVER_MAX) {
                BLAlert.showDilog(RmAcEditSleepCurveActivity.this,
                        R.string.str_common_hint,
                        R.string.str_ac_sleep_tip_lack_timer_fmt,
                        R.string.str_common_sure,
                        R.string.str_common_cancel, new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                Intent intent = new Intent();
                                intent.putExtra("INTENT_MODEL", mModuleInfo);
                                intent.setClass(RmAcEditSleepCurveActivity.this, RMTimerListActivity.class);
                                startActivity(intent);
                            }
                        }).show();
            } else {
                BLCommonUtils.toastShow(RmAcEditSleepCurveActivity.this, R.string.str_rm_ac_sleep_operate_failed);
            }
        }
    }

    /**
     * 开启该睡眠曲线之前会先查询一次硬件储存的定时任务
     * 查询是否有多余的睡眠曲线
     * 有的话需要删除
     */
    private class TurnOnSleepCurveTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Result codes that doInBackground returns and onPostExecute reads.
         */
        private static final int SUCCESS = 1;
        private static final int ERR_QUERY_TIMER = -1;
        private static final int ERR_UNCOMPLETE_TASK = -2;
        private static final int ERR_OTHER_CLOUD = -3;

        private BLProgressDialog mProgressDialog;
        /**
         * Filled from the device query; onPostExecute passes this same list to
         * AddRMSleepCurveTask, which then changes it.
         */
        private List<BLRmPeriodTaskInfo> mListTimer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(RmAcEditSleepCurveActivity.this, R.string.querying);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("rmtimer");

            BLStdControlResult response = null;
            // The rmtimer status query is tried up to three times, and the loop stops at the first
            // successful response.
            for (int i = 0; i < 3; i++) {
                response = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, dataStr);
                if (response != null && response.succeed()) {
                    break;
                }
            }

            if (response != null && response.succeed()) {
                mListTimer = BLDevCtrDataUtils.rmPeriodTaskParse(response.getData());
                List<BLRmPeriodTaskInfo> listSleep = RMSleepCurveTool.filterSleepTimer(mListTimer);
                // The device's sleep timers are turned back into curve points; null means the
                // device holds no complete sleep curve.
                List<AcSleepCurvePointInfo> listPoint = RMSleepCurveTool.parseToSleepCurveIfComplete(listSleep, mDeviceInfo.getTimeDiff());
                if (listPoint != null) {
                    // A complete curve on the device whose first point has a different acNum from
                    // this curve's first point is reported as ERR_OTHER_CLOUD, so the user can
                    // confirm before it is replaced.
                    if (mAcSleepCurvePointInfos.get(0).acNum != listPoint.get(0).acNum) {
                        return ERR_OTHER_CLOUD;
                    } else {
                        return SUCCESS;
                    }
                } else {
                    return ERR_UNCOMPLETE_TASK;
                }
            }

            return ERR_QUERY_TIMER;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // Nothing is shown once the activity is finishing, so no dialog or toast is attached
            // to a closing screen.
            if(!isFinishing()){
                mProgressDialog.dismiss();
                if (integer == ERR_OTHER_CLOUD) {
                    BLAlert.showDilog(RmAcEditSleepCurveActivity.this,
                            R.string.str_common_hint,
                            R.string.str_ac_sleep_tip_has_used,
                            R.string.str_common_sure,
                            R.string.str_common_cancel, new BLDialogOnClickListener() {
                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    new AddRMSleepCurveTask(mListTimer)
                                            .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                                }
                            }).show();
                } else {
                    // SUCCESS and ERR_UNCOMPLETE_TASK both go on to AddRMSleepCurveTask. Only a
                    // failed query, or a timer list that parsed to null, stops here with a toast.
                    if (integer == ERR_QUERY_TIMER || mListTimer == null) {
                        BLCommonUtils.toastShow(RmAcEditSleepCurveActivity.this, R.string.str_rm_ac_sleep_operate_failed);
                    } else {
                        new AddRMSleepCurveTask(mListTimer).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                }
            }
        }
    }

    /**
     * 将完整的曲线写入本地数据库
     */
    private void updateDB() {
        // A new curve record is built from the device and the current points. Copying the existing
        // id makes createOrUpdate overwrite the same row instead of adding a second one.
        AcSleepCurve cacheAcinof = RMSleepCurveTool.parsePointToSleepCurve(mDeviceInfo, mAcSleepCurvePointInfos);
        if (mAcSleepCurve != null) {
            cacheAcinof.setId(mAcSleepCurve.getId());
        }
        // The new record replaces mAcSleepCurve, so later saves and backToControl use it.
        mAcSleepCurve = cacheAcinof;
        try {
            AcSleepCurveDao dao = new AcSleepCurveDao(getHelper());
            dao.createOrUpdate(mAcSleepCurve);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
