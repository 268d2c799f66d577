/*
 * Shows a family's rooms as a selectable list, with a checkmark on the chosen room and a trailing
 * "add new room" row that appears only for family admins. The row count and the info icon both
 * depend on AppContents.getUserInfo().isFamilyAdmin for the held family. The selected room id is
 * stored by the notifyDataSetChanged overloads, which then trigger a redraw in which getView
 * compares each room's id with it. Taps on a row's info icon go to an OnItemMoreClickListener with
 * that row's room.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoomSelectAdapter extends BaseAdapter {

    /**
     * The list passed to a constructor is held by reference, so changes the caller makes to it
     * show up after the next notify call.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<>();
    /**
     * Id of the room that gets the checkmark; null means no row is marked.
     */
    private String mSelectRoomId;
    private LayoutInflater mInflater;
    private HashMap<String, ArrayList<BLDeviceInfo>> mDevRoomMap = new HashMap<>();
    private Context mContext;
    private OnItemMoreClickListener mOnItemMoreClickListener;
    private boolean isShowAll = true;
    private int moduleType;
    private BLFamilyInfo mFamilyInfo;

    public RoomSelectAdapter(Context context,BLFamilyInfo familyInfo, List<BLRoomInfo> myRoomList) {

        mFamilyInfo = familyInfo;
        mMyRoomList = myRoomList;
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public RoomSelectAdapter(Context context,BLFamilyInfo familyInfo, List<BLRoomInfo> myRoomList, HashMap<String, ArrayList<BLDeviceInfo>> devRoomMap) {

        mFamilyInfo = familyInfo;
        mMyRoomList = myRoomList;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mDevRoomMap = devRoomMap;
    }

    /**
     * Each overload stores its arguments before calling super, because the redraw it triggers
     * reads mSelectRoomId during getView.
     */
    public void notifyDataSetChanged(String selectRoomId, int moduleType) {
        mSelectRoomId = selectRoomId;
        this.moduleType = moduleType;
        super.notifyDataSetChanged();
    }

    public void notifyDataSetChanged(String selectRoomId, int moduleType, boolean isShowAll) {
        mSelectRoomId = selectRoomId;
        this.moduleType = moduleType;
        this.isShowAll = isShowAll;
        super.notifyDataSetChanged();
    }

    public void notifyDataSetChanged(String selectRoomId) {

        this.mSelectRoomId = selectRoomId;
        super.notifyDataSetChanged();
    }

    public void setOnItemMoreClickListener(OnItemMoreClickListener onSingleClickListener) {

        this.mOnItemMoreClickListener = onSingleClickListener;
    }

    @Override
    public BLRoomInfo getItem(int position) {

        // The position just past the last room is the admin-only "add room" row, which has no
        // BLRoomInfo, so callers get null there.
        if (position == mMyRoomList.size()) {
            return null;
        } else {
            return mMyRoomList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getCount() {

        int devCount = mMyRoomList.size();
        // With 3 rooms an admin sees 4 rows (the fourth is the add row) and a non-admin sees 3, so
        // position == size is only reached for admins.
        return devCount + (AppContents.getUserInfo().isFamilyAdmin(mFamilyInfo) ? 1 : 0);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.my_room_choose_item_layout, null);
            viewHolder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
            viewHolder.chooseView = (ImageView) convertView.findViewById(R.id.choose_view);
            viewHolder.infoView = (ImageView) convertView.findViewById(R.id.info_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


		// Recycled rows may come from either branch, so the text colour is reset before each bind.
		viewHolder.roomNameView.setTextColor(mContext.getResources().getColor(R.color.black));
        if (position == mMyRoomList.size()) {
            //底部添加房间项,没有选中图标
            viewHolder.roomNameView.setTextColor(mContext.getResources().getColor(R.color.black));
            viewHolder.roomNameView.setText(R.string.str_settings_place_add_new_room);
            viewHolder.infoView.setVisibility(View.INVISIBLE);
            viewHolder.chooseView.setVisibility(View.INVISIBLE);


        } else {

            // GONE rather than INVISIBLE, so for non-admins the icon takes no space in the row.
            viewHolder.infoView.setVisibility(AppContents.getUserInfo().isFamilyAdmin(mFamilyInfo)?View.VISIBLE:View.GONE);
            viewHolder.roomNameView.setText(getItem(position).getName());
            // A null selection matches no room; otherwise only the room whose id equals the
            // selection shows the checkmark.
            if (mSelectRoomId != null && mSelectRoomId.equals(getItem(position).getRoomId())) {
                viewHolder.chooseView.setVisibility(View.VISIBLE);
                viewHolder.chooseView.setImageResource(R.drawable.icon_list_checkmark);
            } else {
                viewHolder.chooseView.setVisibility(View.INVISIBLE);
            }

            // Without a registered listener no click handler is attached, so tapping the info icon
            // does nothing.
            if (null != mOnItemMoreClickListener) {

                viewHolder.infoView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // The room is looked up again when the tap happens, using the position
                        // captured when the row was bound.
                        mOnItemMoreClickListener.click(getItem(position));
                    }
                });

            }

        }

        return convertView;
    }


    class ViewHolder {
        TextView roomNameView;
        ImageView chooseView;
        ImageView infoView;

    }

    public interface OnItemMoreClickListener {

        void click(BLRoomInfo roomInfo);
    }
}
