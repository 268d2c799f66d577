/*
 * Lists the modules that belong to one device, taken from the local database for the current
 * family, and opens a module when its row is tapped. The device arrives as the INTENT_DEVICE
 * extra. The list is rebuilt on every onResume, and refreshView then shows either the full-screen
 * add button or the list with an "add" button in the title bar. Both add paths open
 * RMTemplateListActivity with the same device. ModuleAdpter draws each row with the module's name
 * and icon, its room name looked up through a room DAO, and the connection state reported by the
 * BroadLink SDK.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.adapter.TitleMoreAdapter;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.mvp.presenter.BLModuleDevPresenter;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RmModuleListActivity extends TitleActivity {
	private BLDeviceInfo mDeviceInfo;
	private Button mAddBtn;
	private ListView mModuleListView;
	/**
	 * This is the adapter's backing list. It is cleared and refilled in place, so the adapter only
	 * shows the new rows after notifyDataSetChanged.
	 */
	private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();
	private ModuleAdpter mModuleAdpter;
	private BLModuleDevPresenter mDevPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_module_list_layout);
		setTitle(R.string.str_main_device_rm);
		setBackWhiteVisible();
		mDevPresenter = new BLModuleDevPresenter(this, getHelper());
		findView();
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		mModuleAdpter = new ModuleAdpter(this, mModuleList);
		mModuleListView.setAdapter(mModuleAdpter);
		mModuleListView.setDivider(null);
		setMoreAdapter(new MoreAdapter(this));
		// A stored time difference of 0 is treated as not yet known, so the device's time offset
		// is fetched on the shared executor. Nothing here waits for that task to finish.
		if (mDeviceInfo != null) {
			if (mDeviceInfo.getTimeDiff() == 0) {
				new BLQueryDeviceTimeDiffTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDeviceInfo);
			}
		}
		setListener();
	}

	private void findView() {
		mModuleListView = findViewById(R.id.listview);
		mAddBtn = findViewById(R.id.btn_add);
	}

	private void setListener() {
		mModuleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mModuleList directly, which matches the rows because the
				// adapter is backed by that same list.
				mDevPresenter.toRmModuleActivity(mModuleList.get(position), null);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means modules added through RMTemplateListActivity appear when
		// the user returns.
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 初始化数据
	private void initView() {
		try {
			mModuleList.clear();
			BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
			// Modules are filtered by both the current family's id and this device's did.
			List<BLModuleInfo> moduleList = moduleInfoDao.queryModuleListByDeviceId(HomePageActivity.mBlFamilyInfo.getFamilyId(), mDeviceInfo.getDid(), null);
			for (BLModuleInfo moduleInfo : moduleList) {
				// Modules whose type is 3 are skipped. For example, stored types 1, 3, 2 produce
				// two rows.
				if (moduleInfo.getType() == 3)
					continue;
				mModuleList.add(moduleInfo);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The adapter is notified only after the list is fully rebuilt, including when the SQL
		// query failed and the list was left empty.
		mModuleAdpter.notifyDataSetChanged();
		refreshView();
	}

	private void refreshView() {
		// An empty list hides the title's right button and the list, and shows the large add
		// button. A non-empty list swaps these around. The listeners are set again on each
		// refresh.
		if (mModuleList.isEmpty()) {
			setRightButtonGone();
			mAddBtn.setVisibility(View.VISIBLE);
			mModuleListView.setVisibility(View.GONE);
			mAddBtn.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void doOnClick(View v) {
					toAddActivity();
				}
			});
		} else {
			mAddBtn.setVisibility(View.GONE);
			mModuleListView.setVisibility(View.VISIBLE);
			setRightButtonOnClickListener(R.string.str_common_add, -1, new OnSingleClickListener() {
				@Override
				public void doOnClick(View v) {
					toAddActivity();
				}
			});
		}
	}

	private void toAddActivity() {
		Intent intent = new Intent();
		intent.putExtra("INTENT_DEVICE", mDeviceInfo);
		intent.setClass(this, RMTemplateListActivity.class);
		startActivity(intent);
	}

	/**
	 * The title's "more" menu has exactly two entries: position 0 is add and position 1 is
	 * properties.
	 */
	private class MoreAdapter extends TitleMoreAdapter {

		public MoreAdapter(Context context) {
			super(context);
		}

		@Override
		public int getItemCount() {
			return 2;
		}

		@Override
		public void getView(int position, TitleViewHolder viewHolder) {
			if (position == 0) {
				viewHolder.moreTextView.setText(R.string.str_common_add);
			} else if (position == 1) {
				viewHolder.moreTextView.setText(R.string.str_common_properties);
			}
		}
	}

	private class ModuleAdpter extends ArrayAdapter<BLModuleInfo> {
		private LayoutInflater mInflater;
		private BLImageLoaderUtils mBlImageLoaderUtils;

		public ModuleAdpter(Context context, List<BLModuleInfo> objects) {
			// The resource ids are 0 because getView inflates its own layout. objects is
			// mModuleList itself, not a copy.
			super(context, 0, 0, objects);
			mInflater = LayoutInflater.from(context);
			mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
			try {
				// A single room DAO is created per adapter and reused for every row's room lookup.
				mDao = new BLRoomInfoDao(getHelper());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.user_device_list_layout, null);
				viewHolder.deviceIcon = convertView.findViewById(R.id.device_icon);
				viewHolder.roomName = convertView.findViewById(R.id.device_room);
				viewHolder.groupName = convertView.findViewById(R.id.device_group_name);
				viewHolder.deivceName = convertView.findViewById(R.id.device_name);
				viewHolder.deviceState = convertView.findViewById(R.id.device_state);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Every field is set on each call, because a recycled convertView still holds the
			// previous row's text and visibility.
			viewHolder.groupName.setVisibility(View.GONE);
			viewHolder.deivceName.setText(getItem(position).getName());
			mBlImageLoaderUtils.displayImage(getItem(position).getIconPath(), viewHolder.deviceIcon, null);
			try {
				// The room is looked up by the module's room id on each bind. If no room is found,
				// the room label is hidden.
				BLRoomInfo roomInfo = mDao.queryForId(getItem(position).getRoomId());
				if (roomInfo != null) {
					viewHolder.roomName.setVisibility(View.VISIBLE);
					viewHolder.roomName.setText(roomInfo.getName());
				} else {
					viewHolder.roomName.setVisibility(View.GONE);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// SDK state 1 shows online-local, 2 shows online-remote and 3 shows offline. Any other
			// value shows the initial-status text.
			switch (BLLet.Controller.queryDeviceState(getItem(position).getDid())) {
			case 1:
				viewHolder.deviceState.setText(R.string.str_main_device_online_local);
				break;
			case 2:
				viewHolder.deviceState.setText(R.string.str_main_device_online_remote);
				break;
			case 3:
				viewHolder.deviceState.setText(R.string.str_main_device_offline);
				break;
			default:
				viewHolder.deviceState.setText(R.string.str_device_status_init);
				break;
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView deviceIcon;
			TextView roomName;
			TextView groupName;
			TextView deivceName;
			TextView deviceState;
		}

		private BLRoomInfoDao mDao;
	}
}
