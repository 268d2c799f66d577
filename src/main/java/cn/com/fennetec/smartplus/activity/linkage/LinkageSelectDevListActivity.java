/*
 * Lists the current family's linkable devices under room headers, so that one can be picked for a
 * linkage condition. Tapping a row hands the module to the presenter to choose a parameter.
 * onNewIntent receives a module and its command list, folds them into a LinkageDevPropertyInfo,
 * and returns that with the caller's index as this screen's result. The module list is shared
 * state: the adapter wraps it directly, and the query callback refills it in place.
 */
package cn.com.fennetec.smartplus.activity.linkage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.fennetec.smartplus.mvp.model.DevLinkModel;
import cn.com.fennetec.smartplus.mvp.presenter.DevLinkPresenter;
import cn.com.fennetec.smartplus.mvp.view.DevLinkQueryListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class LinkageSelectDevListActivity extends TitleActivity {
    /**
     * Taken from HomePageActivity's static field at creation; initData reads its family id, so it
     * must be set before this screen opens.
     */
    private BLFamilyInfo           mFamilyInfo;

    // 模块相关
    private ListView                    mModuleListView;
    /**
     * Backing list shared with SceneDevAdapter; it is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same object.
     */
    private List<BLModuleInfo>          mModuleList     = new ArrayList<BLModuleInfo>();
    /**
     * Caller's slot index, -1 when absent; it is echoed back unchanged in the result so the caller
     * can tell which entry the result belongs to.
     */
    private int                         mPosition;
    private SceneDevAdapter             mSceneDevAdapter;
    /**
     * Existing condition passed in by the caller, or null; onNewIntent creates one only when this
     * is null and it has a command to store.
     */
    private LinkageDevPropertyInfo      mDevPropertyInfo;
    /**
     * Selection type from the caller, default 0, forwarded untouched to the presenter on each row
     * tap.
     */
    private int                         mSelectType;

    /**
     * Declared as the DevLinkModel type but built as a DevLinkPresenter in onCreate.
     */
    private DevLinkModel mDevLinkPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_select_dev_list_layout);
        setTitle(R.string.str_add_scene_add_appliances);
        setBackWhiteVisible();
        mPosition = getIntent().getIntExtra("INTENT_INDEX", -1);
        mDevPropertyInfo = getIntent().getParcelableExtra("INTENT_OBJECT");
        mSelectType = getIntent().getIntExtra("INTENT_TYPE",0);
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mDevLinkPresenter = new DevLinkPresenter();
        // Order matters: initView needs the ListView found here, and initData's callback notifies
        // the adapter that initView creates.
        findView();
        initView();
        initData();
    }

    private void findView() {
        mModuleListView = (ListView) findViewById(R.id.dev_listview);
        mModuleListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the tapped module, this class's name and the selection type to the
                // presenter.
                mDevLinkPresenter.toLinkDevParamSelectActivity(LinkageSelectDevListActivity.this,mModuleList.get(position),LinkageSelectDevListActivity.class.getName(),mSelectType);

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BLModuleInfo moduleInfo = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        ArrayList<BLStdData> cmdList = (ArrayList<BLStdData>) intent.getSerializableExtra("INTENT_DATA");
        String name = intent.getStringExtra("INTENT_NAME");

        // Defaults to 4 when the extra is absent.
        int trend_type = intent.getIntExtra("INTENT_SENSOR_TRIGGER", 4);
        // Both extras must be present; otherwise the condition is left as it was and only the
        // result below is sent.
        if (null != moduleInfo && null != cmdList) {
            // Only the first command and its first parameter are used, so the list must hold at
            // least one entry.
            BLStdData stdData = cmdList.get(0);
            String key = (String) stdData.getParams().get(0);
            int value = 0;
            try {
                // The value must be an Integer; any cast or lookup failure is logged and the
                // reference value stays 0.
                value = (Integer) stdData.getVals().get(0).get(0).getVal();
            } catch (Exception e) {
                BLLog.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            if (null == mDevPropertyInfo) {
                mDevPropertyInfo = new LinkageDevPropertyInfo();
            }
            mDevPropertyInfo.setType(0);
            // The sub-device id wins when non-empty: a subDevId of "" with did D gives D, while a
            // subDevId S gives S.
            mDevPropertyInfo.setIdev_did(TextUtils.isEmpty(moduleInfo.getSubDevId()) ? moduleInfo.getDid() : moduleInfo.getSubDevId());
            mDevPropertyInfo.setDev_name(moduleInfo.getName());
            mDevPropertyInfo.setIkey(key);
            mDevPropertyInfo.setRef_value(value);
            mDevPropertyInfo.setTrend_type(trend_type);
            mDevPropertyInfo.setRef_value_name(name);
        }

        // The result is sent even when nothing was filled in, in which case INTENT_OBJECT holds
        // the caller's original object or null.
        Intent dataIntent = new Intent();
        dataIntent.putExtra("INTENT_OBJECT", mDevPropertyInfo);
        dataIntent.putExtra("INTENT_INDEX", mPosition);
        setResult(RESULT_OK, dataIntent);

        back();
    }

    private void initView() {
        // The adapter shares mModuleList, so later in-place changes show up after
        // notifyDataSetChanged.
        mSceneDevAdapter = new SceneDevAdapter(this, mModuleList);
        mModuleListView.setAdapter(mSceneDevAdapter);
    }

    private void initData(){
        // Queries with the database helper and the family id; onPreExecute does nothing, so no
        // progress indicator is shown.
        mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(List<BLModuleInfo> devList) {
                // Replaces the contents rather than appending, so a repeated query does not
                // duplicate rows.
                mModuleList.clear();
                mModuleList.addAll(devList);
                mSceneDevAdapter.notifyDataSetChanged();
            }
        },getHelper(),mFamilyInfo.getFamilyId());
    }

    /**
     * Renders each module row with its name and icon, showing a room header only where the room
     * changes from the row above.
     */
    private class SceneDevAdapter extends ArrayAdapter<BLModuleInfo> {
        private BLImageLoaderUtils imageLoaderUtils;

        public SceneDevAdapter(Context context, List<BLModuleInfo> objects) {
            // Resource ids are 0 because getView inflates its own row layout.
            super(context, 0, 0, objects);
            imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the cached view holder when the list hands back a convertView; child lookups
            // are done and cached only for newly inflated rows.
            ViewHolder viewHolder;
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.scene_module_item_layout, null);
                viewHolder.lineView = convertView.findViewById(R.id.line_view);
                viewHolder.roomLayout = (LinearLayout) convertView.findViewById(R.id.room_layout);
                viewHolder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
                viewHolder.moduleNameView = (TextView) convertView.findViewById(R.id.module_name_view);
                viewHolder.moduleIconView = (ImageView) convertView.findViewById(R.id.device_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The divider is hidden above the first row only.
            viewHolder.lineView.setVisibility(0 == position ? View.GONE : View.VISIBLE);
            BLModuleInfo moduleInfo = (BLModuleInfo) getItem(position);

            // The room is looked up per row through the presenter by module id; when none is found
            // the room name text is not set.
            BLRoomInfo roomInfo = mDevLinkPresenter.queryDevRoom(moduleInfo.getModuleId());
            if (null != roomInfo) {
                viewHolder.roomNameView.setText(roomInfo.getName());
            }
            viewHolder.moduleNameView.setText(moduleInfo.getName());
            imageLoaderUtils.displayImage(moduleInfo.getIconPath(), viewHolder.moduleIconView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // A null bitmap on completion swaps in the default module icon.
                    if (null == loadedImage) {
                        ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                    }
                }
            });
            // The header is hidden when this row's room id matches the previous module's room id,
            // so grouping works only if the list comes sorted by room: rooms A, A, B show headers
            // on rows 0 and 2 only. A row with no room always shows its header.
            if (0 != position) {
                String upRoomInfoId = ((BLModuleInfo) getItem(position - 1)).getRoomId();
                if (null != roomInfo && roomInfo.getRoomId().equals(upRoomInfoId)) {
                    viewHolder.roomLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.roomLayout.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.roomLayout.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class ViewHolder {
            LinearLayout roomLayout;
            TextView     roomNameView;
            TextView     moduleNameView;
            ImageView    moduleIconView;
            View         lineView;
        }
    }
}
