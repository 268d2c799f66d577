/*
 * Shows a history of linkage executions from the past seven days. On creation an empty adapter is
 * attached and QueryLinkResultTask starts. In the background the task picks the first known device
 * of type 40015, posts a history query for it through queryDevPowerByCloud, fetches the family's
 * linkage list, and pairs each returned record with its linkage by rule id. Records are gathered
 * in the task's own list and copied into mResultList only in onPostExecute, on the UI thread,
 * before the adapter redraws. Each row shows the linkage name or rule id, the time, and whether
 * the result code was zero.
 */
package cn.com.fennetec.smartplus.activity.linkage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.QueryDevPowerResult;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageInfo;
import cn.com.fennetec.smartplus.http.data.linkage.QueryLinkageListResult;
import cn.com.fennetec.smartplus.mvp.presenter.BLLinkagePrensenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkageExecuteResultActivity extends TitleActivity {

	/**
	 * One history record; name stays null when no linkage in the family list has the record's
	 * ruleid, and time holds seconds.
	 */
	private class LinkageResult{
		public String name;
		public long time;
		public int result;
		public String ruleid;
	}

	private ListView mLinkageListView;
	private LinkageAdapter mLinkageAdapter;
	private List<LinkageResult> mResultList = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_layout);
		setBackWhiteVisible();
		setTitle("联动执行结果");

		findView();
		mLinkageAdapter = new LinkageAdapter(this, mResultList);
		mLinkageListView.setAdapter(mLinkageAdapter);
		new QueryLinkResultTask().execute();
	}

	private void findView(){
		mLinkageListView = (ListView) findViewById(R.id.listview);
	}

	/**
	 * Builds a JSON body holding the user's credentials, a fixed report name and one device entry
	 * with its did, the start and end strings, and the list of fields wanted back. It then posts
	 * the body to a query address built from the device's pid and parses the reply into clzz.
	 * Returns null when building the JSON throws; otherwise it returns whatever the accessor gives
	 * back.
	 */
	private <T> T queryDevPowerByCloud(BLDeviceInfo info, String start, String end,Class<T> clzz) {
		T table = null;
		try {
			JSONObject paramObject = new JSONObject();
			String licenseid = BLLet.getLicenseId();
			JSONObject credentialsObject = new JSONObject();
			credentialsObject.put("userid", AppContents.getUserInfo().getUserId());
			credentialsObject.put("loginsession", AppContents.getUserInfo().getSession());
			credentialsObject.put("licenseid", licenseid);

			JSONArray deviceArray = new JSONArray();
			JSONObject object = new JSONObject();
			object.put("did", info.getDid());
			object.put("start", start);
			object.put("end", end);
			JSONArray params = new JSONArray();
			params.put("did");
			params.put("ruleid");
			params.put("result");
			params.put("time");
			params.put("devtimezone");
			object.put("params", params);

			deviceArray.put(object);
			paramObject.put("credentials", credentialsObject);
			paramObject.put("report", "fw_linkage-history_v1");
			paramObject.put("device", deviceArray);
			final String requestStr = paramObject.toString();
			// log only the device part, the credentials carry the login session
			BLLog.i("BLEnergy requestStr", deviceArray.toString());
			BLHttpPostAccessor httpPostAccessor = new BLHttpPostAccessor(this);
			httpPostAccessor.setToastError(false);
			// 返回的数据
			table = httpPostAccessor.execute(
					String.format("https://%srtasquery.ibroadlink.com/dataservice/v1/device/status", info.getPid()),
					null, requestStr, clzz);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return table;
	}

	private class QueryLinkResultTask extends AsyncTask<Void, Void, Void>{
		private List<LinkageResult> resultList = new ArrayList<>();

		@Override
		protected Void doInBackground(Void... params) {
			// Only the first device in the manager's list with this type is queried; with none,
			// the task ends with an empty list and the screen stays empty.
			BLDeviceInfo ihsDev = null;
			List<BLDeviceInfo> deviceInList = mApplication.mBLDeviceManager.getDevList();
			for (BLDeviceInfo blDeviceInfo : deviceInList) {
				if (blDeviceInfo.getDeviceType() == 40015) {
					ihsDev = blDeviceInfo;
					break;
				}
			}
			if (ihsDev !=null) {
				String DATA_FROMAT = "yyyy-MM-dd_HH:mm:ss";
				final long endMills = System.currentTimeMillis();
				// One day is 86,400,000 ms, which fits in an int before widening to long; seven of
				// them give 604,800,000 ms, so the window runs from exactly seven days ago to now.
				long ONE_DAY_MILLS = 1000*60*60*24;
				final long startMills = endMills - ONE_DAY_MILLS*7;
				String start = BLDateUtils.getStringByFormat(startMills, DATA_FROMAT);
				String end = BLDateUtils.getStringByFormat(endMills, DATA_FROMAT);
				QueryDevPowerResult res = queryDevPowerByCloud(ihsDev, start, end, QueryDevPowerResult.class);
				// Only the first table entry is read; a failed, null or empty reply yields no
				// rows.
				if (res != null && res.succeed() && res.getTable() != null && res.getTable().size() > 0) {
					QueryDevPowerResult.DevPowrInfo devInfo = res.getTable().get(0);
					if (devInfo.getValues() != null) {
						BLLinkagePrensenter blLinkagePrensenter = new BLLinkagePrensenter(LinkageExecuteResultActivity.this);
						// Linkage names come from a second query for the current family; if that
						// query fails, no history rows are added at all, even though the history
						// came back.
						QueryLinkageListResult linkageListResult = blLinkagePrensenter.queryLinkageList(HomePageActivity.mBlFamilyInfo.getFamilyId());
						if (linkageListResult != null && linkageListResult.isSuccess() && linkageListResult.getLinkages() != null) {
							for(com.alibaba.fastjson.JSONObject object:devInfo.getValues()){
								int result = object.getIntValue("result");
								String ruleid = object.getString("ruleid");
								long time = object.getLongValue("time");
								LinkageInfo linkage = queryLinkage(ruleid,linkageListResult.getLinkages());
								LinkageResult linkageResult = new LinkageResult();
								linkageResult.result = result;
								linkageResult.time = time;
								linkageResult.ruleid = ruleid;
								if (linkage != null) {
									linkageResult.name = linkage.getRulename();
								}

								resultList.add(linkageResult);
							}
						}
					}
				}

			}

			return null;
		}

		/**
		 * Linear search by rule id; returns null when nothing matches, which leaves the row's name
		 * unset.
		 */
		public LinkageInfo queryLinkage(String liankageID, List<LinkageInfo> getLinkages) {
			for (LinkageInfo linkage : getLinkages) {
				if (linkage.getRuleid().equals(liankageID)) {
					return linkage;
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The backing list is only swapped here on the UI thread, never from doInBackground,
			// so the adapter never sees it change mid-draw.
			mResultList.clear();
			mResultList.addAll(resultList);
			mLinkageAdapter.notifyDataSetChanged();
		}
	}
	class LinkageAdapter extends ArrayAdapter<LinkageResult>{
		public LinkageAdapter(Context context, List<LinkageResult> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.linkage_execute_list_item_layout, null);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.linkage_name_view);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.linkage_time_view);
				viewHolder.resultView = (TextView) convertView.findViewById(R.id.linkage_result_view);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Falls back to the rule id when no linkage name was found.
			viewHolder.nameView.setText(getItem(position).name!=null?getItem(position).name:getItem(position).ruleid);
			// Record times are in seconds, so they are scaled to milliseconds for Date.
			viewHolder.timeView.setText(formatDate(getItem(position).time*1000));
			// A result of zero is shown as success, any other value as failure.
			viewHolder.resultView.setText(getItem(position).result == 0? "成功":"失败");
			return convertView;
		}

		/**
		 * Uses the legacy Date getters in the device's default time zone: the year comes back
		 * offset from 1900 and the month is zero-based, so both are adjusted before formatting,
		 * e.g. month 0 prints as 01.
		 */
		String formatDate(long time) {
			int YEAR_BASE = 1900;
			Date date = new Date(time);
			return String.format("%04d/%02d/%02d-%02d:%02d:%02d",
					date.getYear()+YEAR_BASE, date.getMonth()+1, date.getDate(),
					date.getHours(),date.getMinutes(),date.getSeconds());
		}

		class ViewHolder{
			TextView nameView;
			TextView timeView;
			TextView resultView;
		}
	}
}
