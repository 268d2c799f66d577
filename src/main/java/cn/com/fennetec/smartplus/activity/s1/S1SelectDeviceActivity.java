/*
 * Edits the list of actions in a rule held as S1CloudIftttInfo. The rule arrives in the
 * "INTENT_ACTION" extra. Its device commands and scene commands are shown as rows in a vertical
 * layout, and the family's linkable modules are listed below them. A command chosen for a module
 * comes back as intent extras through onNewIntent. The scene row opens a scene picker, and its
 * result replaces the scene rows. mIftttInfo is the shared state: each add or long-press delete
 * changes its command lists and the matching rows together. Save checks the total number of
 * commands before passing the rule on and finishing.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Context;
import android.content.Intent;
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

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.http.data.S1CommandDevicelInfo;
import cn.com.fennetec.smartplus.http.data.S1CommandSceneInfo;
import cn.com.fennetec.smartplus.mvp.model.DevLinkModel;
import cn.com.fennetec.smartplus.mvp.presenter.DevLinkPresenter;
import cn.com.fennetec.smartplus.mvp.view.DevLinkQueryListener;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class S1SelectDeviceActivity extends TitleActivity {

    private LinearLayout mSelectDeviceLayout;
    private ListView mModuleListView;
    private ModuleAdapter mModuleAdapter;
    /**
     * The adapter is built over this same list instance, so loadData refreshes it in place with
     * clear and addAll instead of assigning a new list.
     */
    private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();
    /**
     * Created in onCreate; it loads the family's linkable modules and opens the parameter picker
     * for a tapped module.
     */
    private DevLinkModel mDevLinkPresenter;
    private BLDeviceInfoDao mDeviceInfoDao;
    private BLModuleInfoDao mModuleInfoDao;
    private BLFamilyInfo mFaamilyInfo;
    /**
     * The rule being edited. Adding and deleting rows change its device and scene lists directly,
     * and a scene-picker result replaces the whole object.
     */
    private S1CloudIftttInfo mIftttInfo;
    private LinearLayout mSceneLayout;
    /**
     * Shown only while the rule has at least one device command; its visibility is updated only
     * inside addCommandView.
     */
    private View mHeardView;
    /**
     * Holds only the scene rows, so a scene-picker result can remove and rebuild exactly those
     * rows while device rows stay in place.
     */
    private List<View> mSelectSceneViewList = new ArrayList<View>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_select_device_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_execute_order);
        findView();
        init();
        setListener();
        mDevLinkPresenter = new DevLinkPresenter();
        mModuleAdapter = new ModuleAdapter(this, mModuleList);
        mModuleListView.setAdapter(mModuleAdapter);
        // initView must run after init, because it reads mIftttInfo and the DAOs. loadData runs
        // after the adapter is attached so its notifyDataSetChanged refreshes the visible list.
        initView();
        loadData();
    }

    private void findView() {
        mHeardView = findViewById(R.id.head_line_view);
        mSceneLayout = (LinearLayout) findViewById(R.id.scene_layout);
        mSelectDeviceLayout = (LinearLayout) findViewById(R.id.device_layout);
        mModuleListView = (ListView) findViewById(R.id.module_listview);
    }

    private void init() {
        // The family comes from a static field on HomePageActivity; loadData later queries modules
        // by its id.
        mFaamilyInfo = HomePageActivity.mBlFamilyInfo;
        mIftttInfo = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        // A SQLException while creating the DAOs is only printed and not rethrown.
        try {
            mDeviceInfoDao = new BLDeviceInfoDao(getHelper());
            mModuleInfoDao = new BLModuleInfoDao(getHelper());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void setListener() {
        mModuleListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the tapped module to the presenter, together with this activity's class
                // name.
                selectModuleState(mModuleList.get(position));
            }
        });
        mSceneLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mIftttInfo);
                intent.setClass(S1SelectDeviceActivity.this, S1SelectSceneActivity.class);
                // Request code 2 is the one matched in onActivityResult.
                startActivityForResult(intent, 2);
            }
        });
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Save is blocked with a toast when more than 8 commands are counted. Otherwise
                // the edited rule is sent on to the add screen, and this screen finishes.
                if (checkCommandLength()) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ACTION", mIftttInfo);
                    intent.setClass(S1SelectDeviceActivity.this, S1AddIFTTTActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void initView() {
        // Sorts the rule's own list in place, so the stored device commands are reordered by
        // ascending getOrder. Collections.sort is stable, so equal orders keep their relative
        // position.
        List<S1CommandDevicelInfo> listCommandInfo = mIftttInfo.getCommandInfo().getDeviceCommandList();
        Collections.sort(listCommandInfo, new Comparator<S1CommandDevicelInfo>() {
            @Override
            public int compare(S1CommandDevicelInfo lhs, S1CommandDevicelInfo rhs) {
                return lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() == rhs.getOrder() ? 0 : 1);
            }
        });
        // Each device command is matched to a local device by MAC. The device whose pid equals the
        // fixed value is shown through its device record. Any other known device is shown through
        // its first module, and an unknown device gets a default row.
        for (final S1CommandDevicelInfo s1CommandDevicelInfo : listCommandInfo) {
            try {
                final View selectDeviceView = getLayoutInflater().inflate(R.layout.list_module_item_layout, null);
                final ImageView iconView = (ImageView) selectDeviceView.findViewById(R.id.device_icon_view);
                TextView nameView = (TextView) selectDeviceView.findViewById(R.id.device_name_tv);
                BLDeviceInfo deviceInfo = mDeviceInfoDao.queryDevInfoByMac(BLCommonUtils.formatMac(s1CommandDevicelInfo.getMac()));
                if (deviceInfo != null) {
                    if (deviceInfo.getPid().equals("0000000000000000000000001f270000")) {
                        addCommandView(null, deviceInfo, s1CommandDevicelInfo, null);
                    } else {
                        List<BLModuleInfo> moduleList = mModuleInfoDao.queryModuleInfoByDeviceId(deviceInfo.getDid());
                        // A known device with no modules gets no row, but its command stays in the
                        // rule and still counts toward the limit of 8.
                        if (!moduleList.isEmpty()) {
                            BLModuleInfo moduleInfo = moduleList.get(0);
                            addCommandView(moduleInfo, null, s1CommandDevicelInfo, null);
                        }
                    }
                } else {
                    addCommandView(null, null, s1CommandDevicelInfo, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<S1CommandSceneInfo> listSceneInfo = mIftttInfo.getCommandInfo().getSceneCommandList();
        // Scene commands are sorted by order the same way as device commands, so their rows follow
        // all device rows in ascending order.
        Collections.sort(listSceneInfo, new Comparator<S1CommandSceneInfo>() {
            @Override
            public int compare(S1CommandSceneInfo lhs, S1CommandSceneInfo rhs) {
                return lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() == rhs.getOrder() ? 0 : 1);
            }
        });
        for (S1CommandSceneInfo s1CommandSceneInfo : listSceneInfo) {
            // Scene commands without a module id get no row but remain in the rule.
            if (s1CommandSceneInfo.getModuleId() != null) {
                try {
                    BLModuleInfo moduleInfo = mModuleInfoDao.queryForId(s1CommandSceneInfo.getModuleId());
                    addCommandView(moduleInfo, null, null, s1CommandSceneInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Counts each device command as one, and each scene as the number of entries in its content.
     * Example: 3 device commands plus scenes with 2 and 4 entries give 3+2+4=9, which is over 8,
     * so a toast is shown and false is returned. A total of exactly 8 passes.
     */
    private boolean checkCommandLength() {
        boolean result = true;
        int deviceLength = mIftttInfo.getCommandInfo().getDeviceCommandList().size();
        for (S1CommandSceneInfo sceneInfo : mIftttInfo.getCommandInfo().getSceneCommandList()) {
            deviceLength += sceneInfo.getContent().size();
        }
        if (deviceLength > 8) {
            result = false;
            BLCommonUtils.toastShow(this, R.string.str_s1_max_command_list);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, and request codes other than 2, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    // The returned rule replaces mIftttInfo. If the extra is null, the old rule
                    // and its rows are left as they were.
                    mIftttInfo = (S1CloudIftttInfo) data.getSerializableExtra("INTENT_ACTION");
                    if (mIftttInfo != null) {
                        // Only scene rows are removed and rebuilt. Here they follow the returned
                        // list order, without sorting, and device rows are untouched.
                        for (View view : mSelectSceneViewList) {
                            mSelectDeviceLayout.removeView(view);
                        }
                        mSelectSceneViewList.clear();
                        for (S1CommandSceneInfo sceneInfo : mIftttInfo.getCommandInfo().getSceneCommandList()) {
                            try {
                                BLModuleInfo moduleInfo = mModuleInfoDao.queryForId(sceneInfo.getModuleId());
                                addCommandView(moduleInfo, null, null, sceneInfo);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getCommandData(intent);
    }

    /**
     * Reads the command name, the list of BLStdData, the module and the device from the intent
     * extras. More than one BLStdData shows a dialog and adds nothing. A null or empty list leaves
     * an empty BLStdControlParam, and exactly one entry is converted by setDevStatus. Without a
     * device extra, nothing is added.
     */
    private void getCommandData(Intent intent) {
        String btnName = intent.getStringExtra("INTENT_NAME");
        ArrayList<BLStdData> cmdList = (ArrayList<BLStdData>) intent.getSerializableExtra("INTENT_DATA");
        BLModuleInfo moduleInfo = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        BLDeviceInfo deviceInfo = (BLDeviceInfo) intent.getSerializableExtra("INTENT_DEVICE");
        BLStdControlParam devStatusInfo = new BLStdControlParam();
        if (cmdList != null && !cmdList.isEmpty()) {
            if (cmdList.size() > 1) {
                BLAlert.showDilog(this, getString(R.string.str_common_hint),
                        getString(R.string.str_main_no_group_button), getString(R.string.str_common_sure), null, null);
                return;
            } else {
                devStatusInfo =  BLDevCtrDataUtils.setDevStatus(cmdList.get(0));
            }
        }
        if (deviceInfo != null) {
            String did;
            // A device with a non-empty pdid is addressed through that pdid, with its own did
            // passed as the second argument. Otherwise its own did is used and the second argument
            // is null.
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                did = deviceInfo.getDid();
            } else {
                did = deviceInfo.getPdid();
            }
            byte[] passthroughResult = BLLet.Controller.dnaControlData(did,
                    TextUtils.isEmpty(deviceInfo.getPdid()) ? null : deviceInfo.getDid(), BLDevCtrDataUtils.setDevStatus(devStatusInfo));
            S1CommandDevicelInfo info = new S1CommandDevicelInfo();
            // When dnaControlData returns null, the command stays unset, yet the row and the list
            // entry are still added.
            if (passthroughResult != null) {
                info.setCommand(deviceInfo.getDeviceType(), BLCommonUtils.bytesToHexString(passthroughResult));
            }
            info.setCommandName(btnName);
            info.setMac(BLCommonUtils.getNoSplitMac(deviceInfo.getMac()));
            info.setTerminalId(deviceInfo.getTerminalId());
            info.setPublicKey(deviceInfo.getKey());
            // The new command's order is the list size at that moment; with three commands already
            // present it gets order 3, which sorts it after them on the next load.
            info.setOrder(mIftttInfo.getCommandInfo().getDeviceCommandList().size());
            addCommandView(moduleInfo, deviceInfo, info, null);
            mIftttInfo.getCommandInfo().getDeviceCommandList().add(info);
        }
    }

    /**
     * Callers pass either a device command or a scene. The icon comes from the module if one is
     * given, otherwise from the fixed-pid device check, otherwise from the default. Scene rows are
     * tagged with their scene and recorded in mSelectSceneViewList. A long press asks for
     * confirmation before the row is deleted.
     */
    private void addCommandView(BLModuleInfo moduleInfo, BLDeviceInfo deviceInfo, final S1CommandDevicelInfo s1CommandDevicelInfo, final S1CommandSceneInfo sceneInfo) {
        // The header's visibility follows the device list as it is when this row is built, before
        // getCommandData appends its new command.
        mHeardView.setVisibility(mIftttInfo.getCommandInfo().getDeviceCommandList().isEmpty()?View.GONE:View.VISIBLE);
        final View selectDeviceView = getLayoutInflater().inflate(R.layout.list_module_item_layout, null);
        ImageView iconView = (ImageView) selectDeviceView.findViewById(R.id.device_icon_view);
        final TextView deviceView = (TextView) selectDeviceView.findViewById(R.id.device_name_tv);
        if (moduleInfo != null) {
            BLImageLoaderUtils.getInstence(S1SelectDeviceActivity.this).displayImage(moduleInfo.getIconPath(), iconView, null);
        } else {
            if (deviceInfo != null && deviceInfo.getPid().equals("0000000000000000000000001f270000")) {
                iconView.setImageResource(R.drawable.icon_dev_music);
            } else {
                iconView.setImageResource(R.drawable.default_module_icon);
            }
        }
        if (s1CommandDevicelInfo != null) {
            deviceView.setText(s1CommandDevicelInfo.getCommandName());
        }
        if (sceneInfo != null) {
            deviceView.setText(sceneInfo.getName());
            selectDeviceView.setTag(sceneInfo);
            mSelectSceneViewList.add(selectDeviceView);
        }
        deviceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        selectDeviceView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                BLAlert.showDilog(S1SelectDeviceActivity.this, 0, R.string.delete_task_hint, R.string.str_common_sure, R.string.str_common_cancel,
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // The device command is removed with List.remove, which matches by
                                // equals, and then its row leaves the layout.
                                if (s1CommandDevicelInfo != null) {
                                    mIftttInfo.getCommandInfo().getDeviceCommandList().remove(s1CommandDevicelInfo);
                                    mSelectDeviceLayout.removeView(selectDeviceView);
                                }
                                // The scene is read back from the pressed view's tag. Device rows
                                // carry no tag, so this branch is skipped for them.
                                S1CommandSceneInfo sceneInfo = (S1CommandSceneInfo) v.getTag();
                                if (sceneInfo != null) {
                                    mIftttInfo.getCommandInfo().getSceneCommandList().remove(sceneInfo);
                                    mSelectDeviceLayout.removeView(selectDeviceView);
                                    mSelectSceneViewList.remove(selectDeviceView);
                                }
                            }
                        });
                return true;
            }
        });
        // Rows are appended in call order, so the layout shows commands in the order initView and
        // getCommandData add them.
        mSelectDeviceLayout.addView(selectDeviceView);
    }

    private void selectModuleState(BLModuleInfo object) {
        mDevLinkPresenter.toLinkDevParamSelectActivity(this, object, S1SelectDeviceActivity.class.getName());
    }

    /**
     * onPreExecute does nothing. onPostExecute replaces the module list's contents and refreshes
     * the adapter.
     */
    private void loadData() {
        mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(List<BLModuleInfo> devList) {
                mModuleList.clear();
                mModuleList.addAll(devList);
                mModuleAdapter.notifyDataSetChanged();
            }
        }, getHelper(), mFaamilyInfo.getFamilyId());
    }

    private class ModuleAdapter extends ArrayAdapter<BLModuleInfo> {
        private BLImageLoaderUtils mBlImageLoaderUtils;

        public ModuleAdapter(Context context, List<BLModuleInfo> objects) {
            // Resource ids are 0 because getView inflates list_module_item_layout itself rather
            // than relying on ArrayAdapter's default view.
            super(context, 0, 0, objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when no recycled view is offered. The ViewHolder in the
            // tag saves repeated findViewById calls on reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_module_item_layout, null);
                viewHolder.deivceIconView = (ImageView) convertView.findViewById(R.id.device_icon_view);
                viewHolder.deivceNameView = (TextView) convertView.findViewById(R.id.device_name_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            BLModuleInfo moduleInfo = getItem(position);
            // A null item leaves a recycled view showing whatever text and icon it last had.
            if (moduleInfo != null) {
                viewHolder.deivceNameView.setText(moduleInfo.getName());
                mBlImageLoaderUtils.displayImage(
                        moduleInfo.getIconPath(), viewHolder.deivceIconView, null);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView deivceIconView;
            TextView deivceNameView;
        }
    }
}
