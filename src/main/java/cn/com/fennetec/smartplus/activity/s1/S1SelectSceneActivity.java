/*
 * Lets the user attach stored scenes to an S1 cloud rule that arrives in the launching intent, and
 * hands the edited rule back when saved. onCreate reads the rule, loads the family's scene
 * modules, leaves out those the rule already holds, and sorts the order numbers in use. It then
 * binds two lists: the scenes still available, and the rule's own scene command list. Tapping an
 * available scene turns its device entries into device commands through the SDK, appends a scene
 * command with the next order number, and moves the scene from one list to the other. Save puts
 * the same rule object into the result.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.BLCustomSceneCmdParam;
import cn.com.fennetec.smartplus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.http.data.S1CommandDevicelInfo;
import cn.com.fennetec.smartplus.http.data.S1CommandSceneInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class S1SelectSceneActivity extends TitleActivity {

    private ListView mSceneListView;
    private ListView mSelectSceneListView;
    /**
     * Scenes not yet in the rule, and the backing list of mSceneAdapter, so removing an item here
     * removes its row after a notify.
     */
    private List<BLModuleInfo> mSceneDataList = new ArrayList<BLModuleInfo>();
    /**
     * Sorted order values of every device and scene command in the rule, so the last element is
     * the highest order in use.
     */
    private List<Integer> mOrderList = new ArrayList<Integer>();
    private SelectSceneAdapter mSelectSceneAdapter;
    private SceneAdapter mSceneAdapter;
    /**
     * Rule received from and returned to the caller; its scene command list is also the backing
     * list of mSelectSceneAdapter.
     */
    private S1CloudIftttInfo mCloudIftttInfo;
    /**
     * The three DAOs are only created in queryScene, which must run before any click handling,
     * checkOutCommand or SelectSceneAdapter.getView.
     */
    private BLDeviceInfoDao mBLDeviceInfoDao;
    private BLModuleDevTableDao mBLModuleDevTableDao;
    private BLModuleInfoDao mBLModuleInfoDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_select_scene_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_add_scene);
        // The rule must be present, because initOrderList and isSelectScene dereference it without
        // a null check.
        mCloudIftttInfo = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        // queryScene must come first: it creates the DAOs and fills mSceneDataList before the
        // adapters are built over them.
        queryScene();
        initOrderList();
        findView();
        setListener();

        // ArrayAdapter keeps the list it is given, so later additions to the rule's scene list
        // show up here after notifyDataSetChanged.
        mSelectSceneAdapter = new SelectSceneAdapter(this,
                mCloudIftttInfo.getCommandInfo().getSceneCommandList());
        mSceneAdapter = new SceneAdapter(this, mSceneDataList);
        mSceneListView.setAdapter(mSceneAdapter);
        mSelectSceneListView.setAdapter(mSelectSceneAdapter);
    }

    private void findView() {
        mSceneListView = (ListView) findViewById(R.id.scene_lsit);
        mSelectSceneListView = (ListView) findViewById(R.id.select_scene_lsit);
    }

    private void setListener() {
        mSceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions match mSceneDataList because mSceneAdapter is backed by that same
                // list.
                addSceneToIfttt(mSceneDataList.get(position));
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources()
                .getColor(R.color.bl_gree_selector), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                Intent intent = new Intent();
                // Returns the same rule object, now holding every scene added on this screen.
                intent.putExtra("INTENT_ACTION", mCloudIftttInfo);
                S1SelectSceneActivity.this.setResult(RESULT_OK, intent);
                back();
            }
        });
    }

    /**
     * Rebuilt from scratch each time; for example, device orders 0 and 2 plus scene order 1 give
     * [0, 1, 2].
     */
    private void initOrderList() {
        mOrderList.clear();
        for (S1CommandDevicelInfo devicelInfo : mCloudIftttInfo.getCommandInfo()
                .getDeviceCommandList()) {
            mOrderList.add(devicelInfo.getOrder());
        }
        for (S1CommandSceneInfo sceneInfo : mCloudIftttInfo.getCommandInfo()
                .getSceneCommandList()) {
            mOrderList.add(sceneInfo.getOrder());
        }
        Collections.sort(mOrderList);
    }

    private void addSceneToIfttt(BLModuleInfo blModuleInfo) {

        try {
            List<BLModuleDevInfo> list = mBLModuleDevTableDao.queryModuleDevList(blModuleInfo.getModuleId());
            // A scene with no device entries is rejected with a toast and nothing changes.
            if (list.isEmpty()) {
                BLCommonUtils.toastShow(this, R.string.scene_null_content);
                return;
            }

            // More than 8 entries is rejected; exactly 8 is still accepted.
            if (list.size() > 8) {
                BLCommonUtils.toastShow(this, R.string.scene_content_too_much);
                return;
            }
            S1CommandSceneInfo s1CommandSceneInfo = new S1CommandSceneInfo();
            s1CommandSceneInfo.setName(blModuleInfo.getName());
            s1CommandSceneInfo.setModuleId(blModuleInfo.getModuleId());
            // The new scene takes the highest order plus one, so [0, 1, 2] gives 3, and an empty
            // list gives 0.
            s1CommandSceneInfo.setOrder(mOrderList.isEmpty() ? 0 : mOrderList.get(mOrderList.size() - 1) + 1);
            List<S1CommandDevicelInfo> content = new ArrayList<>();
            for (BLModuleDevInfo contentData : list) {
                // Entries that checkOutCommand cannot build are dropped, so content can be shorter
                // than list, or even empty.
                S1CommandDevicelInfo info = checkOutCommand(contentData);
                if (info != null) {
                    content.add(info);
                }
            }
            s1CommandSceneInfo.setContent(content);
            mCloudIftttInfo.getCommandInfo().getSceneCommandList()
                    .add(s1CommandSceneInfo);
            // Taking the scene out of the available list stops it being added to the rule twice.
            mSceneDataList.remove(blModuleInfo);
            mSceneAdapter.notifyDataSetChanged();
            mSelectSceneAdapter.notifyDataSetChanged();
            // Refreshed so the next scene added gets an order above the one just assigned.
            initOrderList();
        } catch (SQLException e) {
            // On a database failure the rule is left unchanged; the error is only printed.
            e.printStackTrace();
        }
    }

    private void queryScene() {

        try {
            mBLModuleInfoDao = new BLModuleInfoDao(getHelper());
            mBLDeviceInfoDao = new BLDeviceInfoDao(getHelper());
            mBLModuleDevTableDao = new BLModuleDevTableDao(getHelper());
            // Relies on the static HomePageActivity.mBlFamilyInfo having been set before this
            // screen opens.
            List<BLModuleInfo> mSceneModuleList = mBLModuleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(),
                    5);
            for (int i = 0; i < mSceneModuleList.size(); i++) {

                BLModuleInfo sceneData = mSceneModuleList.get(i);
                // Scenes already referenced by the rule stay out of the available list.
                if (!isSelectScene(sceneData)) {
                    mSceneDataList.add(sceneData);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on module id only; command entries with a null module id never match any scene.
     */
    private boolean isSelectScene(BLModuleInfo sceneData) {
        for (S1CommandSceneInfo sceneInfo : mCloudIftttInfo.getCommandInfo()
                .getSceneCommandList()) {
            if (sceneInfo.getModuleId() != null && sceneInfo.getModuleId().equals(sceneData.getModuleId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the scene commands already in the rule, looking each one's icon up in the module table
     * by its module id.
     */
    class SelectSceneAdapter extends ArrayAdapter<S1CommandSceneInfo> {

        private LayoutInflater mInflater;
        private BLImageLoaderUtils mBlImageLoaderUtils;

        public SelectSceneAdapter(Context context, List<S1CommandSceneInfo> objects) {
            super(context, 0, 0, objects);
            mInflater = LayoutInflater.from(context);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.s1_cloud_scene_list_item_layout, null);
                viewHolder.sceneIcon = (ImageView) convertView.findViewById(R.id.scene_icon);
                viewHolder.sceneName = (TextView) convertView.findViewById(R.id.scene_name);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.icon_select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.sceneName.setText(getItem(position).getName());
            // The module lookup runs on every getView call; a failure is printed and the row keeps
            // only its name.
            try {
                // Commands without a module id get no icon lookup.
                if (getItem(position).getModuleId() != null) {
                    BLModuleInfo moduleInfo = mBLModuleInfoDao
                            .queryForId(getItem(position).getModuleId());
                    if (moduleInfo != null) {
                        mBlImageLoaderUtils.displayImage(
                                moduleInfo.getIconPath(), viewHolder.sceneIcon,
                                new SimpleImageLoadingListener() {

                                    @Override
                                    public void onLoadingComplete(String imageUri,
                                                                  View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view,
                                                loadedImage);
                                        // Falls back to the default scene icon when loading
                                        // finishes without a bitmap.
                                        if (loadedImage == null) {
                                            ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                                        }
                                    }
                                }
                        );
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            ImageView sceneIcon;
            TextView sceneName;
            ImageView selectIcon;
        }

    }

    /**
     * Shows the scenes still available, using the icon path stored on each module record.
     */
    class SceneAdapter extends ArrayAdapter<BLModuleInfo> {
        private LayoutInflater mInflater;
        private BLImageLoaderUtils mBlImageLoaderUtils;

        public SceneAdapter(Context context, List<BLModuleInfo> objects) {
            super(context, 0, 0, objects);
            mInflater = LayoutInflater.from(context);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.s1_cloud_scene_list_item_layout, null);
                viewHolder.sceneIcon = (ImageView) convertView.findViewById(R.id.scene_icon);
                viewHolder.sceneName = (TextView) convertView.findViewById(R.id.scene_name);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.icon_select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.sceneName.setText(getItem(position).getName());
            // Same fallback as SelectSceneAdapter: a failed load yields the default scene icon.
            mBlImageLoaderUtils.displayImage(getItem(position).getIconPath(),
                    viewHolder.sceneIcon, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (loadedImage == null) {
                                ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                            }
                        }
                    });
            return convertView;
        }

        class ViewHolder {
            ImageView sceneIcon;
            TextView sceneName;
            ImageView selectIcon;
        }
    }


    /**
     * Parses the entry's extend JSON into a command item, then walks its parameters. For each
     * parameter it builds control data through BLDevCtrDataUtils and the SDK. It returns at the
     * first parameter whose device is found locally, so at most one command comes from each entry.
     * It returns null when the JSON parses to null or the device is never found.
     */
    public S1CommandDevicelInfo checkOutCommand(BLModuleDevInfo blModuleDevInfo) throws SQLException {

        BLCutomSceneCmdItemInfo cmdInfo = JSON.parseObject(blModuleDevInfo.getExtend(), BLCutomSceneCmdItemInfo.class);
        if (cmdInfo != null) {
            for (BLCustomSceneCmdParam itemInfo : cmdInfo.getCmdParamList()) {
                BLStdControlParam controlParam = BLDevCtrDataUtils.setDevStatus(itemInfo);
                // Uses the entry's device id and sub-device id to produce the control bytes for
                // this parameter.
                byte[] passthroughResult = BLLet.Controller.dnaControlData(blModuleDevInfo.getDid(), blModuleDevInfo.getSdid(), controlParam);
                BLDeviceInfo deviceInfo = null;
                try {
                    // A failed lookup is printed and treated the same as a missing device.
                    deviceInfo = mBLDeviceInfoDao.queryForId(blModuleDevInfo.getDid());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (deviceInfo != null) {
                    S1CommandDevicelInfo info = new S1CommandDevicelInfo();
                    // When the SDK returns no bytes the command is left unset, but the info is
                    // still returned.
                    if (passthroughResult != null)
                        info.setCommand(deviceInfo.getDeviceType(), BLCommonUtils.bytesToHexString(passthroughResult));
                    // Integer arithmetic: a delay of 1500 gives 1500 * 2 / 1000 = 3, and 1200
                    // gives 2, because the fraction is discarded.
                    info.setDelay(cmdInfo.getDelay() * 2 / 1000);
                    // The order comes from the entry's own order index, not from mOrderList.
                    info.setOrder(blModuleDevInfo.getOrderIndex());
                    info.setMac(BLCommonUtils.getNoSplitMac(deviceInfo.getMac()));
                    info.setTerminalId(deviceInfo.getTerminalId());
                    info.setPublicKey(deviceInfo.getKey());
                    return info;
                }

            }

        }
        // Reached when there is no command item, its parameter list is empty, or no parameter's
        // device is in the local table.
        return null;
    }

}
