/*
 * Lets the user add or edit one set-top-box channel button inside a remote module, then saves it
 * to the family server and the local database. onCreate reads the button, module and relation
 * objects from the intent, looks up the views, wires the listeners and fills the fields from an
 * existing button. Picking a channel in the list screen or an icon in the image library comes back
 * through onActivityResult, which fills mBlRmBrandInfo or mIconPath. Saving runs
 * EditStbChannelTask, which fetches a timestamp key and rebuilds the module's button list through
 * contentStr. It then posts the list encrypted and may report the channel number; on success it
 * stores the new family version and the button, then leaves.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.StbChannelModifyInfo;
import cn.com.fennetec.smartplus.http.data.StbChannelModifyParam;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.List;

/**
 * 机顶盒频道添加或编辑
 */
public class RMStbChannelEditActivity extends TitleActivity {

    /**
     * Request code for the image library screen. The channel list screen uses 5, and
     * onActivityResult tells the two results apart by these codes.
     */
    private static final int EDIT_ICON = 0x4;
    private RelativeLayout mIconLayout;
	private TextView mTvNameView;
	private InputTextView mTvNumView;
	private LinearLayout mChannelView;
	private BLModuleInfo mModuleInfo;
	private ModuleRelationInfo mRelationInfo;
	private ImageView mIconImage;

	private BLImageLoaderUtils mBlImageLoaderUtils;
	/**
	 * Button being edited, null when adding. contentStr creates it before the save request is
	 * built, so later steps of the task can read it.
	 */
	private BLRmButtonInfo mRmButtonInfo;
    private LinearLayout mIconContent;
    /**
     * Icon chosen in the image library, null until one is picked; when set it overrides the brand
     * icon as the button background. It is read by contentStr on the background thread of
     * EditStbChannelTask.
     */
    private volatile String mIconPath;
    /**
     * Channel picked in the list screen, supplying name, serial number, icon and channel id. If
     * the user never picks one it stays null, and the button keeps its previous background and
     * channel id.
     */
    private BLRmBrandInfo mBlRmBrandInfo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_stb_channel_edit_layout);

		setTitle(R.string.str_devices_tv_programmes);
		setBackWhiteVisible();

		mRmButtonInfo = (BLRmButtonInfo) getIntent().getSerializableExtra("INTENT_BTN");
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
		mRelationInfo = (ModuleRelationInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mIconPath = null;

		// 实例化设置图片的工具类
		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
		// findView must run first, because setListener, init and initView all use the views it
		// looks up.
		findView();
		setListener();
		init();
		initView();
	}

	private void findView() {
		mTvNameView = (TextView) findViewById(R.id.tv_name_view);
		mTvNumView = (InputTextView) findViewById(R.id.tv_num_view);
		mChannelView = (LinearLayout) findViewById(R.id.btn_channel_layout);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);

        // This runs right after onCreate sets mIconPath to null, so the icon section starts
        // hidden.
        if (mIconPath == null) {
            mIconContent.setVisibility(View.GONE);
        } else {
            mIconContent.setVisibility(View.VISIBLE);
        }
	}

	private void setListener() {
		mChannelView.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RMStbChannelEditActivity.this, RMStbChannelListActivity.class);
				intent.putExtra("INTENT_MODULE", mModuleInfo);
				intent.putExtra("INTENT_OBJECT", mRelationInfo);
				// The list screen gets the same module and relation; its pick comes back under
				// request code 5.
				RMStbChannelEditActivity.this.startActivityForResult(intent, 5);
			}
		});
		setRightButtonOnClickListener(R.string.str_common_save,
				getResources().getColor(R.color.green), new OnSingleClickListener() {

					@Override
					public void doOnClick(View v) {
						String contentName = mTvNameView.getText().toString();
						String channelNum = mTvNumView.getTextString();
						// The task starts only when both fields are non-empty, and it receives
						// them as params[0] and params[1].
						if (checkInputMsg(contentName, channelNum)) {
							new EditStbChannelTask().executeOnExecutor(
									EControlApplication.FULL_TASK_EXECUTOR, contentName,
									channelNum);
						}
					}
				});
        mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                // Update command 2, id type "2" and the module id go to the image library; the
                // chosen path comes back under EDIT_ICON.
                updateTypeBean.setUpdateCmd(2);
                if (RMStbChannelEditActivity.this.mModuleInfo != null) {
                    updateTypeBean.setId(mModuleInfo.getModuleId());// id
                }
                updateTypeBean.setIdType(String.valueOf(2));
                Intent imgIntent = new Intent(RMStbChannelEditActivity.this, ImageLibMainActivity.class);
                imgIntent.putExtra("imagelib_update_cmd", updateTypeBean);// 传递的参数
                startActivityForResult(imgIntent, EDIT_ICON);
            }
        });
	}

    /**
     * 同步电视台到服务器
     */
    private void uploadChannleInfo(String channelNum) {
        StbChannelModifyInfo ruleInfo = new StbChannelModifyInfo();
        ruleInfo.setCityid(mRelationInfo.getCityid());
        ruleInfo.setProviderid(mRelationInfo.getProviderid());
        ruleInfo.setProvinceid(mRelationInfo.getProvinceid());
        ruleInfo.setChannelid(mRmButtonInfo.getChannelId());
        ruleInfo.setSerialnum(Integer.parseInt(channelNum));
        
        StbChannelModifyParam param = new StbChannelModifyParam();
        param.setUserid(AppContents.getUserInfo().getUserId());
        param.getData().add(ruleInfo);
        
        BLHttpPostAccessor httpRequestAccessor = new BLHttpPostAccessor(this);
        httpRequestAccessor.setToastError(false);
        UserHeadParam baseHeadParam = new UserHeadParam();
        baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        
        httpRequestAccessor.execute("https://publictvir.example/publictv/user/revisechannel", baseHeadParam,
                JSON.toJSONString(param), null);
    }

	/**
	 * 添加或者更新小button
	 */
	private void createOrUpdateBtn() {
		try {
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			btnDao.createOrUpdate(mRmButtonInfo);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新小button content
	 */
	private String contentStr(String name, String extend) {
		String contentStr = null;
		try {
			if (mRmButtonInfo == null) {
				mRmButtonInfo = new BLRmButtonInfo();
			}
			if (mBlRmBrandInfo != null) {
				mRmButtonInfo.setBackgroud(mBlRmBrandInfo.getIcon());
				mRmButtonInfo.setChannelId(mBlRmBrandInfo.getChannelid());
			}
			mRmButtonInfo.setName(name);
			mRmButtonInfo.setExtend(extend);
            if (mIconPath != null) {
                mRmButtonInfo.setBackgroud(mIconPath);
            }
			mRmButtonInfo.setModuleId(mModuleInfo.getModuleId());

			BLRmButtonInfoDao rmbuttonDao = new BLRmButtonInfoDao(getHelper());
			List<BLRmButtonInfo> list = rmbuttonDao.queryBtnlistExBtn(mModuleInfo.getModuleId(),
					mRmButtonInfo.getButtonId());
			list.add(mRmButtonInfo);
			contentStr = JSON.toJSONString(list);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return contentStr;
	}

	private void init() {
		// Limits the field to five characters and digits only.
		mTvNumView.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
		mTvNumView.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void initView() {
		if (mRmButtonInfo != null) {
			mTvNameView.setText(mRmButtonInfo.getName());
			// extend holds the channel number as text, since contentStr stores channelNum there.
			mTvNumView.setText(mRmButtonInfo.getExtend());
		}
        if (mIconPath != null) {
            mBlImageLoaderUtils
                    .displayImage(mIconPath, mIconImage, null);
        }
	}

	private boolean checkInputMsg(String custName, String channelNum) {
		if (TextUtils.isEmpty(custName)) {
			BLCommonUtils.toastShow(RMStbChannelEditActivity.this, R.string.str_devices_enter_tv_programme);
			return false;
		} else if (TextUtils.isEmpty(channelNum)) {
			BLCommonUtils.toastShow(RMStbChannelEditActivity.this, R.string.str_devices_enter_tv_station);
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5 && resultCode == RESULT_OK) {
			// A serial number of -1 means the channel has none, so the number field keeps whatever
			// it held.
			mBlRmBrandInfo = (BLRmBrandInfo) data.getSerializableExtra("INTENT_OBJECT");
			mTvNameView.setText(mBlRmBrandInfo.getName());
			if (mBlRmBrandInfo.getSerialnum() != -1) {
				mTvNumView.setText(String.valueOf(mBlRmBrandInfo.getSerialnum()));
			}
		}
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            // If no "INTENT_PHONE" extra is returned, the earlier path is kept.
            mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data
                    .getStringExtra("INTENT_PHONE");
            if (mIconPath != null) {
                mBlImageLoaderUtils.displayImage(mIconPath, mIconImage,
                        null);
            }
        }
	}

	/**
	 * Runs the save off the main thread. Its params are the name and the channel number, and its
	 * result is null when the timestamp call fails.
	 */
	private class EditStbChannelTask extends AsyncTask<String, Void, FamilyEditResult> {

		private BLProgressDialog progressDialog;

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(RMStbChannelEditActivity.this, null);
			progressDialog.show();
		};

		protected FamilyEditResult doInBackground(String... params) {
			String contentName = params[0];
			String channelNum = params[1];

			FamilyEditResult familyEditResult = null;

			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
					.getTimestamp(RMStbChannelEditActivity.this);

			// The request is built only when the timestamp call succeeds with error 0. Otherwise
			// null is returned, onPostExecute only dismisses the dialog, and the user stays on the
			// screen.
			if (timestampResult != null && timestampResult.getError() == 0) {
				CreateModuleParam moduleParam = new CreateModuleParam();
				moduleParam.setUserid(AppContents.getUserInfo().getUserId());
				// The version is read from the cached family info, and onPostExecute replaces it
				// with the version in the response.
				moduleParam.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());

				ModuleInfo moduleInfo = new ModuleInfo();
				moduleInfo.setModuleid(mModuleInfo.getModuleId());
				moduleInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
				moduleInfo.setModuletype(mModuleInfo.getType());
				moduleInfo.setName(mModuleInfo.getName());
				moduleInfo.setIcon(mModuleInfo.getIconPath());
				moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
				moduleInfo.setRoomid(mModuleInfo.getRoomId());
				// The relation goes into the module's extend as JSON, or null when the intent did
				// not carry one.
				moduleInfo.setExtend(mRelationInfo == null ? null : JSON
						.toJSONString(mRelationInfo));

				ModuleInfo.ModuleContent moduleDev = new ModuleInfo.ModuleContent();
				moduleDev.setDid(mModuleInfo.getDid());
				moduleDev.setContent(contentStr(contentName, channelNum));
				moduleInfo.getModuledev().add(moduleDev);

				moduleParam.setModuleinfo(moduleInfo);
				String plainText = JSON.toJSONString(moduleParam);
				// The JSON body is encrypted with the key from the timestamp result. The header
				// carries that timestamp and an MD5 of the plaintext, a fixed string, the
				// timestamp and the user id, so the signature covers the same text that was
				// encrypted.
				byte[] cipherText = BLEncryptUtils.aesNoPadding(timestampResult.getKey(),
						plainText);

				String sign = plainText + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp()
						+ AppContents.getUserInfo().getUserId();

				UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(sign));
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser httpRequestAccessor = new FamilyHttpPostAccesser(
						RMStbChannelEditActivity.this);
				familyEditResult = httpRequestAccessor.execute(BLApiUrls.Family.EDIT_MODULE(),
						HomePageActivity.mBlFamilyInfo.getFamilyId(), baseHeadParam, cipherText,
						FamilyEditResult.class);

				// The channel number is reported only when the button has a positive channel id,
				// set from a picked channel or kept from before, and the module edit succeeded.
				if (mRmButtonInfo.getChannelId() > 0 && familyEditResult != null && familyEditResult.getError() == 0) {
					uploadChannleInfo(channelNum);
				}
			}
			return familyEditResult;
		}

		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// On success the new version and family info are saved locally, then the button row is
			// written and the screen closes. On any failure the dialog closes and the entered
			// values stay for another try.
			if (result != null && result.getError() == 0) {
				HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), HomePageActivity.mBlFamilyInfo);

				createOrUpdateBtn();
				back();
			}
		};
	}
}
