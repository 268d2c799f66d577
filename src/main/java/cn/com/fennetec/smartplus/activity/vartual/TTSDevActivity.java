/*
 * Shows a device's text-to-speech phrases and either manages them or hands one on as a command.
 * Each onResume starts a background task that reads the device's "tts_library" status and parses
 * it into category entries. It then appends the phrases stored in the local database and refreshes
 * the adapter, which wraps the same list. Started without an "INTENT_ACTION" extra, the screen
 * offers an add button, and tapping a stored phrase opens the editor. With that extra, tapping a
 * row packs its parameters and forwards them to the command transfer screen.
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
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.dao.TTSCmdInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.TTSCmdInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文字到语音设备
 */
public class TTSDevActivity extends TitleActivity {

    private ListView mCmdListView;
    private CmdAdapter mCmdAdapter;
    private BLDeviceInfo mDevInfo;
    private BLModuleInfo mModuleInfo;
    /**
     * Value of the "INTENT_ACTION" extra: null selects manage mode, and any non-null value selects
     * pick mode, in which it is passed on unchanged to the transfer screen.
     */
    private String mComponentName;

    /**
     * Shared backing list: the adapter wraps this same instance, so the query task clears and
     * refills it in place and then calls notifyDataSetChanged instead of replacing it.
     */
    private List<TTSCmdInfo> mTTSCmdList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tts_dev_layout);
        setBackWhiteVisible();

        // Both tasks call mDevInfo.getDid() without a null check, so the launching intent must
        // supply "INTENT_DEVICE"; the title also falls back to it when no module is given.
        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");

        findView();
        setListener();
        mCmdAdapter = new CmdAdapter(this, mTTSCmdList);
        mCmdListView.setAdapter(mCmdAdapter);

        // The module name, when present, takes priority over the device name as the title.
        if (mModuleInfo == null) {
            setTitle(mDevInfo.getName());
        } else {
            setTitle(mModuleInfo.getName());
        }
    }

    private void findView() {
        mCmdListView = (ListView) findViewById(R.id.cmd_listview);
    }

    private void setListener() {
        // The add button is only installed in manage mode; in pick mode the title bar has no
        // right-hand action.
        if (mComponentName == null) {
            setRightButtonOnClickListener(R.string.str_common_add, getResources().getColor(R.color.bl_yellow_color), new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(TTSDevActivity.this, AddTTSCmdActivity.class);
                    startActivity(intent);
                }
            });
        }

        mCmdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mComponentName == null) {
                    // Only rows without a category id open the editor. Rows parsed from the device
                    // library always carry one, because getString throws when "id" is missing, so
                    // tapping them does nothing here.
                    if (mTTSCmdList.get(position).getCategroyId() == null) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_DATA", (Serializable) mTTSCmdList.get(position));
                        intent.setClass(TTSDevActivity.this, AddTTSCmdActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // A category row sends only "tts_rdmply" with its id; a plain phrase sends
                    // text, source and speed under their own keys instead.
                    HashMap<String, Object> mParamValue = new HashMap<>();
                    if (mTTSCmdList.get(position).getCategroyId() != null) {
                        mParamValue.put("tts_rdmply", mTTSCmdList.get(position).getCategroyId());
                    } else {
                        mParamValue.put("tts_text", mTTSCmdList.get(position).getText());
                        mParamValue.put("tts_soure", mTTSCmdList.get(position).getSoures());
                        mParamValue.put("tts_speed", mTTSCmdList.get(position).getSpeed());
                    }

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_NAME", mTTSCmdList.get(position).getText());
                    intent.putExtra("INTENT_PARAM", mParamValue);
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    intent.setClass(TTSDevActivity.this, DevCmdsTransferStationActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if the transfer activity is already in the
                    // task, the activities above it, this one included, are finished and the
                    // intent is delivered to that instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Builds a direct control request for one entry. For a category entry it returns the helper's
     * parameter for "tts_rdmply", which replaces the "set" object created first. Otherwise it
     * fills parallel lists, where vals[i] holds the single value for params[i]: speed, text, then
     * source.
     */
    private BLStdControlParam packContorlData(TTSCmdInfo ttsCmdInfo){

        BLStdControlParam devControlParam = new BLStdControlParam();
        devControlParam.setAct("set");

        if (ttsCmdInfo.getCategroyId() != null) {
            devControlParam = BLDevCtrDataUtils.setDevStatus("tts_rdmply", ttsCmdInfo.getCategroyId());
        }else {
            List<String> params = new ArrayList<>();
            params.add("tts_speed");
            params.add("tts_text");
            params.add("tts_soure");
            devControlParam.getParams().addAll(params);

            BLStdData.Value speendValue = new BLStdData.Value();
            speendValue.setVal(ttsCmdInfo.getSpeed());

            BLStdData.Value textValue = new BLStdData.Value();
            textValue.setVal(ttsCmdInfo.getText());

            BLStdData.Value sexValue = new BLStdData.Value();
            sexValue.setVal(ttsCmdInfo.getSoures());

            ArrayList<BLStdData.Value> pwrValList = new ArrayList<>();
            pwrValList.add(speendValue);

            ArrayList<BLStdData.Value> sceneValList = new ArrayList<>();
            sceneValList.add(textValue);

            ArrayList<BLStdData.Value> sexValList = new ArrayList<>();
            sexValList.add(sexValue);

            // The values are added in the same order as the names in params; reordering either
            // list would pair a name with the wrong value.
            devControlParam.getVals().add(pwrValList);
            devControlParam.getVals().add(sceneValList);
            devControlParam.getVals().add(sexValList);

        }

        return devControlParam;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is re-queried on every resume, so phrases added or edited in the editor show up
        // when the user returns.
        new QeuryCategroyTask().execute();
    }

    /**
     * Appends the stored phrases without clearing the list. It is only called after onPostExecute
     * has cleared it, so each entry appears once per refresh. On SQLException the trace is printed
     * and the list keeps only the device entries.
     */
    private void queryData(){
        try {
            TTSCmdInfoDao dao = new TTSCmdInfoDao(getHelper());
            mTTSCmdList.addAll(dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private class CmdAdapter extends ArrayAdapter<TTSCmdInfo> {

        public CmdAdapter(Context context, List<TTSCmdInfo> objects) {
            // The resource id of 0 is never inflated, because getView below inflates its own row
            // layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Recycled rows reuse the TextView cached in the tag, so findViewById runs only when a
            // new row is inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.tts_item_layout, null);
                viewHolder.ttsValueView = (TextView) convertView.findViewById(R.id.cmd_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.ttsValueView.setText(getItem(position).getText());

            return convertView;
        }

        class ViewHolder {
            TextView ttsValueView;
        }
    }

    /**
     * Shows a progress dialog, fetches the device's phrase library off the UI thread, and then
     * rebuilds the shared list on the UI thread.
     */
    private class  QeuryCategroyTask extends AsyncTask<Void, Void, BLStdControlResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(TTSDevActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            // A status read of "tts_library" on the background thread; this blocking call returns
            // the device's category list.
            return BLLet.Controller.dnaControl(mDevInfo.getDid(), null, BLDevCtrDataUtils.getDevStatus("tts_library"));
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // The list is cleared whether or not the read succeeded, so a failed or null result
            // leaves only the locally stored phrases after queryData.
            mTTSCmdList.clear();
            if (result != null && result.succeed()) {
                String contentStr = (String)BLDevCtrDataUtils.checkOutItfValue(result.getData(), "tts_library");
                if ( contentStr != null) {
                    try {
                        // Expects a JSON array of objects with "id" and "name". A parse error
                        // stops at the failing element, and the elements added before it stay in
                        // the list.
                        JSONArray jsonArray = new JSONArray(contentStr);
                        for (int i=0; i < jsonArray.length(); ++ i) {
                            JSONObject cJsonObject = jsonArray.getJSONObject(i);

                            String id = cJsonObject.getString("id");
                            String name = cJsonObject.getString("name");

                            TTSCmdInfo ttsCmdInfo = new TTSCmdInfo();
                            ttsCmdInfo.setCategroyId(id);
                            ttsCmdInfo.setText(name);
                            mTTSCmdList.add(ttsCmdInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            queryData();
            mCmdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends one entry straight to the device with the request built by packContorlData. The result
     * is ignored, and the dialog is dismissed once the call returns.
     */
    private class SendCmdTask extends AsyncTask<TTSCmdInfo, Void, Void> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(TTSDevActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(TTSCmdInfo... params) {
            BLLet.Controller.dnaControl(mDevInfo.getDid(), null, packContorlData(params[0]));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
             progressDialog.dismiss();
        }
    }

}
