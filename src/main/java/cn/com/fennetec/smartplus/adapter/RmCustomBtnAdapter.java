/*
 * Backs a draggable grid of custom remote buttons. Outside edit mode the grid has one extra
 * trailing cell that shows an add icon, with no name or delete button. In edit mode that cell is
 * dropped and every button shows a delete button. Deleting asks for confirmation through BLAlert
 * and then hands the button to OnItemDeleteLister, which does the removal. Each cell's position is
 * kept in the tags of its icon and delete views, and the loader and click callbacks read it from
 * there.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.DragGridViewBaseAdapter;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The type Rm custom adapter.
 */
public class RmCustomBtnAdapter extends BaseAdapter implements DragGridViewBaseAdapter {
    private LayoutInflater      mInflater;
    /**
     * -1 means no cell is hidden; otherwise it is the dragged cell's position.
     */
    private int                 mHidePosition = -1;
    private BLImageLoaderUtils mImageLoaderUtils;
    /**
     * Edit mode drops the add cell and shows every delete button.
     */
    private boolean             mInEditBtn    = false;
    /**
     * Replaced by the caller's list in the constructor, so changes made there show after the next
     * notifyDataSetChanged.
     */
    private List<BLRmButtonInfo> mBtnList      = new ArrayList<BLRmButtonInfo>();
    private Context             mContext;
    private OnItemDeleteLister  mOnItemDeleteLister;

    /**
     * Instantiates a new Rm custom adapter.
     *
     * @param context the context
     * @param blRmButtonInfoList the button list
     */
    public RmCustomBtnAdapter(Context context, List<BLRmButtonInfo> blRmButtonInfoList) {
        mContext = context;
        mBtnList = blRmButtonInfoList;
        mInflater = LayoutInflater.from(context);
        mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
    }

    /**
     * Example: 3 buttons give 4 cells outside edit mode, with the add cell at position 3, and 3
     * cells in edit mode.
     */
    @Override
    public int getCount() {
        //非编辑状态下多显示一个加号，编辑状态下不显示加号
        return mBtnList.size() + (mInEditBtn ? 0 : 1);
    }

    /**
     * The mode changes getCount, so the grid is redrawn at once.
     */
    public void enableEdit(boolean enable) {
        this.mInEditBtn = enable;
        this.notifyDataSetChanged();
    }

    /**
     * Returns null because cells are built straight from mBtnList by position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.rm_custom_item_layout, null);
            viewHolder.channelIconView = (ImageView) convertView.findViewById(R.id.channel_icon_view);
            viewHolder.deleteBtn = (ImageView) convertView.findViewById(R.id.btn_delete);
            viewHolder.channelNameView = (TextView) convertView.findViewById(R.id.channel_name_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //隐藏正在被拖动的item
        if (mHidePosition == position) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }
        //非编辑状态下最后一项是加号，隐藏删除按钮和名称
        if (!mInEditBtn && position == mBtnList.size()) {
            // This is the add cell: its position equals mBtnList.size(), which only exists outside
            // edit mode.
            viewHolder.deleteBtn.setVisibility(View.INVISIBLE);
            viewHolder.channelNameView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.channelNameView.setText(mBtnList.get(position).getName());
            viewHolder.channelNameView.setVisibility(View.VISIBLE);
            //编辑状态下 每个item都要显示删除按钮 否则不显示
            viewHolder.deleteBtn.setVisibility(mInEditBtn ? View.VISIBLE : View.INVISIBLE);
        }

        // The tags record this bind's position. The callbacks below fire later, possibly on a view
        // that was rebound since, and read the cell it shows then.
        viewHolder.deleteBtn.setTag(position);
        viewHolder.channelIconView.setTag(position);
        //更新图标
        String imgUrl = null;
        // The add cell has no url, so imgUrl stays null and the load listener supplies the add
        // icon.
        if (position != mBtnList.size())
            imgUrl = mBtnList.get(position).getBackgroud();
        mImageLoaderUtils.displayImage(imgUrl, viewHolder.channelIconView,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View _view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, _view, loadedImage);
                        // The position comes from the tag at completion, not from the captured
                        // one, so the cell now shown decides. The add cell gets rm_add_black, and
                        // a button with no bitmap gets stb_default_channel_icon.
                        Integer position = (Integer) _view.getTag();
                        if (position == mBtnList.size()) {
                            ((ImageView) _view).setImageResource(R.drawable.rm_add_black);
                        } else {
                            if (null == loadedImage) {
                                ((ImageView) _view).setImageResource(R.drawable.stb_default_channel_icon);
                            }
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        // A failed load replaces the image only for the add cell.
                        Integer position = (Integer) view.getTag();
                        if (position == mBtnList.size()) {
                            ((ImageView) view).setImageResource(R.drawable.rm_add_black);
                        }
                    }
                });
        //添加删除按钮的点击事件监听器
        viewHolder.deleteBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                // Deletes by the tag's position, which is the cell this button shows now.
                Integer position = (Integer) view.getTag();
                deleteBtnHint(position);
            }
        });
        return convertView;
    }

    /**
     * Only the positive button acts: it hands the button at that position to the listener, if one
     * is set, and then redraws. mBtnList is not changed here, so the cell stays unless the
     * listener removes the entry.
     */
    private void deleteBtnHint(final int position) {
        BLAlert.showDilog(mContext,R.string.str_common_hint,
                R.string.str_settings_place_confirm_delete_member,
                R.string.str_common_sure, R.string.str_common_cancel,
                new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        if (mOnItemDeleteLister != null) {
                            mOnItemDeleteLister.item(mBtnList.get(position));
                        }
                        RmCustomBtnAdapter.this.notifyDataSetChanged();
                    }
                });
    }

    private class ViewHolder {
        TextView  channelNameView;
        ImageView channelIconView;
        ImageView deleteBtn;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //下面的方法是drag adapter 里面需要重写的方法
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // The button at oldPosition moves to newPosition by adjacent swaps, and the buttons
        // between shift one place toward oldPosition. -1 is ignored, and nothing is redrawn here.
        if (oldPosition != -1) {
            BLRmButtonInfo temp = mBtnList.get(oldPosition);
            if (oldPosition < newPosition) {
                for (int i = oldPosition; i < newPosition; i++) {
                    Collections.swap(mBtnList, i, i + 1);
                }
            } else if (oldPosition > newPosition) {
                for (int i = oldPosition; i > newPosition; i--) {
                    Collections.swap(mBtnList, i, i - 1);

                }
            }
            mBtnList.set(newPosition, temp);
        }
    }

    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(int itemPosition) {
        // Also removes the entry from the caller's list, since mBtnList is that list.
        mBtnList.remove(itemPosition);
        notifyDataSetChanged();
    }

    @Override
    public int getItemHeight() {
        return 0;
    }

    /**
     * The interface On item delete lister.
     */
    public interface OnItemDeleteLister {
        /**
         * Item.
         *
         * @param blRmButtonInfo the bl rm button info
         */
        void item(BLRmButtonInfo blRmButtonInfo);
    }

    /**
     * Sets on item delete lister.
     *
     * @param onItemDeleteLister the on item delete lister
     */
    public void setOnItemDeleteLister(OnItemDeleteLister onItemDeleteLister) {
        this.mOnItemDeleteLister = onItemDeleteLister;
    }
}
