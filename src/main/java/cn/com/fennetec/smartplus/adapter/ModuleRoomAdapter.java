/*
 * Lists modules as device rows, each showing an icon, a name, the module's room and the device's
 * connection state from BLLet.Controller; the group-name text is always hidden. Room names come
 * from BLRoomInfoDao on first need and are cached in mRoomMap by room id for later binds.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ModuleRoomAdapter extends ArrayAdapter<BLModuleInfo> {
    private LayoutInflater                      mInflater;
    private BLImageLoaderUtils                  mBlImageLoaderUtils;
    private BLRoomInfoDao                       mDao;
    //模块的房间信息
    private HashMap<String, BLRoomInfo>          mRoomMap = new HashMap<String, BLRoomInfo>();

    public ModuleRoomAdapter(Context context, List<BLModuleInfo> objects, DatabaseHelper helper) {
        // Resource ids are 0 since getView inflates user_device_list_layout itself.
        super(context, 0, 0, objects);
        mInflater = LayoutInflater.from(context);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        try {
            mDao = new BLRoomInfoDao(helper);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are inflated only when nothing can be recycled; the holder kept in the tag spares
        // repeated findViewById calls.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.user_device_list_layout, null);
            viewHolder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
            viewHolder.roomName = (TextView) convertView.findViewById(R.id.device_room);
            viewHolder.groupName = (TextView) convertView.findViewById(R.id.device_group_name);
            viewHolder.deivceName = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.deviceState = (TextView) convertView.findViewById(R.id.device_state);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind so recycled rows are hidden too.
        viewHolder.groupName.setVisibility(View.GONE);
        viewHolder.deivceName.setText(getItem(position).getName());
        //设置设备图标
        mBlImageLoaderUtils.displayImage(getItem(position).getIconPath(), viewHolder.deviceIcon, null);
        //设置所在房间
        try {
            // The cache is checked before the database. A miss queries by room id and stores the
            // result, null included; a stored null reads back as a miss, so that room is queried
            // again on the next bind. When no room is found the room label is hidden.
            BLRoomInfo blRoomInfo = mRoomMap.get(getItem(position).getRoomId());
            if(blRoomInfo == null){
                blRoomInfo = mDao.queryForId(getItem(position).getRoomId());
                mRoomMap.put(getItem(position).getRoomId(), blRoomInfo);
            }
            if (blRoomInfo != null) {
                viewHolder.roomName.setVisibility(View.VISIBLE);
                viewHolder.roomName.setText(blRoomInfo.getName());
            } else {
                viewHolder.roomName.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        //设置设备状态
        switch (BLLet.Controller.queryDeviceState(getItem(position).getDid())) {
            // The state code selects the label: 1, 2 and 3 pick the local-online, remote-online
            // and offline strings, and any other value shows the initial-status string.
            case 1:
                viewHolder.deviceState.setText(R.string.str_main_device_online_local);
                break;
            case 2:
                viewHolder.deviceState.setText(R.string.str_main_device_online_remote);
                break;
            case 3:
                viewHolder.deviceState.setText(R.string.str_main_device_offline);
                break;
            default:
                viewHolder.deviceState.setText(R.string.str_device_status_init);
                break;
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView deviceIcon;
        TextView  groupName;
        TextView  deivceName;
        TextView  roomName;
        TextView  deviceState;
    }

}
