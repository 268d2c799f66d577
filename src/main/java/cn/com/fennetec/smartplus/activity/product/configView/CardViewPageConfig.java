/*
 * Card page that runs device network configuration and sends the user on according to its result.
 * onIn takes, by position, the activity, product info, room, SSID, password and config type,
 * switches the host CardViewLayout's fill mode, then calls toConfig. toConfig builds a
 * ConfigExecutor around configListener and starts the common flow or the AP flow. The listener
 * moves the progress ring; once a device list arrives it stops the executor and opens the error
 * screen, adds a single device directly, or opens the device list. onOut stops configuration and
 * turns fill mode back off.
 */
package cn.com.fennetec.smartplus.activity.product.configView;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.DeviceConfigDevListActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.product.ConfigErrorActivity;
import cn.com.fennetec.smartplus.activity.product.ConfigStepActivity;
import cn.com.fennetec.smartplus.activity.product.service.ConfigExecutor;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.DeviceConfigTask;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置页面
 */
public class CardViewPageConfig extends CardViewPage {

    /**
     * Values expected in onIn's sixth argument: CONFIG_CO starts startConfigCommon and CONFIG_AP
     * starts the AP task in fill mode; any other value starts nothing.
     */
    public static final int CONFIG_CO = 11;
    public static final int CONFIG_AP = 12;

    /**
     * Copy of the last device list from the listener, read by toPage.
     */
    private ArrayList<BLDNADevice> dnaDevices;
    private volatile boolean isRegister;

    private TitleActivity activity;
    /**
     * UI组件
     */
    private View mViewWrapper;
    private CircleProgressView mProgressView;
    private TextView mModeInfoView;
    private PopupWindow mPopupWindow;

    /**
     * 配置
     */
    private ConfigExecutor.ConfigListener configListener;
    private ConfigExecutor configExecutor;
    /**
     * 配置参数
     */
    private BLRoomInfo roomInfo;
    private ProductInfoResult.ProductDninfo productinfo;
    /**
     * Zero until onIn sets it, so the mode text shown at construction is the common one.
     */
    private volatile int configType;
    /**
     * SSID和密码
     */
    private String ssidStr;
    private String ssidPwd;

    public CardViewPageConfig(Context context) {
        this(context, null);
    }

    public CardViewPageConfig(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardViewPageConfig(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // initData must run before the listener can use dnaDevices, and findView must run before
        // initView touches the views.
        initData();
        findView();
        initView();
        setListener();
    }

    private void initData() {
        isRegister = false;
        dnaDevices = new ArrayList<>();

    }

    private void findView() {
        mViewWrapper = LayoutInflater.from(getContext()).inflate(R.layout.add_config_view_config, this, true);
        mProgressView = (CircleProgressView) mViewWrapper.findViewById(R.id.todo_progress);
        mModeInfoView = (TextView) mViewWrapper.findViewById(R.id.todo_mode);
    }

    private void initView() {
        mProgressView.setProgress(0);
        mModeInfoView.setText(configType == CONFIG_AP ? R.string.str_devices_config_mode_ap : R.string.str_devices_config_mode_common);
    }

    private void setListener() {

        // activity is still null when this runs from the constructor; onIn later passes the real
        // activity to the listener through setActivity.
        configListener = new ConfigExecutor.ConfigListener(activity) {
            @Override
            public void onConfigChanged(int progress, ArrayList<BLDNADevice> bldnaDevices) {
                // This also skips updates that arrive before onIn supplied the activity and
                // product.
                if (activity == null || productinfo == null) {//页面已经销毁
                    return;
                }
                mProgressView.setProgress(progress);
                // A null list is a progress-only update. A non-null list ends configuration, and
                // its size is reduced to 0, 1 or two-or-more for toPage, so three devices go to
                // case 2.
                if (bldnaDevices != null) {
                    dnaDevices.clear();
                    dnaDevices.addAll(bldnaDevices);
                    if (configExecutor != null) {
                        configExecutor.stopConfig();
                    }
                    if (bldnaDevices.size() == 0) {//配网异常页面
                        toPage(0);
                    } else if (bldnaDevices.size() == 1) {//快速连接页面
                        toPage(1);
                    } else//多设备选择页面
                    {
                        toPage(2);
                    }
                }
            }

            @Override
            public void onConfigAPLinked(boolean sucess) {
                // In the AP flow a successful link starts the device scan, whose results come back
                // through onConfigChanged; a failure shows a toast and the error screen.
                if (sucess) {
                    configExecutor.startConfigAPScan();
                } else {
                    Toast.makeText(getContext(), R.string.str_home_configuration_failed, Toast.LENGTH_SHORT).show();
                    toPage(0);
                }
            }
        };

    }


    /**
     * 页面跳转逻辑
     *
     * @param size 配置到的设备数量
     */
    private void toPage(int size) {
        // size is a category, not a count: 2 stands for two or more devices.
        switch (size) {
            case 0://异常页面
                Intent newIntent = new Intent();
                newIntent.setClass(activity, ConfigErrorActivity.class);
                newIntent.putExtra("INTENT_OBJECT", productinfo);// 设备信息
                newIntent.putExtra("INTENT_ROOM", roomInfo);// 房间信息
                newIntent.putExtra("INTENT_CONFIG_TYPE", configType);// 配置类型
                // Started for result with request code 1, so the hosting activity receives the
                // outcome.
                activity.startActivityForResult(newIntent, 1);
                break;
            case 1://快速连接
                final BLDNADevice devInfo = dnaDevices.get(0);
                //分析返回数据
                Map<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("did", devInfo.getDid());
                // Reports the device id as a statistics event before the device is added.
                BLAppStatsticUtils.setEventOnClick("config_dev", dataMap);
                DeviceConfigTask configTask = new DeviceConfigTask(activity, roomInfo, productinfo);
                // Adds the single device in the background on the app-wide executor, using the
                // room and product from onIn.
                configTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, devInfo);
                break;
            case 2://多设备选择页面
                Intent intent = new Intent();
                intent.setClass(activity, DeviceConfigDevListActivity.class);
                intent.putExtra("INTENT_ARRAY", dnaDevices);// 设备列表
                intent.putExtra("INTENT_ROOM", roomInfo);// 房间信息
                intent.putExtra("INTENT_OBJECT", productinfo);// 设备信息
                activity.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 配置设备操作
     */
    private void toConfig() {
        // Resets the progress ring and mode text now that configType is known.
        initView();
        // A new executor is created on each call and kept in configExecutor for stopConfig.
        configExecutor = new ConfigExecutor((EControlApplication) activity.getApplication(), productinfo, ssidStr, ssidPwd, configListener);
        // Each mode also sets the host's next button text and color; an unknown type leaves the
        // executor created but not started.
        switch (configType) {
            case CONFIG_CO:
                // 普通配置
                ((ConfigStepActivity) activity).setNextContent(R.string.str_devices_adding, R.color.title_838987_color, null);
                configExecutor.startConfigCommon();
                break;
            case CONFIG_AP:
                // AP配置
                ((ConfigStepActivity) activity).setNextContent(-1, R.color.white, null);
                configExecutor.startConfigAPTask();
                break;
            default:
                break;
        }
    }


    @Override
    public void onIn(Object... objs) {
        // Each argument is read in its own try, so a missing or wrongly typed slot only skips that
        // step and the later ones still run.
        try {
            activity = (TitleActivity) objs[0];
            configListener.setActivity(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            productinfo = (ProductInfoResult.ProductDninfo) objs[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            roomInfo = (BLRoomInfo) objs[2];
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ssidStr = (String) objs[3];
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ssidPwd = (String) objs[4];
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Unboxes an Integer. CONFIG_CO shows the cards normally on the layout background, and
            // CONFIG_AP fills the layout with only this card on white.
            configType = (int) objs[5];
            switch (configType) {
                case CONFIG_CO:
                    ((ConfigStepActivity) activity).mCardLayout.setViewFillParent(false, R.color.bl_layout_background);
                    break;
                case CONFIG_AP:
                    ((ConfigStepActivity) activity).mCardLayout.setViewFillParent(true, R.color.white);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Runs even when earlier slots failed, and any failure inside is only printed.
            toConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, Object> onOut(Object... objs) {
        // Stops a running configuration and leaves fill mode off when the page is left; the page
        // returns no data.
        try {
            if (configExecutor != null) {
                configExecutor.stopConfig();
            }
            ((ConfigStepActivity) activity).mCardLayout.setViewFillParent(false, R.color.bl_layout_background);
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

}
