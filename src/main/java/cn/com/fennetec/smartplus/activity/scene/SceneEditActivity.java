/*
 * Lets the user create a new scene or edit an existing one. A scene has a name, an icon and an
 * ordered list of device commands, each with a delay. The commands live in mCmdDevList, which is
 * loaded from the local database when an existing module is passed in and shown through
 * SceneCmdAdapter. The list changes when the device-picker activity returns a result, keyed by
 * request code. An icon from the camera, the gallery or the image library always goes through
 * CropActivity, then is shrunk, made circular and cached to a file. Saving runs SaveContentTask,
 * which uploads any new icon, sends the encrypted module to the add or edit endpoint, then stores
 * the module and its commands locally.
 */
package cn.com.fennetec.smartplus.activity.scene;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CropActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostFileAccessor;
import cn.com.fennetec.smartplus.http.data.AddPicResult;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.FilePostParam;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.http.data.UserIdParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLSceneDelayWheelViewAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SceneEditActivity extends TitleActivity
{
	/**
	 * Equals the value of Activity.RESULT_CANCELED (0), so onActivityResult uses it to ignore any
	 * cancelled child activity.
	 */
	private static final int NONE = 0;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on these distinct
	 * values 1 to 8.
	 */
	private static final int PHOTOHRAPH = 1;// 拍照
	private static final int PHOTOZOOM = 2; // 缩放
	private static final int PHOTO_CODE = 3;// 结果
	private static final int EDIT_NAME = 4; // 编辑名字
	private static final int EDIT_COMMAND = 5; // 编辑指令
	private static final int ADD_COMMAND = 6; // 添加指令
	/**
	 * Unlike ADD_COMMAND, which appends, this inserts the returned command at the chosen row
	 * index.
	 */
	private static final int INSERT_COMMAND = 7; // 添加指令
	private static final int EDIT_ICON = 8; // 编辑图标

	private BLFamilyInfo mFamilyInfo;
	private LinearLayout mIconLayout;
	private RelativeLayout mNameLayout;
	private ListView mCmdListView;
	private Button mAddCommandBtn; // 添加指令

	private ImageView mSceneIconView;
	private TextView mSceneNameView;
	/**
	 * Set only after a crop result arrives; a non-empty value tells the save task it must upload
	 * this file before saving.
	 */
	private String mNewIconPath;
	/**
	 * Initial scene name, used only when no existing module was passed in.
	 */
	private String mName;

	/**
	 * The adapter is built over this same list object, so any change here plus
	 * notifyDataSetChanged updates the screen; list order is the order sent to the server and
	 * stored.
	 */
	private List<BLModuleDevInfo> mCmdDevList = new ArrayList<BLModuleDevInfo>();

	private SceneCmdAdapter mSceneCmdAdapter;
	/**
	 * Null means a new scene; non-null selects the edit endpoint, keeps the module id and replaces
	 * its stored commands on save.
	 */
	private BLModuleInfo mModuleInfo;

	/**
	 * Decides where saving leads: to the home page, or back to the caller with a result.
	 */
	private boolean mFromAddMore;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_scene_layout);
		setTitle(R.string.str_add_scene_custom_scene);
		setBackWhiteVisible();
		// Read from a static field; it must be set before saving, because the task reads the
		// family id and version from it.
		mFamilyInfo = HomePageActivity.mBlFamilyInfo;
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		mName = getIntent().getStringExtra("INTENT_NAME");
		mFromAddMore = getIntent().getBooleanExtra("INTENT_ACTION", false);
		// Order matters: views must exist before listeners, initData fills the list before
		// initView builds the adapter, and refreshView then sets visibility from the loaded list.
		findView();
		setListener();
		initData();
		initView();
		refreshView();
	}

	/**
	 * 查找控件
	 */
	private void findView()
	{
		mIconLayout = (LinearLayout) findViewById(R.id.icon_layout);
		mNameLayout = (RelativeLayout) findViewById(R.id.name_layout);
		mSceneIconView = (ImageView) findViewById(R.id.scene_icon_view);
		mSceneNameView = (TextView) findViewById(R.id.scene_name_view);
		mCmdListView = (ListView) findViewById(R.id.dev_listview);
		mAddCommandBtn = (Button) findViewById(R.id.btn_add_command);
	}

	/**
	 * 设置监听事件
	 */
	private void setListener()
	{
		mIconLayout.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void doOnClick(View v)
			{
				selectIcon();
			}
		});

		mNameLayout.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void doOnClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("INTENT_NAME", mSceneNameView.getText().toString());
				intent.setClass(SceneEditActivity.this, SceneNameEditActivity.class);
				startActivityForResult(intent, EDIT_NAME);
			}
		});

		mAddCommandBtn.setOnClickListener(new OnSingleClickListener()
		{

			@Override
			public void doOnClick(View v)
			{
				addCammendActivity(ADD_COMMAND, 0);
			}
		});

		// The title bar's right button triggers validation and saving.
		setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color),
				new OnSingleClickListener()
				{
					@Override
					public void doOnClick(View v)
					{
						saveSceneContent();
					}
				});
	}

	/**
	 * 打开指令的列表活动
	 * 
	 * @param requestCode
	 */
	private void addCammendActivity(int requestCode, int i)
	{
		Intent intent = new Intent();
		intent.setClass(SceneEditActivity.this, SceneSelectDevListActivity.class);
		// The index goes to the picker; editCmd reads INTENT_INDEX back from the returned intent
		// to know which row to edit or insert at.
		intent.putExtra("INTENT_INDEX", i);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 初始化界面
	 */
	private void initView()
	{
		mSceneNameView.setTextColor(getResources().getColor(R.color.bl_black_color));
		mSceneCmdAdapter = new SceneCmdAdapter(SceneEditActivity.this, mCmdDevList);
		// Footer add button stays reachable below a non-empty list, while the standalone button is
		// shown only when the list is empty.
		View footerView = getLayoutInflater().inflate(R.layout.scene_cmd_list_footer_layout, null);
		mCmdListView.addFooterView(footerView);
		mCmdListView.setAdapter(mSceneCmdAdapter);

		if (mModuleInfo != null)
		{
			mSceneNameView.setText(mModuleInfo.getName());
		}
		else
		{
			mSceneNameView.setText(mName);
		}
		footerView.findViewById(R.id.btn_add_command).setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void doOnClick(View v)
			{
				addCammendActivity(ADD_COMMAND, 0);
			}
		});

		if (mModuleInfo != null && !TextUtils.isEmpty(mModuleInfo.getIconPath()))
		{
			BLImageLoaderUtils.getInstence(this).displayImage(
					mModuleInfo.getIconPath(), mSceneIconView, null);
		}
	}

	/**
	 * 刷新界面
	 */
	private void refreshView()
	{
		// Also runs after every adapter change, so deleting the last command hides the list and
		// brings back the standalone add button.
		if (mCmdDevList.isEmpty())
		{
			mAddCommandBtn.setVisibility(View.VISIBLE);
			mCmdListView.setVisibility(View.GONE);
		}
		else
		{
			mAddCommandBtn.setVisibility(View.GONE);
			mCmdListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 选择图标对话框
	 */
	private void selectIcon()
	{
		String[] items =
		{ getString(R.string.str_common_take_photo), getString(R.string.str_common_choose_from_photos)
				, getString(R.string.str_common_choose_from_imagelib) };

		BLListAlert.showAlert(SceneEditActivity.this, null, items, new BLListAlert.OnItemClickLister()
		{
			@Override
			public void onClick(int whichButton)
			{
				// Indices match the items array: 0 camera, 1 gallery, 2 image library.
				switch (whichButton)
				{
					case 0:
						initCamera();
						break;
					case 1:
						startToImage();
						break;
					case 2:
						startToImageLib();
					default:
						break;
				}
			}
		});
	}

	/**
	 * 初始化相机
	 */
	private void initCamera()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// The camera writes the full image to this fixed cache file; onActivityResult rebuilds the
		// same path to crop it.
		Uri uri = Uri.fromFile(new File(BLStorageUtils.CACHE_PATH, "temp.png"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, PHOTOHRAPH);
	}

	/**
	 * 打开系统图片库
	 */
	private void startToImage()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PHOTOZOOM);

	}

	/**
	 * 图片库
	 */
	private void startToImageLib()
	{
		UpdateTypeBean vUpdateTypeBean = new UpdateTypeBean();
		vUpdateTypeBean.setUpdateCmd(1);
		// The module id is set only when editing an existing scene.
		if (mModuleInfo != null)
		{
			vUpdateTypeBean.setId(mModuleInfo.getModuleId());
		}
		vUpdateTypeBean.setIdType(String.valueOf(1));
		vUpdateTypeBean.setOrther(String.valueOf(10));
		Intent vIntent = new Intent(this, ImageLibMainActivity.class);
		vIntent.putExtra("imagelib_update_cmd", vUpdateTypeBean);
		startActivityForResult(vIntent, EDIT_ICON);
	}

	/**
	 * 根据请求码编辑、插入或添加指令
	 */
	private void editCmd(int requestCode, Intent data)
	{
		// Command picked in the device-picker activity; a null object leaves the list untouched.
		BLModuleDevInfo moduleDevInfo = (BLModuleDevInfo) data.getSerializableExtra("INTENT_OBJECT");

		// Defaults to 0 when the result intent carries no index.
		int index = data.getIntExtra("INTENT_INDEX", 0);

		if (moduleDevInfo != null)
		{
			// Editing replaces the row but keeps its old delay: the old extend JSON is parsed and
			// its delay copied into the new command's JSON, e.g. an old 5000 ms delay survives the
			// swap.
			if (requestCode == EDIT_COMMAND)
			{
				BLCutomSceneCmdItemInfo cmdItemTempInfo = JSON.parseObject(mCmdDevList.get(index).getExtend(),
						BLCutomSceneCmdItemInfo.class);
				if (cmdItemTempInfo != null)
				{
					int delayTemp = cmdItemTempInfo.getDelay();
					BLCutomSceneCmdItemInfo cmdItemInfo = JSON.parseObject(moduleDevInfo.getExtend(),
							BLCutomSceneCmdItemInfo.class);

					cmdItemInfo.setDelay(delayTemp);
					moduleDevInfo.setExtend(JSON.toJSONString(cmdItemInfo));
				}
				mCmdDevList.set(index, moduleDevInfo);
			}
			else if (requestCode == INSERT_COMMAND)
			{
				// Inserting at index 2 into a 4-item list pushes the old rows 2 and 3 down to 3
				// and 4.
				mCmdDevList.add(index, moduleDevInfo);
			}
			else
			{
				// ADD_COMMAND appends to the end.
				mCmdDevList.add(moduleDevInfo);
			}

			// The adapter's override also calls refreshView, so the buttons and list visibility
			// follow the change.
			mSceneCmdAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any cancelled child activity is ignored, whatever its request code.
		if (resultCode == NONE)
		{
			return;
		}

		// Command results are fully handled here and return early.
		if (requestCode == ADD_COMMAND || requestCode == INSERT_COMMAND || requestCode == EDIT_COMMAND)
		{
			editCmd(requestCode, data);
			return;
		}
		else if (requestCode == EDIT_NAME)
		{

			mSceneNameView.setText(data.getStringExtra("INTENT_NAME"));
			return;
		}
		else if (requestCode == PHOTOHRAPH)
		{
			// The camera result needs no data because the image was written to EXTRA_OUTPUT, so
			// cropping starts from the fixed temp path before the null check below.
			startPhotoZoom(null, BLStorageUtils.CACHE_PATH + File.separator + "temp" + ".png");// 裁剪图片
		}

		// The remaining branches all read from data.
		if (data == null)
		{
			return;
		}
		else if (requestCode == PHOTOZOOM)
		{
			// The gallery returns a content URI, so it is passed as the URI with no path.
			startPhotoZoom(data.getData(), null);
		}
		else if (requestCode == EDIT_ICON && resultCode == RESULT_OK)
		{
			// The image library returns a file path in the INTENT_PHONE extra.
			startPhotoZoom(null, data.getStringExtra("INTENT_PHONE"));
		}
		else if (requestCode == PHOTO_CODE && resultCode == RESULT_OK)
		{
			// The crop result's "data" extra is a file path. The bitmap is resized to 300x300,
			// made circular, shown, then saved under a millisecond-based name so each crop gets a
			// new file.
			Bitmap bitmap = BLBitmapUtils.getBitmapFromFile(new File(data.getStringExtra("data")));
			bitmap = BLBitmapUtils.changBitmapSize(bitmap, 300, 300);
			bitmap = BLBitmapUtils.toImageCircle(bitmap);
			mSceneIconView.setImageDrawable(new BitmapDrawable(bitmap));
			String path = System.currentTimeMillis() + ".png";
			BLFileUtils.saveBitmapToFile(bitmap, BLStorageUtils.CACHE_PATH, path);
			mNewIconPath = BLStorageUtils.CACHE_PATH + File.separator + path;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri, String path)
	{
		// Every caller here passes exactly one of uri or path as non-null; the cropped result
		// comes back under PHOTO_CODE.
		Intent intent = new Intent();
		intent.putExtra("INTENT_CROP_X", 160);
		intent.putExtra("INTENT_CROP_Y", 160);
		intent.putExtra("INTENT_IMAGE_URI", uri);
		intent.putExtra("INTENT_IMAGE_PATH", path);
		intent.setClass(SceneEditActivity.this, CropActivity.class);

		startActivityForResult(intent, PHOTO_CODE);
	}

	/**
	 * 保存修改的信息
	 */
	private void saveSceneContent()
	{
		// Validation runs on the UI thread before any network work: an empty name or an empty
		// command list shows a toast and stops.
		String name = mSceneNameView.getText().toString();

		if (TextUtils.isEmpty(name))
		{
			BLCommonUtils.toastShow(SceneEditActivity.this, R.string.str_settings_enter_place_name);
			return;
		}

		if (mCmdDevList.isEmpty())
		{
			BLCommonUtils.toastShow(this, R.string.str_home_scene_choose_devices);
			return;
		}

		SaveContentTask task = new SaveContentTask();

		// The name is handed over as params[0] for doInBackground.
		task.execute(name);
	}

	/**
	 * Runs the upload and server request off the UI thread; doInBackground returns null on any
	 * failure, and onPostExecute acts only on a result with error 0. cloudModuleInfo is filled in
	 * the background and read afterwards in onPostExecute.
	 */
	private class SaveContentTask extends AsyncTask<String, Void, CreateModuleResult>
	{
		private BLProgressDialog progressDialog;
		private ModuleInfo cloudModuleInfo;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog covers the whole save and is dismissed in onPostExecute.
			progressDialog = BLProgressDialog.createDialog(SceneEditActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected CreateModuleResult doInBackground(String... params)
		{
			CreateModuleResult result = null;
			String iconPath = null;
			// 上传图标
			if (!TextUtils.isEmpty(mNewIconPath))
			{
				// A failed icon upload aborts the save with a null result, so nothing is sent or
				// stored.
				iconPath = postPic();
				if (iconPath == null)
				{
					return result;
				}
			}
			else
			{
				// With no new icon, an edited scene keeps its existing icon path; a new scene
				// sends a null icon.
				if (mModuleInfo != null)
				{
					iconPath = mModuleInfo.getIconPath();
				}
			}

			// The timestamp result supplies the encryption key and the timestamp for the header;
			// if it fails, result stays null.
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(SceneEditActivity.this);

			if (timestampResult != null && timestampResult.getError() == 0)
			{
				String moduleNameString = params[0];
				CreateModuleParam createModuleParam = new CreateModuleParam();
				createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
				createModuleParam.setVersion(mFamilyInfo.getVersion());
				cloudModuleInfo = new ModuleInfo();
				if (mModuleInfo != null)
				{
					// Only edits carry a module id; a new module gets its id from the server
					// result.
					cloudModuleInfo.setModuleid(mModuleInfo.getModuleId());
				}
				cloudModuleInfo.setFamilyid(mFamilyInfo.getFamilyId());
				cloudModuleInfo.setModuletype(5);
				cloudModuleInfo.setName(moduleNameString);
				cloudModuleInfo.setIcon(iconPath);
				cloudModuleInfo.setFlag(2);

				// Each command's device ids and extend JSON are copied in list order.
				for (BLModuleDevInfo moduleDevInfo : mCmdDevList)
				{
					ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
					moduleContent.setDid(moduleDevInfo.getDid());
					moduleContent.setSdid(moduleDevInfo.getSdid());
					moduleContent.setContent(moduleDevInfo.getExtend());

					cloudModuleInfo.getModuledev().add(moduleContent);
				}

				createModuleParam.setModuleinfo(cloudModuleInfo);
				String json = JSON.toJSONString(createModuleParam);
				// The JSON body is AES-encrypted with the timestamp key, and the header carries
				// the timestamp plus an MD5 signature over the JSON, a fixed string, the timestamp
				// and the user id.
				byte[] doSync = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);

				UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setFamilyid(mFamilyInfo.getFamilyId());

				// 请求服务器
				FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(SceneEditActivity.this);
				// New scenes go to the add endpoint and existing ones to the edit endpoint.
				result = httpAccessor.execute(
						mModuleInfo == null ? BLApiUrls.Family.ADD_MODULE() : BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM(),
						mFamilyInfo.getFamilyId(), baseHeadParam, doSync, CreateModuleResult.class);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CreateModuleResult result)
		{
			super.onPostExecute(result);

			// On success, the server's new family version is stored before the module is saved
			// locally.
			if (result != null && result.getError() == 0)
			{
				mFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
				BLModuleInfo moduleInfo = saveModuleInfoToDB(result, cloudModuleInfo);

				// From the add-more flow, the home page opens on page 2; otherwise the saved
				// module goes back to the caller with RESULT_OK.
				if (mFromAddMore)
				{
					Intent intent = new Intent();
					intent.putExtra("INTENT_PAGE_ID", 2);
					intent.setClass(SceneEditActivity.this, HomePageActivity.class);
					startActivity(intent);
				}
				else
				{

					Intent intent = new Intent();
					intent.putExtra("INTENT_MODULE", moduleInfo);
					setResult(RESULT_OK, intent);
				}

				back();
			}

			// Skips dismissing the dialog once the activity is finishing; on failure the dialog is
			// dismissed and the user stays on the screen.
			if (!isFinishing())
			{
				progressDialog.dismiss();
			}
		}

		/**
		 * 保存组件信息到数据库
		 * 
		 * @param result
		 */
		private BLModuleInfo saveModuleInfoToDB(CreateModuleResult result, ModuleInfo cloudModuleInfo)
		{
			// Builds the local record from the values sent to the server, taking the id from the
			// existing module or from the server result. Returns null if a database step throws.
			BLModuleInfo moduleInfo = null;
			try
			{
				// 保存组件数据
				moduleInfo = new BLModuleInfo();
				moduleInfo.setModuleId(mModuleInfo != null ? mModuleInfo.getModuleId() : result.getModuleid());
				moduleInfo.setFamilyId(mFamilyInfo.getFamilyId());
				moduleInfo.setName(cloudModuleInfo.getName());
				moduleInfo.setType(cloudModuleInfo.getModuletype());
				moduleInfo.setIconPath(cloudModuleInfo.getIcon());
				BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
				blModuleInfoDao.createOrUpdate(moduleInfo);

				// 保存设备组件列表
				BLModuleDevTableDao dao = new BLModuleDevTableDao(getHelper());
				// When editing, old command rows are deleted first so reinserting the list does
				// not duplicate them.
				if (mModuleInfo != null)
				{
					dao.deleteByModuleId(mModuleInfo.getModuleId());
				}

				// Each command is stamped with the final module id before insertion.
				for (BLModuleDevInfo moduleDevInfo : mCmdDevList)
				{
					moduleDevInfo.setModuleId(moduleInfo.getModuleId());
				}

				dao.insertData(mCmdDevList);

			}
			catch (SQLException e)
			{
				e.printStackTrace();
				// On failure the null module is still put into the caller's result intent.
				moduleInfo = null;
			}
			return moduleInfo;
		}

		/**
		 * 上传图片
		 * 
		 * @return
		 */
		private String postPic()
		{
			// Fetches its own timestamp and key, encrypts only the user-id JSON, and attaches the
			// icon file. Returns the server's picture path, or null on any failure.
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(SceneEditActivity.this);

			if (timestampResult != null && timestampResult.getError() == 0)
			{
				UserIdParam userIdParam = new UserIdParam();
				userIdParam.setUserid(AppContents.getUserInfo().getUserId());

				String json = JSON.toJSONString(userIdParam);
				byte[] doSync = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);

				UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
				FilePostParam fileParam = new FilePostParam();
				fileParam.setText(doSync);
				fileParam.setPicdata(new File(mNewIconPath));

				BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(SceneEditActivity.this);
				AddPicResult resultTemp = httpAccessor.execute(BLApiUrls.Family.ADD_PIC(), baseHeadParam,
						fileParam, AddPicResult.class);

				if (resultTemp != null && resultTemp.getError() == 0)
				{
					return resultTemp.getPicpath();
				}
			}
			return null;
		}
	}

	// 获取已经保存的数据
	private void initData()
	{
		// Only editing loads stored commands; clear plus addAll keeps the same list object the
		// adapter will wrap. Any exception is ignored, leaving the list empty.
		try
		{
			if (mModuleInfo != null)
			{
				BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(getHelper());
				List<BLModuleDevInfo> moduleList = moduleDevTableDao.queryModuleDevList(mModuleInfo
						.getModuleId());
				mCmdDevList.clear();
				mCmdDevList.addAll(moduleList);
			}
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Resource id 0 is passed because getView inflates its own row layout.
	 */
	private class SceneCmdAdapter extends ArrayAdapter<BLModuleDevInfo>
	{

		public SceneCmdAdapter(Context context, List<BLModuleDevInfo> objects)
		{
			super(context, 0, 0, objects);
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Every data change also toggles the list and the standalone add button.
			super.notifyDataSetChanged();
			refreshView();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder = null;

			// A recycled row reuses its cached ViewHolder instead of looking up the views again.
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.scene_cmd_list_item_layout, null);
				viewHolder.topView = (ImageView) convertView.findViewById(R.id.top_point_view);
				viewHolder.delayBtn = (Button) convertView.findViewById(R.id.delay_btn);
				viewHolder.cmdNameView = (TextView) convertView.findViewById(R.id.cmd_name_view);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			BLModuleDevInfo moduleDevInfo = getItem(position);
			// The command's name and delay are stored as JSON in its extend field; a null parse
			// result leaves the name and delay text unset.
			final BLCutomSceneCmdItemInfo cmdItemInfo = JSON.parseObject(moduleDevInfo.getExtend(),
					BLCutomSceneCmdItemInfo.class);

			// The top marker appears only on the first row; the delay button shows on every row.
			if (position == 0)
			{
				viewHolder.topView.setVisibility(View.VISIBLE);
				viewHolder.delayBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.topView.setVisibility(View.GONE);
				viewHolder.delayBtn.setVisibility(View.VISIBLE);
			}

			if (cmdItemInfo != null)
			{
				viewHolder.cmdNameView.setText(cmdItemInfo.getName());

				// Delay is in milliseconds. From 60000 upward it shows whole minutes by integer
				// division (90000 gives "1m"); below that it shows seconds as a float (1500 gives
				// "1.5s", 0 gives "0.0s").
				if (cmdItemInfo.getDelay() > 59999)
				{
					viewHolder.delayBtn.setText(String.valueOf(cmdItemInfo.getDelay() / 60000) + "m");
				}
				else
				{
					viewHolder.delayBtn.setText(String.valueOf(cmdItemInfo.getDelay() / 1000f) + "s");
				}
			}

			// Listeners are reset on each bind because a recycled row may still hold another
			// position.
			viewHolder.delayBtn.setOnClickListener(new OnSingleClickListener()
			{
				@Override
				public void doOnClick(View v)
				{
					selectDelayTimerAlert(getItem(position), cmdItemInfo);
				}
			});

			viewHolder.cmdNameView.setOnClickListener(new OnSingleClickListener()
			{

				@Override
				public void doOnClick(View v)
				{
					cmdEditAlert(position);
				}
			});

			return convertView;
		}

		/**
		 * @param position
		 */
		private void cmdEditAlert(final int position)
		{
			// Menu choices: 0 inserts a new command at this row, 1 replaces it, 2 deletes it and
			// refreshes.
			BLListAlert.showAlert(SceneEditActivity.this, null, getResources().getStringArray(
					R.array.scene_more_action_array), new BLListAlert.OnItemClickLister()
			{

				@Override
				public void onClick(int whichButton)
				{
					switch (whichButton)
					{
						case 0:
							addCammendActivity(INSERT_COMMAND, position);
							break;
						case 1:
							addCammendActivity(EDIT_COMMAND, position);
							break;
						case 2:
							mCmdDevList.remove(position);
							mSceneCmdAdapter.notifyDataSetChanged();
							break;
						default:
							break;
					}
				}
			});

		}

		/**
		 * @param moduleDevInfo
		 * @param cmdItemInfo
		 */
		private void selectDelayTimerAlert(final BLModuleDevInfo moduleDevInfo, final BLCutomSceneCmdItemInfo cmdItemInfo)
		{

			// Without parsed command info there is no current delay to edit, so no dialog opens.
			if (cmdItemInfo != null)
			{
				BLSceneDelayWheelViewAlert.showAlert(SceneEditActivity.this, cmdItemInfo.getDelay(),
						new BLSceneDelayWheelViewAlert.OnValueSelectListener()
						{
							@Override
							public void onSelect(int delayTime)
							{
								// The chosen delay is written back into the row's extend JSON;
								// this is the value EDIT_COMMAND later keeps.
								cmdItemInfo.setDelay(delayTime);
								moduleDevInfo.setExtend(JSON.toJSONString(cmdItemInfo));
								mSceneCmdAdapter.notifyDataSetChanged();
							}
						});
			}
		}

		/**
		 * Caches a row's child views, stored as the row view's tag.
		 */
		private class ViewHolder
		{
			ImageView topView;
			Button delayBtn;
			TextView cmdNameView;
		}
	}
}
