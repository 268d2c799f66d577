/*
 * Settings screen for one gateway curtain sub-device, where the user picks a curtain type from a
 * cover-flow list and saves it to the device. The list comes from one of four raw properties files
 * chosen by INTENT_TYPE. The chosen type lives in mSelectType, seeded from INTENT_DEVICE_TYPE and
 * overwritten on each cover-flow selection. Saving runs SaveFennetecTask on FULL_TASK_EXECUTOR,
 * which sends a curtain_custom set through the parent gateway; on status 0 the screen returns
 * result code 5 with the typed name and the chosen type. initData must run before initView, since
 * the adapter and the name field read the extras it loads.
 */
package cn.com.fennetec.smartplus.activity.fennetec;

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
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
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

public class GateWayBlindSetActivity extends TitleActivity {

    private  Context                       mContext;
    /**
     * Type code sent on save and returned as INTENT_ICON; 0 until INTENT_DEVICE_TYPE or a
     * selection sets it.
     */
    private int                            mSelectType   = 0;
    private InputTextView                  mRollerBlindIT;
    private FancyCoverFlow mFancyCoverFlow;
    private ViewGroupExampleAdapter mViewGroupExampleAdapter;

    private BLDNADevice mDeviceInfo;
    private BLModuleInfo mModuleInfo;
    /**
     * INTENT_TYPE value, 0 when absent, that decides which raw list file the adapter loads.
     */
    private int mDeviceType;
    private String pid;
    private BLProgressDialog     progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gate_way_blind_set);
        setBackWhiteVisible();
        setTitle(R.string.str_main_settings);
        mContext = this;
        // The listener only starts the task on tap, so it reads the extras after initData has run.
        setRightButtonOnClickListener(R.string.save, getResources().getColor(R.color.bl_yellow_main_color),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        new SaveFennetecTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

                    }
                });
        initData();
        findView();
        initView();
    }

    private void initData(){
        pid = getIntent().getStringExtra("INTENT_PID");
        mModuleInfo  = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Read as a Parcelable BLDNADevice; its pDid and did are the gateway and sub-device ids
        // the save command is addressed to.
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");
        mSelectType = getIntent().getIntExtra("INTENT_DEVICE_TYPE", 0);
        mDeviceType = getIntent().getIntExtra("INTENT_TYPE", 0);
        Log.e("shmshmshm", "mDeviceInfo = "+JSON.toJSONString(mDeviceInfo));
    }

    private void findView(){
        mRollerBlindIT = (InputTextView) findViewById(R.id.roller_blind_it);
        mFancyCoverFlow = (FancyCoverFlow) this.findViewById(R.id.rb_fancy_set);
    }

    private void initView(){
        // Needs INTENT_MODEL to be present, since the module's name fills the input field.
        mRollerBlindIT.setText(mModuleInfo.getName());

        mViewGroupExampleAdapter = new ViewGroupExampleAdapter();
        mFancyCoverFlow.setAdapter(mViewGroupExampleAdapter);

        mFancyCoverFlow.setUnselectedAlpha(0.5f);
        mFancyCoverFlow.setUnselectedSaturation(0.0f);
        mFancyCoverFlow.setUnselectedScale(0.7f);
        mFancyCoverFlow.setMaxRotation(0);
        mFancyCoverFlow.setScaleDownGravity(0.5f);
        mFancyCoverFlow.setActionDistance(500);
        // Each selection overwrites mSelectType with that item's type code, so the saved value
        // follows the centred item's type, not its position.
        mFancyCoverFlow
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        mSelectType = mViewGroupExampleAdapter.getType(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });
        // Maps the incoming type code to its list position; an unknown code falls back to the
        // first item.
        mFancyCoverFlow.setSelection(mViewGroupExampleAdapter.getTypeItem(mSelectType));
    }

    /**
     * Each instance replaces the activity's progressDialog with a new one built in its
     * constructor, which runs in the click handler.
     */
    private class SaveFennetecTask extends AsyncTask<String, Void, BLStdControlResult> {
        public SaveFennetecTask(){
            progressDialog = BLProgressDialog.createDialog(GateWayBlindSetActivity.this, null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            BLStdControlParam controlParam = new BLStdControlParam();
            controlParam.setAct("set");
            controlParam.getParams().add("curtain_custom");

            BLStdData.Value<Integer> controlValueInfo = new BLStdData.Value<Integer>();
            controlValueInfo.setIdx(1);
            controlValueInfo.setVal(mSelectType);
            Log.e("shmshmshm", "mSelectType = "+mSelectType);
            ArrayList<BLStdData.Value> pwrValList = new ArrayList<BLStdData.Value>();
            pwrValList.add(controlValueInfo);
            controlParam.getVals().add(pwrValList);
            Log.e("shmshmshm", "BLStdControlParam = "+JSON.toJSONString(controlParam));
            BLStdControlResult result = BLLet.Controller.dnaControl(mDeviceInfo.getpDid(), mDeviceInfo.getDid(), controlParam);
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            Log.e("shmshmshm", "result = "+JSON.toJSONString(result));
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only the type reaches the device; the name from the input field is just returned to
            // the caller with it under result code 5.
            if (result.getStatus() == 0) {
                Toast.makeText(mContext, R.string.save_success,
                        Toast.LENGTH_SHORT).show();
                Intent mIntent = new Intent();
                mIntent.putExtra("INTENT_NAME", mRollerBlindIT.getTextString());
                mIntent.putExtra("INTENT_ICON", mSelectType);
                setResult(5, mIntent);
                finish();
            } else {
                Toast.makeText(mContext, R.string.str_ac_sleep_tip_save_fail,
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Loads its Classify entries once, in the constructor, so mDeviceType must already be set when
     * the adapter is built.
     */
    private class ViewGroupExampleAdapter extends FancyCoverFlowAdapter {
        private List<Classify> mClassifyList = new ArrayList<Classify>();
        private int            mSelectItem;

        public ViewGroupExampleAdapter() {
            loadClassifys();
        }

        /**
         * Chooses gateway_one, two or three_info for mDeviceType 1, 2 or 3, and gateway_four_info
         * for anything else, including the default 0.
         */
        private void loadClassifys() {
            Properties props = new Properties();
            try {
                InputStream in;
                if(mDeviceType == 1) {
                    in = new BufferedInputStream(getResources().openRawResource(R.raw.gateway_one_info));
                }else if(mDeviceType == 2){
                    in = new BufferedInputStream(getResources().openRawResource(R.raw.gateway_two_info));
                }else if(mDeviceType == 3){
                    in = new BufferedInputStream(getResources().openRawResource(R.raw.gateway_three_info));
                }else{
                    in = new BufferedInputStream(getResources().openRawResource(R.raw.gateway_four_info));
                }
                props.load(in);
                in.close();
                // iconId, nameId and type are parallel comma lists read with the same index, and
                // the loop length comes from iconId. A shorter list, an unparsable type or a
                // missing key throws into the catch, keeping the entries added so far, or none for
                // a missing key.
                String[] icons = props.getProperty("iconId").split(",");
                String[] names = props.getProperty("nameId").split(",");
                String[] types = props.getProperty("type").split(",");

                for (int i = 0; i < icons.length; i++) {
                    Classify classify = new Classify();
                    // getIdentifier returns 0 when no resource has that name, and the entry is
                    // still added with that id.
                    classify.iconId = getResources().getIdentifier(icons[i], "drawable",
                            getPackageName());
                    classify.nameId = getResources().getIdentifier(names[i], "string",
                            getPackageName());
                    classify.type = Integer.parseInt(types[i]);
                    mClassifyList.add(classify);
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
        public Classify getItem(int position) {
            return mClassifyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the position of the first entry with this type code, or 0 when none matches;
         * e.g. types 1,2,3 and code 2 give position 1.
         */
        public int getTypeItem(int type) {
            for (int i = 0; i < mClassifyList.size(); i++) {
                if (mClassifyList.get(i).type == type) {
                    return i;
                }
            }
            return 0;
        }

        public int getType(int position) {
            return mClassifyList.get(position).type;
        }

        @Override
        public View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;

            // A holder is built and stored in the tag only when no view is recycled; a reused view
            // brings its holder back through the tag.
            if (reuseableView == null) {
                viewHolder = new ViewHolder();
                reuseableView = getLayoutInflater().inflate(R.layout.blind_item_layout, null);

                viewHolder.imageView = (ImageView) reuseableView.findViewById(R.id.blind_icon);
                viewHolder.textView = (TextView) reuseableView.findViewById(R.id.blind_name);

                reuseableView.setTag(viewHolder);

            } else {

                viewHolder = (ViewHolder) reuseableView.getTag();

            }
            viewHolder.imageView.setImageResource(getItem(position).iconId);
            viewHolder.textView.setText(getItem(position).nameId);

            // Every bind, recycled or not, sizes the item to 150 by 180 dp, converted to pixels.
            reuseableView.setLayoutParams(new FancyCoverFlow.LayoutParams(BLCommonUtils.dip2px(
                    GateWayBlindSetActivity.this, 150), BLCommonUtils.dip2px(
                    GateWayBlindSetActivity.this, 180)));

            return reuseableView;
        }

        private class ViewHolder {
            ImageView imageView;
            TextView textView;
        }

    }

    /**
     * One cover-flow entry: resolved drawable and string resource ids plus the type code sent to
     * the device; the enclosing classes read its private fields directly.
     */
    class Classify {
        private int    iconId;
        private int    nameId;
        private int    type;
    }

}
