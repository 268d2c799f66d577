/*
 * Shows live readings (temperature, humidity, noise, light and air quality) from one sensor device
 * in a room, and opens a detail screen for it on request. On resume, initData loads the room's
 * devices from the database, keeps those with two specific product ids, and picks the one to show.
 * A timer then polls that device every three seconds by passthrough, parses the reply into mA1Info
 * and posts refreshView to the UI thread. The more button either opens a picker or queries the
 * single device through QueryDevStatusTask. In the picker, confirming a device saves it as the
 * room's default display.
 */
package cn.com.fennetec.smartplus.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.a1.A1HomeActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.HomeSettingInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.HomeSettingInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListChooseAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EnvironmentHomeShowFragment extends BaseFragment {

    private TextView mTemView;

    private TextView mHumidityView;

    private TextView mVocieView;

    private TextView mLightView;

    private TextView mEairView;

    /**
     * Device whose readings are polled and shown. It is null when the room has no matching device;
     * the timer then does nothing, and the more button does nothing when the list has one device
     * or none.
     */
    private BLDeviceInfo mShowDevInfo;

    /**
     * Matching devices of the room, rebuilt from the database on each initData call.
     */
    private List<BLDeviceInfo> mDevList = new ArrayList<BLDeviceInfo>();

    /**
     * Last successfully parsed reading. It is not overwritten when a parse returns null, so the
     * view keeps the previous values.
     */
    private A1Info mA1Info;

    /**
     * Non-null only while polling runs. startRefreshTimer checks it, so repeated onResume or
     * onHiddenChanged calls never stack a second timer.
     */
    private Timer mA1RefreshTimer;

    /**
     * Labels indexed by the parsed level codes; each array holds four entries, so codes must be 0
     * to 3.
     */
    private String[] mAirValues;
    private String[] mLightValues;
    private String[] mVoicesValues;

    private BLNetWorkDataParser mBLBlEcontrol4DataParse;

    private ImageButton mMoreBtn;

    private String mRoomId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent, and mRoomId then stays null, which leaves the device list
        // empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mRoomId = bundle.getString("INTENT_ID");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.a1_home_show_layout, container, false);
        mBLBlEcontrol4DataParse = BLNetWorkDataParser.getInstace();
        intStrArray();
        findView(view);
        setListener();
        return view;
    }

    private void findView(View view) {
        mEairView = (TextView) view.findViewById(R.id.eair_view);
        mTemView = (TextView) view.findViewById(R.id.temp_view);
        mHumidityView = (TextView) view.findViewById(R.id.humidity_view);
        mVocieView = (TextView) view.findViewById(R.id.voice_view);
        mLightView = (TextView) view.findViewById(R.id.light_view);
        mMoreBtn = (ImageButton) view.findViewById(R.id.btn_more);
    }

    private void setListener() {
        mMoreBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Having more than one device lets the user choose. Otherwise the shown device, if
                // any, is queried directly.
                if (mDevList.size() > 1) {
                    devSelectAlert();
                } else if (null != mShowDevInfo) {
                    new QueryDevStatusTask().execute(mShowDevInfo);
                }
            }
        });
    }

    private void devSelectAlert() {
        final String[] items = new String[mDevList.size()];
        // Preselects the shown device and falls back to 0 when it is not in the list. For example,
        // with list [X, Y, Z] and Y shown, currentIndex becomes 1.
        int currentIndex = 0;
        for (int i = 0; i < mDevList.size(); i++) {
            items[i] = mDevList.get(i).getName();
            if (null != mShowDevInfo) {
                if (mDevList.get(i).getDid().equals(mShowDevInfo.getDid())) {
                    currentIndex = i;
                }
            }
        }

        BLListChooseAlert.showAlert(getActivity(), items, currentIndex, new BLListChooseAlert.OnItemClickLister() {

            @Override
            public void onClick(Dialog dlg, int whichButton) {
                // A tap opens the detail screen for that device without changing which device is
                // shown.
                new QueryDevStatusTask().execute(mDevList.get(whichButton));
            }

            @Override
            public void onSelect(Dialog dlg, int whichButton) {
                // Selecting asks for confirmation before making the device the room's default
                // display.
                setOnHomeShowAlert(dlg, mDevList.get(whichButton));
            }
        });
    }

    private void setOnHomeShowAlert(final Dialog dialog, final BLDeviceInfo deviceInfo) {
        BLAlert.showDilog(getActivity(), getString(R.string.str_main_device_default_display), getString(R.string.str_main_confirm_display, deviceInfo.getName()), getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                dialog.dismiss();
                try {
                    // Assigned before the database write, so the display switches for this session
                    // even if the write throws. initData reads the saved choice back on the next
                    // resume.
                    mShowDevInfo = deviceInfo;
                    HomeSettingInfoDao dao = new HomeSettingInfoDao(getHelper());
                    dao.putA1HomeShow(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, deviceInfo.getDid());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void intStrArray() {
        mAirValues = new String[]{getString(R.string.str_main_optimal), getString(R.string.str_main_fine), getString(R.string.str_main_normal), getString(R.string.str_main_bad)};
        mLightValues = new String[]{getString(R.string.str_main_dark), getString(R.string.str_main_dim), getString(R.string.str_main_normal), getString(R.string.str_main_bright)};
        mVoicesValues = new String[]{getString(R.string.str_main_quiet), getString(R.string.str_main_normal), getString(R.string.str_main_noise), getString(R.string.str_main_noisy)};
    }

    /**
     * 只搜索A1
     */
    private void initData() {
        // Cleared first so repeated resumes do not duplicate entries.
        mDevList.clear();
        BLDeviceInfo cacheDev = null;
        try {
            List<BLDeviceInfo> tempList = new ArrayList<BLDeviceInfo>();
            FamilyDeviceRelationDao dao = new FamilyDeviceRelationDao(getHelper());
            HomeSettingInfoDao settingInfoDao = new HomeSettingInfoDao(getHelper());
            // Saved default for this family and room, or null if none was saved.
            HomeSettingInfo settingInfo = settingInfoDao.queryA1HomeShowInfo(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId);
            if (mRoomId != null) {
                tempList.addAll(dao.queryDeviceListByRoomId(mRoomId));
            }

            for (int i = 0; i < tempList.size(); i++) {
                BLDeviceInfo info = tempList.get(i);
                // Only these two product ids count. Without a saved setting, cacheDev ends as the
                // last match: with matches A then B, B is shown. With a saved setting naming B, B
                // is shown. If the setting names a device no longer in the room, cacheDev stays
                // null here.
                if (info.getPid().equals("00000000000000000000000014270000") || info.getPid().equals("000000000000000000000000a3270000")) {
                    mDevList.add(info);
                    if (null == settingInfo) {
                        cacheDev = info;
                    } else if (settingInfo.getDid().equals(info.getDid())) {
                        cacheDev = info;
                    }
                }
            }

            // Falls back to the first match, e.g. when the saved device was removed.
            if (cacheDev == null && !mDevList.isEmpty()) {
                cacheDev = mDevList.get(0);
            }
            mShowDevInfo = cacheDev;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Polling runs only while the fragment is visible.
        if (!hidden) {
            startRefreshTimer();
        } else {
            stopRefreshTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up device or setting changes made elsewhere before
        // polling restarts.
        initData();
        startRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    private void startRefreshTimer() {
        if (null == mA1RefreshTimer) {
            // The request bytes are built once per timer and reused on every tick.
            final byte[] refreshData = mBLBlEcontrol4DataParse.a1RefreshBytes();
            mA1RefreshTimer = new Timer();
            // A delay of 0 and a period of 3000 ms give a first poll at once, then one every three
            // seconds. Each runs on the timer's own thread, so the blocking passthrough call stays
            // off the UI thread.
            mA1RefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (null != mShowDevInfo) {
                        // state 3: device not reachable
                        if (BLLet.Controller.queryDeviceState(mShowDevInfo.getDid()) != 3) {
                            refreshEnviormentStatus(refreshData);
                        }
                    }
                }
            }, 0, 3000);
        }
    }

    private void stopRefreshTimer() {
        if (null != mA1RefreshTimer) {
            // A cancelled java.util.Timer cannot take new tasks, so the field is cleared and the
            // next start creates a fresh Timer.
            mA1RefreshTimer.cancel();
            mA1RefreshTimer = null;
        }
    }

    private void refreshEnviormentStatus(byte[] refreshData) {
        // Blocking device call made on the timer thread.
        BLPassthroughResult result = BLLet.Controller.dnaPassthrough(this.mShowDevInfo.getDid(), null, refreshData);
        if (null != result) {
            if (result.getData() != null) {
                BLLog.i("a1 home status result :", "" + BLCommonUtils.bytesToHexString(result.getData()));
                A1Info a1Info = mBLBlEcontrol4DataParse.a1RefreshBytesParse(result.getData());
                // A failed parse keeps the previous reading, but the view is still redrawn below.
                if (a1Info != null) {
                    mA1Info = a1Info;
                }
                // getActivity is null once the fragment is detached, and then nothing is posted.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshView();
                        }
                    });
                }
            }
        }
    }

    private void refreshView() {
        // Guards getString and the views against a detached fragment. voice, light and
        // air_condition index the four-entry label arrays.
        if (mA1Info != null && getActivity() != null && isAdded()) {
            mTemView.setText(mA1Info.temperature + getString(R.string.str_devices_celsius));
            mHumidityView.setText(mA1Info.humidity + "%");
            mVocieView.setText(mVoicesValues[mA1Info.voice]);
            mLightView.setText(mLightValues[mA1Info.light]);
            mEairView.setText(mAirValues[mA1Info.air_condition]);
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground sends one refresh
     * request, and onPostExecute dismisses the dialog and opens A1HomeActivity with the parsed
     * reading and the device.
     */
    private class QueryDevStatusTask extends AsyncTask<BLDeviceInfo, Void, BLPassthroughResult> {

        BLProgressDialog progressDialog;

        BLDeviceInfo deviceInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(getActivity(), null);
            progressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(BLDeviceInfo... params) {
            // Kept in a field because onPostExecute needs the device for the intent.
            this.deviceInfo = params[0];
            byte[] refreshData = mBLBlEcontrol4DataParse.a1RefreshBytes();

            BLPassthroughResult result = BLLet.Controller.dnaPassthrough(deviceInfo.getDid(), null, refreshData);
            return result;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (getActivity() != null) {
                // A null result shows a generic network error, and a failed status shows the
                // message mapped from its code. A success without data does nothing.
                if (null == result) {
                    BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
                } else if (!result.succeed()) {
                    BLCommonUtils.toastShow(getActivity(), BLNetworkErrorMsgUtils.codeMessage(getActivity(), result.getStatus()));
                } else {
                    if (result.getData() != null) {
                        // The parse result may be null and is passed to the intent as is.
                        A1Info a1Info = mBLBlEcontrol4DataParse.a1RefreshBytesParse(result.getData());
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_OBJECT", a1Info);
                        intent.putExtra("INTENT_DEVICE", deviceInfo);
                        intent.setClass(getActivity(), A1HomeActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
