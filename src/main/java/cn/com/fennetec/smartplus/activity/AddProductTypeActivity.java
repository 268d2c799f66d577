/*
 * Lists the product categories under a parent id passed in the intent and opens
 * AddProductListActivity for the category the user taps. getData shows the categories stored in
 * the local database at once. On the first call it also starts GetProductTask. That task fetches
 * the category list from the server and replaces the stored children of the parent. It then calls
 * getData(false), which reloads from the database without starting another request. onCreate's
 * order matters: initData sets the parent id and presenter, and initView creates the adapter,
 * before getData uses them.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.db.dao.CloudCategoryInfoDao;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.CloudCategoryInfo;
import cn.com.fennetec.smartplus.http.data.DNAKitDirInfo;
import cn.com.fennetec.smartplus.http.data.GetDNAKitDirResult;
import cn.com.fennetec.smartplus.mvp.presenter.ProductAddPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.FloatGuideView;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 产品分类列表
 */

public class AddProductTypeActivity extends TitleActivity {

    private DevListAdapter mDevListAdapter;

    private ListView mProductTypeView;

    private ProductAddPresenter mProductAddPresenter;

    /**
     * Parent category id. The default is always overwritten in initData by whatever the
     * "INTENT_ID" extra holds. It is used to query, delete and tag stored categories.
     */
    private String COLUMN_DEVICE = "00000001";

    private BLRoomInfo mBlRoomInfo;

    /**
     * Shared with mDevListAdapter and refilled in place by getData.
     */
    private List<CloudCategoryInfo> mAddDeviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scene_select_dev_list_layout);

        setBackWhiteVisible();
        setTitle(getString(R.string.str_select_product));

        // Must run before getData, which needs COLUMN_DEVICE and mProductTypeView's adapter.
        initData();
        initView();
        setListener();
        getData(true);
    }

    private void initData() {
        COLUMN_DEVICE = getIntent().getStringExtra("INTENT_ID");
        mBlRoomInfo = (BLRoomInfo)getIntent().getSerializableExtra("INTENT_ROOM");
        mProductAddPresenter = ProductAddPresenter.getInstance(mApplication);
    }

    private View mGuidViewTarget;
    private void initView() {
        mDevListAdapter = new DevListAdapter(this, mAddDeviceList);
        mProductTypeView = (ListView) findViewById(R.id.dev_listview);
        mProductTypeView.setAdapter(mDevListAdapter);
        mGuidViewTarget = null;
    }

    private void setListener() {
        mProductTypeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These extras are the ones AddProductListActivity reads. INTENT_NAME becomes its
                // title and INTENT_OBJECT its category; INTENT_ROOM is passed on to configuration.
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mBlRoomInfo);
                intent.putExtra("INTENT_OBJECT", (Serializable) mAddDeviceList.get(position));
                intent.putExtra("INTENT_NAME", mAddDeviceList.get(position).getDirname());
                intent.setClass(AddProductTypeActivity.this, AddProductListActivity.class);
                startActivity(intent);
            }
        });
        mProductTypeView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The guide is shown once per activity instance. If no row exists yet, getChildAt
                // returns null and the next layout change retries.
                if (mGuidViewTarget == null) {
                    mGuidViewTarget = mProductTypeView.getChildAt(mProductTypeView.getFirstVisiblePosition());
                    showGuideView("GUIDE_ADD_CLASS_MORE", mGuidViewTarget, true, 0, getResources().getString(R.string.str_add_smart_guide_class_more), 0,new FloatGuideView.OnFloatViewClickListener() {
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

    /**
     * Loads children of COLUMN_DEVICE from the database. Only onCreate passes true, so the reload
     * after the server data is saved does not start another request. If the query throws after the
     * clear, the list stays empty and the exception is only printed.
     */
    private void getData(boolean isGetCloudData) {
        try {
            CloudCategoryInfoDao mDeviceInfoDao = new CloudCategoryInfoDao(this.getHelper());
            mAddDeviceList.clear();
            mAddDeviceList.addAll(mDeviceInfoDao.queryListByParentId(COLUMN_DEVICE));
            mDevListAdapter.notifyDataSetChanged();
            if (isGetCloudData) {
                new GetProductTask().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resource id 0 is passed because getView inflates its own row layout.
     */
    private class DevListAdapter extends ArrayAdapter<CloudCategoryInfo> {

        private BLImageLoaderUtils imageLoaderUtils;

        public DevListAdapter(Context context, List<CloudCategoryInfo> objects) {
            super(context, 0, 0, objects);
            imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.scene_module_item_layout, null);
                viewHolder.lineView = convertView.findViewById(R.id.line_view);
                viewHolder.paddingTop = convertView.findViewById(R.id.padding_top);
                viewHolder.paddingBottom = convertView.findViewById(R.id.padding_bottom);

                viewHolder.roomLayout = (LinearLayout) convertView.findViewById(R.id.room_layout);
                viewHolder.roomTextView = (TextView) convertView.findViewById(R.id.room_name_view);
                viewHolder.moduleNameView = (TextView) convertView.findViewById(R.id.module_name_view);
                viewHolder.moduleIconView = (ImageView) convertView.findViewById(R.id.device_icon);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The first row gets top padding and no divider line, and the last row gets bottom
            // padding. With a single row, that row gets both paddings and no line.
            if (position == 0) {
                viewHolder.paddingTop.setVisibility(View.VISIBLE);
            } else {
                viewHolder.paddingTop.setVisibility(View.GONE);
            }
            if (position == getCount() - 1) {
                viewHolder.paddingBottom.setVisibility(View.VISIBLE);
            } else {
                viewHolder.paddingBottom.setVisibility(View.GONE);
            }

            viewHolder.lineView.setVisibility(position == 0? View.GONE : View.VISIBLE);

            // The room header in the shared row layout is always hidden here.
            viewHolder.roomLayout.setVisibility(View.GONE);

            // diricon already holds a full URL, because GetProductTask stores the result of
            // dnaKitIconUrl. It is therefore passed straight to the loader.
            try {
                imageLoaderUtils.displayImage(getItem(position).getDiricon(), viewHolder.moduleIconView, null);
                viewHolder.moduleNameView.setText(getItem(position).getDirname());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            View lineView;
            View paddingTop;
            View paddingBottom;

            LinearLayout roomLayout;
            TextView roomTextView;

            ImageView moduleIconView;

            TextView moduleNameView;
        }
    }

    /**
     * Refreshes this parent's categories from the server while a progress dialog blocks the
     * screen.
     */
    private class GetProductTask extends AsyncTask<Void, Void, GetDNAKitDirResult> {
        BLProgressDialog blProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AddProductTypeActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected GetDNAKitDirResult doInBackground(Void... params) {
            return mProductAddPresenter.queryProductCategoryList(COLUMN_DEVICE);
        }

        @Override
        protected void onPostExecute(GetDNAKitDirResult getCloudDirResult) {
            super.onPostExecute(getCloudDirResult);

            // Closed before the checks so the dialog goes away on failure as well.
            blProgressDialog.dismiss();

            // A null result, a non-zero status or a null list leaves the database and the shown
            // list as they were.
            if (getCloudDirResult == null || getCloudDirResult.getStatus() != 0 || getCloudDirResult.getCategorylist() == null) {
                return;
            }
            Log.e("shmshmshm","result = " + JSON.toJSONString(getCloudDirResult));
            try {
                CloudCategoryInfoDao mDeviceInfoDao = new CloudCategoryInfoDao(getHelper());
                // Delete-then-insert replaces all stored children of this parent. A category the
                // server no longer returns disappears locally.
                mDeviceInfoDao.deleteListByParentId(COLUMN_DEVICE);

                for (int i = 0; i< getCloudDirResult.getCategorylist().size(); i++) {
                    DNAKitDirInfo dnaKitDirInfo = getCloudDirResult.getCategorylist().get(i);
                    CloudCategoryInfo deviceInfo = new CloudCategoryInfo();
                    deviceInfo.setDiricon(BLCommonUtils.dnaKitIconUrl(dnaKitDirInfo.getLink()));
                    deviceInfo.setDirid(dnaKitDirInfo.getCategoryid());
                    deviceInfo.setDirname(dnaKitDirInfo.getName());
                    // Tagging each row with the parent id is what lets queryListByParentId find it
                    // in getData.
                    deviceInfo.setDirpid(COLUMN_DEVICE);
                    deviceInfo.setRank(dnaKitDirInfo.getRank());
                    mDeviceInfoDao.createOrUpdate(deviceInfo);
                }

                // false avoids starting GetProductTask again.
                getData(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
