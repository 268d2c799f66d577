/*
 * Backs a draggable grid of modules: each cell shows a name and an icon, and in drag mode a delete
 * button except for type 14 and 4 modules. The icon is either a local drawable or a network image.
 * Drag callbacks reorder, hide or remove entries of the list shared with ArrayAdapter. Between
 * onResume and onPause a Timer polls BLModuleStatusUtils every 3 seconds for modules that need a
 * state shown and caches each result in mModuleStatusMap. Type 1 modules with a cached status then
 * draw their icon from that status. Polling and redraws are skipped while mDrage is set.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLModuleStatusUtils;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.view.DragGridViewBaseAdapter;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ModuleAdapter extends ArrayAdapter<BLModuleInfo> implements DragGridViewBaseAdapter {
    private Context                                   mContext;
    private List<BLModuleInfo>                        mModuleList;
    private BLModuleStatusUtils                       mBlModuleStatusUtils;
    private BLImageLoaderUtils                        mBlImageLoaderUtils;
    private OnDeleteListener                          mOnDeleteListener;
    private DatabaseHelper                            mHelper;
    private LayoutInflater                            mInflater;
    // 拖动时需要隐藏的Item位置
    private int                                       mHidePosition            = -1;
    // 拖动drag控制变量
    private boolean                                   mDrage;
    //存储模块状态的map
    private HashMap<String, BLModuleStatusInfo>    mModuleStatusMap       = new HashMap<String, BLModuleStatusInfo>();
    /**
     * Null whenever no polling runs; onResume creates it and onPause cancels and clears it, so at
     * most one exists at a time.
     */
    private Timer                                     mRefreshModuleTimer;
    /**
     * Milliseconds of polling since the last forced redraw; it grows by 3000 per non-drag tick and
     * resets after passing 9000.
     */
    private int                                       mRefreshTime             = 0;
    /**
     * Created in the constructor, so it posts to the thread that built the adapter; the timer
     * thread uses it to run the periodic redraw there.
     */
    private Handler                                   mHandler;

    public ModuleAdapter(Context context, DatabaseHelper helper, OnDeleteListener deleteListener, List<BLModuleInfo> moduleList) {
        // Resource ids are 0 because getView inflates its own layout. The list is the same one
        // kept in mModuleList, so edits through mModuleList change what getCount and getItem see.
        super(context, 0, 0, moduleList);
        mContext = context;
        mHelper = helper;
        mBlModuleStatusUtils = BLModuleStatusUtils.getInstance();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        mOnDeleteListener = deleteListener;
        mModuleList = moduleList;
        mInflater = LayoutInflater.from(context);
        mHandler = new Handler();
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // Moves the item at oldPosition to newPosition by adjacent swaps, shifting the items
        // between by one place; -1 means there is no drag source and leaves the list alone.
        // Example: [A,B,C,D] from 0 to 2 swaps to [B,A,C,D], then [B,C,A,D], so A ends at index 2.
        // Nothing is redrawn here; views follow at the next notifyDataSetChanged, such as the one
        // from setHideItem.
        if (oldPosition != -1) {
            BLModuleInfo temp = mModuleList.get(oldPosition);
            if (oldPosition < newPosition) {
                for (int i = oldPosition; i < newPosition; i++) {
                    Collections.swap(mModuleList, i, i + 1);
                }
            } else if (oldPosition > newPosition) {
                for (int i = oldPosition; i > newPosition; i--) {
                    Collections.swap(mModuleList, i, i - 1);

                }
            }
            mModuleList.set(newPosition, temp);
        }

    }

    public boolean isDrage() {
        return mDrage;
    }

    /**
     * Entering and leaving drag mode both redraw, so delete buttons appear or vanish at once.
     */
    public void setDrag(boolean drag) {
        mDrage = drag;
        // 如果拖动的话，固定回去模块的状态 不在改变
        super.notifyDataSetChanged();
    }

    /*
     * 设置拖动时隐藏的Item
     */
    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(int itemPosition) {
        mModuleList.remove(itemPosition);
        notifyDataSetChanged();
    }

    @Override
    public int getItemHeight() {
        // Cell height reported to the drag grid: 100 dp converted to pixels for the screen
        // density.
        return BLCommonUtils.dip2px(getContext(), 100);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.module_item_layout, null);
            viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.btn_delete);
            viewHolder.moduleIcon = (ImageView) convertView.findViewById(R.id.module_icon);
            viewHolder.moduleName = (TextView) convertView.findViewById(R.id.module_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Recycled views may carry an earlier state, so visibility is set on every bind; INVISIBLE
        // keeps the dragged cell's space in the grid.
        if (mHidePosition == position) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }
        viewHolder.moduleName.setText(getItem(position).getName());

        // A type 1 module with a cached status goes through the status path, which draws its icon
        // from the status data. Every other module shows its own icon.
        if (mModuleStatusMap.get(getItem(position).getModuleId()) != null && getItem(position).getType() == 1) {
            // 显示和状态相关的图标
            showMoudStatus(getItem(position), viewHolder.moduleIcon);
        } else {
            // Also reached by type 1 modules whose status has not arrived yet.
            showModuleIcoc(getItem(position), getItem(position).getIconPath(), viewHolder.moduleIcon);
        }

        if (mDrage) {
            // 类型14和4的模块不可删除
            if (getItem(position).getType() == 14
                    || getItem(position).getType() == 4) {
                viewHolder.deleteButton.setVisibility(View.GONE);
            } else {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            }
            // A new listener is set on every bind, so a recycled button reports the position of
            // the cell it shows now.
            viewHolder.deleteButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View arg0) {
                    if (mOnDeleteListener != null) {
                        mOnDeleteListener.delete(position);
                    }
                }
            });
        } else {
            viewHolder.deleteButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Returns the last status the poller cached for that module id, or null if none has arrived.
     */
    public BLModuleStatusInfo queryModuleState(String moduleID) {
        return mModuleStatusMap.get(moduleID);
    }

    private class ViewHolder {
        TextView  moduleName;
        ImageView moduleIcon;
        ImageView deleteButton;
    }

    private void showMoudStatus(BLModuleInfo blModuleInfo, ImageView imageView) {
        //遥控器显示 根据状态数据中的图标地址 显示网络的图片
        if (blModuleInfo.getType() == 1) {
            showModuleIcoc(blModuleInfo, mModuleStatusMap.get(blModuleInfo.getModuleId()).getIconPath(), imageView);
        }
    }

    private void showModuleIcoc(BLModuleInfo blModuleInfo, String url, final ImageView imageView) {
        // Any exception while choosing or loading the icon is caught and logged, and the view
        // keeps whatever image it showed before.
        try {
            //当前是本地定制图标 显示本地模块图标
            if (!blModuleInfo.getIconPath().contains("/")) {
                // An icon path with no '/' names a drawable in this package: a path "tv" is looked
                // up as drawable "tv_icon". The test uses the module's own path, not url, so a
                // status icon url only takes effect for modules whose own path contains '/'.
                int resource = mContext.getResources().getIdentifier(blModuleInfo.getIconPath() + "_icon", "drawable", mContext.getPackageName());
                imageView.setImageResource(resource);
            } else {//网络请求的图标
                // A module with a device id whose SDK state is 3 uses a gray icon kept in the
                // OFF_LINE_ICON folder, under a file name derived from the url. ModuleRoomAdapter
                // labels state 3 with its offline string.
                if (!TextUtils.isEmpty(blModuleInfo.getDid()) && BLLet.Controller.queryDeviceState(blModuleInfo.getDid()) == 3) {
                    //读取离线图标 如果没有则下载并保存灰度图
                    final String fileName = BLFileUtils.getFileNameByUrl(url); //通过图片地址得到文件名
                    String hintUrl = BLStorageUtils.OFF_LINE_ICON + File.separator + fileName; // 拼接本地图标地址
                    File file = new File(hintUrl);
                    // No gray copy yet. The color image is requested with a listener that, if it
                    // completes with a bitmap, saves a gray PNG at quality 100 under that file
                    // name. The same url is then displayed below.
                    if (!file.exists()) {
                        mBlImageLoaderUtils.displayImage(url, imageView, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                if (loadedImage != null) {
                                    Bitmap grayBitmap = BLBitmapUtils.bitmap2Gray(loadedImage);
                                    BLFileUtils.saveBitmapToFile(grayBitmap, Bitmap.CompressFormat.PNG, 100, BLStorageUtils.OFF_LINE_ICON, fileName);
                                }
                            }
                        });
                    } else {
                        // A gray copy exists, so the display below loads that local file instead
                        // of the network url.
                        url = hintUrl;
                    }
                }
                // Shared by online and offline modules. A completed load stores the shown bitmap
                // as the view's tag; on a null bitmap it shows default_module_icon and stores that
                // drawable decoded as a bitmap, so the tag holds a bitmap either way.
                mBlImageLoaderUtils.displayImage(url, imageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (loadedImage == null) {
                            ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                            view.setTag(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_module_icon));
                        } else {
                            view.setTag(loadedImage);
                        }
                    }
                });
            }

        } catch (Exception e) {
            Log.e("shmshmshm", "e = " + e);
        }
    }

    public interface OnDeleteListener {
        public void delete(int position);
    }

    /**
     * Stops at the first module that needs its state shown; an empty list gives false, so onResume
     * starts no polling.
     */
    private boolean isMeedRefresh() {
        boolean isNeedRefresh = false;
        for (BLModuleInfo blModuleInfo : mModuleList) {
            if (blModuleInfo.isNeedShowState()) {
                isNeedRefresh = true;
                break;
            }
        }
        return isNeedRefresh;
    }

    public void onPause() {
        // A cancelled Timer cannot schedule again, so it is dropped and onResume builds a new one.
        if (mRefreshModuleTimer != null) {
            mRefreshModuleTimer.cancel();
            mRefreshModuleTimer = null;
        }
    }

    public void onResume() {
        // Polling starts only if some module needs state and no timer exists, so repeated onResume
        // calls do not stack timers. The first tick runs at once, then one every 3000 ms on the
        // Timer's own thread.
        if (isMeedRefresh() && mRefreshModuleTimer == null) {
            if (mRefreshModuleTimer == null) {
                mRefreshModuleTimer = new Timer();
                mRefreshModuleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        //没有出于拖动状态的时候才刷新界面
                        if (!mDrage) {
                            refreshModuleState();
                            // Every fourth non-drag tick forces a redraw: the sum goes 3000, 6000,
                            // 9000, then 12000 passes 9000, resets to 0 and posts
                            // notifyDataSetChanged through mHandler. Ticks during drag neither
                            // poll nor count.
                            mRefreshTime+=3000;
                            if(mRefreshTime > 9000){
                                mRefreshTime = 0;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ModuleAdapter.super.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }, 0, 3000);
            }
        }
    }

    private void refreshModuleState() {
        int size = mModuleList.size();
        // Walks the list by index with its size read once, and queries each module that needs
        // state.
        for (int i = 0; i < size; i++) {
            BLModuleInfo blModuleInfo = mModuleList.get(i);
            if (blModuleInfo.isNeedShowState()) {
                mBlModuleStatusUtils.queryStatus(mHelper, blModuleInfo, new BLModuleStatusUtils.OnQueryListener() {
                    @Override
                    public void success(BLModuleInfo _info, int query, BLModuleStatusInfo status) {
                        // Each success replaces the entry for that module id, even during drag, so
                        // icons are current when setDrag ends drag mode and redraws.
                        mModuleStatusMap.put(_info.getModuleId(), status);
                        //如果处于拖动状态的时候 不刷新UI
                        if (!mDrage) {
                            ModuleAdapter.super.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
