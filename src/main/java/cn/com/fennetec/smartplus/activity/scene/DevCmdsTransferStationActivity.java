/*
 * Forwards a command selection from an earlier screen to the activity whose class name arrives as
 * INTENT_ACTION, then finishes without showing anything. The selection comes as infrared button
 * codes, a parameter map or a JSON command array. The first one present is turned into a list of
 * BLStdData. If no device record arrived, it is looked up in the local database first. The display
 * name gets the module or device name in front, unless the target is LinkDevParamSelectActivity.
 */
package cn.com.fennetec.smartplus.activity.scene;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填充设备命令，跳转下一个界面
 */

public class DevCmdsTransferStationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntentData(getIntent());

	}

	/**
	 * Reads every extra first, then builds the outgoing intent from them.
	 */
	private void getIntentData(Intent intent){

		String name = intent.getStringExtra("INTENT_NAME");
		BLModuleInfo moduleInfo = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
		BLDeviceInfo deviceInfo = (BLDeviceInfo) intent.getSerializableExtra("INTENT_DEVICE");
		String comoNameInfo = intent.getStringExtra("INTENT_ACTION");
		ArrayList<BLRmButtonCodeInfo> button = (ArrayList<BLRmButtonCodeInfo>) intent.getSerializableExtra("INTENT_ARRAY");
		HashMap<String,Object> map= (HashMap<String, Object>) intent.getSerializableExtra("INTENT_PARAM");
		String h5Cmds = intent.getStringExtra("INTENT_DATA");

		// The lookup key is the module's sub-device id when it has one, else its did. A
		// SQLException is only printed, so deviceInfo stays null and forwarding goes on.
		if (deviceInfo == null){
			String did;
			if (TextUtils.isEmpty(moduleInfo.getSubDevId())){
				did = moduleInfo.getDid();
			}else{
				did = moduleInfo.getSubDevId();
			}
            try {
                BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper());
                deviceInfo = dao.queryForId(did);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

		// Names are joined with no separator: module "Bedroom" and name "Open" give "BedroomOpen".
		// The module name wins over the device name when both exist.
		if (!comoNameInfo.equals(LinkDevParamSelectActivity.class.getName())){
			if (moduleInfo != null) {//红外设备名称
				name = moduleInfo.getName() + name;
			}else if (deviceInfo != null){
				name = deviceInfo.getName() + name;
			}
		}

		// Sources are tried in a fixed order: button list, then parameter map, then JSON string.
		// With none of them present, infoArray stays null.
		ArrayList<BLStdData> infoArray = null;
		if (button != null){// 红外操作
			infoArray = parseIrCodeList(button);
		}else if (map != null){
			infoArray = parseDeviceCmd(map);
		}else if (!TextUtils.isEmpty(h5Cmds)) {//H5 命令数组
			infoArray = parseH5DevCmd(h5Cmds);
		}

		Intent i = new Intent();
		i.putExtra("INTENT_MODEL", moduleInfo);
        i.putExtra("INTENT_DEVICE", deviceInfo);
        i.putExtra("INTENT_ARRAY", button);
        // INTENT_DATA is attached only when the first value of the first command reads as
        // non-null. Any exception here, such as a null or empty list, is swallowed, and the target
        // then receives no INTENT_DATA.
        try {
            if(infoArray.get(0).getVals().get(0).get(0).getVal().toString() != null && infoArray.get(0).getVals().get(0).get(0).getVal().toString() != "null"){
                i.putExtra("INTENT_DATA", infoArray);
            }
        } catch (Exception e) {
        }
		i.putExtra("INTENT_NAME", name);
		// The sensor trigger value is passed through unchanged, with 4 used when the caller sent
		// none.
		i.putExtra("INTENT_SENSOR_TRIGGER",intent.getIntExtra("INTENT_SENSOR_TRIGGER",4));
		i.setClassName(this, comoNameInfo);
		// CLEAR_TOP removes any activities above the target if it is already in the back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * 解析H5命令数组
	 */
	private ArrayList<BLStdData> parseH5DevCmd(String h5Cmds) {

		// Each JSON object holds parallel "params" and "vals" arrays, and param j is paired with
		// vals[j] at idx 1. Example: [{"params":["pwr"],"vals":[1]}] gives one command with params
		// ["pwr"] and vals [[{val 1, idx 1}]]. A JSONException stops parsing and returns the
		// commands completed so far.
		ArrayList<BLStdData> infoArray = new ArrayList<>();
		StringBuffer logStrBuf = new StringBuffer();
		try{
			JSONArray arrayCmd = new JSONArray(h5Cmds);
			for(int i = 0 ; i < arrayCmd.length(); i++) {
				// 每条命令json
				JSONObject itemCmdObject = arrayCmd.optJSONObject(i);
				JSONArray params = itemCmdObject.optJSONArray("params");
				JSONArray vals = itemCmdObject.optJSONArray("vals");
				String name = itemCmdObject.optString("name");

				// 每条命令对象
				BLStdData devStatusInfo = new BLStdData();
				for(int j = 0; j < params.length(); j++){
					devStatusInfo.getParams().add(params.getString(j));
					ArrayList<BLStdData.Value> item = new ArrayList<BLStdData.Value>();
					BLStdData.Value valueInfo = new BLStdData.Value();
					valueInfo.setVal(vals.opt(j));
					valueInfo.setIdx(1);
					item.add(valueInfo);
					devStatusInfo.getVals().add(item);
				}
				infoArray.add(devStatusInfo);

			    }
		}catch (JSONException e1){
			e1.printStackTrace();
		}
		return infoArray;
	}

	private ArrayList<BLStdData> parseIrCodeList(ArrayList<BLRmButtonCodeInfo> codes) {

		// Each button code becomes its own command, with the single param "irda" and the code as
		// its value.
		ArrayList<BLStdData> infoArray = new ArrayList<BLStdData>();

		for (BLRmButtonCodeInfo buttonInfo : codes) {

			BLStdData devStatusInfo = new BLStdData();
			devStatusInfo.getParams().add("irda");
			ArrayList<BLStdData.Value> item = new ArrayList<BLStdData.Value>();
			BLStdData.Value<String> valueInfo = new BLStdData.Value<String>();
			valueInfo.setVal(buttonInfo.getCode());
			item.add(valueInfo);
			devStatusInfo.getVals().add(item);

			infoArray.add(devStatusInfo);
		}

		return infoArray;
	}

	private ArrayList<BLStdData> parseDeviceCmd(HashMap<String,Object> map) {

		// All map entries go into one command, in HashMap iteration order, with params and vals
		// kept index-aligned.
		ArrayList<BLStdData> infoArray = new ArrayList<BLStdData>();
		BLStdData devStatusInfo = new BLStdData();
		Iterator<Map.Entry<String, Object>> iter1 = map.entrySet().iterator();
		while (iter1.hasNext()) {
			Map.Entry<String, Object> entry = iter1.next();
			Object val = entry.getValue();
			devStatusInfo.getParams().add(entry.getKey());

			ArrayList<BLStdData.Value> item = new ArrayList<BLStdData.Value>();
			BLStdData.Value valueInfo = new BLStdData.Value<String>();
			valueInfo.setVal(val);

			item.add(valueInfo);
			devStatusInfo.getVals().add(item);

		}
		infoArray.add(devStatusInfo);

		return infoArray;
	}

	

}
