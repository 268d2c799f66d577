/*
 * Shows a grid of images from a list of DataBean URLs, with behaviour chosen by viewStatus.
 * STATUS_ADD appends one extra cell that fires the add listener, STATUS_EDIT shows a delete icon
 * on each cell, STATUS_CLI makes each image clickable with its URL as tag, and STATUS_NONE only
 * shows images. Each bind clears the image to a blank drawable, then asks BLImageLoaderUtils to
 * load the URL, falling back to the imgAddID drawable when loading fails or yields no bitmap. The
 * three click listeners come from the caller and are shared by all cells; they read the clicked
 * view's tag to know which item was hit.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.HttpHeader;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.HttpResponse.DataBean;
import cn.com.fennetec.smartplus.activity.imagelib.service.PicHttpMethod;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;
import com.broadlink.lib.imageloader.download.HttpHeaderFactoryer;

import java.util.ArrayList;

public class ImgGirdAdapter extends BaseAdapter {
    /**
     * Modes for viewStatus; only one applies at a time, so the add cell, delete icons and image
     * clicks never show together.
     */
    public static int   STATUS_NONE      = 0;
    public static int   STATUS_ADD       = 1;
    public static int   STATUS_EDIT      = 2;
    public static int   STATUS_CLI       = 3;
    private Context     mContext;

    private ArrayList<DataBean> urlList = new ArrayList<DataBean>();
    private HttpHeader httpHeader;
    private BLImageLoaderUtils mBLImageLoaderUtils;
    private OnClickListener addListener;
    private OnClickListener delListener;
    private OnClickListener cliListener;
    private int width;
    private int height;
    private ScaleType scaleType;
    private int imgAddID;
    private int imgBackID;

    private int viewStatus;

    public ImgGirdAdapter(Context context, ArrayList<DataBean> urlList, OnClickListener addListener, OnClickListener delListener, OnClickListener cliListener) {
        mContext = context;
        this.urlList = urlList;
        this.httpHeader = PicHttpMethod.getHeader(context, null);
        mBLImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        // Registers the user's id and login session as image request headers; getUserInfo() must
        // return a user here or this line throws.
        HttpHeaderFactoryer.setHeader("userid", AppContents.getUserInfo().getUserId());
        HttpHeaderFactoryer.setHeader("loginsession", AppContents.getUserInfo().getSession());
        this.addListener = addListener;
        this.delListener = delListener;
        this.cliListener = cliListener;

        // Defaults are a 100 by 100 cell, the add drawable as load fallback, a blank background
        // and centre-crop scaling; setViewSize, setImgID and setScaleType override them.
        width = 100;
        height = 100;
        imgAddID = R.drawable.imagelib_add_rect;
        imgBackID = R.drawable.common_none;
        scaleType = ScaleType.CENTER_CROP;
        viewStatus = STATUS_NONE;
    }

    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Ids of zero or less are ignored, so either drawable can be changed alone by passing 0 for
     * the other.
     */
    public void setImgID(int addID, int backID) {
        if (addID > 0) {
            imgAddID = addID;
        }
        if (backID > 0) {
            imgBackID = backID;
        }
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Does not refresh the grid; call notifyDataSetChanged afterwards so the visible cells and the
     * count reflect the new mode.
     */
    public void setViewStatus(int status) {
        if (viewStatus != status) {
            viewStatus = status;
        }
    }

    public int getViewStatus() {
        return viewStatus;
    }

    @Override
    public int getCount() {
        // In STATUS_ADD the extra cell sits after the last image: 3 URLs give 4 cells, and index 3
        // is the add cell.
        return viewStatus == STATUS_ADD ? urlList.size() + 1 : urlList.size();
    }

    @Override
    public Object getItem(int i) {
        if (viewStatus == STATUS_ADD) {
            if (i == urlList.size()) {
                // The add cell has no data item.
                return null;
            } else {
                return urlList.get(i);
            }
        } else {
            return urlList.get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.imagelib_content_item_image, null);
            viewHolder.mImageContent = (FrameLayout) view.findViewById(R.id.imagelib_content);
            viewHolder.mImageView = (ImageView) view.findViewById(R.id.imagelib_image);
            viewHolder.mImageViewDel = (ImageView) view.findViewById(R.id.imagelib_image_del);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Recycled cells keep the previous cell's tag, listener and drawable, so each is reset on
        // every bind.
        viewHolder.mImageView.setScaleType(scaleType);
        // In STATUS_CLI this position tag is overwritten with the URL, so the click listener
        // receives a String rather than an Integer.
        viewHolder.mImageView.setTag(i);
        if (viewStatus == STATUS_ADD) {
            if (i == urlList.size()) {
                // The add cell is at index urlList.size(); it gets a blank background and the add
                // listener instead of a URL.
                viewHolder.mImageContent.setBackgroundResource(R.drawable.common_none);
                viewHolder.mImageView.setOnClickListener(addListener);
            } else {
                viewHolder.mImageContent.setBackgroundResource(imgBackID);
                viewHolder.mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.common_none));
                if (viewStatus == STATUS_CLI) {
                    viewHolder.mImageView.setTag(urlList.get(i).getUrl());
                    viewHolder.mImageView.setOnClickListener(cliListener);
                } else {
                    viewHolder.mImageView.setOnClickListener(null);
                }
            }
        } else {
            viewHolder.mImageContent.setBackgroundResource(imgBackID);
            viewHolder.mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.common_none));
            if (viewStatus == STATUS_CLI) {
                viewHolder.mImageView.setTag(urlList.get(i).getUrl());
                viewHolder.mImageView.setOnClickListener(cliListener);
            } else {
                viewHolder.mImageView.setOnClickListener(null);
            }
        }
        // The add cell passes an empty URI instead of reading urlList, which has no entry at that
        // index.
        mBLImageLoaderUtils.displayImage(viewStatus == STATUS_ADD && i == urlList.size() ? "" : urlList.get(i).getUrl(), viewHolder.mImageView, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                Log.e("displayImage", "onLoadingComplete");
                // A completed load without a bitmap is handled like a failure, showing the
                // imgAddID drawable.
                if (loadedImage==null) {
                    Log.e("displayImage", "onLoadingComplete null");
                    ((ImageView)view).setImageDrawable(mContext.getResources().getDrawable(imgAddID));
                } else {
                    ((ImageView)view).setImageBitmap(loadedImage);
                }

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Log.e("displayImage", "onLoadingFailed");
                ((ImageView)view).setImageDrawable(mContext.getResources().getDrawable(imgAddID));
            }
        });

        // The delete icon's minimum size is a sixth of the cell size, using integer division: the
        // default 100 gives 16.
        viewHolder.mImageViewDel.setMinimumWidth(width/6);
        viewHolder.mImageViewDel.setMinimumHeight(height/6);
        viewHolder.mImageViewDel.setScaleType(ScaleType.CENTER_INSIDE);
        // The delete listener reads this Integer position to know which item to remove.
        viewHolder.mImageViewDel.setTag(i);

        viewHolder.mImageViewDel.setOnClickListener(delListener);
        // Only STATUS_EDIT shows the delete icon; every other mode hides it with GONE.
        if (viewStatus == STATUS_EDIT) {
            viewHolder.mImageViewDel.setVisibility(View.VISIBLE);
        }  else {
            viewHolder.mImageViewDel.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Caches the three views found in a cell so recycled cells skip findViewById.
     */
    class ViewHolder {
        private FrameLayout mImageContent;
        private ImageView mImageView;
        private ImageView mImageViewDel;
    }
}
