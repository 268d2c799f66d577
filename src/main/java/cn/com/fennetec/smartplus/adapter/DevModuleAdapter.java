/*
 * Shows one row per stored device with its module name, icon and current connection state. Module
 * records are read from the database once per refresh and cached in a map keyed by the device id
 * joined with the parent id. getView reads names and icons only from that cache, so new rows get
 * them only after the list is refreshed through notifyDataSetChanged.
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
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * 用户添加的设备适配器<br>
 * 复杂ListView使用View复用，定义函数queryDevModuleInfo保存用户设备的模块信息
 *
 */
public class DevModuleAdapter extends ArrayAdapter<BLDeviceInfo> {

    private LayoutInflater       mInflater;

    /**
     * Filled by queryDevModuleInfo: entries are overwritten on each refresh but never removed, and
     * a null lookup result is stored as it is.
     */
    private HashMap<String, BLModuleInfo> mModuleInfoMap = new HashMap<String, BLModuleInfo>();

    private BLImageLoaderUtils   mImageLoaderUtils;

    private BLModuleInfoDao      mDao;

    public DevModuleAdapter(Context context, DatabaseHelper databaseHelper, List<BLDeviceInfo> objects) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        try {
            mDao = new BLModuleInfoDao(databaseHelper);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The cache is filled only after mDao is set, because getView takes names and icons from
        // nothing else.
        queryDevModuleInfo();
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-querying before the superclass call means the redraw it triggers already sees module
        // data for newly added rows.
        queryDevModuleInfo();
        super.notifyDataSetChanged();
    }

    /**
     * 获取用户设备信息，保存到Map中，以减少数据库查询次数
     */
    private void queryDevModuleInfo() {
        try {
            BLModuleInfo moduleInfo;
            for (int i = 0; i < this.getCount(); i++) {
                BLDeviceInfo devInfo = this.getItem(i);
                String deviceId;
                // A sub-device is looked up through its parent. With a non-empty pdid, the parent
                // id is the device id and the device's own did is the sub-device id. With an empty
                // pdid, the did alone is used and the sub-device id stays null.
                if (TextUtils.isEmpty(devInfo.getPdid())) {
                    deviceId = devInfo.getDid();
                } else {
                    deviceId = devInfo.getPdid();
                }
                String subDeviceId = null;
                if (TextUtils.isEmpty(devInfo.getPdid())) {
                    subDeviceId = null;
                } else {
                    subDeviceId = devInfo.getDid();
                }
                moduleInfo = mDao.queryModuleInfoByDeviceId(deviceId, subDeviceId);
                // Built the same way as in getView so the two keys match. Java string
                // concatenation turns a null pdid into the text "null", so did "A" with no parent
                // gives the key "Anull".
                String key = devInfo.getDid()+devInfo.getPdid();
                mModuleInfoMap.put(key, moduleInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are recycled: a view is inflated only when none is offered, and the holder kept in
        // its tag saves repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.dev_module_layout, null);
            holder.devIconView = (ImageView) convertView.findViewById(R.id.device_icon);
            holder.devNameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.devStateView = (TextView) convertView.findViewById(R.id.dev_status_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String key = getItem(position).getDid()+getItem(position).getPdid();
        BLModuleInfo moduleInfo = mModuleInfoMap.get(key);

        // When no module is cached for the key, the name and icon views are left untouched.
        if (moduleInfo != null) {
            holder.devNameView.setText(moduleInfo.getName());
            mImageLoaderUtils.displayImage(moduleInfo.getIconPath(), holder.devIconView, null);
        }

        // 1: 局域网在线, 2: 远程在线, 3: 离线
        switch (BLLet.Controller.queryDeviceState(this.getItem(position).getDid())) {
            case 1:
                holder.devStateView.setText(R.string.str_main_device_online_local);
                break;
            case 2:
                holder.devStateView.setText(R.string.str_main_device_online_remote);
                break;
            case 3:
                holder.devStateView.setTextColor(getContext().getResources().getColor(R.color.red));
                holder.devStateView.setText(R.string.str_main_device_offline);
                break;
            default:
                holder.devStateView.setText(R.string.str_device_status_init);
                break;
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView devIconView;
        TextView  devNameView;
        TextView  devStateView;

    }

}
