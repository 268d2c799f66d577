/*
 * Shows the current user's icon images in a five-column pull-to-refresh grid, with a side list of
 * subtypes and support for uploading, deleting and picking images. prepareData fills fileInfo and
 * filterInfo from USER_BUTTON_SUBTYPE and the logged-in user id, then builds the list and grid
 * adapters over mListSubTabs and imgUrlList; attachView and setListener wire them to the views.
 * Loads, deletes and uploads go through ImageLibMainActivity, which is given imgUrlList, the grid
 * adapter and the refresh view so it can update the shared list. Choosing a subtype rewrites both
 * fileInfo and the filter before reloading, so uploads and queries stay on the same subtype.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.fragment.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.FilterInfo;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.HttpResponse;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.activity.imagelib.view.adapter.ImgBtnAdapter;
import cn.com.fennetec.smartplus.activity.imagelib.view.adapter.ImgGirdAdapter;
import cn.com.fennetec.smartplus.activity.imagelib.view.fragment.ContentFragment;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前类负责UserIcon页面信息展示
 */

public class UserIconFragment extends ContentFragment {
    /**
     * Subtype values indexed by side-list position; the array holds one entry, so 0 is the only
     * valid index.
     */
    private final String[] USER_BUTTON_SUBTYPE = {
            "default",
    };
    private View mContentView;/* 当前View*/
    private PtrClassicFrameLayout mRefrushView;/*下拉刷新控件*/
    private RelativeLayout mBtnlistContent;/* 可隐藏列表*/
    private ListView mBtnListView;/*显示图片类别*/
    private GridView mGridView;/*显示图片列表*/
    private List<String> mListSubTabs;/* 显示图片类别*/

    /*数据适配器*/
    private ImgBtnAdapter mBtnAdapter;
    private ImgGirdAdapter mGirdAdapter;
    private ArrayList<HttpResponse.DataBean> imgUrlList;


    /*切换视图状态*/
    @Override
    public void switchStatus() {
        // Toggles between STATUS_ADD and STATUS_EDIT and redraws the grid; STATUS_CLI, used when
        // the activity has a requestImgInfo, is left unchanged.
        if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_ADD) {
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_EDIT);
            mGirdAdapter.notifyDataSetChanged();
        } else if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_EDIT) {
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_ADD);
            mGirdAdapter.notifyDataSetChanged();
        }
    }

    /*对原始图像进行处理*/
    @Override
    public Bitmap dealBitmap(Bitmap bitmap) {
        // Unlike the official page, each bitmap is passed through BLBitmapUtils.toImageCircle and
        // that result is returned.
        return BLBitmapUtils.toImageCircle(bitmap);
    }

    /*设置上传信息*/
    @Override
    public void setFileInfo() {
        fileInfo.setType("user-icon");/*对应接口的类型字段*/
        fileInfo.setSubtype(USER_BUTTON_SUBTYPE[0]);/*对应接口的子目录字段*/
        // The user id comes from AppContents.getUserInfo, the same source the userid filter uses,
        // so uploads land in the set this page queries.
        fileInfo.setUserid(AppContents.getUserInfo().getUserId());
    }

    /*设置过滤条件*/
    @Override
    public void setFilterInfo() {
        setFilterDetail(USER_BUTTON_SUBTYPE[0]);
    }

    private void setFilterDetail(String sub) {
        // Builds a fresh list of three equality filters: type user-icon, subtype sub, and the
        // current user's userid. Replacing the list keeps repeated calls from stacking filters.
        if (filterInfo == null) {
            filterInfo = new FilterInfo();
        }
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();
        FilterInfo.FiltersBean bean1 = new FilterInfo.FiltersBean();
        bean1.setK("type");
        bean1.setFiltertype("=");
        bean1.setV(new ArrayList<String>());
        bean1.getV().add("user-icon");
        filterInfo.getFilters().add(bean1);

        FilterInfo.FiltersBean bean2 = new FilterInfo.FiltersBean();
        bean2.setK("subtype");
        bean2.setFiltertype("=");
        bean2.setV(new ArrayList<String>());
        // A null subtype falls back to default, so setFilterDetail(null) gives the same filter as
        // setFilterDetail(USER_BUTTON_SUBTYPE[0]).
        if (sub == null)
            sub = "default";
        bean2.getV().add(sub);
        filterInfo.getFilters().add(bean2);

        FilterInfo.FiltersBean bean3 = new FilterInfo.FiltersBean();
        bean3.setK("userid");
        bean3.setFiltertype("=");
        bean3.setV(new ArrayList<String>());
        bean3.getV().add(AppContents.getUserInfo().getUserId());
        filterInfo.getFilters().add(bean3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.imagelib_content_user_icon, container, false);
        prepareData();
        attachView();
        setListener();
        onRefrush(true);
        return mContentView;
    }

    private void prepareData() {
        setFileInfo();
        setFilterInfo();

        mListSubTabs = new ArrayList<String>();
        mBtnAdapter = new ImgBtnAdapter(getActivity(), mListSubTabs);
        // Position 0 is selected first, which matches the subtype used by setFileInfo and
        // setFilterInfo; the click listener compares against this value to skip reloads.
        mBtnAdapter.setSelectPosition(0);/* 设置默认选择*/

        imgUrlList = new ArrayList<HttpResponse.DataBean>();
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList, addListener, delListener, cliListener);
        mGirdAdapter.setImgID(R.drawable.imagelib_add_circle, R.drawable.imagelib_background_item_button);
        mGirdAdapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Without a requestImgInfo the grid opens in STATUS_ADD; with one it opens in STATUS_CLI.
        mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ?
                ImgGirdAdapter.STATUS_ADD : ImgGirdAdapter.STATUS_CLI);
    }

    private void attachView() {
        // The right button is shown only when requestImgInfo is null, the same case in which the
        // grid starts in STATUS_ADD.
        if (((ImageLibMainActivity) getActivity()).requestImgInfo == null) {
            ((ImageLibMainActivity) getActivity()).getmRightButton().setVisibility(View.VISIBLE);
        } else {
            ((ImageLibMainActivity) getActivity()).getmRightButton().setVisibility(View.GONE);/* 设置隐藏编辑按钮*/
        }

        mBtnlistContent = (RelativeLayout) mContentView.findViewById(R.id.imagelib_user_icon_tabs);
        // The subtype list starts empty in prepareData, so its container is hidden unless entries
        // are present when this runs.
        if (mListSubTabs.size() == 0)
            mBtnlistContent.setVisibility(View.GONE);
        mBtnListView = (ListView) mContentView.findViewById(R.id.imagelib_user_icon_tabs_list);
        mBtnListView.setAdapter(mBtnAdapter);

        mRefrushView = (PtrClassicFrameLayout) mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView) mContentView.findViewById(R.id.imagelib_grid);
        mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mGridView.setVerticalSpacing(5);
        mGridView.setHorizontalSpacing(5);
        mGridView.setGravity(Gravity.CENTER);
        // Uses five columns here, compared with three on the official page.
        mGridView.setNumColumns(5);
        mGridView.setAdapter(mGirdAdapter);
    }

    private void setListener() {
        /*button事件监听*/
        mBtnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking the subtype that is already selected does nothing, so the same images
                // are not fetched again.
                if (position == mBtnAdapter.getmSelectPosition())/*切换标签时 重新获取图片列表*/
                    return;
                // fileInfo and the filter are updated together so later uploads and the reload
                // both use the chosen subtype; position must be below USER_BUTTON_SUBTYPE's
                // length.
                fileInfo.setSubtype(USER_BUTTON_SUBTYPE[position]);
                setFilterDetail(USER_BUTTON_SUBTYPE[position]);
                mBtnAdapter.
                        setSelectPosition(position).notifyDataSetChanged();
                onRefrush(true);
            }
        });

        /*下拉刷新*/
        mRefrushView.setLastUpdateTimeRelateObject(this);
        mRefrushView.
                setPtrHandler(new PtrHandler() {
                    @Override
                    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                        // Tests mGridView rather than the content view passed in, so a pull
                        // refreshes only when the grid can be pulled down.
                        return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridView, header);
                    }

                    @Override
                    public void onRefreshBegin(PtrFrameLayout frame) {
                        onRefrush(true);
                    }
                });
    }

    /*上传图片*/
    @Override
    public void onAdd() {
        ((ImageLibMainActivity) getActivity()).showAddItem();
    }

    /*缩略图单击*/
    @Override
    public void onCli(Object objec) {
        /*返回选中的图片*/
        ((ImageLibMainActivity) getActivity()).setResult((String) objec);
    }

    /*刷新 获取图片*/
    @Override
    public void onRefrush(boolean isGetData) {
        try {
            // Leaving edit mode on refresh returns to STATUS_ADD without a requestImgInfo and to
            // STATUS_CLI with one, the same rule as prepareData.
            if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_EDIT) {
                mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ?
                        ImgGirdAdapter.STATUS_ADD : ImgGirdAdapter.STATUS_CLI);
                mGirdAdapter.notifyDataSetChanged();
            }
            // The load task gets false as its last argument here, where the official page passes
            // true.
            if (isGetData)
                ((ImageLibMainActivity) getActivity()).newGetImgTask(imgUrlList, mGirdAdapter, mRefrushView, false);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /*删除图片*/
    @Override
    public void onDel(Object objec) {
        ((ImageLibMainActivity) getActivity()).
                newDelImgTask(imgUrlList, mGirdAdapter, mRefrushView, imgUrlList.get((Integer) objec));
    }
}
