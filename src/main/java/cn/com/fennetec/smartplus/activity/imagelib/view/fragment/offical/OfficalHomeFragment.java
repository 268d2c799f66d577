/*
 * Shows the official home background images in a three-column pull-to-refresh grid and lets the
 * user pick one. onCreateView builds the upload info and the query filters, creates the grid
 * adapter over imgUrlList, wires the views and the pull handler, and then starts a load. Each load
 * is handed to ImageLibMainActivity.newGetImgTask along with imgUrlList, the adapter and the
 * refresh view, so the activity fills the shared list. Tapping an item passes its tag string to
 * the activity's setResult; add and delete do nothing here.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.fragment.offical;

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
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;

import java.util.ArrayList;

/**
 * 官方背景首页
 */

public class OfficalHomeFragment extends ContentFragment {
    private PtrClassicFrameLayout mRefrushView;
    private GridView mGridView;
    private View mContentView;
    private ImgGirdAdapter mGirdAdapter;
    private ArrayList<HttpResponse.DataBean> imgUrlList;


    @Override
    public void switchStatus() {/*切换视图状态*/
        // Toggles between STATUS_ADD and STATUS_EDIT and redraws the grid; any other status, such
        // as the STATUS_NONE or STATUS_CLI set in prepareData, is left as it is.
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
        return bitmap;
    }

    @Override
    public void setFileInfo() {/*设置上传信息*/
        // Uses the same type, subtype and userid values as the three filters in setFilterInfo, so
        // what is uploaded under fileInfo matches what the query returns.
        fileInfo.setType("offical-home");
        fileInfo.setSubtype("default");
        fileInfo.setUserid("offical");
    }

    @Override
    public void setFilterInfo() {/*设置过滤条件*/
        if (filterInfo == null) {
            filterInfo = new FilterInfo();
        }
        // A new filter list replaces the old one, so repeated calls do not stack filters; the
        // result asks for items whose type, subtype and userid each equal one fixed value.
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();
        FilterInfo.FiltersBean bean1 = new FilterInfo.FiltersBean();
        bean1.setK("type");
        bean1.setFiltertype("=");
        bean1.setV(new ArrayList<String>());
        bean1.getV().add("offical-home");
        filterInfo.getFilters().add(bean1);

        FilterInfo.FiltersBean bean2 = new FilterInfo.FiltersBean();
        bean2.setK("subtype");
        bean2.setFiltertype("=");
        bean2.setV(new ArrayList<String>());
        bean2.getV().add("default");
        filterInfo.getFilters().add(bean2);

        FilterInfo.FiltersBean bean3 = new FilterInfo.FiltersBean();
        bean3.setK("userid");
        bean3.setFiltertype("=");
        bean3.setV(new ArrayList<String>());
        bean3.getV().add("offical");
        filterInfo.getFilters().add(bean3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.imagelib_content_offical_home, container, false);
        // Order matters: prepareData creates the adapter that attachView binds to the grid,
        // attachView finds the refresh view that setListener and onRefrush use, and the first load
        // runs only after all of these exist.
        prepareData();
        attachView();
        setListener();
        onRefrush(true);
        return mContentView;
    }

    private void prepareData() {
        setFileInfo();
        setFilterInfo();

        imgUrlList = new ArrayList<HttpResponse.DataBean>();
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList, addListener, delListener, cliListener);
        mGirdAdapter.setImgID(0, R.drawable.imagelib_background_item_home);
        mGirdAdapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With no requestImgInfo on the activity the grid starts in STATUS_NONE; otherwise it
        // starts in STATUS_CLI.
        mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ?
                ImgGirdAdapter.STATUS_NONE : ImgGirdAdapter.STATUS_CLI);
    }

    private void attachView() {
        ((ImageLibMainActivity) getActivity()).getmRightButton().setVisibility(View.GONE);/* 设置隐藏编辑按钮*/

        mRefrushView = (PtrClassicFrameLayout) mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView) mContentView.findViewById(R.id.imagelib_grid);
        mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mGridView.setVerticalSpacing(5);
        mGridView.setHorizontalSpacing(5);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setNumColumns(3);
        mGridView.setAdapter(mGirdAdapter);
    }

    private void setListener() {
        /*下拉刷新*/
        mRefrushView.setLastUpdateTimeRelateObject(this);
        mRefrushView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks mGridView rather than the content view passed in, so a pull starts a
                // refresh only when the grid itself can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                onRefrush(true);
            }
        });
    }

    @Override
    public void onAdd() {/*空实现*/}

    @Override
    public void onDel(Object tag) {/*空实现*/}

    /**
     * The tag is cast to String, so clickable items must carry a String tag; the activity receives
     * it through setResult.
     */
    @Override
    public void onCli(Object tag) {
        /*返回选中的图片*/
        ((ImageLibMainActivity) getActivity()).setResult((String) tag);
    }

    @Override
    public void onRefrush(boolean isGetData) {
        try {
            // Leaving edit mode on refresh uses the same requestImgInfo rule as prepareData:
            // STATUS_NONE without a request, STATUS_CLI with one.
            if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_EDIT) {
                mGirdAdapter.setViewStatus(((ImageLibMainActivity) getActivity()).requestImgInfo == null ?
                        ImgGirdAdapter.STATUS_NONE : ImgGirdAdapter.STATUS_CLI);
                mGirdAdapter.notifyDataSetChanged();
            }
            // With isGetData false only the status reset happens; with true the list, adapter and
            // refresh view go to the activity's load task, whose last argument is true here and
            // false on the user icon page.
            if (isGetData)
                ((ImageLibMainActivity) getActivity()).newGetImgTask(imgUrlList, mGirdAdapter, mRefrushView, true);
        } catch (Exception e) {
            e.getMessage();
        }
    }

}
