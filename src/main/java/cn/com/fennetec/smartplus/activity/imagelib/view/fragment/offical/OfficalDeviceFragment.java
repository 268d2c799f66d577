/*
 * Shows five device images that ship with the app, in a four-column grid, instead of fetching them
 * from the image service. onCreateView runs prepareData, then attachView, then setListener, then
 * onRefrush(true), in the same order as the button fragment. onRefrush decodes each drawable on a
 * background executor and writes it as a PNG under external storage. It stores each file path as
 * an item URL in imgUrlList, the list the grid adapter also reads. It then redraws the grid and
 * ends the pull-refresh on the UI thread. Filters and file info are fixed to type offical-device,
 * subtype default and userid offical.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.fragment.offical;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.fennetec.smartplus.EControlApplication;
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

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OfficalDeviceFragment extends ContentFragment {

    private View mContentView;
    private GridView mGridView;
    private ImgGirdAdapter mGirdAdapter;
    private ArrayList<HttpResponse.DataBean> imgUrlList;
    private PtrClassicFrameLayout mRefrushView;

    /**
     * One item per bundled drawable, replaced with new objects on each refresh run.
     */
    private HttpResponse.DataBean dataBean;
    private HttpResponse.DataBean dataBean2;
    private HttpResponse.DataBean dataBean3;
    private HttpResponse.DataBean dataBean4;
    private HttpResponse.DataBean dataBean5;

    @Override
    public void switchStatus() {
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
        // Images are shown as decoded, without any reshaping.
        return bitmap;
    }

    @Override
    public void setFileInfo() {
        fileInfo.setType("offical-device");
        fileInfo.setSubtype("default");
        fileInfo.setUserid("offical");
    }

    @Override
    public void setFilterInfo() {
        // Builds a new list with three equality filters (type, subtype and userid) each time it is
        // called. Nothing in this fragment ever changes these filters.
        if(filterInfo == null){
            filterInfo = new FilterInfo();
        }
        filterInfo.setFilters(new ArrayList<FilterInfo.FiltersBean>());
        filterInfo.getFilters().clear();

        FilterInfo.FiltersBean typeFilter = new FilterInfo.FiltersBean();
        typeFilter.setK("type");
        typeFilter.setFiltertype("=");
        typeFilter.setV(new ArrayList<String>());
        typeFilter.getV().add("offical-device");
        filterInfo.getFilters().add(typeFilter);

        FilterInfo.FiltersBean subTypeFilter = new FilterInfo.FiltersBean();
        subTypeFilter.setK("subtype");
        subTypeFilter.setFiltertype("=");
        subTypeFilter.setV(new ArrayList<String>());
        subTypeFilter.getV().add("default");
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
        this.mContentView = inflater.inflate(R.layout.imagelib_content_offical_device, container, false);
        this.prepareData();
        this.attachView();
        this.setListener();
        // Fills the grid right away by writing the bundled images to storage.
        onRefrush(true);
        return mContentView;
    }

    private void prepareData() {
        setFileInfo();
        setFilterInfo();
        imgUrlList = new ArrayList<HttpResponse.DataBean>();
        mGirdAdapter = new ImgGirdAdapter(getActivity(), imgUrlList, addListener, delListener, cliListener);
        mGirdAdapter.setImgID(0, R.drawable.common_none);
        // Crops the images to fill their cells, where the button fragment fits whole images inside
        // theirs.
        mGirdAdapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Picks STATUS_NONE or STATUS_CLI depending on whether the activity has a requestImgInfo,
        // the same rule the refresh path uses.
        mGirdAdapter.setViewStatus(((ImageLibMainActivity)getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_NONE : ImgGirdAdapter.STATUS_CLI);
    }

    private void attachView() {
        ((ImageLibMainActivity)getActivity()).getmRightButton().setVisibility(View.GONE);
        mRefrushView = (PtrClassicFrameLayout) mContentView.findViewById(R.id.pull_refresh_view);
        mGridView = (GridView)mContentView.findViewById(R.id.imagelib_grid);
        mGridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mGridView.setVerticalSpacing(5);
        mGridView.setHorizontalSpacing(5);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setNumColumns(4);
        mGridView.setAdapter(mGirdAdapter);
    }

    /**
     * Only pull-to-refresh is wired here; this fragment has no tab list.
     */
    private void setListener() {
        mRefrushView.setLastUpdateTimeRelateObject(this);
        mRefrushView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull writes all five images to storage again and rebuilds the list.
                onRefrush(true);
            }
        });
    }

    @Override
    public void onAdd() {
        // Adding only writes a log line; no image is added.
        Log.e("shmshmshm", " onAdd = ");
    }

    @Override
    public void onDel(Object tag) {

    }

    @Override
    public void onCli(Object tag) {
        ((ImageLibMainActivity) getActivity()).setDoResult((String) tag);
    }

    @Override
    public void onRefrush(final boolean isGetData) {
        try {
            if (mGirdAdapter.getViewStatus() == ImgGirdAdapter.STATUS_EDIT) {
                mGirdAdapter.setViewStatus(((ImageLibMainActivity)getActivity()).requestImgInfo == null ? ImgGirdAdapter.STATUS_NONE : ImgGirdAdapter.STATUS_CLI);
                mGirdAdapter.notifyDataSetChanged();
            }

            // Decoding and file writing run on the shared application executor and stay off the UI
            // thread; this method returns before they finish.
            EControlApplication.FULL_TASK_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        dataBean = new HttpResponse.DataBean();
                        // Each call turns the given drawable into a file and returns its absolute
                        // path, which becomes the item's URL.
                        dataBean.setUrl(saveImage(R.drawable.devicejl,"1564645616165.png"));
                        dataBean2 = new HttpResponse.DataBean();
                        dataBean2.setUrl(saveImage(R.drawable.devicekh,"2561456461.png"));
                        dataBean3 = new HttpResponse.DataBean();
                        dataBean3.setUrl(saveImage(R.drawable.devicejz,"5149841619849418.png"));
                        dataBean4 = new HttpResponse.DataBean();
                        dataBean4.setUrl(saveImage(R.drawable.device_awning,"6115665464.png"));
                        dataBean5 = new HttpResponse.DataBean();
                        dataBean5.setUrl(saveImage(R.drawable.device_baiye,"56149646516.png"));
                        // The list is cleared only once every image is saved, so an exception
                        // partway leaves the earlier contents in place.
                        imgUrlList.clear();
                        imgUrlList.add(dataBean);
                        imgUrlList.add(dataBean2);
                        imgUrlList.add(dataBean3);
                        imgUrlList.add(dataBean4);
                        imgUrlList.add(dataBean5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        // Runs in finally, so the refresh indicator is dismissed even when saving
                        // throws. The null check covers the fragment having been detached before
                        // the worker finished.
                        Activity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mGirdAdapter.notifyDataSetChanged();
                                mRefrushView.refreshComplete();
                            }
                        });
                    }
                }
            });
            // Runs straight after scheduling the work, so it can log the list before the worker
            // has filled it.
            Log.e("shmshmshm", "imgUrlList = " + JSON.toJSONString(imgUrlList));
        } catch (Exception e) {
            e.getMessage();
        }
    }


    /**
     * Writes a drawable to a fixed cache folder as a PNG and returns the file's absolute path. For
     * example, saveImage(R.drawable.devicekh, "2561456461.png") yields that name inside the
     * offical-device folder. Existing files are overwritten because FileOutputStream truncates
     * them.
     */
    private String saveImage(int imgId,String imgName) throws IOException {
        // The folder sits under the external storage root and ends in offical-device; every image
        // name is resolved inside it.
        String CHCHE_PATH_BASE = Environment.getExternalStorageDirectory() + "/broadlink/eControl/" + "cache/imagelib/" + "offical-device";
        File  imgFile = new File(CHCHE_PATH_BASE);
        if(!imgFile.exists()){
            // mkdirs also creates any missing parent folders along the path.
            imgFile.mkdirs();
        }
        File file = new File(CHCHE_PATH_BASE + "/" + imgName);
        Log.e("shmshmshm", file.getAbsolutePath()  + file.exists());
        if (!file.exists()) {
            // Creates the file only when it is absent; its contents are rewritten by the stream
            // below either way.
            file.createNewFile();
        }
        Log.e("shmshmshm", file.getAbsolutePath()  + file.exists());
        Bitmap bitmap;
        // Decodes the resource scaled for the current screen density, so the saved pixel size can
        // vary between devices.
        bitmap = BitmapFactory.decodeResource(getResources(), imgId);
        FileOutputStream fileOut = null;

        try {
            try {
                fileOut = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } finally {
            if(fileOut != null){
                try {
                    // Flushes and closes in finally so the stream is released even if compression
                    // throws.
                    fileOut.flush();
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // returning here swallows any failure while writing; the path is returned regardless
            return file.getAbsolutePath();
        }

    }
}
