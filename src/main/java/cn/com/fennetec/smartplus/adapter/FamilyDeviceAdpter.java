/*
 * Fills the family device list, which mixes BLDNADevice items and stored BLDeviceInfo items.
 * BLDNADevice items are shown as nameless, locally online devices under a header at the top;
 * stored devices are grouped under their room name. queryModuleList reads rooms and modules into
 * two maps, and only notifyDataSetChanged(true) runs it, since the constructor does not. Until
 * then, rows show no module name or icon and fall under the default room label. For each stored
 * device, showModleItemView sets the header, the name, the icon and the state, and asks the
 * product presenter for the model text.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLModuleType;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.model.ProductAddModel;
import cn.com.fennetec.smartplus.mvp.presenter.ProductAddPresenter;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 家庭设备页面适配器，ListView实现ViewHolder与View复用<br>
 * 定义函数queryModuleList为减少查询数据库次数
 *
 */
public class FamilyDeviceAdpter extends ArrayAdapter<Object> {

    private Context                mContext;

    private LayoutInflater         mInflater;

    private BLModuleInfoDao        mModuleInfoDao;

    private FamilyDeviceRelationDao mDao;

    /**
     * Module chosen for each did by queryModuleList; cleared at the start of each refresh.
     */
    private Map<String, BLModuleInfo> mModuleMap  = new HashMap<String, BLModuleInfo>();

    /**
     * Room for each did; entries are overwritten on refresh but not cleared, so entries for dids
     * no longer in the list stay.
     */
    private Map<String, BLRoomInfo> mDevRoomMap = new HashMap<String, BLRoomInfo>();

    private Map<String, Integer>    mYSDevState = new HashMap<String, Integer>();

    private BLImageLoaderUtils      mBLBlImageLoaderUtils;

    /**
     * Shared presenter from the application, used in showDevNetStateAndRoom to fetch each device's
     * product model.
     */
    private ProductAddPresenter     mProductAddPresenter;

    public FamilyDeviceAdpter(Context context, DatabaseHelper databaseHelper, List<Object> listData) {
        super(context, 0, 0, listData);
        mContext = context;
        mProductAddPresenter = ProductAddPresenter.getInstance((EControlApplication) context.getApplicationContext());
        mBLBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        mInflater = LayoutInflater.from(context);
        try {
            mModuleInfoDao = new BLModuleInfoDao(databaseHelper);
            mDao = new FamilyDeviceRelationDao(databaseHelper);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing false only redraws with the current maps. Pass true after items were added or
     * changed, so rooms and modules are read again first.
     */
    public void notifyDataSetChanged(boolean getModule) {
        if (getModule) {
            queryModuleList();
        }
        super.notifyDataSetChanged();
    }

    /**
     * 查询集合中是用户添加设备的模块信息
     */
    private void queryModuleList() {
        // Clearing first forces a fresh module lookup for every device, since the lookup below is
        // skipped when the map already holds the did.
        mModuleMap.clear();
        try {
            for (int i = 0; i < this.getCount(); i++) {
                Object oject = getItem(i);
                if (oject instanceof BLDeviceInfo) {
                    BLDeviceInfo devInfo = (BLDeviceInfo) oject;

                    // Stored even when null, which getGroupRoomName turns into the default room
                    // label.
                    BLRoomInfo roomInfo = mDao.queryDeviceRoom(devInfo.getDid());
                    mDevRoomMap.put(devInfo.getDid(), roomInfo);

                    // The map check skips the database when the same did appears more than once in
                    // the list.
                    BLModuleInfo moduleInfo = mModuleMap.get(devInfo.getDid());
                    if (moduleInfo == null) {
                        List<BLModuleInfo> moduleInfoList = mModuleInfoDao.queryModuleInfoByDeviceId(devInfo
                                .getDid());
                        // A single record is taken directly. With several, the last record of type
                        // 3 with an empty sub-device id wins, and if none matches, null is stored
                        // and the row shows no name or icon. Example: records of type 1, type 3
                        // with sub id "s" and type 3 with no sub id yield the third.
                        if(moduleInfoList.size() == 1){
                            moduleInfo = moduleInfoList.get(0);
                        }else{
                            for(int j=0; j<moduleInfoList.size(); j++){
                                if(moduleInfoList.get(j).getType() == 3 && TextUtils.isEmpty(moduleInfoList.get(j).getSubDevId())){
                                    moduleInfo = moduleInfoList.get(j);
                                }
                            }
                        }
                        mModuleMap.put(devInfo.getDid(), moduleInfo);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.user_device_list_layout, null);
            holder.lineView = convertView.findViewById(R.id.line_view);
            holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
            holder.deviceCategroy = (TextView) convertView.findViewById(R.id.device_room);
            holder.hintView = (TextView) convertView.findViewById(R.id.dissociate_hint_view);
            holder.groupName = (TextView) convertView.findViewById(R.id.device_group_name);
            holder.deivceName = (TextView) convertView.findViewById(R.id.device_name);
            holder.deviceState = (TextView) convertView.findViewById(R.id.device_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Hidden first because views are recycled. It is shown only on a BLDeviceInfo row that
        // directly follows a BLDNADevice row, so position 0 never shows it.
        holder.hintView.setVisibility(View.GONE);
        if (position > 0) {
            if (getItem(position - 1) instanceof BLDNADevice && getItem(position) instanceof BLDeviceInfo) {
                holder.hintView.setVisibility(View.VISIBLE);
            } else {
                holder.hintView.setVisibility(View.GONE);
            }
        }
        // Reset to gray on every bind because the offline case paints the text red, and a recycled
        // view would keep that color.
        holder.deviceState.setTextColor(getContext().getResources().getColor(R.color.gray));
        Object object = getItem(position);
        if (object instanceof BLDNADevice) {
            BLDNADevice probeDevInfo = (BLDNADevice) object;

            holder.deviceCategroy.setVisibility(View.GONE);
            holder.lineView.setVisibility(View.GONE);
            // Only the first row gets the header, so BLDNADevice items are grouped correctly only
            // when they lead the list.
            if (position == 0) {
                holder.groupName.setVisibility(View.VISIBLE);
                holder.groupName.setText(R.string.str_main_free_device);
            } else {
                holder.groupName.setVisibility(View.GONE);
            }
            holder.deviceIcon.setImageResource(R.drawable.icon_noname);
            holder.deivceName.setText(probeDevInfo.getName());
            holder.deviceState.setText(R.string.str_main_device_online_local);
        } else {
            // Set visible here, but showDevMessage runs afterwards and hides both again for a row
            // that continues the previous row's room.
            holder.deviceCategroy.setVisibility(View.VISIBLE);
            holder.lineView.setVisibility(View.VISIBLE);
            showModleItemView(holder, position);
        }
        return convertView;
    }

    /**
     * 加载设备条目
     * 
     * @param holder
     * @param position
     */
    private void showModleItemView(ViewHolder holder, int position) {
        BLDeviceInfo deviceInfo = (BLDeviceInfo) this.getItem(position);
        BLDevProfileInfo curDevProfile = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
        /*
         * 显示组（房间）名字、title等
         */
        showGroupName(curDevProfile, holder, deviceInfo);
        // Runs after showGroupName set the header text; it decides whether that header and the
        // divider are shown, then fills the name and icon.
        showDevMessage(position, curDevProfile, holder, deviceInfo);

        showDevNetStateAndRoom(holder, deviceInfo);
    }

    /**
     * 显示房间名字
     * 
     * @param curDevProfile
     * @param holder
     * @param deviceInfo
     */
    private void showGroupName(BLDevProfileInfo curDevProfile, ViewHolder holder, BLDeviceInfo deviceInfo) {
        String curDevName = getGroupRoomName(curDevProfile, deviceInfo);
        holder.groupName.setText(curDevName);
    }

    /**
     * 获取房间名字
     * 
     * @param devProfile
     * @param deviceInfo
     * @return
     */
    private String getGroupRoomName(BLDevProfileInfo devProfile, BLDeviceInfo deviceInfo) {

        // Rooms come only from the cache filled by queryModuleList. A device with no cached room,
        // including before the first refresh, falls under the other-room label.
        BLRoomInfo roomInfo = mDevRoomMap.get(deviceInfo.getDid());
        if(roomInfo != null){
            return roomInfo.getName();
        }

        return mContext.getString(R.string.str_appliances_other_room);
    }

    /**
     * 判断group是否显示，并显示设备名字和图标
     * 
     * @param position
     * @param devProfileInfo
     * @param holder
     * @param deviceInfo
     */
    private void showDevMessage(int position, BLDevProfileInfo devProfileInfo, ViewHolder holder,
            BLDeviceInfo deviceInfo) {
        /*
         * 判断分割线是否显示
         */
        if (position == 0) {
            // The first row always opens a group, so its header shows with no divider above it.
            holder.lineView.setVisibility(View.GONE);
            holder.groupName.setVisibility(View.VISIBLE);
        } else {
            // A header and divider appear when the previous row is a BLDNADevice or lies in
            // another room; consecutive rows in one room share one header. Example: rooms Kitchen,
            // Kitchen, Bedroom show headers on the first and third rows only.
            Object upObject = getItem(position - 1);
            if (upObject instanceof BLDeviceInfo) {
                BLDeviceInfo upDeviceInfo = (BLDeviceInfo) upObject;
                BLDevProfileInfo upProfile = BLProfileTools.queryProfileInfoByPid(upDeviceInfo.getPid());
                String curDevName = getGroupRoomName(devProfileInfo, deviceInfo);
                String upDevName = getGroupRoomName(upProfile, upDeviceInfo);
                // Rooms are compared by name text, so two rooms with equal names merge under one
                // header.
                if (curDevName.equals(upDevName)) {
                    holder.lineView.setVisibility(View.GONE);
                    holder.groupName.setVisibility(View.GONE);
                } else {
                    holder.lineView.setVisibility(View.VISIBLE);
                    holder.groupName.setVisibility(View.VISIBLE);
                }
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
                holder.groupName.setVisibility(View.VISIBLE);
            }
        }

        // When no module is cached for the did, the name and icon views keep what the recycled
        // view last showed.
        BLModuleInfo moduleInfo = mModuleMap.get(deviceInfo.getDid());
        if (moduleInfo != null) {
            // For a type that isRmModule accepts, the device's own name is shown; otherwise the
            // module's name is shown.
            if(BLModuleType.isRmModule(moduleInfo.getType())){
                holder.deivceName.setText(deviceInfo.getName());
            }else{
                holder.deivceName.setText(moduleInfo.getName());
            }

            // For these three product ids, the icon is a packaged drawable found by name: an icon
            // path "p" resolves to the drawable "p_icon". Every other product loads its icon path
            // through the image loader.
            if(deviceInfo.getPid().equals("0000000000000000000000006d4f0000") ||
                    deviceInfo.getPid().equals("0000000000000000000000006c4f0000") ||
                    deviceInfo.getPid().equals("000000000000000000000000684f0000")){
                holder.deviceIcon.setImageResource(mContext.getResources().getIdentifier(moduleInfo.getIconPath()+"_icon", "drawable", mContext.getPackageName()));
            }else {
                mBLBlImageLoaderUtils.displayImage(moduleInfo.getIconPath(), holder.deviceIcon, null);
            }
        }
    }

    /**
     * 显示网络设备状态
     * 
     * @param holder
     * @param deviceInfo
     */
    private void showDevNetStateAndRoom(ViewHolder holder, BLDeviceInfo deviceInfo) {
        /*
         * 显示状态：1 局域网在线，2 远程在线，3 离线
         */
        switch (BLLet.Controller.queryDeviceState(deviceInfo.getDid())) {
            case 1:
                holder.deviceState.setText(R.string.str_main_device_online_local);
                break;
            case 2:
                holder.deviceState.setText(R.string.str_main_device_online_remote);
                break;
            case 3:
                holder.deviceState.setTextColor(getContext().getResources().getColor(R.color.red));
                holder.deviceState.setText(R.string.str_main_device_offline);
                break;
            default:
                holder.deviceState.setText(R.string.str_device_status_init);
                break;
        }
        // The category view is handed to the presenter, which returns that same view in the
        // callback, so the model text lands in the row it was requested for.
        holder.deviceCategroy.setVisibility(View.VISIBLE);
        mProductAddPresenter.queryProducInfo(deviceInfo, holder.deviceCategroy, new ProductAddModel.QueryProductListener() {
            @Override
            public void onQueryResult(TextView groupView, ProductInfoResult productInfoResult) {

                // On a missing or failed result, the view keeps its previous text.
                if(productInfoResult != null && productInfoResult.isSuccess()) {
                    groupView.setText(productInfoResult.getProductinfo().getModel());
                }
            }
        });
    }

    /**
     * Child views of one row, kept in the row's tag so a recycled row skips findViewById.
     */
    private class ViewHolder {
        View      lineView;
        ImageView deviceIcon;

        TextView  deviceCategroy;

        TextView  hintView;

        TextView  groupName;
        TextView  deivceName;
        TextView  deviceState;
    }
}
