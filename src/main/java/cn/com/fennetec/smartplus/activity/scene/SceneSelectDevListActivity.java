/*
 * Lists the current family's linkable device modules so one can be picked for a custom scene, then
 * turns the chosen commands into a scene entry returned to the caller. onCreate reads the edit
 * index and optional existing entry from the launching intent, and initData queries the family's
 * modules through the DevLinkModel and filters them into mModuleList, which SceneDevAdapter
 * renders grouped under room headers. Tapping a row hands the module to the presenter together
 * with this class's name. When a new intent later arrives, onNewIntent fills the entry with device
 * ids and a JSON command payload, sets RESULT_OK with the original index and calls back().
 */
package cn.com.fennetec.smartplus.activity.scene;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLCustomSceneCmdParam;
import cn.com.fennetec.smartplus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.fennetec.smartplus.mvp.model.DevLinkModel;
import cn.com.fennetec.smartplus.mvp.presenter.DevLinkPresenter;
import cn.com.fennetec.smartplus.mvp.view.DevLinkQueryListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义场景下的 选择设备列表
 */
public class SceneSelectDevListActivity extends TitleActivity {

	/**
	 * Held as the model interface but built as a DevLinkPresenter; it serves the family query, the
	 * click navigation and the per-row room lookups.
	 */
	private DevLinkModel mDevLinkPresenter;

	private ListView mModuleListView;
	/**
	 * Shared by reference with the adapter, so initData clears and refills it in place and only
	 * needs notifyDataSetChanged.
	 */
	private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();
	private SceneDevAdapter mSceneDevAdapter;
	
	// 传入参数
	private BLFamilyInfo mFamilyInfo;
	/**
	 * Taken from the caller, defaulting to 0, and echoed unchanged in the result so the caller can
	 * tell which entry was edited.
	 */
	private int mPosition; // 编辑的列表位置
	/**
	 * Null when the caller passed no entry; onNewIntent then creates a fresh one.
	 */
	private BLModuleDevInfo mBLModuleDevInfo; // 编辑的对象
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.scene_select_dev_list_layout);
		
		setTitle(R.string.str_add_scene_add_appliances);
		setBackWhiteVisible();
		
		mPosition = this.getIntent().getIntExtra("INTENT_INDEX",0);
		mBLModuleDevInfo = (BLModuleDevInfo) this.getIntent().getSerializableExtra("INTENT_OBJECT");
		// Read from a static field on HomePageActivity; initData dereferences it, so it must
		// already be set when this screen opens.
		mFamilyInfo = HomePageActivity.mBlFamilyInfo;
		
		mDevLinkPresenter = new DevLinkPresenter();

		// Order matters: findView creates the list view that initView attaches the adapter to, and
		// initData notifies that adapter.
		findView();
		initView();
		initData();
	}

	private void findView() {
		mModuleListView = (ListView) findViewById(R.id.dev_listview);
		mModuleListView.setOnItemClickListener(new OnSingleItemClickListener() {
			@Override
			public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter shares mModuleList, so the clicked position indexes it directly.
				toEditModuleStatus(mModuleList.get(position));
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (mBLModuleDevInfo == null) {
			mBLModuleDevInfo = new BLModuleDevInfo();
		}
		
		String btnName = intent.getStringExtra("INTENT_NAME");
		BLModuleInfo module = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
		BLDeviceInfo mBLDeviceInfo = (BLDeviceInfo) intent.getSerializableExtra("INTENT_DEVICE");
		// Module ids take precedence; device info is used only when no module was passed, and with
		// neither the ids are left unchanged.
		if (module != null) {
			mBLModuleDevInfo.setDid(module.getDid());
			mBLModuleDevInfo.setSdid(module.getSubDevId());
		} else if (mBLDeviceInfo != null) {
			String did = mBLDeviceInfo.getDid();
			String sdid = null;
			// A device with a parent id becomes a sub-device: the parent is stored as did and its
			// own id as sdid. Example: device "B" with pdid "A" gives did "A", sdid "B"; with an
			// empty pdid it gives did "B", sdid null.
			if(TextUtils.isEmpty(mBLDeviceInfo.getPdid())){
				did = mBLDeviceInfo.getDid();
			}else{
				did = mBLDeviceInfo.getPdid();
			}
			
			if(TextUtils.isEmpty(mBLDeviceInfo.getPdid())){
				sdid = null;
			}else{
				sdid = mBLDeviceInfo.getDid();
			}
			mBLModuleDevInfo.setDid(did);
			mBLModuleDevInfo.setSdid(sdid); 
		}
		
					
		// Each BLStdData's params and vals are copied into a new command param in list order; a
		// missing list leaves a named command item with an empty param list.
		ArrayList<BLStdData> cmdList = (ArrayList<BLStdData>) intent.getSerializableExtra("INTENT_DATA");
		BLCutomSceneCmdItemInfo mCmdInfo = new BLCutomSceneCmdItemInfo();
		mCmdInfo.setName(btnName);
		mCmdInfo.getCmdParamList().clear();
		if (cmdList != null) {
			for(BLStdData controlParam : cmdList){
				BLCustomSceneCmdParam<Object> cmd = new BLCustomSceneCmdParam<Object>();
				cmd.getParams().addAll(controlParam.getParams());
				cmd.getVals().addAll(controlParam.getVals());
				mCmdInfo.getCmdParamList().add(cmd);
			}
		}
		
		// The command item is stored as a fastjson string in the entry's extend field.
		mBLModuleDevInfo.setExtend(JSON.toJSONString(mCmdInfo));
		
		Intent dataIntent = new Intent();
		dataIntent.putExtra("INTENT_OBJECT", mBLModuleDevInfo);
		dataIntent.putExtra("INTENT_INDEX", mPosition); // 列表位置
		setResult(RESULT_OK, dataIntent);
		
		back();
    }

	private void toEditModuleStatus(BLModuleInfo object) {
		// Passes this class's name along with the module so the presenter knows which screen
		// started the parameter selection.
		mDevLinkPresenter.toLinkDevParamSelectActivity(this,object,SceneSelectDevListActivity.class.getName());
	}

	private void initView() {
		mSceneDevAdapter = new SceneDevAdapter(this, mModuleList);
		mModuleListView.setAdapter(mSceneDevAdapter);
	}

	private void initData() {
		mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {
			
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onPostExecute(List<BLModuleInfo> devList) {
				// Rebuilt on each callback; a module is kept only if its device, looked up in the
				// cache by sub-device id when present and by did otherwise, exists, its pid
				// differs from the excluded one, and its type is neither 18 nor 22.
				mModuleList.clear();
				for (int i = 0; i < devList.size(); i++) {
					//判断设备是否兼容当前包
					BLDeviceInfo blDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(
							TextUtils.isEmpty(devList.get(i).getSubDevId()) ? devList.get(i).getDid() : devList.get(i).getSubDevId());
					Log.e("shmshmshm", "blDeviceInfo = " + JSON.toJSONString(blDeviceInfo));
					if (blDeviceInfo != null && !blDeviceInfo.getPid().equals("000000000000000000000000984f0000")
							&& devList.get(i).getType() != 18 && devList.get(i).getType() != 22) {
						mModuleList.add(devList.get(i));
					}
				}
				mSceneDevAdapter.notifyDataSetChanged();
			}

		}, getHelper(),mFamilyInfo.getFamilyId());
	}

	/**
	 * Passes 0 as resource ids because getView inflates its own row layout.
	 */
	private class SceneDevAdapter extends ArrayAdapter<BLModuleInfo> {

		private BLImageLoaderUtils imageLoaderUtils;
		public SceneDevAdapter(Context context, List<BLModuleInfo> objects) {
			super(context, 0, 0, objects);
			imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.scene_module_item_layout, null);
				viewHolder.lineView = convertView.findViewById(R.id.line_view);
				viewHolder.roomLayout = (LinearLayout) convertView.findViewById(R.id.room_layout);
				viewHolder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
				viewHolder.moduleNameView = (TextView) convertView.findViewById(R.id.module_name_view);
				viewHolder.moduleIconView = (ImageView) convertView.findViewById(R.id.device_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The divider line is hidden above the first row only.
			if (position == 0) {
				viewHolder.lineView.setVisibility(View.GONE);
			} else {
				viewHolder.lineView.setVisibility(View.VISIBLE);
			}
			
			BLModuleInfo moduleInfo = this.getItem(position);
			//获取模块所在房间
			BLRoomInfo roomInfo =	mDevLinkPresenter.queryDevRoom(moduleInfo.getModuleId());
			if (roomInfo != null) {
				viewHolder.roomNameView.setText(roomInfo.getName());
			}
			
			viewHolder.moduleNameView.setText(moduleInfo.getName());
			// A path without "/" is treated as a drawable name plus "_icon", e.g. "plug" resolves
			// to plug_icon; any other path goes through the image loader, falling back to the
			// default icon when no bitmap arrives.
			if(!moduleInfo.getIconPath().contains("/")){
				viewHolder.moduleIconView.setImageResource(mContext.getResources().getIdentifier(moduleInfo.getIconPath()+"_icon", "drawable", mContext.getPackageName()));
			}else{
				imageLoaderUtils.displayImage(moduleInfo.getIconPath(), viewHolder.moduleIconView,new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					    super.onLoadingComplete(imageUri, view, loadedImage);
					    if (loadedImage == null) {
					    	  ((ImageView) view).setImageResource(R.drawable.default_module_icon);
					    }
						
					  }
				});
			}

			// A room header appears on the first row and wherever this row's room id differs from
			// the previous module's, so grouping depends on same-room modules being adjacent in
			// the list.
			if (position != 0) {
				//上一条记录的 roomid
				String upRoomInfoId = ((BLModuleInfo) getItem(position - 1)).getRoomId();
				if ((roomInfo != null && roomInfo.getRoomId().equals(upRoomInfoId))) {
					viewHolder.roomLayout.setVisibility(View.GONE);
				} else {
					viewHolder.roomLayout.setVisibility(View.VISIBLE);
				}
			} else {
				viewHolder.roomLayout.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * Cached in the row's tag so recycled rows skip the findViewById calls.
		 */
		private class ViewHolder {
			View lineView;
			
			LinearLayout roomLayout;
			TextView roomNameView;

			TextView moduleNameView;
			ImageView moduleIconView;
		}

	}
	
}
