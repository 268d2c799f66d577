/*
 * Lets the user name a custom remote-control button and choose its icon, then saves the button to
 * the server and to the local database. onCreate reads the button, module and IR code from the
 * intent, and GetIconListTask fills a grid of server icons through pull-to-refresh at offset 0 and
 * through load-more. mIconPath can be set by a tap in the grid or by the image library activity's
 * result, and the save path reads it. Saving runs SaveBtnCodeTask, which builds the module's
 * button list through contentStr and posts it encrypted. Only when the server accepts does it
 * store the new family version, write the button locally and close the page.
 */
package cn.com.fennetec.smartplus.activity.rm;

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
import android.widget.RelativeLayout;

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
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.GetFamilyIconListParam;
import cn.com.fennetec.smartplus.http.data.GetFamilyIconListResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;
import cn.com.fennetec.smartplus.pull.loadmore.LoadMoreContainer;
import cn.com.fennetec.smartplus.pull.loadmore.LoadMoreGridViewContainer;
import cn.com.fennetec.smartplus.pull.loadmore.LoadMoreGridViewWithHeaderAndFooter;
import cn.com.fennetec.smartplus.pull.loadmore.LoadMoreHandler;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RmCustomBtnEditActivity extends TitleActivity {

    private PtrClassicFrameLayout mBLPullToRefreshView;
    private LoadMoreGridViewContainer mLoadMoreListView;
    private LoadMoreGridViewWithHeaderAndFooter mFamilyListView;
    /**
     * Page size for the icon list; the load-more offset is computed as mCurrentIndex + STEP,
     * so with STEP 20 and a last page at index 0 the next request asks for index 20.
     */
    private final int STEP = 20;
    /**
     * Offset of the most recently loaded page, set only when a GetIconListTask succeeds; a failed
     * load-more leaves it unchanged, so the next attempt asks for the same offset again.
     */
    private int mCurrentIndex;
    /**
     * Backing list handed to PicAdapter, which shows this same list; it is changed in place and
     * the adapter notified, so the field must not be reassigned to a new list.
     */
    private List<String> mPicList = new ArrayList<String>();
    private PicAdapter mPicAdapter;
    /**
     * Drives only the highlight in the grid, while mIconPath is what gets saved; it is seeded from
     * an existing button's background, so that icon is highlighted once it appears in the grid.
     */
    private String mSelectIconPath;
    private InputTextView mBtnNameView;
    /**
     * Null when a new button is being created; contentStr then creates it, and after a save it
     * holds the object written to the local database.
     */
    private BLRmButtonInfo mRmButtonInfo;

    private BLImageLoaderUtils mBlImageLoaderUtils;

    private RelativeLayout mIconLayout;
    /**
     * Written by onActivityResult and the icon grid and read by the save path; the save button refuses to proceed
     * while this is empty.
     */
    private volatile String mIconPath;
    private LinearLayout mIconContent;
    private ImageView mIconImage;

    private final static int EDIT_ICON = 4;
    /**
     * initView, contentStr and SaveBtnCodeTask dereference this without a null check, so the
     * launching intent must supply it.
     */
    private BLModuleInfo mModuleInfo;
    /**
     * Attached only when a new button is created in contentStr; editing an existing button keeps
     * its current code list.
     */
    private String mIrCodeStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_custom_btn_edit_layout);
        setBackWhiteVisible();

        mRmButtonInfo = (BLRmButtonInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mIrCodeStr = getIntent().getStringExtra("INTENT_CODE");

        // An existing button starts with its saved background, so the save check passes without
        // choosing a new icon.
        if (mRmButtonInfo != null) {
            mIconPath = mRmButtonInfo.getBackgroud();
        } else {
            mIconPath = null;
        }

        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

        // findView must run before setListener and initView because both use its views, and it
        // reads mIconPath, which therefore has to be set above first.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mBtnNameView = (InputTextView) findViewById(R.id.btn_name_view);
        mBLPullToRefreshView = (PtrClassicFrameLayout) findViewById(R.id.load_more_list_view_ptr_frame);
        mLoadMoreListView = (LoadMoreGridViewContainer) findViewById(R.id.load_more_list_view_container);
        mFamilyListView = (LoadMoreGridViewWithHeaderAndFooter) findViewById(R.id.icon_list_view);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);

        // The preview container is made visible here only when the button already has an icon at
        // start-up.
        if (mIconPath != null) {
            mIconContent.setVisibility(View.VISIBLE);
        }
    }

    private void setListener() {
        mBLPullToRefreshView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull-down refresh is allowed only when the icon grid is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mFamilyListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always reloads from offset 0, which makes the success handler clear
                // the list before adding the page.
                new GetIconListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, 0);
            }
        });

        mLoadMoreListView.useDefaultFooter();
        mLoadMoreListView.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // mCurrentIndex holds the offset last loaded, not a page number, so the next
                // offset is that plus one page.
                new GetIconListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mCurrentIndex + STEP);
            }
        });

        mFamilyListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on positions past the end of the icon list are ignored.
                if (position < mPicList.size()) {
                    mSelectIconPath = mPicList.get(position);
                    // A grid tap replaces any icon chosen in the image library, and the adapter
                    // redraw moves the highlight to the new item.
                    mIconPath = mSelectIconPath;
                    mPicAdapter.notifyDataSetChanged();
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View arg0) {
                        String btnName = mBtnNameView.getTextString();
                        // The name is checked before the icon, so only one toast shows even when
                        // both are missing.
                        if (TextUtils.isEmpty(btnName)) {
                            BLCommonUtils.toastShow(RmCustomBtnEditActivity.this, R.string.str_devices_button_enter_name);
                        } else if (TextUtils.isEmpty(mIconPath)) {
                            BLCommonUtils.toastShow(RmCustomBtnEditActivity.this, R.string.str_devices_choose_button_icon);
                        } else {
                            new SaveBtnCodeTask().execute(btnName);
                        }
                    }
                });

        mIconLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                // The module id is set only when mModuleInfo is present; the image library returns
                // its chosen path to onActivityResult under request code EDIT_ICON.
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(2);
                if (mModuleInfo != null) {
                    updateTypeBean.setId(mModuleInfo.getModuleId());
                }

                updateTypeBean.setIdType(String.valueOf(2));

                Intent intent = new Intent(RmCustomBtnEditActivity.this,
                        ImageLibMainActivity.class);

                intent.putExtra("imagelib_update_cmd", updateTypeBean);

                startActivityForResult(intent, EDIT_ICON);
            }
        });

    }

    /**
     * Shows a progress dialog, fetches the timestamp and posts off the UI thread, and closes the
     * activity only on success; on any failure the dialog closes and the user stays on the page.
     */
    private class SaveBtnCodeTask extends AsyncTask<String, Void, FamilyEditResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmCustomBtnEditActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            String btnName = params[0];
            FamilyEditResult httpGetResult = null;
            // The timestamp response supplies both the AES key and the timestamp used in the
            // header; if it is missing or reports an error, nothing is sent and the task returns
            // null.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RmCustomBtnEditActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                // The cached family version is sent here; on success the version from the server
                // reply replaces it.
                moduleParam.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());

                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setRoomid(mModuleInfo.getRoomId());

                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mModuleInfo.getDid());
                // The content is a JSON array of the module's buttons, not just the edited one, so
                // the server receives the full list for the module.
                moduleContent.setContent(contentStr(btnName));

                moduleInfo.getModuledev().add(moduleContent);

                moduleParam.setModuleinfo(moduleInfo);

                String json = JSON.toJSONString(moduleParam);
                // The JSON body is AES-encrypted with the key from the timestamp response, while
                // the header signature is computed over the plain JSON.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                // Request signature: MD5 of body + salt + timestamp + user id
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_DIGEST_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RmCustomBtnEditActivity.this);
                httpGetResult = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(), HomePageActivity.mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, FamilyEditResult.class);
            }
            return httpGetResult;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed in every outcome, including a null result.
            progressDialog.dismiss();

            // Local state changes only after the server accepts: the version is stored and the
            // family info persisted, then the button is written, then RESULT_OK is set before
            // leaving.
            if (result != null && result.getError() == 0) {
                HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), HomePageActivity.mBlFamilyInfo);
                createOrUpdateBtn();
                setResult(RESULT_OK);
                back();
            }
        }
    }

    /**
     * Builds the JSON array for the module's content and mutates mRmButtonInfo, which
     * createOrUpdateBtn later writes locally; on SQLException the stack trace is printed and null
     * is returned.
     */
    private String contentStr(String btnName) {
        String result = null;
        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
            if (mRmButtonInfo == null) {
                mRmButtonInfo = new BLRmButtonInfo();
                List<BLRmButtonInfo> btnList = dao.queryBtnlist(mModuleInfo.getModuleId());
                if (btnList != null && !btnList.isEmpty()) {
                    // A new button goes one past the last entry of the stored list, e.g. a last
                    // orderIndex of 4 gives 5; with no stored buttons the order index keeps its
                    // default.
                    mRmButtonInfo.setOrderIndex(btnList.get(btnList.size() - 1).getOrderIndex() + 1);
                }
                BLRmButtonCodeInfo btnCodeInfo = new BLRmButtonCodeInfo();
                btnCodeInfo.setCode(mIrCodeStr);
                mRmButtonInfo.getCodeList().add(btnCodeInfo);
            }

            mRmButtonInfo.setType(1);
            mRmButtonInfo.setName(btnName);
            mRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
            // Save validation already rejects an empty mIconPath, so on the save path this always
            // copies the chosen icon.
            if (mIconPath != null) {
                mRmButtonInfo.setBackgroud(mIconPath);
            }

            // The list is fetched with this button's id and the button is appended last, so the
            // array ends with the current edited state.
            List<BLRmButtonInfo> list = dao.queryBtnlistExBtn(mModuleInfo.getModuleId(), mRmButtonInfo.getButtonId());
            list.add(mRmButtonInfo);

            result = JSON.toJSONString(list);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs on the UI thread from onPostExecute, after the server has accepted the change; an
     * SQLException is only printed, so the local copy can miss the update.
     */
    private void createOrUpdateBtn() {
        try {
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
            buttonInfoDao.createOrUpdateBtn(mRmButtonInfo, mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        // Requires mModuleInfo, whose name becomes the page title.
        setTitle(mModuleInfo.getName());

        if (mRmButtonInfo != null) {
            mSelectIconPath = mRmButtonInfo.getBackgroud();
            mBtnNameView.setText(mRmButtonInfo.getName());
        }

        // Column count is screen width divided by 100dp in pixels, with integer division; e.g.
        // 1080 px at density 3 gives 1080 / 300 = 3 columns.
        mFamilyListView.setNumColumns(BLSettings.P_WIDTH / BLCommonUtils.dip2px(this, 100));
        mPicAdapter = new PicAdapter(this, mPicList);
        mFamilyListView.setAdapter(mPicAdapter);
        // Starting the refresh calls onRefreshBegin, which makes the first load at offset 0.
        mBLPullToRefreshView.setRefreshing();

        if (mIconPath != null) {
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
        }
    }

    private class GetIconListTask extends AsyncTask<Integer, Void, GetFamilyIconListResult> {
        /**
         * Keeps the requested offset so onPostExecute can tell a refresh (0) from a load-more and
         * record it in mCurrentIndex.
         */
        private int index;

        @Override
        protected GetFamilyIconListResult doInBackground(Integer... params) {
            index = params[0];
            GetFamilyIconListParam getFamilyIconListParam = new GetFamilyIconListParam();
            getFamilyIconListParam.setIndex(index);
            getFamilyIconListParam.setStep(STEP);
            BLHttpGetAccessor getAccessor = new BLHttpGetAccessor(RmCustomBtnEditActivity.this);
            return getAccessor.execute(BLApiUrls.Family.GET_RM_BTN_ICON_LIST(), getFamilyIconListParam, GetFamilyIconListResult.class);
        }

        @Override
        protected void onPostExecute(GetFamilyIconListResult result) {
            super.onPostExecute(result);
            // A result arriving after the activity began finishing is dropped without touching the
            // views.
            if (isFinishing()) {
                return;
            }
            // The refresh spinner is stopped whether or not the request succeeded.
            mBLPullToRefreshView.refreshComplete();
            if (result != null && result.getError() == 0) {

                mCurrentIndex = index;
                // Offset 0 means a refresh, so the page replaces the list instead of extending it.
                if (index == 0) {
                    mPicList.clear();
                }
                mPicList.addAll(result.getPicarray());

                mPicAdapter.notifyDataSetChanged();

                // Load-more stays enabled until the list holds the server's total; e.g. with a
                // total of 45 and pages of 20, loads at offsets 0 and 20 leave 40 with more to
                // come, and the load at 40 brings it to 45 and stops paging.
                if (result.getAllpicnum() == mPicList.size()) {
                    mLoadMoreListView.loadMoreFinish(false, false);
                } else {
                    mLoadMoreListView.loadMoreFinish(false, true);
                }
            }
        }
    }

    private class PicAdapter extends ArrayAdapter<String> {

        private BLImageLoaderUtils imageLoaderUtils;

        public PicAdapter(Context context, List<String> objects) {
            // Resource ids 0 are passed because getView inflates its own item layout and never
            // uses the default text view.
            super(context, 0, 0, objects);
            imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_custom_icon_item_layout, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            imageLoaderUtils.displayImage(getItem(position), holder.iconView, null);
            // The item matching mSelectIconPath gets the gray frame and every other item the black
            // one, so a redraw after a tap moves the highlight.
            if (mSelectIconPath != null && mSelectIconPath.equals(getItem(position))) {
                holder.iconView.setBackgroundResource(R.drawable.rm_gray_margin_selector);
            } else {
                holder.iconView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView iconView;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies to the EDIT_ICON request are handled; if the reply carries no
        // path under that extra, the previous mIconPath is kept.
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data.getStringExtra("INTENT_PHONE");
            if (mIconPath != null) {
                mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
            }
        }
    }
}
