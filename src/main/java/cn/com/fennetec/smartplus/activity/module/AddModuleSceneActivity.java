/*
 * Provides a screen that creates or edits a scene module grouping selected devices. onCreate reads
 * the room, scene detail and optional existing module from the intent and fills the form.
 * QueryDeviceTask then loads the family's or room's modules from the local database, keeps those
 * matching the scene's interface list and, when editing, preselects the already-linked devices. On
 * finish, SaveTask fetches a timestamp and key, sends an encrypted and signed add or edit request,
 * and on success createMode mirrors it into the local module, module-device and action tables
 * before returning home. The listeners, the adapter and both tasks share mDeviceList,
 * mSelectDeviceList and mRoomInfo.
 */
package cn.com.fennetec.smartplus.activity.module;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.dao.BLActionsInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLActionsInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BLModuleSceneContent;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.SceneActionInfo;
import cn.com.fennetec.smartplus.http.data.SceneDetailInfo;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLWheelViewAlert;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddModuleSceneActivity extends TitleActivity {
	private ListView mDevListView;
	private TextView mDevHintView;
	private TextView mRoomView;
	private InputTextView mModuleNameView;
	private ImageView mIconImage;
	private BLImageLoaderUtils mBlImageLoaderUtils;
	private RelativeLayout mIconLayout;
	private LinearLayout mIconContent;

	private LinearLayout mAllDeviceLayout;
	private ImageView mAllSelcectButton;
	private BLFamilyInfo mBlFamilyInfo;
	private BLRoomInfo mRoomInfo;
	private DeviceAdpater mDeviceAdpater;
	/**
	 * Candidate devices shown in the list; this same list instance backs mDeviceAdpater and is
	 * replaced only in QueryDeviceTask.onPostExecute.
	 */
	private List<BLModuleInfo> mDeviceList = new ArrayList<BLModuleInfo>();
	/**
	 * Chosen subset of mDeviceList; it holds the same objects as mDeviceList, so contains and
	 * remove find them.
	 */
	private List<BLModuleInfo> mSelectDeviceList = new ArrayList<BLModuleInfo>();
	private List<BLRoomInfo> mRoomList = new ArrayList<BLRoomInfo>();
	private SceneDetailInfo mSceneDetailInfo;
	/**
	 * Written on the UI thread in onActivityResult and read by SaveTask on a background thread;
	 * volatile makes the latest value visible there.
	 */
	private volatile String mIconPath;
	/**
	 * Non-null means edit mode; it selects the edit endpoint, keeps the module id, preselects
	 * linked devices and deletes old local links and actions before rewriting them.
	 */
	private BLModuleInfo mModuleInfo;
	/**
	 * Request code matched in onActivityResult for the image-library result.
	 */
	private static final int EDIT_ICON = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_module_scene_layout);
		this.setBackWhiteVisible();
		this.mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
		this.mRoomInfo = (BLRoomInfo) this.getIntent().getSerializableExtra(
				"INTENT_ROOM");
		mSceneDetailInfo = (SceneDetailInfo) this.getIntent()
				.getSerializableExtra("INTENT_SCENE");
		mModuleInfo = (BLModuleInfo) this.getIntent().getSerializableExtra(
				"INTENT_MODEL");
		// Icon fallback order: the edited module's icon first, then the scene's default icon when
		// there is no module or its icon is null.
		if (mModuleInfo != null) {
			mIconPath = mModuleInfo.getIconPath();
		}
		if (mIconPath == null) {
			mIconPath = mSceneDetailInfo.getDefaulticon();
		}
		// The loader must exist before findView, which displays the icon immediately.
		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
		this.findView();
		this.setListener();
		this.setTitle(this.mSceneDetailInfo.getName());
		// The adapter is attached before QueryDeviceTask starts, because that task's onPostExecute
		// notifies it.
		mDeviceAdpater = new DeviceAdpater(this, mDeviceList);
		mDevListView.setAdapter(mDeviceAdpater);
		this.initView();
		new QueryDeviceTask().executeOnExecutor(
				EControlApplication.FULL_TASK_EXECUTOR, new Void[] {});
	}

	private void findView() {
		mAllSelcectButton = (ImageView) this.findViewById(R.id.btn_all_select);
		mDevHintView = (TextView) this.findViewById(R.id.device_hint_view);
		mRoomView = (TextView) this.findViewById(R.id.room_view);
		mAllDeviceLayout = (LinearLayout) this
				.findViewById(R.id.select_all_layout);
		mModuleNameView = (InputTextView) this
				.findViewById(R.id.module_name_view);
		mDevListView = (ListView) this.findViewById(R.id.device_listview);
		mIconContent = (LinearLayout) this.findViewById(R.id.module_icon);
		mIconLayout = (RelativeLayout) this
				.findViewById(R.id.module_icon_content);
		mIconImage = (ImageView) this.findViewById(R.id.module_icon_content_img);
		// The icon section is hidden only when neither the module nor the scene supplied an icon
		// path.
		if (mIconPath == null) {
			mIconContent.setVisibility(View.GONE);
		} else {
			mIconContent.setVisibility(View.VISIBLE);
			mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
		}
	}

	private void setListener() {
		mAllDeviceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Select-all toggle: if not every device is selected, select all, otherwise clear;
				// e.g. 1 of 3 selected becomes 3, 3 of 3 becomes 0.
				if (mSelectDeviceList.size() != mDeviceList.size()) {
					mSelectDeviceList.clear();
					mSelectDeviceList.addAll(mDeviceList);
				} else {
					mSelectDeviceList.clear();
				}
				mDeviceAdpater.notifyDataSetChanged();
			}
		});

		mDevListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row flips that device's membership in the selection;
				// notifyDataSetChanged redraws the row marks and the select-all icon.
				if (mSelectDeviceList.contains(mDeviceList.get(position))) {
					mSelectDeviceList.remove(mDeviceList.get(position));
				} else {
					mSelectDeviceList.add(mDeviceList.get(position));
				}
				mDeviceAdpater.notifyDataSetChanged();
			}
		});

		mRoomView.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				String[] items;
				int select = 0;
				// Index 0 is the whole-family entry, so item i maps to mRoomList[i - 1]; with
				// rooms [A, B] and current room B, items are [whole family, A, B] and select
				// becomes 2.
				items = new String[AddModuleSceneActivity.this.mRoomList.size() + 1];
				items[0] = AddModuleSceneActivity.this
						.getString(R.string.str_place_whole_family);
				for (int i = 1; i < items.length; i++) {
					items[i] = AddModuleSceneActivity.this.mRoomList.get(i - 1)
							.getName();
					// With no current room, select stays 0 and the wheel opens on the whole-family
					// entry.
					if (AddModuleSceneActivity.this.mRoomInfo != null
							&& AddModuleSceneActivity.this.mRoomList.get(i - 1)
									.getRoomId()
									.equals(AddModuleSceneActivity.this.mRoomInfo
											.getRoomId())) {
						select = i;
					}
				}
				BLWheelViewAlert.showAlert(AddModuleSceneActivity.this, items,
						select, new BLListAlert.OnItemClickLister() {

							@Override
							public void onClick(int whichButton) {
								// Choosing the whole family clears mRoomInfo, so later saves send
								// no room id and labels fall back to the family name.
								if (whichButton == 0) {
									AddModuleSceneActivity.this.mRoomInfo = null;
									AddModuleSceneActivity.this.mRoomView
											.setText(AddModuleSceneActivity.this.mBlFamilyInfo
													.getName());
									AddModuleSceneActivity.this.mDevHintView
											.setText(AddModuleSceneActivity.this
													.getString(
															R.string.str_appliances_room,
															AddModuleSceneActivity.this.mBlFamilyInfo
																	.getName()));
								} else {
									AddModuleSceneActivity.this.mRoomInfo = AddModuleSceneActivity.this.mRoomList
											.get(whichButton - 1);
									AddModuleSceneActivity.this.mRoomView
											.setText(AddModuleSceneActivity.this.mRoomInfo
													.getName());
									AddModuleSceneActivity.this.mDevHintView
											.setText(AddModuleSceneActivity.this
													.getString(
															R.string.str_appliances_room,
															AddModuleSceneActivity.this.mRoomInfo
																	.getName()));
								}
								// Reloads the device list for the new scope, which also resets the
								// selection inside QueryDeviceTask.
								new QueryDeviceTask()
										.executeOnExecutor(
												EControlApplication.FULL_TASK_EXECUTOR,
												new Void[] {});
							}
						});
			}
		});

		this.setRightButtonOnClickListener(R.string.str_common_finish,
				getResources().getColor(R.color.green),
				new OnSingleClickListener() {

					@Override
					public void doOnClick(View v) {
						String moduleName = AddModuleSceneActivity.this.mModuleNameView
								.getTextString();
						// The validated name travels to SaveTask as params[0].
						if (AddModuleSceneActivity.this.check(moduleName)) {
							new SaveTask()
									.executeOnExecutor(
											EControlApplication.FULL_TASK_EXECUTOR,
											moduleName);
						}
					}
				});
		mIconLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdateTypeBean updateTypeBean = new UpdateTypeBean();
				// Asks the image library for an update with command 1 and id type "1"; the module
				// id is set only in edit mode, and the result returns through onActivityResult
				// with EDIT_ICON.
				updateTypeBean.setUpdateCmd(1);
				if (mModuleInfo != null) {
					updateTypeBean.setId(mModuleInfo.getModuleId());
				}
				updateTypeBean.setIdType(String
						.valueOf(1));
				Intent intent = new Intent(AddModuleSceneActivity.this,
						ImageLibMainActivity.class);
				intent.putExtra("imagelib_update_cmd",
						updateTypeBean);
				startActivityForResult(intent, EDIT_ICON);
			}
		});
	}

	/**
	 * Returns false after a toast when the name is empty or no device is selected, so SaveTask
	 * never starts with either missing.
	 */
	private boolean check(String moduleName) {
		if (TextUtils.isEmpty(moduleName)) {
			BLCommonUtils.toastShow(AddModuleSceneActivity.this,
					R.string.str_settings_enter_place_name);
			return false;
		}
		if (mSelectDeviceList.size() <= 0) {
			BLCommonUtils.toastShow(AddModuleSceneActivity.this,
					R.string.str_scene_batch_choose_appliances);
			return false;
		}
		return true;
	}

	private void initView() {
		// The name field starts with the edited module's name, or with the scene name for a new
		// module.
		if (mModuleInfo != null) {
			mModuleNameView.setText(mModuleInfo.getName());
		} else {
			mModuleNameView.setText(mSceneDetailInfo.getName());
		}
		// The hint and room label show the room when one is set, otherwise the family name.
		if (mRoomInfo != null) {
			mDevHintView.setText(getString(R.string.str_appliances_room,
					mRoomInfo.getName()));
		} else {
			mDevHintView.setText(getString(R.string.str_appliances_room,
					mBlFamilyInfo.getName()));
		}
		if (mRoomInfo != null) {
			mRoomView.setText(mRoomInfo.getName());
		} else {
			mRoomView.setText(mBlFamilyInfo.getName());
		}
		// If the query throws, mRoomList stays empty and the room picker offers only the
		// whole-family entry.
		try {
			FamilyRoomRelationDao dao = new FamilyRoomRelationDao(getHelper());
			mRoomList.clear();
			mRoomList.addAll(dao.queryFamilyAllRoomList(mBlFamilyInfo
					.getFamilyId()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		mModuleNameView.setMaxLength(50);
	}

	/**
	 * Runs on the UI thread after the server reported success; it writes the local copy of what
	 * was just sent.
	 */
	private void createMode(CreateModuleResult result) {
		try {
			BLModuleInfo blModuleInfo = new BLModuleInfo();
			blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
			// Edit mode keeps the existing id; a new module takes the id assigned by the server in
			// the result.
			blModuleInfo
					.setModuleId(mModuleInfo != null ? mModuleInfo
							.getModuleId() : result.getModuleid());
			blModuleInfo.setName(mModuleNameView.getTextString());
			// Uses the same icon fallback as the request, so the local row matches what was sent.
			if (mIconPath != null) {
				blModuleInfo.setIconPath(mIconPath);
			} else {
				blModuleInfo.setIconPath(mSceneDetailInfo.getDefaulticon());
			}
			// With the whole family chosen, roomId is left unset.
			if (mRoomInfo != null) {
				blModuleInfo.setRoomId(mRoomInfo.getRoomId());
			}
			// Type 0 matches the moduletype 0 sent in SaveTask.
			blModuleInfo.setType(0);
			blModuleInfo.setSceneType(mSceneDetailInfo.getScenetype());
			BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
			blModuleInfoDao.createOrUpdate(blModuleInfo);
			BLModuleDevTableDao dao = new BLModuleDevTableDao(getHelper());
			// Old device links are removed first so devices deselected during editing do not
			// remain linked.
			if (mModuleInfo != null) {
				dao.deleteByModuleId(mModuleInfo.getModuleId());
			}
			BLModuleDevInfo blStatisticsDevTable;
			// Each link row stores the device's did, the device's own module id as devModuleId,
			// and the scene module's id as owner.
			for (BLModuleInfo statisticsDevInfo : mSelectDeviceList) {
				blStatisticsDevTable = new BLModuleDevInfo();
				blStatisticsDevTable.setDid(statisticsDevInfo.getDid());
				blStatisticsDevTable.setDevModuleId(statisticsDevInfo
						.getModuleId());
				blStatisticsDevTable.setModuleId(blModuleInfo.getModuleId());
				dao.createOrUpdate(blStatisticsDevTable);
			}
			// Actions are written only when the scene has any; in edit mode the module's previous
			// actions are deleted first so the set is replaced rather than merged.
			if (!mSceneDetailInfo.getSceneactions().isEmpty()) {
				BLActionsInfoDao actionsInfoDao = new BLActionsInfoDao(
						getHelper());
				if (mModuleInfo != null) {
					actionsInfoDao.deleteModuleActionsInfo(mModuleInfo
							.getModuleId());
				}
				BLActionsInfo actionsInfo;
				for (SceneActionInfo actionInfo : mSceneDetailInfo
						.getSceneactions()) {
					actionsInfo = new BLActionsInfo();
					actionsInfo.setModuleId(blModuleInfo.getModuleId());
					actionsInfo.setActionName(actionInfo.getActionname());
					actionsInfo.setIconPath(actionInfo.getActionicon());
					// The action's blifrelated data is stored as a fastjson string in the extend
					// field.
					actionsInfo.setExtend(JSON.toJSONString(actionInfo
							.getBlifrelated()));
					actionsInfoDao.createIfNotExists(actionsInfo);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the icon request is handled; a missing INTENT_PHONE extra
		// keeps the previous path.
		if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
			mIconPath = data
					.getStringExtra("INTENT_PHONE") == null ? mIconPath
					: data.getStringExtra("INTENT_PHONE");
			if (mIconPath != null) {
				mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
			}
		}
	}

	/**
	 * Sends the add or edit request off the UI thread while a progress dialog is shown, then
	 * applies the result locally on success.
	 */
	private class SaveTask extends AsyncTask<String, Void, CreateModuleResult> {
		BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog
					.createDialog(AddModuleSceneActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected CreateModuleResult doInBackground(String... params) {
			BLHttpGetAccessor getAccessor = new BLHttpGetAccessor(
					AddModuleSceneActivity.this);
			// A timestamp request comes first; its timestamp and key are needed to encrypt and
			// sign the main request, and any failure here makes the task return null.
			RequestTimestampResult result = getAccessor.execute(
					BLApiUrls.Family.FAMILY_REQUEST_TIMESTAMP(), null,
					RequestTimestampResult.class);
			CreateModuleResult createResult = null;
			if (result != null && result.getError() == 0) {
				final String moduleNameString = params[0];
				CreateModuleParam createModuleParam = new CreateModuleParam();
				createModuleParam
						.setUserid(AppContents.getUserInfo().getUserId());
				// The family's current version goes with the request; onPostExecute stores the
				// version the server returns.
				createModuleParam.setVersion(mBlFamilyInfo.getVersion());
				ModuleInfo moduleInfo = new ModuleInfo();
				if (mModuleInfo != null) {
					moduleInfo.setModuleid(mModuleInfo.getModuleId());
				}
				moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
				moduleInfo.setModuletype(0);
				moduleInfo.setName(moduleNameString);
				if (mRoomInfo != null) {
					moduleInfo.setRoomid(mRoomInfo.getRoomId());
				}
				if (mIconPath != null) {
					moduleInfo.setIcon(mIconPath);
				} else {
					moduleInfo.setIcon(mSceneDetailInfo.getDefaulticon());
				}
				// The scene actions are sent as a JSON array in extend only when there are any.
				if (!mSceneDetailInfo.getSceneactions().isEmpty()) {
					moduleInfo.setExtend(JSON.toJSONString(mSceneDetailInfo
							.getSceneactions()));
				}
				moduleInfo.setScenetype(mSceneDetailInfo.getScenetype());
				// Each selected device becomes one ModuleContent whose content is JSON wrapping
				// that device's own module id.
				for (BLModuleInfo statisticsDevInfo : mSelectDeviceList) {
					ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
					moduleContent.setDid(statisticsDevInfo.getDid());
					BLModuleSceneContent blModuleSceneContent = new BLModuleSceneContent();
					blModuleSceneContent.setModuleId(statisticsDevInfo
							.getModuleId());
					moduleContent.setContent(JSON
							.toJSONString(blModuleSceneContent));
					moduleInfo.getModuledev().add(moduleContent);
				}
				createModuleParam.setModuleinfo(moduleInfo);
				// Move fields are set only when editing; move type 2 with a null room id sends the
				// module to the whole family, and 1 with the room id sends it to that room.
				if (mModuleInfo != null) {
					// 2: move to the whole family, 1: move to a room
					createModuleParam
							.setMovetype(mRoomInfo == null ? 2
									: 1);
					createModuleParam
							.setNewroomid(mRoomInfo == null ? null : mRoomInfo
									.getRoomId());
				}
				String json = JSON.toJSONString(createModuleParam);
				// The JSON body is encrypted with the key returned by the timestamp call.
				byte[] strBytes = BLEncryptUtils.aesNoPadding(
						result.getKey(), json);
				// The signature is an MD5 of the JSON body, a constant string, the timestamp and
				// the user id, in that order.
				UserHeadParam baseHeadParam = new UserHeadParam(
						result.getTimestamp(),
						BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT"
								+ result.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				baseHeadParam.setLoginsession(AppContents.getUserInfo()
						.getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(
						AddModuleSceneActivity.this);
				// A new module posts to the add endpoint; an existing one posts to the edit
				// endpoint, which also handles the room move.
				createResult = httpAccessor.execute(
						mModuleInfo == null ? BLApiUrls.Family.ADD_MODULE()
								: BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM(),
						mBlFamilyInfo.getFamilyId(), baseHeadParam, strBytes,
						CreateModuleResult.class);
			}
			return createResult;
		}

		@Override
		protected void onPostExecute(CreateModuleResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// On null or a non-zero error the dialog is closed and the screen stays open with its
			// inputs.
			if (result != null && result.getError() == 0) {
				createMode(result);
				// The stored family version is updated to the server's value so later requests
				// send the current version.
				mBlFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),
						mBlFamilyInfo);
				Intent intent = new Intent();
				// The home page receives the chosen room, if any, before this screen closes
				// itself.
				if (mRoomInfo != null) {
					intent.putExtra("INTENT_ROOM", mRoomInfo);
				}
				intent.setClass(AddModuleSceneActivity.this,
						HomePageActivity.class);
				startActivity(intent);
				AddModuleSceneActivity.this.back();
			}

		}
	}

	/**
	 * List adapter over mDeviceList that draws each device with its icon, name and selection mark.
	 */
	private class DeviceAdpater extends ArrayAdapter<BLModuleInfo> {

		private class ViewHolder {
			ImageView deivceIconView;
			TextView deivceNameView;
			ImageView selectView;
		}

		private BLImageLoaderUtils mBlImageLoaderUtils;

		public DeviceAdpater(Context context, List<BLModuleInfo> objects) {
			// Zero resource ids are passed because getView is overridden and inflates its own row
			// layout.
			super(context, 0, 0, objects);
			mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// The select-all icon shows chosen only for a non-empty list that is fully selected;
			// an empty list shows unchosen.
			if (mSelectDeviceList.size() != 0
					&& mSelectDeviceList.size() == mDeviceList.size()) {
				mAllSelcectButton.setBackgroundResource(R.drawable.icon_chosen);
			} else {
				mAllSelcectButton.setBackgroundResource(R.drawable.icon_unchose);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are recycled through the tag-held ViewHolder, so each bind must reset the
			// selection mark below.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = AddModuleSceneActivity.this.getLayoutInflater()
						.inflate(R.layout.device_select_item_layout, null);
				viewHolder.deivceIconView = (ImageView) convertView
						.findViewById(R.id.device_icon_view);
				viewHolder.selectView = (ImageView) convertView
						.findViewById(R.id.icon_select_view);
				viewHolder.deivceNameView = (TextView) convertView
						.findViewById(R.id.device_name_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			BLModuleInfo blModuleInfo = (BLModuleInfo) getItem(position);
			if (blModuleInfo != null) {
				viewHolder.deivceNameView.setText(blModuleInfo.getName());
				mBlImageLoaderUtils.displayImage(blModuleInfo.getIconPath(),
						viewHolder.deivceIconView, null);
			}
			if (mSelectDeviceList.contains(getItem(position))) {
				viewHolder.selectView.setBackgroundResource(R.drawable.icon_chosen);
			} else {
				viewHolder.selectView.setBackgroundResource(R.drawable.icon_unchose);
			}
			return convertView;
		}
	}

	/**
	 * Builds newModuleList in the background and swaps it into mDeviceList on the UI thread in
	 * onPostExecute.
	 */
	private class QueryDeviceTask extends AsyncTask<Void, Void, Void> {
		List<BLModuleInfo> newModuleList = new ArrayList<BLModuleInfo>();

		@Override
		protected Void doInBackground(Void... params) {
			// Without a family nothing is queried, and the list becomes empty.
			if (mBlFamilyInfo != null) {
				try {
					List<BLModuleInfo> modules = new ArrayList<BLModuleInfo>();
					BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(
							getHelper());
					// No room means every module in the family; otherwise only those in the chosen
					// room.
					if (mRoomInfo == null) {
						modules = moduleInfoDao.queryFamilyAllModuleList(mBlFamilyInfo.getFamilyId());
					} else {
						modules = moduleInfoDao.queryModuleListByFamilyId(
								mBlFamilyInfo.getFamilyId(),
								mRoomInfo.getRoomId());
					}
					// 只能查询有统计权限的设备
					boolean hasStatistics;
					BLDevProfileInfo profileInfo;
					for (int i = 0; i < modules
							.size(); i++) {
						// these module types qualify directly when the scene lists the power interface
						if ((modules.get(i)
								.getType() == 10
								|| modules.get(i)
								.getType() == 18
								|| modules.get(i)
								.getType() == 19
								|| modules.get(i)
								.getType() == 21
								|| modules
										.get(i)
										.getType() == 22
								|| modules.get(i)
								.getType() == 15
								|| modules.get(i)
								.getType() == 16
								|| modules.get(i)
								.getType() == 17)
								&& mSceneDetailInfo.getBliflist().contains(
										"pwr")) {
							newModuleList.add(modules.get(i));
							continue;
						}
						// All other modules qualify only through their device profile; those with
						// no profile or no interface list on the first suid are skipped.
						profileInfo = BLProfileTools.queryProfileInfoByDid(modules.get(i).getDid());
						if (profileInfo == null
								|| ((BLDevSuidInfo) profileInfo.getSuids().get(0)).getIntfsList() == null) {
							continue;
						}
						hasStatistics = hasStatisticsGuid(((BLDevSuidInfo) profileInfo.getSuids()
								.get(0)).getIntfsList());
						if (hasStatistics) {
							newModuleList.add(modules.get(i));
						}
					}
					// The selection is reset on every query; for a new module it stays empty, so
					// changing rooms drops earlier choices.
					mSelectDeviceList.clear();
					if (mModuleInfo != null) {
						BLModuleDevTableDao blModuleDevTableDao = new BLModuleDevTableDao(
								getHelper());
						List<BLModuleDevInfo> devInfos = blModuleDevTableDao
								.queryModuleDevList(mModuleInfo.getModuleId());
						// In edit mode the stored links are matched by devModuleId against the
						// filtered list, so a linked device outside the current scope or filter is
						// not reselected.
						for (BLModuleDevInfo blStatisticsDevTable : devInfos) {
							for (int k = 0; k < newModuleList.size(); k++) {
								if (newModuleList.get(k).getModuleId()
										.equals(blStatisticsDevTable
												.getDevModuleId())) {
									mSelectDeviceList
											.add(newModuleList.get(k));
									// Stops at the first matching module so one link adds at most
									// one entry.
									break;
								}
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Returns true on the first interface named in the scene's bliflist; e.g. interfaces
		 * ["pwr", "temp"] with "pwr" listed gives true, and an empty list gives false.
		 */
		private boolean hasStatisticsGuid(List<String> intfList) {
			for (int j = 0; j < intfList.size(); j++) {
				if (mSceneDetailInfo.getBliflist().contains(intfList.get(j))) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Replacing the contents of the shared list, not the list itself, keeps the adapter
			// bound; notifying also refreshes the select-all icon.
			mDeviceList.clear();
			mDeviceList.addAll(newModuleList);
			mDeviceAdpater.notifyDataSetChanged();
		}

	}

}
