/*
 * Scans the local Wi-Fi network for devices, asks the family service which families own them, and
 * lists the families the user has not joined yet so that a tap can join one. onCreate wires the
 * views and starts the first scan, and QueryFamilyListTask does the network work in the background
 * while pulse and rotation animations run. Its onPostExecute refills mFamilyList and calls
 * stopAnim. The scan button's tag is a busy flag shared by queryLocalFamilyList, stopAnim and the
 * click listener. Tapping an open family runs JoinFamilyInfoTask, which joins it, saves it to the
 * local database and opens HomePageActivity.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.EditFamilyIconParam;
import cn.com.fennetec.smartplus.http.data.FamilyDataInfo;
import cn.com.fennetec.smartplus.http.data.QueryDeviceFamilyListParam;
import cn.com.fennetec.smartplus.http.data.QueryDeviceFamilyListResult;
import cn.com.fennetec.smartplus.http.data.QueryFamilyInfoParam;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.display.FadeInBitmapDisplayer;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 局域网发现家庭列表
 */

public class LocalFamilyListActivity extends TitleActivity {

    /**
     * Backing list of FamilyAdapter; ArrayAdapter keeps this same list, so it is only changed in
     * place with clear/addAll followed by notifyDataSetChanged.
     */
    private List<QueryDeviceFamilyListResult.FamilyInfo> mFamilyList = new ArrayList<QueryDeviceFamilyListResult.FamilyInfo>();

    /**
     * Creator user info keyed by user id, filled by QueryFamilyListTask and read by getView to
     * show each family's creator nickname; families whose creator is missing here show no creator
     * text.
     */
    private HashMap<String, BLGetUserInfoResult.UserInfo> mUserInfoList = new HashMap<String, BLGetUserInfoResult.UserInfo>();

    private FamilyAdapter mFamilyAdapter;
    private ListView mFamilyListView;
    private ImageButton mScanBtn;
    private TextView mHintView;
    private ImageView mAnimView1;
    private ImageView mAnimView2;
    private ImageView mAnimView3;
    private ImageView mScanAnimView;
    private RelativeLayout mAnimBodyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_local_list_layout);
        setTitle(R.string.str_settings_search_nearby_places);
        setBackWhiteVisible();
        // Views must be looked up before setListener and the adapter use them, and the adapter
        // must be set before the first query's results arrive.
        findView();
        setListener();
        mFamilyAdapter = new FamilyAdapter(mFamilyList);
        mFamilyListView.setAdapter(mFamilyAdapter);
        // The scan starts as soon as the screen opens, without waiting for a button press.
        queryLocalFamilyList();
    }

    /**
     * Starts three pulse animations staggered by 400 ms (at 0, 400 and 800 ms) so the rings appear
     * in sequence, plus a continuous spin of the scan image; stopAnim clears all four.
     */
    private void initAnmin() {
        playViewAnim(mAnimView1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playViewAnim(mAnimView2);
            }
        }, 400);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playViewAnim(mAnimView3);
            }
        }, 800);

        // 旋转动画
        RotateAnimation an = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // A linear interpolator keeps the spin at constant speed, with no easing at the start or
        // end of each turn.
        an.setInterpolator(new LinearInterpolator());
        // With 1500 ms per turn, this repeat count keeps the spin going far longer than a scan
        // lasts, so in practice it runs until stopAnim clears it.
        an.setRepeatCount(100000);
        an.setFillAfter(true);
        an.setDuration(1500);
        mScanAnimView.startAnimation(an);
    }

    /**
     * Loads a fresh copy of the pulse animation for each view, so each one has its own listener
     * and timing.
     */
    private void playViewAnim(final View view) {
        Animation mScanAnim = AnimationUtils.loadAnimation(this, R.anim.family_scan_anim);
        mScanAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the ring once its pulse ends, so a ring is only visible while it is
                // animating.
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(mScanAnim);
    }

    /**
     * Ends a scan: it clears every animation and hides the rings, then either shows the hint or
     * shows the results list.
     */
    private void stopAnim() {
        // A non-null tag marks the scan as finished, which lets the scan button start a new query
        // again.
        mScanBtn.setTag(true);
        mAnimView1.clearAnimation();
        mAnimView1.setVisibility(View.INVISIBLE);
        mAnimView2.clearAnimation();
        mAnimView2.setVisibility(View.INVISIBLE);
        mAnimView3.clearAnimation();
        mAnimView3.setVisibility(View.INVISIBLE);
        mScanAnimView.clearAnimation();

        // With no families found, the hint and animation area stay visible and the list is hidden;
        // otherwise the list replaces the animation area.
        if (mFamilyList.isEmpty()) {
            mHintView.setVisibility(View.VISIBLE);
            mAnimBodyLayout.setVisibility(View.VISIBLE);
            mFamilyListView.setVisibility(View.GONE);
        } else {
            mAnimBodyLayout.setVisibility(View.GONE);
            mFamilyListView.setVisibility(View.VISIBLE);
        }
    }

    private void findView() {
        mFamilyListView = (ListView) findViewById(R.id.listview);
        mScanBtn = (ImageButton) findViewById(R.id.btn_scan);
        mAnimView1 = (ImageView) findViewById(R.id.anim_view_1);
        mAnimView2 = (ImageView) findViewById(R.id.anim_view_2);
        mAnimView3 = (ImageView) findViewById(R.id.anim_view_3);
        mScanAnimView = (ImageView) findViewById(R.id.scan_anim_view);
        mHintView = (TextView) findViewById(R.id.timeout_hint_view);
        mAnimBodyLayout = (RelativeLayout) findViewById(R.id.anim_body_layout);
    }

    private void setListener() {
        mFamilyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mFamilyList directly, because that list is the adapter's
                // backing list.
                addFamily(mFamilyList.get(position));
            }
        });

        mScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is null while a scan is running, so taps during a scan are ignored and
                // scans never overlap.
                if (mScanBtn.getTag() != null) {
                    queryLocalFamilyList();
                }
            }
        });
    }

    private void addFamily(QueryDeviceFamilyListResult.FamilyInfo familyInfo) {
        // A join request is only sent when familylimit is 0; for any other value the tap does
        // nothing.
        if (familyInfo.getFamilylimit() == 0) {
            new JoinFamilyInfoTask().execute(familyInfo);
        }
    }

    /**
     * Starts a scan: it hides the timeout hint, starts the animations, marks the scan as busy and
     * runs the background query.
     */
    private void queryLocalFamilyList() {
        mHintView.setVisibility(View.GONE);
        initAnmin();
        mScanBtn.setTag(null);
        new QueryFamilyListTask().execute();
    }

    /**
     * 判断是否是已经加入的家庭
     */
    private boolean isAddFamily(QueryDeviceFamilyListResult.FamilyInfo familyInfo) {
        boolean isExist = false;

        // Checks the server's family id against each family already kept by the family manager,
        // and stops at the first match.
        ArrayList<BLFamilyInfo> familyList = mApplication.mBLFamilyManager.getFamilyList();
        for (BLFamilyInfo dbFamilyInfo : familyList) {
            if (dbFamilyInfo.getFamilyId().equals(familyInfo.getFamilyid())) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * 跳转首页
     */
    private void toHomePageActivity(String familyId) {
        //再次判断是否添加家庭成功
        if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
            // The family id is passed so that HomePageActivity can open the newly joined family,
            // and finish() removes this screen from the back stack.
            Intent intent = new Intent();
            intent.putExtra("INTENT_FAMILY_ID", familyId);
            intent.setClass(LocalFamilyListActivity.this, HomePageActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 家庭列表Adapter
     */
    private class FamilyAdapter extends ArrayAdapter<QueryDeviceFamilyListResult.FamilyInfo> {
        /**
         * One listener is shared by every row, so its record of displayed image URIs covers the
         * whole list.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private BLImageLoaderUtils imageLoaderUtils;

        public FamilyAdapter(List<QueryDeviceFamilyListResult.FamilyInfo> objects) {
            // Layout and text view ids are 0 because getView inflates its own row layout and never
            // uses ArrayAdapter's default binding.
            super(LocalFamilyListActivity.this, 0, 0, objects);
            imageLoaderUtils = BLImageLoaderUtils.getInstence(LocalFamilyListActivity.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row is inflated and its child views are cached in a
            // ViewHolder only when no convertView is offered.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_family_list_item_layout, null);
                viewHolder.familyIconView = (ImageView) convertView.findViewById(R.id.fiamily_icon_view);
                viewHolder.familyNameView = (TextView) convertView.findViewById(R.id.fiamily_name_view);
                viewHolder.familyAdminNickName = (TextView) convertView.findViewById(R.id.fiamily_admin_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The creator nickname is looked up by the family's user id in the map filled by the
            // last query.
            BLGetUserInfoResult.UserInfo userNickNameInfo = (BLGetUserInfoResult.UserInfo) mUserInfoList.get(getItem(position).getUserid());
            if (userNickNameInfo != null) {
                viewHolder.familyAdminNickName.setText(getString(R.string.str_settings_place_creator, userNickNameInfo.getNickname()));
            } else {
                // Clears the text a recycled row may still show from an earlier family whose
                // creator was known.
                viewHolder.familyAdminNickName.setText(null);
            }

            viewHolder.familyNameView.setText(getItem(position).getName());

            // The image loads asynchronously, and the shared listener decides whether to fade it
            // in.
            imageLoaderUtils.displayImage(getItem(position).getIcon(), viewHolder.familyIconView, animateFirstListener);
            return convertView;
        }

        private class ViewHolder {
            TextView familyNameView;
            ImageView familyIconView;
            TextView familyAdminNickName;
        }

        private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

            /**
             * URIs whose image has already faded in once; it is a synchronized list because
             * image-loading callbacks may reach it from more than one thread.
             */
            final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    // Only the first display of each URI fades in over 500 ms, so scrolling back
                    // to a row shows its cached image at once.
                    boolean firstDisplay = !displayedImages.contains(imageUri);
                    if (firstDisplay) {
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        displayedImages.add(imageUri);
                    }
                }
            }
        }
    }

    /**
     * 查询局域网家庭信息
     */
    private class QueryFamilyListTask extends AsyncTask<Void, Void, QueryDeviceFamilyListResult> {
        @Override
        protected QueryDeviceFamilyListResult doInBackground(Void... params) {
            // Device ids found on the local network, with duplicates removed.
            List<String> didsList = new ArrayList<String>();

            //测试4次
            for (int time = 0; time < 4; time++) {
                // Each of the four rounds rebuilds the id list from scratch, so only the device
                // list seen in the last round is used; the rounds give the device manager about 12
                // seconds (4 × 3000 ms) to discover devices.
                didsList.clear();

                //获取WIFI列表
                List<BLDNADevice> deviceList = mApplication.mBLDeviceManager.getLoaclWifiDeviceList();
                for (int i = 0; i < deviceList.size(); i++) {
                    if (!didsList.contains(deviceList.get(i).getDid())) {
                        didsList.add(deviceList.get(i).getDid());
                    }
                }

                try {
                    // Runs on the AsyncTask's background thread, so the sleep blocks only this
                    // task and not the UI.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            QueryDeviceFamilyListResult result = null;
            // With no devices found, result stays null and onPostExecute only stops the animation.
            if (!didsList.isEmpty()) {
                //获取签名
                RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(LocalFamilyListActivity.this);
                if (timestampResult != null && timestampResult.getError() == 0) {
                    QueryDeviceFamilyListParam queryDeviceFamilyListParam = new QueryDeviceFamilyListParam();
                    queryDeviceFamilyListParam.setDids(didsList);
                    String bodyJson = JSON.toJSONString(queryDeviceFamilyListParam);

                    // The request signature is the MD5 of the JSON body followed by the salt, the
                    // server timestamp and the user id, so the body must not change after this
                    // line.
                    UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(bodyJson + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                    baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                    baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());

                    // The body is sent AES-encrypted with the key returned along with the
                    // timestamp; the JSON signed above is the plaintext of these bytes.
                    byte[] familyInfoBodyBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()), bodyJson);

                    BLHttpPostAccessor blHttpPostAccessor = new BLHttpPostAccessor(LocalFamilyListActivity.this);
                    result = blHttpPostAccessor.execute(BLApiUrls.Family.GET_DEVICE_FAMILY(), baseHeadParam, familyInfoBodyBytes, QueryDeviceFamilyListResult.class);
                    // A second request fetches creator profiles only when at least one family came
                    // back; its outcome does not change the returned result.
                    if (result != null && result.getError() == 0 && !result.getFamilylist().isEmpty()) {

                        List<String> requserid = new ArrayList<String>();
                        for (QueryDeviceFamilyListResult.FamilyInfo familyInfo : result.getFamilylist()) {
                            requserid.add(familyInfo.getUserid());
                        }
                        // Builds one id per family, in family order; several families by the same
                        // creator give repeated ids, which collapse when put into the map.
                        BLGetUserInfoResult infoResult = BLLet.Account.getUserInfo(requserid);
                        if (infoResult != null && infoResult.getError() == 0) {
                            if (infoResult.getInfo() != null) {
                                // The map is only replaced when the profile query succeeds and
                                // returns data, so a failed lookup keeps the nicknames from an
                                // earlier scan.
                                mUserInfoList.clear();
                                for (BLGetUserInfoResult.UserInfo userNickNameInfo : infoResult.getInfo()) {
                                    mUserInfoList.put(userNickNameInfo.getUserid(), userNickNameInfo);
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(QueryDeviceFamilyListResult result) {
            super.onPostExecute(result);
            // On a null or failed result the displayed list is left as it was from the previous
            // scan.
            if (result != null && result.getError() == 0) {
                List<QueryDeviceFamilyListResult.FamilyInfo> familylist = new ArrayList<QueryDeviceFamilyListResult.FamilyInfo>();
                //过滤list
                for (QueryDeviceFamilyListResult.FamilyInfo familyInfo : result.getFamilylist()) {
                    //判断是否是已经加入的家庭
                    if (!isAddFamily(familyInfo)) {
                        familylist.add(familyInfo);
                    }
                }

                // The filtered families replace the old contents in place, so that the adapter,
                // which holds the same list, shows them after the notify.
                mFamilyList.clear();
                mFamilyList.addAll(familylist);
                mFamilyAdapter.notifyDataSetChanged();
            }

            // Runs for success and failure alike, so the animation always stops and the scan
            // button works again.
            stopAnim();
        }
    }

    /**
     * 申请加家庭
     */
    class JoinFamilyInfoTask extends AsyncTask<QueryDeviceFamilyListResult.FamilyInfo, Void, BaseResult> {

        /**
         * Created in onPreExecute on the UI thread and reused in onPostExecute, either to show the
         * success toast or to dismiss it.
         */
        private BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(LocalFamilyListActivity.this, null);
            blProgressDialog.show();
        }

        /**
         * Family id saved in the background step so that onPostExecute can pass it to the home
         * page after a successful join.
         */
        private String mFamilyId;

        @Override
        protected BaseResult doInBackground(QueryDeviceFamilyListResult.FamilyInfo... params) {
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(LocalFamilyListActivity.this);
            // Without a valid timestamp and key no request can be signed or encrypted, so the task
            // returns null and the dialog is simply dismissed.
            if (timestampResult != null && timestampResult.getError() == 0) {
                mFamilyId = params[0].getFamilyid();
                EditFamilyIconParam familyIconParam = new EditFamilyIconParam();
                familyIconParam.setUserid(AppContents.getUserInfo().getUserId());
                familyIconParam.setFamilyid(params[0].getFamilyid());
                String json = JSON.toJSONString(familyIconParam);
                // Same signing scheme as the family query: MD5 over the JSON body, the salt, the
                // timestamp and the user id.
                UserHeadParam baseHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json
                        + "YOUR_SIGN_SALT"
                        + timestampResult.getTimestamp()
                        + AppContents.getUserInfo().getUserId()));

                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                // Unlike the family query's header, this header also carries the target family id.
                baseHeadParam.setFamilyid(params[0].getFamilyid());
                byte[] bodyBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils
                        .parseStringToByte(timestampResult.getKey()), json);
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(LocalFamilyListActivity.this);
                BaseResult result = postAccessor.execute(
                        BLApiUrls.Family.JOIN_PUBLIC_FAMILY(), baseHeadParam,
                        bodyBytes, BaseResult.class);
                // After a successful join, the family's full data is pulled from the cloud so the
                // home page can show it from the local database.
                if (result != null && result.getError() == 0) {
                    // 同步该家庭数据
                    QueryFamilyInfoParam familyInfoParam = new QueryFamilyInfoParam();
                    familyInfoParam.setUserid(AppContents.getUserInfo().getUserId());
                    familyInfoParam.getFamilyid().add(params[0].getFamilyid());
                    List<FamilyDataInfo> dateList = mApplication.mBLFamilyManager
                            .loadCloudFamilyData(familyInfoParam);

                    if (dateList != null) {
                        // 保存家庭数据到数据库
                        mApplication.mBLFamilyManager
                                .createOrUpdateFamilyDate(getHelper(),
                                        dateList);
                    } else {
                        // If the family data could not be loaded, the join counts as failed here:
                        // the result is dropped and no navigation takes place.
                        return null;
                    }
                }
                // A failed join result is returned unchanged, and onPostExecute treats its
                // non-zero error as a failure.
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            if (result != null && result.getError() == 0) {

                // Turns the progress dialog into a success toast; the page changes only when that
                // dialog is dismissed.
                blProgressDialog.toastShow(getString(R.string.str_settings_enter_place_successfully),
                        R.drawable.icon_ok);
                // Opening the home page waits for the toast to be dismissed, and
                // toHomePageActivity checks once more that the local family list is not empty.
                blProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        toHomePageActivity(mFamilyId);
                    }
                });

            } else {
                // On any failure the dialog just closes and the user stays on the list.
                blProgressDialog.dismiss();
            }
        }
    }
}
