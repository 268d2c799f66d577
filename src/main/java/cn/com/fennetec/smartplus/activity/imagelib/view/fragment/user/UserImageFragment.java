/*
 * Shows the signed-in user's own library images in a three-column pull-to-refresh grid and hands
 * fetch, delete, add and pick actions to the hosting ImageLibMainActivity. onCreateView builds the
 * adapter, binds the views, wires the pull handler, then starts a first fetch. The activity's
 * requestImgInfo picks the grid mode: when it is null the grid is in add mode and switchStatus can
 * toggle it to edit, otherwise it is in pick mode and a click returns the tapped item's tag to the
 * activity. The save attributes and the fetch filter both use type "user-image", subtype "default"
 * and the current user id, so saved files match what is fetched.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.fragment.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.FilterInfo;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.HttpResponse;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.activity.imagelib.view.adapter.ImgGirdAdapter;
import cn.com.fennetec.smartplus.activity.imagelib.view.fragment.ContentFragment;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;

import java.util.ArrayList;

public class UserImageFragment extends ContentFragment {

    private View                  mContentView;
    /**
     * Backing list for the grid; the same reference goes to the adapter and to the activity's
     * fetch and delete tasks, so the tasks' changes show up in the grid.
     */
    private ArrayList<HttpResponse.DataBean> imgUrlList;
    private ImgGirdAdapter        mGirdAdapter;
    private PtrClassicFrameLayout mRefrushView;
    private GridView              mGridView;

    /**
     * 改变图片切换模式
     */
    @Override
    public void switchStatus() {
        // Toggles only between ADD and EDIT; in pick (CLI) mode the call changes nothing.
        if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_ADD) {
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_EDIT);
            this.mGirdAdapter.notifyDataSetChanged();
        } else if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_EDIT) {
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_ADD);
            this.mGirdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 处理图片
     * 
     * @param bitmap
     * @return bitmap
     */
    @Override
    public Bitmap dealBitmap(Bitmap bitmap) {
        // No processing for user images: the bitmap is returned as given.
        return bitmap;
    }

    /**
     * 文件保存时属性
     */
    @Override
    public void setFileInfo() {
        // These values must match the type and subtype filters in setFilterInfo, or a saved image
        // would not come back on the next fetch.
        fileInfo.setType("user-image");
        fileInfo.setSubtype("default");
        fileInfo.setUserid(AppContents.getUserInfo().getUserId());
    }

    /**
     * 文件获取时的过滤条件
     */
    @Override
    public void setFilterInfo() {
        if (filterInfo == null) {
            filterInfo = new FilterInfo();
        }
        // A fresh list on each call keeps repeated calls at exactly three filters instead of
        // appending more.
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();
        // Each filter is a key, an operator and a value list; this one requires type =
        // "user-image".
        FilterInfo.FiltersBean fb = new FilterInfo.FiltersBean();
        fb.setK("type");
        fb.setFiltertype("=");
        fb.setV(new ArrayList<String>());
        fb.getV().add("user-image");
        filterInfo.getFilters().add(fb);
        FilterInfo.FiltersBean fb1 = new FilterInfo.FiltersBean();
        fb1.setK("subtype");
        fb1.setFiltertype("=");
        fb1.setV(new ArrayList<String>());
        fb1.getV().add("default");
        filterInfo.getFilters().add(fb1);
        FilterInfo.FiltersBean fb2 = new FilterInfo.FiltersBean();
        fb2.setK("userid");
        fb2.setFiltertype("=");
        fb2.setV(new ArrayList<String>());
        // The user id is read when this runs, so the filter matches whoever is signed in when
        // prepareData is called.
        fb2.getV().add(AppContents.getUserInfo().getUserId());
        filterInfo.getFilters().add(fb2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mContentView = inflater.inflate(
                R.layout.imagelib_content_user_image, container, false);
        // Order matters: attachView sets the adapter built in prepareData on the grid, and
        // setListener needs the refresh view found in attachView.
        prepareData();
        attachView();
        setListener();
        onRefrush(true);
        return mContentView;
    }

    /**
     * 准备数据
     */
    private void prepareData() {
        setFileInfo();
        setFilterInfo();
        imgUrlList = new ArrayList<HttpResponse.DataBean>();
        // The three listener fields come from ContentFragment.
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList,
                addListener, delListener, cliListener);
        mGirdAdapter.setImgID(R.drawable.imagelib_add_rect,
                R.drawable.imagelib_background_item_home);
        mGirdAdapter.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        // With no requestImgInfo the grid starts in add mode; otherwise it starts in pick mode.
        mGirdAdapter.setViewStatus((((ImageLibMainActivity) getActivity()).requestImgInfo == null) ? ImgGirdAdapter.STATUS_ADD
                : ImgGirdAdapter.STATUS_CLI);
    }

    /**
     * 添加view
     */
    private void attachView() {
        // The host's right button is shown only when not picking, that is, when requestImgInfo is
        // null.
        if (null == ((ImageLibMainActivity) getActivity()).requestImgInfo) {
            ((ImageLibMainActivity) getActivity()).getmRightButton().setVisibility(
                    View.VISIBLE);
        } else {
            ((ImageLibMainActivity) getActivity()).getmRightButton().setVisibility(
                    View.GONE);
        }
        mRefrushView = (PtrClassicFrameLayout) this.mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView) mContentView.findViewById(R.id.imagelib_grid);
        mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mGridView.setVerticalSpacing(5);
        mGridView.setHorizontalSpacing(5);
        mGridView.setGravity(Gravity.CENTER);
        // Three equal columns with 5 px gaps.
        mGridView.setNumColumns(3);
        mGridView.setAdapter(mGirdAdapter);
    }

    /**
     * 添加相应的监听器
     */
    private void setListener() {
        mRefrushView.setLastUpdateTimeRelateObject(this);
        mRefrushView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull check tests the grid rather than the content view that is passed in, so
                // a refresh starts only when the grid itself can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        mGridView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always fetches again, not just a mode reset.
                onRefrush(true);
            }
        });
    }

    @Override
    public void onAdd() {
        ((ImageLibMainActivity) getActivity()).showAddItem();
    }

    @Override
    public void onDel(Object tag) {
        ((ImageLibMainActivity) getActivity()).newDelImgTask(imgUrlList,
                mGirdAdapter, mRefrushView, imgUrlList.get((Integer) tag));
    }

    @Override
    public void onCli(Object tag) {
        ((ImageLibMainActivity) getActivity()).setResult((String) tag);
    }

    @Override
    public void onRefrush(boolean isGetData) {
        try {
            // A refresh leaves edit mode and restores the starting mode from requestImgInfo, using
            // the same rule as prepareData.
            if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_EDIT) {
                mGirdAdapter.setViewStatus((((ImageLibMainActivity) getActivity()).requestImgInfo == null) ? ImgGirdAdapter.STATUS_ADD
                        : ImgGirdAdapter.STATUS_CLI);
                mGirdAdapter.notifyDataSetChanged();
            }
            // With isGetData false only the mode is reset and no fetch runs.
            if (isGetData) {
               ((ImageLibMainActivity) getActivity()).newGetImgTask(imgUrlList, mGirdAdapter, mRefrushView, false);
            }
        } catch (Exception e) {
           // Any exception here, such as a failed cast of the host activity, ends the refresh
           // without passing the error on.
           e.getMessage();
        }
    }
}
