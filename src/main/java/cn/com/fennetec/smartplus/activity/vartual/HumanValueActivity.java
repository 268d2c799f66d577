/*
 * Lists the possible states of one reading and lets the user pick one to edit. The "INTENT_INDEX"
 * extra chooses which resource string array fills the list. Tapping a row builds a key from that
 * reading and the row position, asks the device for the value stored under that key, and opens
 * HumanSetCmdActivity with the key and the value. The device info is passed through unchanged.
 */
package cn.com.fennetec.smartplus.activity.vartual;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

public class HumanValueActivity extends TitleActivity {
    private BLDeviceInfo mDevInfo;
    private ListView mParamsListView;
    private ParamsAdapter mParamsAdapter;

    /**
     * Chooses the reading shown; it defaults to 0 (the emotion array) when the extra is missing,
     * and initArray and toHumanValueActivity must use the same index-to-reading mapping.
     */
    private int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setBackWhiteVisible();

        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mIndex = getIntent().getIntExtra("INTENT_INDEX", 0);

        findView();
        setListener();

        mParamsAdapter = new ParamsAdapter(this, initArray());
        mParamsListView.setAdapter(mParamsAdapter);
    }

    private void findView() {
        mParamsListView = (ListView) findViewById(R.id.listview);
    }

    /**
     * 0 emotion, 1 light, 2 temp, 3 fatigue, 4 hungry, 5 air, 6 noise; any other index falls back
     * to sleep.
     */
    private String[] initArray(){
        String[] arrays;
        switch (mIndex){
            case 0:
                arrays = getResources().getStringArray(R.array.human_emotion_array);
                break;
            case 1:
                arrays = getResources().getStringArray(R.array.human_light_array);
                break;
            case 2:
                arrays = getResources().getStringArray(R.array.human_temp_array);
                break;
            case 3:
                arrays = getResources().getStringArray(R.array.human_fatigue_array);
                break;
            case 4:
                arrays = getResources().getStringArray(R.array.human_hungry_array);
                break;
            case 5:
                arrays = getResources().getStringArray(R.array.human_air_array);
                break;
            case 6:
                arrays = getResources().getStringArray(R.array.human_noise_array);
                break;
            default:
                arrays = getResources().getStringArray(R.array.human_sleep_array);
        }

        return arrays;
    }

    private void setListener(){
        mParamsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toHumanValueActivity(position);
            }
        });
    }

    /**
     * The key is the reading's prefix plus the position, with the last branch taking every higher
     * position. So the highest suffix is 3 for emotion, air, noise and sleep, 4 for light, temp
     * and hungry, and 2 for fatigue. For example, mIndex 1 and position 4 give "human_light_4",
     * and mIndex 3 and position 5 give "human_fatigue_2". The sleep branch is also the default, so
     * any mIndex outside 0 to 6 builds sleep keys, matching what initArray shows.
     */
    private void toHumanValueActivity(int postion) {
        String key;

        switch (mIndex) {
            case 0:
                if (postion == 0) {
                    key = "human_emotion_0";
                } else if (postion == 1) {
                    key = "human_emotion_1";
                } else if (postion == 2) {
                    key = "human_emotion_2";
                } else {
                    key = "human_emotion_3";
                }
                break;
            case 1:
                if (postion == 0) {
                    key = "human_light_0";
                } else if (postion == 1) {
                    key = "human_light_1";
                } else if (postion == 2) {
                    key = "human_light_2";
                } else if (postion == 3) {
                    key = "human_light_3";
                } else {
                    key = "human_light_4";
                }
                break;
            case 2:
                if (postion == 0) {
                    key = "human_temp_0";
                } else if (postion == 1) {
                    key = "human_temp_1";
                } else if (postion == 2) {
                    key = "human_temp_2";
                } else if (postion == 3) {
                    key = "human_temp_3";
                } else {
                    key = "human_temp_4";
                }
                break;
            case 3:
                if (postion == 0) {
                    key = "human_fatigue_0";
                } else if (postion == 1) {
                    key = "human_fatigue_1";
                } else {
                    key = "human_fatigue_2";
                }
                break;
            case 4:
                if (postion == 0) {
                    key = "human_hungry_0";
                } else if (postion == 1) {
                    key = "human_hungry_1";
                } else if (postion == 2) {
                    key = "human_hungry_2";
                } else if (postion == 3) {
                    key = "human_hungry_3";
                } else {
                    key = "human_hungry_4";
                }
                break;
            case 5:
                if (postion == 0) {
                    key = "human_air_0";
                } else if (postion == 1) {
                    key = "human_air_1";
                } else if (postion == 2) {
                    key = "human_air_2";
                } else {
                    key = "human_air_3";
                }
                break;
            case 6:
                if (postion == 0) {
                    key = "human_noise_0";
                } else if (postion == 1) {
                    key = "human_noise_1";
                } else if (postion == 2) {
                    key = "human_noise_2";
                } else {
                    key = "human_noise_3";
                }
                break;
            default:
                if (postion == 0) {
                    key = "human_sleep_0";
                } else if (postion == 1) {
                    key = "human_sleep_1";
                } else if (postion == 2) {
                    key = "human_sleep_2";
                } else {
                    key = "human_sleep_3";
                }
        }

        new QueryTask().execute(key);
    }

    private class ParamsAdapter extends ArrayAdapter<String> {
        public ParamsAdapter(Context context, String[] objects) {
            // The resource id 0 is never inflated, because getView below inflates its own row
            // layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its TextView is kept in a ViewHolder tag, so a recycled
            // row only needs its text reset.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.human_param_item_layout, null);
                viewHolder.valueView = (TextView) convertView.findViewById(R.id.value_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.valueView.setText(getItem(position));
            return convertView;
        }

        class ViewHolder{
            TextView valueView;
        }
    }

    private class QueryTask extends AsyncTask<String, Void, BLStdControlResult> {

        private BLProgressDialog progressDialog;
        /**
         * Written in doInBackground and read in onPostExecute, so the reply is matched to the key
         * this task asked for.
         */
        private String mKey;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(HumanValueActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            mKey = params[0];
            // The chosen key is read with an empty value argument; this only queries and writes
            // nothing.
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus(mKey, "");

            return BLLet.Controller.dnaControl(mDevInfo.getDid(), null, dataStr);
        }

        @Override
        protected void onPostExecute(BLStdControlResult response) {
            super.onPostExecute(response);
            progressDialog.dismiss();

            if (response == null) {
                BLCommonUtils.toastShow(HumanValueActivity.this, R.string.str_err_network);
            } else if (response.succeed()) {
                // The value is cast to String, so it is expected in the same "|"-joined text form
                // that HumanSetCmdActivity splits and writes back. A missing value is sent as
                // null, which opens the editor with no rows.
                Object val = BLDevCtrDataUtils.checkOutItfValue(response.getData(), mKey);
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                intent.putExtra("INTENT_ID", mKey);
                intent.putExtra("INTENT_VALUE", (val == null ? null : (String) val));
                intent.setClass(HumanValueActivity.this, HumanSetCmdActivity.class);
                // This screen stays open under the editor, so after a save the user comes back to
                // the same list.
                startActivity(intent);
            } else {
                BLCommonUtils.toastShow(HumanValueActivity.this, BLNetworkErrorMsgUtils.codeMessage(HumanValueActivity.this, response.getStatus()));
            }
        }
    }
}
