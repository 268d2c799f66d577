/*
 * Edits the type setting of a module shown as a roller blind. The selectable types are read from a
 * raw properties resource chosen by the product id and shown in a cover flow, and each selection
 * updates the type to send. Saving sends one standard "set" control for curtain_type with that
 * value to the device, using a progress dialog held by the activity. When the device reports
 * status 0, the entered name and the selected type go back to the caller with result code 5.
 */
package cn.com.fennetec.smartplus.activity.module;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.FancyCoverFlow;
import cn.com.fennetec.smartplus.view.FancyCoverFlowAdapter;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RollerBlindSetActivity extends TitleActivity {

    private InputTextView mRollerBlindIT;
    private FancyCoverFlow mFancyCoverFlow;
    private ViewGroupExampleAdapter mViewGroupExampleAdapter;
    /**
     * Starts from the INTENT_DEVICE_TYPE extra (0 if absent), changes with the cover-flow
     * selection and is the value sent to the device.
     */
    private int mSelectType = 0;
    private BLModuleInfo mModuleInfo;
    private BLProgressDialog progressDialog;
    private Context mContext;

    /**
     * Chooses which properties resource the adapter loads, so it must be set before the adapter is
     * built.
     */
    private String pid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roller_blind_set);
        setBackWhiteVisible();
        setTitle(R.string.str_main_settings);
        mContext = this;
        setRightButtonOnClickListener(R.string.save, getResources().getColor(R.color.bl_yellow_main_color), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                 // A new task is created for each click, because an AsyncTask runs only once.
                 new SaveFennetecTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
        // Order matters: initData supplies pid and mModuleInfo, which the adapter and initView
        // read.
        initData();
        findView();
        initView();
    }

    private void initData() {
        pid = getIntent().getStringExtra("INTENT_PID");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mSelectType = getIntent().getIntExtra("INTENT_DEVICE_TYPE",0);
    }

    private void findView() {
        mRollerBlindIT = (InputTextView) findViewById(R.id.roller_blind_it);
        mFancyCoverFlow = (FancyCoverFlow) findViewById(R.id.rb_fancy_set);
    }

    private void initView() {
        mRollerBlindIT.setText(mModuleInfo.getName());
        mViewGroupExampleAdapter = new ViewGroupExampleAdapter();

        mFancyCoverFlow.setAdapter(mViewGroupExampleAdapter);
        // Unselected items are drawn at half opacity, fully desaturated and at 70% scale, and no
        // item is rotated.
        mFancyCoverFlow.setUnselectedAlpha(0.5f);
        mFancyCoverFlow.setUnselectedSaturation(0f);
        mFancyCoverFlow.setUnselectedScale(0.7f);
        mFancyCoverFlow.setMaxRotation(0);

        mFancyCoverFlow.setScaleDownGravity(0.5f);
        mFancyCoverFlow.setActionDistance(500);
        mFancyCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mSelectType = mViewGroupExampleAdapter.getType(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Starts the cover flow on the item whose type equals the initial mSelectType, or on item
        // 0 if none matches.
        mFancyCoverFlow.setSelection(mViewGroupExampleAdapter.getTypeItem(mSelectType));

    }


    /**
     * The constructor creates the dialog and stores it in the activity's field, where onPreExecute
     * and onPostExecute reach it.
     */
    private class SaveFennetecTask extends AsyncTask<String, Void, BLStdControlResult> {

        public SaveFennetecTask() {
            progressDialog = BLProgressDialog.createDialog(RollerBlindSetActivity.this, null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            BLStdControlParam controlParam = new BLStdControlParam();
            // Parameter names and value lists are parallel: curtain_type is the only parameter,
            // and its single value carries idx 1 and the selected type.
            controlParam.setAct("set");
            controlParam.getParams().add("curtain_type");

            BLStdData.Value<Integer> controlValueInfo = new BLStdData.Value<>();
            controlValueInfo.setIdx(1);
            controlValueInfo.setVal(mSelectType);

            Log.e("shmshmshm", "mSelectType = " + mSelectType);

            ArrayList<BLStdData.Value> pwrValList = new ArrayList<BLStdData.Value>();
            pwrValList.add(controlValueInfo);
            controlParam.getVals().add(pwrValList);
            Log.e("shmshmshm", "BLStdControlParam = " + JSON.toJSONString(controlParam));

            // Sends the control to the module's did with a null second argument; the result's
            // status decides success.
            BLStdControlResult controlResult = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, controlParam);

            return controlResult;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            Log.e("shmshmshm", "result = "+JSON.toJSONString(result));

            // The dialog is dismissed before the result is checked, so it closes on success and on
            // failure alike.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result.getStatus() == 0) {
                Toast.makeText(mContext, R.string.save_success, Toast.LENGTH_SHORT).show();
                Intent mIntent = new Intent();
                // The name comes from the input field as currently typed; only the type was sent
                // to the device.
                mIntent.putExtra("INTENT_NAME",mRollerBlindIT.getTextString());
                mIntent.putExtra("INTENT_ICON",mSelectType);
                // Returns result code 5 rather than RESULT_OK, so callers must check for 5.
                setResult(5,mIntent);
                finish();
            } else {
                Toast.makeText(mContext, R.string.str_ac_sleep_tip_save_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }


    private class ViewGroupExampleAdapter extends FancyCoverFlowAdapter {

        private List<Classify> mClassifyList = new ArrayList<>();
        private int mSelectItem;

        public ViewGroupExampleAdapter() {
            loadClassifys();
        }

        /**
         * The properties hold three comma-separated lists, iconId, nameId and type, read as
         * parallel arrays. With iconId "a,b" and type "1,2", item 0 is icon a with type 1. Icon
         * and name entries become resource ids through getIdentifier, which gives 0 when a name is
         * not found. Any exception, such as a missing key, a shorter array or a non-numeric type,
         * stops loading and keeps the items added so far.
         */
        private void loadClassifys() {
            Properties props = new Properties();
            try {
                InputStream in;
                // Two specific product ids each select their own resource, and every other id uses
                // the control resource.
                if(pid.equals("000000000000000000000000684f0000")){
                    in =  new BufferedInputStream(getResources().openRawResource(R.raw.fennetec_switch_info));
                }else if(pid.equals("0000000000000000000000006c4f0000")){
                    in =  new BufferedInputStream(getResources().openRawResource(R.raw.fennetec_info));
                }else{
                    in =  new BufferedInputStream(getResources().openRawResource(R.raw.fennetec_control_info));
                }

                props.load(in);
                in.close();
                String[] iconStr = props.getProperty("iconId").split(",");
                String[] nameStr = props.getProperty("nameId").split(",");
                String[] typeStr = props.getProperty("type").split(",");

                // The item count is taken from the icon list, so the name and type lists need at
                // least as many entries.
                int length = iconStr.length;
                for (int i = 0; i < length; i++) {
                    Classify sort = new Classify();
                    sort.iconId = getResources().getIdentifier(iconStr[i], "drawable", getPackageName());
                    sort.nameId = getResources().getIdentifier(nameStr[i], "string", getPackageName());
                    sort.type = Integer.parseInt(typeStr[i]);
                    mClassifyList.add(sort);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return mClassifyList.size();
        }

        @Override
        public Classify getItem(int i) {
            return mClassifyList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Items have no stable id, so the position serves as the id.
            return i;
        }

        // Falls back to the first item when no entry has the given type
        public int getTypeItem(int type) {
            int i = 0;
            for (i = 0; i < mClassifyList.size(); i++) {
                if (mClassifyList.get(i).type == type) {
                    return i;
                }
            }
            return 0;
        }
        /**
         * The position must lie within the loaded list.
         */
        public int getType(int position) {
            return mClassifyList.get(position).type;
        }

        @Override
        public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // Inflates and looks up the views only for a new item view, then caches them in the
            // tag for reuse.
            if (reuseableView == null) {
                viewHolder = new ViewHolder();

                reuseableView = getLayoutInflater().inflate(R.layout.blind_item_layout, null);
                viewHolder.imageView = (ImageView) reuseableView
                        .findViewById(R.id.blind_icon);
                viewHolder.textView = (TextView) reuseableView
                        .findViewById(R.id.blind_name);
                reuseableView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) reuseableView.getTag();
            }

            viewHolder.imageView.setImageResource(getItem(i).iconId);
            viewHolder.textView.setText(getItem(i).nameId);
            // Every item is given a fixed 150 by 180 dp size, converted to pixels, each time it is
            // bound.
            reuseableView.setLayoutParams(new FancyCoverFlow.LayoutParams(BLCommonUtils.dip2px(RollerBlindSetActivity.this, 150), BLCommonUtils.dip2px(RollerBlindSetActivity.this, 180)));
            return reuseableView;
        }

        private class ViewHolder {
            ImageView imageView;
            TextView textView;
        }
    }

    /**
     * One selectable type: drawable and string resource ids plus the numeric value sent as
     * curtain_type.
     */
    class Classify {
        private int iconId;
        private int nameId;
        private int type;
    }


}
