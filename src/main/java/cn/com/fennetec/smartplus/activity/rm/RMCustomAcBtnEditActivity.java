/*
 * Edits one custom air conditioner button: the temperature on a seek bar, and the mode and fan
 * speed in two grids. onCreate reads the button, module and IR code string from the intent and
 * builds the presenter. It then runs findView, setListener, init and initView in that order, since
 * the listeners need the views and initView needs mTemp as parsed by init. The button's extend
 * field holds mode and temperature as "mode|temp", which init reads back into mModeType and mTemp.
 * Grid taps change mSelectMode and mSelectWind, which the adapters use to highlight the chosen
 * cell. Presenter progress arrives in start() and end(), and a successful save closes the screen.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.mvp.presenter.RMBtnEditPresenter;
import cn.com.fennetec.smartplus.mvp.view.RMBtnEditListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLWheelViewAlert;

import java.util.ArrayList;
import java.util.List;

public class RMCustomAcBtnEditActivity extends TitleActivity implements RMBtnEditListener {

    private GridView mModeGridView;

    private GridView mWindGridView;

    private ModeAdapter mModeAdapter;

    private WindAdapter mWindAdapter;

    private TextView mTempView;

    private SeekBar mTempSeekBar;

    /**
     * Temperature kept as text. init may replace it with the value stored on the button, and the
     * seek bar then rewrites it as progress plus 16.
     */
    private String mTemp = "28";//摄氏度

    /**
     * Filled by init with "16" through "32", 17 entries.
     */
    private String[] mTempStrs;

    private String[] mModeStrs;

    /**
     * Mode values in grid order, filled by initView; grid click positions index into this list.
     */
    private List<Integer> mModeList = new ArrayList<>();

    /**
     * Fan values in grid order, filled by initView.
     */
    private List<Integer> mWindList = new ArrayList<>();

    //初始化当前选中模式0-自动；1-制冷;2-除湿；3-通风；4-制热
    private int mModeType;

    private int mCurTempPosition;

    /**
     * Pixels per seek bar step: the bar's width divided by 18, recomputed before each draw.
     */
    private float mTempSeekBarWidthUnit;

    private RMBtnEditPresenter mRMBtnEditPresenter;

    private BLProgressDialog mProgressDialog;

    private BLRmButtonInfo mRmButtonInfo;

    //模板信息
    private BLModuleInfo mModuleInfo;

    /**
     * Mode value, not grid position, of the highlighted mode cell; 0 is auto.
     */
    private int mSelectMode = 0;

    /**
     * Fan value of the highlighted cell: 0 auto, 1 low, 2 middle, 3 high, matching the labels in
     * WindAdapter.
     */
    private int mSelectWind = 0;

    /**
     * IR code string passed in as INTENT_CODE.
     */
    private String mIrCodeStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rm_custom_ac_btn_edit_layout);

        setTitle(R.string.str_common_properties);

        setBackWhiteVisible();

        mRmButtonInfo = (BLRmButtonInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mIrCodeStr = getIntent().getStringExtra("INTENT_CODE");

        mRMBtnEditPresenter = new RMBtnEditPresenter(this, getHelper(), HomePageActivity.mBlFamilyInfo,
                mModuleInfo, this);
        findView();

        setListener();

        init();

        initView();
    }

    private void findView() {
        mTempView = (TextView) findViewById(R.id.temp_tv);
        mTempSeekBar = (SeekBar) findViewById(R.id.temp_seekbar);
        mModeGridView = (GridView) findViewById(R.id.mode_gridview);
        mWindGridView = (GridView) findViewById(R.id.wind_gridview);
    }

    private void setListener() {
        // Recomputed on every pre-draw, so the label position follows the bar's current width;
        // returning true lets the draw go ahead. Example: a 360 px wide bar gives 20 px per step.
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
                // Example: progress 12 gives mTemp "28" and moves the label to step 12.
                mTemp = (progress + 16) + "";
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
                // The grid position is mapped through mModeList to a mode value, so position 2
                // selects mode 4. Redrawing the adapter moves the highlight.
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
    }

    //刷新setTemp位置
    private void setTempTextViewPostion(int progress) {
        LinearLayout.LayoutParams paramsStrength = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The label moves one width unit per step, plus a left offset that shrinks linearly from
        // 10dp, as converted by dip2px, at progress 0 to nothing at progress 16. Example: with 20
        // px units and progress 8, the margin is 160 px plus half of that 10dp offset.
        paramsStrength.leftMargin = (int) (mTempSeekBarWidthUnit * progress
                + (16 - progress) / 16.0f * BLCommonUtils.dip2px(this, 10.0f));
        mTempView.setLayoutParams(paramsStrength);
        mTempView.setText((progress + 16) + getString(R.string.str_devices_celsius));
    }

    //添加按键
    private void saveBtnInfo(String btnName) {
        if (mRmButtonInfo == null) {
            mRmButtonInfo = new BLRmButtonInfo();
        }
        mRmButtonInfo.setName(btnName);
        mRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
        mRmButtonInfo.setType(1);
        mRmButtonInfo.setExtend(mModeType + "|" + mTemp);
        List<BLRmButtonCodeInfo> codeInfoList = new ArrayList<>();
        BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
        codeInfo.setCode(mIrCodeStr);
        codeInfoList.add(codeInfo);
        mRmButtonInfo.setCodeList(codeInfoList);
        mRMBtnEditPresenter.editRMModuleBtn(mRmButtonInfo);
    }

    //模式选择
    private void modeSeletAlert() {
        BLListAlert.showAlert(this, null, mModeStrs, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int whichButton) {
                mModeType = whichButton;
            }
        });
    }

    private void tempSelectAlert() {
        BLWheelViewAlert.showAlert(this, mTempStrs, getString(R.string.str_devices_celsius), mCurTempPosition,
                new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int whichButton) {
                        mCurTempPosition = whichButton;
                        mTemp = mTempStrs[whichButton];
                        initView();
                    }
                });
    }

    private void init() {
        mModeStrs = new String[5];
        mModeStrs[0] = getString(R.string.str_devices_mode_auto);//自动
        mModeStrs[1] = getString(R.string.str_devices_mode_refrigeration);//制冷
        mModeStrs[2] = getString(R.string.str_devices_mode_dehumidification);//除湿
        mModeStrs[3] = getString(R.string.str_devices_mode_ventilation);//通风
        mModeStrs[4] = getString(R.string.str_devices_mode_heating);//制热

        mTempStrs = new String[17];
        for (int i = 0; i < 17; i++) {
            mTempStrs[i] = (i + 16) + "";
        }

        if (mRmButtonInfo != null) {
            try {
                // The split argument is a regex, hence the escaped pipe. Example: "1|24" gives
                // mode 1 and temperature "24". A null extend, a non-numeric mode or a missing
                // second part is swallowed. With "1" alone the mode is still set, but mTemp keeps
                // its earlier value.
                String[] vals = mRmButtonInfo.getExtend().split("\\|");
                mModeType = Integer.parseInt(vals[0]);
                mTemp = vals[1];
            } catch (Exception e) {

            }
        }
    }

    private void initView() {
        // Both lists are cleared before refilling, so running initView again does not duplicate
        // cells.
        mModeList.clear();
        // Modes are shown in the order 0, 1, 4, 3, 2, which by the codes in the field comment is
        // auto, cooling, heating, ventilation, dehumidification. Grid positions therefore differ
        // from mode values.
        mModeList.add(0);
        mModeList.add(1);
        mModeList.add(4);
        mModeList.add(3);
        mModeList.add(2);

        mWindList.clear();
        // Fan values 0 to 3 are added in order, so here the position and the value coincide.
        mWindList.add(0);
        mWindList.add(1);
        mWindList.add(2);
        mWindList.add(3);

        mModeAdapter = new ModeAdapter(this, mModeList);
        mModeGridView.setAdapter(mModeAdapter);

        mWindAdapter = new WindAdapter(this, mWindList);
        mWindGridView.setAdapter(mWindAdapter);

        // The delay gives the bar time to be measured before the label is placed. The progress
        // follows mTemp, falling back to 12 (28 degrees) when mTemp is not a number.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int progress = 12;
                try {
                    progress = Integer.parseInt(mTemp) - 16;
                } catch (NumberFormatException e) {

                }
                // When the progress actually changes, onProgressChanged also fires and rewrites
                // mTemp from it; for example, a non-numeric mTemp becomes "28".
                mTempSeekBar.setProgress(progress);
                setTempTextViewPostion(progress);
            }
        }, 600);
    }

    private class ModeAdapter extends ArrayAdapter<Integer> {

        public ModeAdapter(Context context, List<Integer> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are inflated once and then reused; the ViewHolder kept in the tag saves
            // looking up the text view again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_custom_ac_btn_item_layout, null);
                viewHolder.modeView = convertView.findViewById(R.id.mode_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Items are mode values, not positions; a value outside 0 to 4 leaves the reused
            // view's text unchanged.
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

            // The selected cell is white on the yellow circle, and every other cell is black on
            // the outlined background.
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

    private class WindAdapter extends ArrayAdapter<Integer> {

        public WindAdapter(Context context, List<Integer> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_custom_ac_btn_item_layout, null);
                viewHolder.modeView = convertView.findViewById(R.id.mode_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Value 0 reuses the auto mode label; values 1 to 3 are low, middle and high.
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

    @Override
    public void start() {
        // A dialog that is already showing is reused instead of opening a second one.
        if (mProgressDialog == null) {
            mProgressDialog = BLProgressDialog.createDialog(this, null);
            mProgressDialog.show();
        }
    }

    @Override
    public void end(List<BLRmButtonInfo> btnList, FamilyEditResult result) {
        // Closes the dialog opened by start(). Only a non-null result with error 0 leaves the
        // screen through back(); any other result keeps the edits on screen.
        mProgressDialog.dismiss();
        mProgressDialog = null;
        if (result != null && result.getError() == 0) {
            back();
        }
    }
}
