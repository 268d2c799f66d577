/*
 * Shows the products of one category picked on the previous screen and starts setup for the
 * product the user taps. The category arrives as an intent extra. initData reads that category's
 * cached product JSON, filters it by product id and category rank, sorts it by rank and refills
 * the list the adapter shows. QueryProductTask then queries the server. On success it calls
 * initData again, which re-reads the cache file rather than using the returned list. A tap runs
 * QueryModelDetailTask, which fetches that product's details and hands them, with the room extra,
 * to ConfigHelper.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.product.service.ConfigHelper;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.CloudCategoryInfo;
import cn.com.fennetec.smartplus.http.data.DNAKitProductInfo;
import cn.com.fennetec.smartplus.http.data.GetDNAKitProductListResult;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.presenter.ProductAddPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.FloatGuideView;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分类下的产品列表
 */

public class AddProductListActivity extends TitleActivity {

    private ListView mDeviceListView;

    private AddDeviceAdapter mAddDeviceAdapter;

    private BLImageLoaderUtils mBlImageLoaderUtils;

    private Context mContext;

    /**
     * Backing list shared with mAddDeviceAdapter. initData clears and refills it in place, so the
     * adapter only redraws after notifyDataSetChanged.
     */
    private ArrayList<DNAKitProductInfo> mModelList = new ArrayList<>();

    /**
     * Category from the "INTENT_OBJECT" extra. Its dirid names both the cache file and the server
     * query. When it is null, initData shows nothing.
     */
    private CloudCategoryInfo mCategoryInfo;

    private ProductAddPresenter mProductAddPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview_layout);

        setBackWhiteVisible();

        String title = getIntent().getStringExtra("INTENT_NAME");

        setTitle(title);

        mContext = this;

        mCategoryInfo = (CloudCategoryInfo)getIntent().getSerializableExtra("INTENT_OBJECT");

        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

        mProductAddPresenter = ProductAddPresenter.getInstance(mApplication);

        // Created before findView and initView because initView attaches it to the list view.
        mAddDeviceAdapter = new AddDeviceAdapter(this, mModelList);

        // Order matters: findView must assign mDeviceListView before initView and setListener use
        // it.
        findView();
        initView();
        setListener();

        // Shows the cached list at once; the server query started next may redraw it.
        initData();

        // 查询该分类下产品列表
        new QueryProductTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private void findView() {
        mDeviceListView = findViewById(R.id.listview);
    }
    /**
     * Null means the guide has not been shown yet. The first layout change that finds a child view
     * stores it and shows the guide, and later layouts skip it.
     */
    private View mGuidViewTarget;
    private void initView() {
        mDeviceListView.setDivider(null);
        // Top padding of 5dp and bottom padding of 15dp, converted to pixels.
        mDeviceListView.setPadding(0, BLCommonUtils.dip2px(this, 5), 0, BLCommonUtils.dip2px(this, 15));
        mDeviceListView.setAdapter(mAddDeviceAdapter);
        mGuidViewTarget = null;
    }

    private void setListener() {
        // The position indexes mModelList directly, the same list the adapter draws from.
        mDeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {

                // 查询具体型号配置详情
                new QueryModelDetailTask().execute(mModelList.get(position));
            }
        });
        mDeviceListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // If the list has no child at that index yet, getChildAt returns null. The field
                // then stays null and the next layout change tries again.
                if (mGuidViewTarget == null) {
                    mGuidViewTarget = mDeviceListView.getChildAt(mDeviceListView.getFirstVisiblePosition());
                    // Both guide callbacks are empty, so tapping the guide or its shadow only does
                    // what showGuideView does itself.
                    showGuideView("GUIDE_ADD_CLASS_LIST", mGuidViewTarget, true, 0, getResources().getString(R.string.str_add_smart_guide_list), 0,new FloatGuideView.OnFloatViewClickListener() {
                        @Override
                        public void onClick() {
                        }

                        @Override
                        public void onFloatShadowClick() {

                        }
                    });
                }
            }
        });
    }

    private void initData() {
        // Without a category there is no cache path, so the list stays as it is.
        if (mCategoryInfo == null) {
            return;
        }
        // One cache file per category, e.g. PRODUCT_LIST_PATH + "/" + dirid.
        String cacheFilePath = BLStorageUtils.PRODUCT_LIST_PATH + File.separator + mCategoryInfo.getDirid();
        // 获取当前分类的缓存产品列表
        String result = BLFileUtils.getStringByFile(cacheFilePath);
        // A missing or empty cache leaves the current list untouched.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        GetDNAKitProductListResult productInfoResult = JSON.parseObject(result, GetDNAKitProductListResult.class);
        Log.e("shmshmshm","productInfoResult = " + JSON.toJSONString(productInfoResult));
        Log.e("shmshmshm","mCategoryInfo = " + JSON.toJSONString(mCategoryInfo));
        // Any non-zero status is treated as failure and the list is not changed.
        if (productInfoResult == null || productInfoResult.getStatus() != 0) {
            return;
        }
        // Cleared first because initData runs twice (onCreate, then after the server query).
        // Without the clear, rows would be duplicated.
        mModelList.clear();
        for (int i = 0; i < productInfoResult.getProductlist().size(); i++) {
            if (!showProduct(productInfoResult.getProductlist().get(i))) {
                continue;
            }
            // showProduct drops some items first. A rank-13 category whose name matches the
            // clothes_hanger string keeps only products of rank 17 or 18. Any other rank-13
            // category keeps only three listed pids. A rank-18 category keeps only two listed
            // pids. Every other category keeps everything showProduct allows.
            if (mCategoryInfo.getRank() == 13) {
                // Compares against a localized string resource, so a match depends on dirname
                // equalling the text of the current locale.
                if (mCategoryInfo.getDirname().equals(mContext.getResources().getString(R.string.clothes_hanger))) {
                    int rank = productInfoResult.getProductlist().get(i).getRank();
                    if (rank == 17 || rank == 18) {
                        mModelList.add(productInfoResult.getProductlist().get(i));
                    }
                } else {
                    String pid = productInfoResult.getProductlist().get(i).getPid();

                    Log.e("shmshmshm","pid = " + pid);
                    if (pid.equals("000000000000000000000000684f0000")
                    || pid.equals("0000000000000000000000006d4f0000")
                            || pid.equals("0000000000000000000000006c4f0000")) {
                        mModelList.add(productInfoResult.getProductlist().get(i));
                    }
                }
            } else  if (mCategoryInfo.getRank() == 18) {
                String pid = productInfoResult.getProductlist().get(i).getPid();
                if (pid.equals("000000000000000000000000984f0000")
                        || pid.equals("00000000000000000000000049270000")) {
                    mModelList.add(productInfoResult.getProductlist().get(i));
                }
            } else {
                mModelList.add(productInfoResult.getProductlist().get(i));
            }
        }
        // 排序
        Collections.sort(mModelList, new ComparatorByDeviceType());
        // Redraw after the in-place clear, refill and sort.
        mAddDeviceAdapter.notifyDataSetChanged();
    }

    // 过滤不允许显示的产品
    private boolean showProduct(DNAKitProductInfo productInfo) {
        // Exact string match: returns false only for these four pids and true for every other pid.
        if (productInfo.getPid().equals("00000000000000000000000020270000")
            || productInfo.getPid().equals("0000000000000000000000009d270000")
            || productInfo.getPid().equals("00000000000000000000000012270000")
            || productInfo.getPid().equals("0000000000000000000000002a270000")) {
            return false;
        }
        return true;
    }

    /**
     * Sorts ascending by product rank, e.g. rank 2 before rank 5. Collections.sort is stable, so
     * equal ranks keep their cache order.
     */
    private class ComparatorByDeviceType implements java.util.Comparator<DNAKitProductInfo> {
        @Override
        public int compare(DNAKitProductInfo sDeviceInfo, DNAKitProductInfo rDeviceInfo) {
            return Integer.compare(sDeviceInfo.getRank(), rDeviceInfo.getRank());
        }
    }

    /**
     * Resource id 0 is passed because getView inflates its own row layout and never uses
     * ArrayAdapter's default view.
     */
    private class AddDeviceAdapter extends ArrayAdapter<DNAKitProductInfo> {

        public AddDeviceAdapter(Context context, List<DNAKitProductInfo> objects) {
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row inflates the layout and caches its views in a tag. A recycled row reuses
            // that holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.add_modle_info_list_item_layout, null);
                viewHolder.deviceIcon = (ImageView)convertView.findViewById(R.id.device_icon_view);
                viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name_view);
                viewHolder.deviceType = (TextView) convertView.findViewById(R.id.device_name_type);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String deviceModel = getItem(position).getModel();
            String deviceTypeName = getItem(position).getName();
            String alias = getItem(position).getAlias();

            // A non-empty alias is prefixed in brackets, e.g. alias "A" and model "M" give "【A】M".
            if (!TextUtils.isEmpty(alias)) {
                deviceModel = "【" + alias + "】" + deviceModel;
            }

            viewHolder.deviceName.setText(deviceModel);
            viewHolder.deviceType.setText(deviceTypeName);
            // shortcuticon is turned into a full URL at display time.
            mBlImageLoaderUtils.displayImage(BLCommonUtils.dnaKitIconUrl(getItem(position).getShortcuticon()), viewHolder.deviceIcon, null);

            return convertView;
        }

        private class ViewHolder {
            ImageView deviceIcon;
            TextView deviceName;
            TextView deviceType;
        }
    }

    /**
     * Started with execute(), so it runs on AsyncTask's default executor, not FULL_TASK_EXECUTOR.
     */
    private class QueryModelDetailTask extends AsyncTask<DNAKitProductInfo, Void, ProductInfoResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AddProductListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected ProductInfoResult doInBackground(DNAKitProductInfo... params) {
            // Only the first argument is used; onItemClick passes exactly one product.
            DNAKitProductInfo productInfo = params[0];
            return mProductAddPresenter.queryProducInfo(productInfo.getPid());
        }

        @Override
        protected void onPostExecute(ProductInfoResult result) {
            super.onPostExecute(result);
            // If the activity is closing, only the dialog is closed and nothing else happens.
            if (isFinishing()) {
                progressDialog.dismiss();
                return;
            }
            // A null result shows a network-error toast. A non-zero status just closes the dialog
            // without a message.
            if (result == null) {
                progressDialog.dismiss();
                BLCommonUtils.toastShow(AddProductListActivity.this, R.string.err_network);
            } else if (result.getStatus() != 0) {
                progressDialog.dismiss();
            } else if (result.getStatus() == 0) {
                // 跳转配置流程
                BLRoomInfo roomInfo = (BLRoomInfo)getIntent().getSerializableExtra("INTENT_ROOM");
                // The dialog is left open and passed to toConfigActivity rather than dismissed
                // here. The room comes from the "INTENT_ROOM" extra and is null if the caller set
                // none.
                ConfigHelper.getInstance(AddProductListActivity.this).toConfigActivity(result.getProductinfo(), roomInfo,progressDialog);

            }
        }
    }

    /**
     * Runs on FULL_TASK_EXECUTOR, started once from onCreate.
     */
    private class QueryProductTask extends AsyncTask<Void, Void, GetDNAKitProductListResult> {
        @Override
        protected GetDNAKitProductListResult doInBackground(Void... params) {
            return mProductAddPresenter.queryProductList(mCategoryInfo.getDirid());
        }

        @Override
        protected void onPostExecute(GetDNAKitProductListResult result) {
            super.onPostExecute(result);
            Log.e("shmshmshm","result = " + JSON.toJSONString(result));
            // The returned list is used only for this status check. A failed query keeps the
            // cached list that is already shown.
            if (isFinishing() || result == null || result.getStatus() != 0) {
                return;
            }
            // Reloads from the cache file.
            initData();
        }
    }
}
