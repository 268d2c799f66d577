/*
 * Shows one product's detail screen, built from the ProductInfoResult.ProductDninfo passed in the
 * intent: a list whose first row starts configuration and whose other rows open introduction
 * pages, with an auto-scrolling ad pager as a list header when the product has ads. Configuration
 * goes through toConfigActivity, which either starts the BLCameraInfo flow for one fixed pid or
 * hands the pid to ProductAddModel with this activity as the listener. The ProductAddListener
 * methods then each choose the next screen for one kind of device, forwarding the product and the
 * incoming room extra. A second path handles QR codes: a new intent opens the scanner, and the
 * scanned text is split into serial, verification code and type before the serial is checked
 * through ThirdDevValidityCheckModel. The ad timer is started and stopped by touches on the pager
 * and is cancelled in onDestroy.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.module.AddModuleCommonActivity;
import cn.com.fennetec.smartplus.activity.product.CaptureCommActivity;
import cn.com.fennetec.smartplus.activity.rm.RmTcProductListActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.data.BLCameraInfo;
import cn.com.fennetec.smartplus.data.ThirdDevConstants;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.CloudCategoryInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.data.ThirdDevCheckResult;
import cn.com.fennetec.smartplus.mvp.data.ThirdDevMapInfo;
import cn.com.fennetec.smartplus.mvp.model.ProductAddModel;
import cn.com.fennetec.smartplus.mvp.model.ThirdDevValidityCheckModel;
import cn.com.fennetec.smartplus.mvp.presenter.ProductAddPresenter;
import cn.com.fennetec.smartplus.mvp.presenter.ThirdDevValidityCheckPrensenter;
import cn.com.fennetec.smartplus.mvp.view.ProductAddListener;
import cn.com.fennetec.smartplus.mvp.view.ThirdDevValidityCheckListener;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.FloatGuideView;
import cn.com.fennetec.smartplus.view.FlowIndicator;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述：产品详情，配置
 */
public class AddProductDetailActivity extends TitleActivity implements ProductAddListener {
    private ListView mDeviceListView;

    private DeviceDetailAdapter mDeviceDetailAdapter;

    /**
     * Read once from the "INTENT_OBJECT" extra in onCreate; nearly every method dereferences it,
     * so the activity expects that extra to be present.
     */
    private ProductInfoResult.ProductDninfo mProductinfo;

    /**
     * Backing list shared by reference with mDeviceDetailAdapter; index 0 is always the synthetic
     * "configure now" row added by initView, followed by the product's introduction items.
     */
    private List<ProductInfoResult.DetailItemInfo> mDetaiInfolList = new ArrayList<>();

    private ProductAddModel mProductAddModel;

    private ThirdDevValidityCheckModel mThirdDevValidityCheckModel;

    /**
     * Non-null only while an ad rotation is scheduled; cancelAdLoopPlayTimer resets it to null.
     */
    private Timer mAdLoopPlayTimer;

    private ViewPager mAdViewPager;

    private FlowIndicator mFlowIndicator;

    /**
     * Ad image URLs copied from the product; its size drives the header's presence, the indicator
     * count, the page count and whether rotation runs at all.
     */
    private List<String> mAdList = new ArrayList<>();

    private BLImageLoaderUtils mBlImageLoaderUtils;

    /**
     * Doubles as a show-once flag for the guide overlay: null means the guide has not yet been
     * attached to a row.
     */
    private View mGuidViewTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setBackWhiteVisible();

        mProductinfo = (ProductInfoResult.ProductDninfo)getIntent().getSerializableExtra("INTENT_OBJECT");
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mProductAddModel = ProductAddPresenter.getInstance(mApplication);
        mThirdDevValidityCheckModel = new ThirdDevValidityCheckPrensenter(this);
        mDeviceDetailAdapter = new DeviceDetailAdapter(this, mDetaiInfolList);

        // Order matters: views must be found before listeners are attached to them, and initView
        // runs last because it fills the list, adds the header and sets the adapter.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mDeviceListView = (ListView)findViewById(R.id.listview);

        mGuidViewTarget = null;
    }

    private void setListener() {
        mDeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the ListView position into an index in mDetaiInfolList. With one ad
                // header, tapping the first real row gives 1 - 1 = 0, the "configure now" item;
                // without ads the header count is 0 and positions map directly.
                position -= mDeviceListView.getHeaderViewsCount();
                // 点击的是广告头部，不对应任何列表项
                if (position < 0) {
                    return;
                }
                // An entry with no URL is treated as a configuration trigger; row 0 never gets a
                // URL, and introduction items lacking one behave the same way.
                if (TextUtils.isEmpty(mDetaiInfolList.get(position).getUrl())) {
                    toConfigActivity();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_TITLE", mDetaiInfolList.get(position).getName());
                    intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconToWebViewUrl(mDetaiInfolList.get(position).getUrl()));
                    intent.setClass(AddProductDetailActivity.this, WebActivity.class);
                    startActivity(intent);
                }
            }
        });

        mDeviceListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout pass but only acts until a row is found; getChildAt returns
                // null when no child exists at that index yet, which leaves the field null so a
                // later layout retries.
                if (mGuidViewTarget == null) {
                    mGuidViewTarget = mDeviceListView.getChildAt(mDeviceListView.getFirstVisiblePosition() + mDeviceListView.getHeaderViewsCount());
                    showGuideView("GUIDE_ADD_DEV_INFO_LIST", mGuidViewTarget, false, 0, getResources().getString(R.string.str_add_smart_guide_list_dev_info_list), 0, new FloatGuideView.OnFloatViewClickListener() {
                        @Override
                        public void onClick() {
                            // Tapping the guide bubble repeats the normal row action for the item
                            // at the list's first visible position.
                            if (TextUtils.isEmpty(mDetaiInfolList.get(mDeviceListView.getFirstVisiblePosition()).getUrl())) {
                                toConfigActivity();
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("INTENT_TITLE", mDetaiInfolList.get(mDeviceListView.getFirstVisiblePosition()).getName());
                                intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconToWebViewUrl(mDetaiInfolList.get(mDeviceListView.getFirstVisiblePosition()).getUrl()));
                                intent.setClass(AddProductDetailActivity.this, WebActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFloatShadowClick() {

                        }
                    });
                }
            }
        });
    }

    private void toConfigActivity() {
        // Products with this one fixed pid skip the model and go through the static BLCameraInfo
        // flow, with its target type assigned before login() is invoked.
        if (mProductinfo.getPid().equals("0000000000000000000000008d270000")) {
            BLCameraInfo.toType = BLCameraInfo.Type.TO_ADD_PRODUCT;
            BLCameraInfo.login();
        } else {
            // This activity is passed in both argument slots; it implements ProductAddListener,
            // whose methods below each open the next screen for one kind of product.
            mProductAddModel.configProduct(mProductinfo.getPid(), this, this);
        }
    }

    @Override
    public void toConfigTc() {
        // Delegates to configTc, which branches on how many RM RF devices are available.
        configTc();
    }

    @Override
    public void toConfigVirtualDev() {
        // Opens the module setup screen with the product only, with no specific device attached.
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mProductinfo);
        intent.setClass(this, AddModuleCommonActivity.class);
        startActivity(intent);
    }

    @Override
    public void toConfigLocalVirtualDev(ArrayList<BLDNADevice> devList) {
        // Three cases: a null or empty list shows a toast; exactly one device goes straight to
        // module setup; two or more open a picker that receives the whole list, the room and the
        // product.
        if (devList == null || devList.size() == 0) {
            BLCommonUtils.toastShow(this, R.string.str_devices_no_device);
        } else if (devList.size() == 1) {
            //直接进入配置
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", devList.get(0));
            intent.putExtra("INTENT_MODEL", mProductinfo);
            intent.setClass(this, AddModuleCommonActivity.class);
            startActivity(intent);
        } else {
            //进入选择列表
            Intent intent = new Intent();
            intent.setClass(this, DeviceConfigDevListActivity.class);
            intent.putExtra("INTENT_ARRAY",devList);
            intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
            intent.putExtra("INTENT_OBJECT", mProductinfo);
            startActivity(intent);
        }
    }

    @Override
    public void toConfigWiFiDev() {
        //必须连接wifi
        if (!BLCommonUtils.isWifiConnect(this)) {
            // Without Wi-Fi, configuration does not start; the confirm button opens the system
            // Wi-Fi settings so the user can connect and try again.
            BLAlert.showDilog(this, R.string.str_common_hint, R.string.str_common_not_wifi_network, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {

                @Override
                public void onPositiveClick() {
                    super.onPositiveClick();
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
        } else {
            // With no pre-configuration page URL, configuration starts directly; otherwise a web
            // page is shown first.
            if (TextUtils.isEmpty(mProductinfo.getBeforecfgpurl())) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                intent.setClass(this, DeviceConfigActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                // Besides the room and product extras sent on the direct path, the web page
                // receives DeviceConfigActivity's class name and a "next" label.
                intent.putExtra("INTENT_ACTION", DeviceConfigActivity.class.getName());
                intent.putExtra("INTENT_NAME", getString(R.string.str_common_next));
                intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconToWebViewUrl(mProductinfo.getBeforecfgpurl()));
                intent.putExtra("INTENT_TITLE", mProductinfo.getName());
                intent.setClass(this, WebActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void toConfigSubDev(List<BLDeviceInfo> devList) {
        // An empty list only shows a toast naming the product; one device goes straight to
        // SubDevConfigActivity; several open AddDeviceSelectActivity with SubDevConfigActivity's
        // class name as the follow-up action.
        if (!devList.isEmpty()) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        if (devList.size() == 1) {
            intent.putExtra("INTENT_DEVICE", devList.get(0));
            intent.setClass(AddProductDetailActivity.this, SubDevConfigActivity.class);
        } else {
            // The cast is needed because List is not Serializable by type, and it selects the
            // putExtra(String, Serializable) overload.
            intent.putExtra("INTENT_ARRAY", (Serializable) devList);
            intent.putExtra("INTENT_ACTION", SubDevConfigActivity.class.getName());
            intent.setClass(AddProductDetailActivity.this, AddDeviceSelectActivity.class);
        }
        startActivity(intent);
        } else {
        	BLCommonUtils.toastShow(this, getString(R.string.str_congfig_subdev_hint, mProductinfo.getName()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The parameter is reassigned to a fresh intent for the scanner, so any new delivery of
        // this activity opens the QR capture screen.
        intent = new Intent();
        intent.setClass(this, CaptureCommActivity.class);
        // NO_HISTORY keeps the scanner out of the back stack once it finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, 5);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 5 matches the scanner launched in onNewIntent; only a successful scan with
        // non-empty text reaches sqlitSN.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            String qrInfo = data.getStringExtra("INTENT_URL");
            if (!TextUtils.isEmpty(qrInfo)) {
                sqlitSN(qrInfo);
            }
        }
    }

    /**
     * 海康的二维码包含sn码，需要解析sn码
     *
     * @param resultString
     */
    private void sqlitSN(String resultString) {
        // Splits the scanned text line by line: the first line is dropped, the second is the
        // serial, the third the verification code and the remainder the device type. For
        // "HDR\r\n123456789\r\nABCDEF\r\nTYPE1" this gives serial "123456789", code "ABCDEF" and
        // type "TYPE1".
        String mSerialNoStr = null;
        String mSerialVeryCodeStr = null;
        String mDeviceTypeStr = null;

        String stringOrigin = resultString;

        // Two-character separators are tried before single ones, so a "\r\n" break is consumed
        // whole rather than being cut at "\r", which would leave a stray "\n" at the start of the
        // next field.
        String lineSeparator[] = {
                "\n\r", "\r\n", "\r", "\n"
        };
        int firstIndex = -1;
        int count = 1;
        for (String string : lineSeparator) {
            if (firstIndex == -1) {
                firstIndex = resultString.indexOf(string);
                // A separator found within the last two characters is ignored as a header break.
                // For "123456789\r\n" (length 11), "\r\n" sits at 9, which is more than 8, so
                // nothing is dropped and the serial is still found in the next step.
                if (firstIndex > stringOrigin.length() - 3) {
                    firstIndex = -1;
                }
                if (firstIndex != -1) {
                    count = string.length();
                }
            }

        }

        if (firstIndex != -1) {
            // Drops the first line together with its separator, whose length count recorded.
            resultString = TextUtils.substring(resultString, firstIndex + count, resultString.length());
        }

        /************************** 获取设备 SN 码*********************/
        int secondindex = -1;
        for (String string : lineSeparator) {
            if (secondindex == -1) {
                secondindex = resultString.indexOf(string);
                if (secondindex != -1) {
                    // The serial is the text before the first separator of what remains; count is
                    // updated to that separator's length for the cut that follows.
                    mSerialNoStr = TextUtils.substring(resultString, 0, secondindex);
                    count = string.length();
                }
            }

        }


        // Advances past the serial line only when the separator lies within the string; in
        // "123456789\r\n" this leaves an empty remainder.
        if (mSerialNoStr != null && secondindex != -1 && secondindex + count <= resultString.length()) {
            resultString = TextUtils.substring(resultString, secondindex + count, resultString.length());
        }

        //************************* 获取 验证码 ****************************/
        int thirdIndex = -1;
        for (String string : lineSeparator) {
            if (thirdIndex == -1) {
                thirdIndex = resultString.indexOf(string);
                if (thirdIndex != -1) {
                    // The verification code is the text before the next separator.
                    mSerialVeryCodeStr = TextUtils.substring(resultString, 0, thirdIndex);
                }
            }
        }

        if (mSerialNoStr != null && thirdIndex != -1 && thirdIndex + count <= resultString.length()) {
            resultString = TextUtils.substring(resultString, thirdIndex + count, resultString.length());
        }

        // Whatever text is left after the cuts becomes the device type; an empty remainder leaves
        // it null.
        if (resultString != null && resultString.length() > 0) {
            mDeviceTypeStr = resultString;
        }

        // When no second separator exists, the remaining text is taken as the serial. A bare
        // "123456789" has no separators at all, so it becomes both the serial and the type.
        if (secondindex == -1) {
            mSerialNoStr = resultString;
        }

        // Last fallback: the original unsplit text is used as the serial.
        if (mSerialNoStr == null) {
            mSerialNoStr = stringOrigin;
        }

        BLLog.i("ezviz sn", "mSerialNoStr = " + mSerialNoStr
                + ",mSerialVeryCodeStr = " + mSerialVeryCodeStr
                + ",deviceType = " + mDeviceTypeStr);

        // Only a nine-character serial is sent for checking; any other length shows a serial error
        // toast.
        if (mSerialNoStr != null && mSerialNoStr.length() == 9) {
            // A final copy is needed because mSerialNoStr is reassigned above, so the anonymous
            // listener cannot capture it directly.
            final String finalMSerialNoStr = mSerialNoStr;
            // Uses the family id held statically by HomePageActivity, a fixed third-party type tag
            // and the serial.
            mThirdDevValidityCheckModel.checkDev(HomePageActivity.mBlFamilyInfo.getFamilyId(), "hikvision_ys", mSerialNoStr, new ThirdDevValidityCheckListener() {
                BLProgressDialog progressDialog;

                @Override
                public void onPreExecute() {
                    // The progress dialog is created in onPreExecute and kept in a listener field
                    // so onPostExecute can dismiss it.
                    progressDialog = BLProgressDialog.createDialog(AddProductDetailActivity.this, R.string.str_dev_validity_check);
                    progressDialog.show();
                }

                @Override
                public void onPostExecute(ThirdDevCheckResult result) {
                    progressDialog.dismiss();
                    // Results are ignored if the activity is finishing, if none arrived, or if the
                    // error code is non-zero.
                    if (!AddProductDetailActivity.this.isFinishing() && result != null && result.getError() == 0) {
                        ThirdDevMapInfo thirdDevMapInfo = mThirdDevValidityCheckModel.getSerialidMapInfo(finalMSerialNoStr, result.getProductlist());
                        // A warning toast appears only when no mapping exists for this serial or
                        // its status is UNABLE; a valid device produces no message here.
                        if (thirdDevMapInfo == null || thirdDevMapInfo.getCheckstatus() == ThirdDevConstants.Validity.UNABLE) {
                            BLCommonUtils.toastShow(AddProductDetailActivity.this, R.string.str_dev_unvalidity);
                        }
                    }
                }
            });
        } else {
            BLCommonUtils.toastShow(this, R.string.serial_number_error);
        }

    }

    private void configTc() {
        // Candidate RM RF devices come from the application's device manager and decide the route
        // below.
        List<BLDeviceInfo> devList = mApplication.mBLDeviceManager.rmRFDevList();
        if (devList.isEmpty()) {
            // With no RM RF device, the dialog offers to add one first instead of configuring this
            // product.
            BLAlert.showDilog(this, getString(R.string.str_common_hint), getString(R.string.str_devices_rm_needed_to_control_switch, mProductinfo.getName()), getString(R.string.str_devices_configure_now), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                @Override
                public void onPositiveClick() {
                    super.onPositiveClick();
                    CloudCategoryInfo categoryInfo = new CloudCategoryInfo();
                    // A fixed directory id is set on a new category object, so
                    // AddProductListActivity opens on that category.
                    categoryInfo.setDirid("9f3a4da4c8746a6ae4abe7953f1c427c");

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                    intent.putExtra("INTENT_OBJECT", categoryInfo);
                    intent.putExtra("INTENT_NAME", getString(R.string.str_main_device_rm));
                    // CLEAR_TOP returns to an existing AddProductListActivity in the task, if one
                    // is present, instead of stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(AddProductDetailActivity.this, AddProductListActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            Intent intent = new Intent();
            intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
            intent.putExtra("INTENT_OBJECT", mProductinfo);
            // One device opens RmTcProductListActivity directly; several open
            // AddDeviceSelectActivity with that class name as the follow-up action.
            if (devList.size() == 1) {
                intent.putExtra("INTENT_DEVICE", devList.get(0));
                intent.setClass(AddProductDetailActivity.this, RmTcProductListActivity.class);
            } else {
                intent.putExtra("INTENT_ARRAY", (Serializable) devList);
                intent.putExtra("INTENT_ACTION", RmTcProductListActivity.class.getName());
                intent.setClass(AddProductDetailActivity.this, AddDeviceSelectActivity.class);
            }
            startActivity(intent);
        }
    }

    private void addListHeader() {
        // With no ads, no header is added, so the header count used in the click handler stays 0.
        if (!mAdList.isEmpty()){
            View headerView = getLayoutInflater().inflate(R.layout.add_device_detail_header_layout, null);
            mAdViewPager = (ViewPager) headerView.findViewById(R.id.ad_viewpager);
            mFlowIndicator = (FlowIndicator) headerView.findViewById(R.id.icon_point_view);

            // Added as a ListView header so the pager scrolls with the rows and shifts every row
            // position by one.
            mDeviceListView.addHeaderView(headerView);
            // The indicator gets one dot per ad, and onPageSelected keeps the highlighted dot
            // matched to the current page.
            mFlowIndicator.setCount(mAdList.size());
            mAdViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    mFlowIndicator.setSeletion(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // One ImageView is built per ad, in mAdList order, so page index equals ad index.
            List<ImageView> viewList = new ArrayList<>();
            for (String item : mAdList) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewList.add(imageView);
                // Each image loads asynchronously into its view; the completion callback also sets
                // the bitmap on the view it is given.
                mBlImageLoaderUtils.displayImage(BLCommonUtils.dnaKitIconUrl(item), imageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        ((ImageView) view).setImageBitmap(loadedImage);
                    }
                });
            }
            // The adapter gets the prebuilt views, so paging does no inflation.
            mAdViewPager.setAdapter(new AdsAdapter(viewList));

            //3s 图片切换
            startAdLoopPlayTimer();

            //停滚动
            mAdViewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the pager pauses rotation, and releasing or cancelling the touch
                    // restarts it, so automatic paging does not fight a manual swipe.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            cancelAdLoopPlayTimer();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            startAdLoopPlayTimer();
                            break;
                        default:
                    }
                    // Returning false leaves the event unconsumed, so the ViewPager still handles
                    // the swipe itself.
                    return false;
                }
            });
        }
    }

    private void initView() {
        // Clearing first keeps rows from being duplicated if this runs again; the first entry is a
        // synthetic item with only a name and no URL.
        mDetaiInfolList.clear();
        ProductInfoResult.DetailItemInfo daDetailItemInfo = new ProductInfoResult.DetailItemInfo();
        daDetailItemInfo.setName(getString(R.string.str_devices_configure_now));
        mDetaiInfolList.add(daDetailItemInfo);

        // A product without introduction entries leaves the list with just the configure row.
        if (mProductinfo.getIntroduction() != null) {
            mDetaiInfolList.addAll(mProductinfo.getIntroduction());
        }
        mDeviceDetailAdapter.notifyDataSetChanged();

        // Ads are copied before addListHeader, which decides whether a header exists from mAdList.
        if (mProductinfo.getAds() != null) {
            mAdList.clear();
            mAdList.addAll(mProductinfo.getAds());
        }
        // The header is added before setAdapter, since ListView on older platform versions rejects
        // addHeaderView once an adapter is set.
        addListHeader();

        mDeviceListView.setAdapter(mDeviceDetailAdapter);

        setTitle(mProductinfo.getName());
    }

    /**
     * Renders each detail row with a name and an icon chosen only by position; it reads the same
     * list object that initView fills.
     */
    private class DeviceDetailAdapter extends ArrayAdapter<ProductInfoResult.DetailItemInfo> {

        public DeviceDetailAdapter(Context context, List<ProductInfoResult.DetailItemInfo> objects) {
            // The resource ids are 0 because getView inflates its own row layout and never uses
            // ArrayAdapter's default binding.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView( int position,  View convertView,  ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the ViewHolder stored in the view's tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_detail_list_item_layout, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.device_icon_view);
                viewHolder.name = (TextView) convertView.findViewById(R.id.device_name_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(getItem(position).getName());
            // Row 0 is the configure action and gets the add icon; every other row is an
            // introduction page and gets the manual icon.
            if (position == 0) {
                viewHolder.icon.setImageResource(R.drawable.btn_add_black);
            } else {
                viewHolder.icon.setImageResource(R.drawable.icon_manual);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }



    /**
     * Pages over a fixed list of prebuilt ImageViews; each page object is the view itself.
     */
    class AdsAdapter extends PagerAdapter {

        private List<ImageView> mViewList = new ArrayList<ImageView>();

        public AdsAdapter(List<ImageView> mViewList) {
            this.mViewList = mViewList;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject( View view,  Object object) {
            // Identity comparison is correct here because instantiateItem returns the same view it
            // adds.
            return view == object;
        }

        @Override
        public void destroyItem( ViewGroup container,  int position,  Object object) {

            // Removes the page view from the container when the pager discards it; the view stays
            // in mViewList and is added again if that page returns.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem( ViewGroup container,  int position) {

            // Adds the prebuilt view for this position and returns it as the page key.
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }
    }

    /**
     * Rotation runs only with two or more ads; the first step comes after 3000 ms and repeats
     * every 3000 ms.
     */
    private void startAdLoopPlayTimer() {
        if (mAdList.size() > 1) {
            mAdLoopPlayTimer = new Timer();
            mAdLoopPlayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, so the page change is
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Advances one page and wraps from the last back to 0; with three ads
                            // the pages go 0, 1, 2, 0.
                            if (mAdViewPager != null)
                                mAdViewPager.setCurrentItem(mAdViewPager.getCurrentItem() == mAdList.size() - 1 ? 0 : mAdViewPager.getCurrentItem() + 1);
                        }
                    });
                }
            }, 3000, 3000);
        }
    }

    /**
     * Stops future runs and clears the field, so calling it again, or when nothing is scheduled,
     * does nothing.
     */
    private void cancelAdLoopPlayTimer() {
        if (mAdLoopPlayTimer != null) {
            mAdLoopPlayTimer.cancel();
            mAdLoopPlayTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here ends the Timer's background thread so it no longer posts page changes to
        // a destroyed activity.
        cancelAdLoopPlayTimer();
        super.onDestroy();
    }
}
