/*
 * Shows official button images in a four-column grid, drawn as circles and grouped under three
 * tabs for TV, STB and airCon. onCreateView builds the adapters and query state in prepareData,
 * binds them to the inflated views in attachView, wires the tab and pull-to-refresh listeners,
 * then loads the first page with onRefrush(true). Choosing a different tab rewrites the subtype in
 * both the inherited fileInfo and filterInfo and reloads. The grid adapter's status is shared
 * state: switchStatus toggles it between add and edit, and every refresh drops edit back to a
 * status based on whether the host activity has a requestImgInfo.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.fragment.offical;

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
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class OfficalButtonFragment extends ContentFragment {

    /**
     * Indexed by tab position, so it must stay in the same order as the three labels added in
     * prepareData: position 1 maps to "STB". A tab without a matching entry here would index past
     * the end in onItemClick.
     */
    private final String[] OFFICAL_BUTTON_SUBTYPE = new String[] {"TV", "STB", "airCon"};

    private View mContentView;
    private ListView mBtnListView;
    private ImgBtnAdapter mBtnAdapter;
    private GridView mGridView;
    private ImgGirdAdapter mGirdAdapter;
    private ArrayList<HttpResponse.DataBean> imgUrlList;
    private PtrClassicFrameLayout mRefrushView;
    private RelativeLayout mBtnlistContent;
    private List<String> mListSubTabs;

    @Override
    public void switchStatus() {
        // Only add and edit swap with each other; any other status is left unchanged and the grid
        // is not redrawn.
        if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_ADD) {
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_EDIT);
            mGirdAdapter.notifyDataSetChanged();
        } else if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_EDIT) {
            mGirdAdapter.setViewStatus(ImgGirdAdapter.STATUS_ADD);
            mGirdAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Bitmap dealBitmap(Bitmap bitmap) {
        // Every image shown by this fragment is cropped to a circle before display.
        return BLBitmapUtils.toImageCircle(bitmap);
    }

    @Override
    public void setFileInfo() {
        // Starts on the first subtype so that it matches the tab preselected by
        // setSelectPosition(0) in prepareData.
        fileInfo.setType("offical-button");
        fileInfo.setSubtype(OFFICAL_BUTTON_SUBTYPE[0]);
        fileInfo.setUserid("offical");
    }

    @Override
    public void setFilterInfo() {
        setFilterDetail(OFFICAL_BUTTON_SUBTYPE[0]);
    }

    /**
     * Rebuilds the filters from scratch on each call, so a tab switch replaces the previous
     * subtype and does not add to it. For subType "STB" the result is [type = offical-button,
     * subtype = STB, userid = offical].
     */
    private void setFilterDetail(String subType) {
        if(filterInfo == null){
            filterInfo = new FilterInfo();
        }
        // A new list is installed on each call, which discards the previous tab's filters; the
        // clear that follows then has nothing to remove.
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();

        FilterInfo.FiltersBean typeFilter = new FilterInfo.FiltersBean();
        typeFilter.setK("type");
        typeFilter.setFiltertype("=");
        typeFilter.setV(new ArrayList<String>());
        typeFilter.getV().add("offical-button");
        filterInfo.getFilters().add(typeFilter);

        String tempSubtype = subType;
        // A null subtype falls back to "default" so the subtype filter always carries one value.
        if(subType == null){
            tempSubtype = "default";
        }
        FilterInfo.FiltersBean subTypeFilter = new FilterInfo.FiltersBean();
        subTypeFilter.setK("subtype");
        subTypeFilter.setFiltertype("=");
        subTypeFilter.setV(new ArrayList<String>());
        subTypeFilter.getV().add(tempSubtype);
        filterInfo.getFilters().add(subTypeFilter);

        FilterInfo.FiltersBean userFilter = new FilterInfo.FiltersBean();
        userFilter.setK("userid");
        userFilter.setFiltertype("=");
        userFilter.setV(new ArrayList<String>());
        userFilter.getV().add("offical");
        filterInfo.getFilters().add(userFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mContentView = inflater.inflate(R.layout.imagelib_content_offical_button, container, false);
        this.prepareData();
        this.attachView();
        this.setListener();
        // Triggers the first load as soon as the view exists; no pull gesture is needed.
        onRefrush(true);
        return mContentView;
    }

    private void prepareData() {
        setFileInfo();
        setFilterInfo();
        mListSubTabs = new ArrayList<>();
        // The order of these labels sets the tab positions that index OFFICAL_BUTTON_SUBTYPE.
        mListSubTabs.add(getActivity().getResources().getString(R.string.iamgeLib_offical_button_subtype_tv));
        mListSubTabs.add(getActivity().getResources().getString(R.string.iamgeLib_offical_button_subtype_box));
        mListSubTabs.add(getActivity().getResources().getString(R.string.iamgeLib_offical_button_subtype_airControll));
        mBtnAdapter = new ImgBtnAdapter(getActivity(), mListSubTabs);
        mBtnAdapter.setSelectPosition(0);
        imgUrlList = new ArrayList<>();
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList, addListener, delListener, cliListener);
        mGirdAdapter.setImgID(0, R.drawable.imagelib_background_item_button);
        mGirdAdapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The status is STATUS_NONE when the activity has no requestImgInfo and STATUS_CLI when it
        // has one. onRefrush reapplies the same rule after edit mode.
        mGirdAdapter.setViewStatus(((ImageLibMainActivity)getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_NONE : ImgGirdAdapter.STATUS_CLI);
    }

    private void attachView() {
        ((ImageLibMainActivity)getActivity()).getmRightButton().setVisibility(View.GONE);
        mBtnlistContent = (RelativeLayout) mContentView.findViewById(R.id.imagelib_offical_button_tabs);
        if (mListSubTabs.size() == 0) {
            mBtnlistContent.setVisibility(View.GONE);
        }
        mBtnListView = (ListView) mContentView.findViewById(R.id.imagelib_offical_button_tabs_list);
        mBtnListView.setAdapter(mBtnAdapter);

        mRefrushView = (PtrClassicFrameLayout) mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView)mContentView.findViewById(R.id.imagelib_grid);
        mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mGridView.setVerticalSpacing(5);
        mGridView.setHorizontalSpacing(5);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setNumColumns(4);
        mGridView.setAdapter(mGirdAdapter);
    }

    private void setListener() {
        mBtnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the tab that is already selected does nothing, so it does not trigger a
                // redundant reload.
                if (position != mBtnAdapter.getmSelectPosition()){
                    // fileInfo and filterInfo are updated together so they keep naming the same
                    // subtype as the highlighted tab.
                    fileInfo.setSubtype(OFFICAL_BUTTON_SUBTYPE[position]);
                    setFilterDetail(OFFICAL_BUTTON_SUBTYPE[position]);
                    mBtnAdapter.setSelectPosition(position).notifyDataSetChanged();
                    onRefrush(true);
                }
            }
        });
        // Records this fragment with the pull view; the pull view keeps its last-update time under
        // that object.
        mRefrushView.setLastUpdateTimeRelateObject(this);
        mRefrushView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the grid cannot scroll further up, so pulling
                // in the middle of the list scrolls instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                onRefrush(true);
            }
        });
    }

    @Override
    public void onAdd() {

    }

    @Override
    public void onDel(Object tag) {

    }

    @Override
    public void onCli(Object tag) {
        ((ImageLibMainActivity) getActivity()).setResult((String) tag);
    }

    @Override
    public void onRefrush(final boolean isGetData) {
        try {
            // A refresh leaves edit mode, and the reloaded grid is not shown with edit controls.
            if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_EDIT) {
                mGirdAdapter.setViewStatus(((ImageLibMainActivity)getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_NONE : ImgGirdAdapter.STATUS_CLI);
                mGirdAdapter.notifyDataSetChanged();
            }
            // With isGetData false, the method only resets the status and fetches nothing.
            if(isGetData){
                ((ImageLibMainActivity)getActivity()).newGetImgTask(imgUrlList,mGirdAdapter,mRefrushView,true);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
