/*
 * Sends a chosen product to the right device-setup screen for a room, and separately checks a
 * scanned serial code. ConfigHelper is a thin per-activity wrapper that forwards to an inner
 * ProductConfigHelper. For a normal product, the inner helper passes the product id to a shared
 * product-add model and then waits for that model to call back one of its listener methods, each
 * of which closes the progress dialog and starts the matching screen. The scan path splits text
 * into serial number, verify code and device type, then asks a shared validity-check model about
 * nine-character serials. Both models are static, created once and reused by every later helper.
 */
package cn.com.fennetec.smartplus.activity.product.service;

import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.AddDeviceSelectActivity;
import cn.com.fennetec.smartplus.activity.AddProductListActivity;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.DeviceConfigDevListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.SubDevConfigActivity;
import cn.com.fennetec.smartplus.activity.product.AddModuleCommActivity;
import cn.com.fennetec.smartplus.activity.product.ConfigStepActivity;
import cn.com.fennetec.smartplus.activity.rm.RmTcProductListActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.data.ThirdDevConstants;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.CloudCategoryInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.data.ThirdDevCheckResult;
import cn.com.fennetec.smartplus.mvp.data.ThirdDevMapInfo;
import cn.com.fennetec.smartplus.mvp.model.ProductAddModel;
import cn.com.fennetec.smartplus.mvp.model.ThirdDevValidityCheckModel;
import cn.com.fennetec.smartplus.mvp.presenter.ProductAddPresenter;
import cn.com.fennetec.smartplus.mvp.presenter.ThirdDevValidityCheckPrensenter;
import cn.com.fennetec.smartplus.mvp.view.ProductAddListener;
import cn.com.fennetec.smartplus.mvp.view.ThirdDevValidityCheckListener;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfigHelper {
    /**
     * Static and created lazily by the first ProductConfigHelper, so every helper built
     * afterwards, for any activity, reuses this same instance.
     */
    private static ProductAddModel mProductAddModel;
    private static ThirdDevValidityCheckModel mThirdDevValidityCheckModel;
    private ProductConfigHelper productConfigHelper;

    /**
     * Each call builds a fresh helper bound to the given activity; only the two static models
     * outlive it.
     */
    public static ConfigHelper getInstance(BaseActivity activity) {
        return new ConfigHelper(activity);
    }

    /**
     * The inner helper is created here, so a constructed ConfigHelper always has one and the null
     * checks in the forwarding methods below pass.
     */
    private ConfigHelper(BaseActivity activity) {
        productConfigHelper = new ProductConfigHelper(activity);
    }

    public void toConfigActivity(ProductInfoResult.ProductDninfo productinfo, BLRoomInfo roomInfo, BLProgressDialog blProgressDialog) {
        if (productConfigHelper != null) {
            productConfigHelper.toConfigActivity(productinfo, roomInfo, blProgressDialog);
        }
    }

    public void toConfigEzvizDev(ProductInfoResult.ProductDninfo productinfo, BLRoomInfo roomInfo, String resultString) {
        if (productConfigHelper != null) {
            productConfigHelper.toConfigEzvizDev(productinfo, roomInfo, resultString);
        }
    }

    /**
     * Keeps the product, room and dialog of the latest request in fields, because the model's
     * answer comes back later through the listener methods and they read these fields; a second
     * request on the same helper overwrites them.
     */
    private class ProductConfigHelper implements ProductAddListener {
        private BLProgressDialog blProgressDialog;
        private ProductInfoResult.ProductDninfo mProductinfo;
        private BLRoomInfo mRoomInfo;

        private BaseActivity activity;

        /**
         * Creates the shared models only when they are still null; the cast requires the
         * application context to be an EControlApplication, otherwise it throws
         * ClassCastException.
         */
        private ProductConfigHelper(BaseActivity activity) {
            this.activity = activity;
            if (mProductAddModel == null) {
                mProductAddModel = ProductAddPresenter.getInstance((EControlApplication) activity
                        .getApplicationContext());
            }

            if (mThirdDevValidityCheckModel == null) {
                mThirdDevValidityCheckModel = new ThirdDevValidityCheckPrensenter(activity.getApplicationContext());
            }
        }

        /**
         * The dialog is stored rather than closed here, so it stays on screen until a listener
         * method or toCamera calls dissmissDialog.
         */
        public void toConfigActivity(ProductInfoResult.ProductDninfo productinfo, BLRoomInfo roomInfo,
                BLProgressDialog blProgressDialog) {
            mProductinfo = productinfo;
            mRoomInfo = roomInfo;
            this.blProgressDialog = blProgressDialog;
            if (mProductinfo != null) {
                // getPid must be non-null here. One fixed product id skips the model entirely and
                // goes straight to the camera setup step.
                if (mProductinfo.getPid().equals("0000000000000000000000008d270000")) {
                    toCamera();
                } else {
                    // This helper is passed in as the ProductAddListener, so the model's decision
                    // arrives through the overrides below, which use mProductinfo and mRoomInfo
                    // set above.
                    mProductAddModel.configProduct(mProductinfo.getPid(), this, activity);
                }
            }
        }

        /**
         * resultString must be non-null, or indexOf throws. The text is read as up to four
         * line-separated parts: a first line that is dropped, then the serial, the verify code and
         * the device type. For example, "H\r\n123456789\r\nABC\r\nT1" gives serial "123456789",
         * verify code "ABC" and type "T1".
         */
        public void toConfigEzvizDev(ProductInfoResult.ProductDninfo productinfo, BLRoomInfo roomInfo, String resultString) {
            mProductinfo = productinfo;
            mRoomInfo = roomInfo;
            String mSerialNo = null;
            String mSerialVerifyCode = null;
            String deviceType = null;

            // The order matters: "\n\r" and "\r\n" are tried before the single characters, so a
            // two-character break is cut whole instead of leaving a stray "\r" or "\n" in the next
            // part.
            String[] newlineCharacterSet = { "\n\r", "\r\n", "\r", "\n" };

            String stringOrigin = resultString;
            int firstNewlineIndex = -1;
            int firstLength = 1;
            MyOutter: for (String string : newlineCharacterSet) {
                if (firstNewlineIndex == -1) {
                    firstNewlineIndex = resultString.indexOf(string);
                    // A break found at index length-2 or later is rejected, and the loop goes on
                    // to the next separator type. For "123456789\n" (length 10), the break at 9 is
                    // greater than 7, so it does not count as the end of a header line.
                    if (firstNewlineIndex > stringOrigin.length() - 3) {
                        firstNewlineIndex = -1;
                    }

                    if (firstNewlineIndex != -1) {
                        firstLength = string.length();
                        break MyOutter;
                    }
                }
            }

            // With no accepted first break, the whole text is carried forward unchanged into the
            // serial search.
            if (firstNewlineIndex != -1) {
                resultString = TextUtils.substring(resultString, firstNewlineIndex + firstLength, resultString.length());
            }

            int secondNewlineIndex = -1;
            MyOutter: for (String string : newlineCharacterSet) {
                if (secondNewlineIndex == -1) {
                    secondNewlineIndex = resultString.indexOf(string);
                    if (secondNewlineIndex != -1) {
                        // The serial is the text before the second break; firstLength now holds
                        // that break's length and is used for both of the following cuts.
                        mSerialNo = TextUtils.substring(resultString, 0, secondNewlineIndex);
                        firstLength = string.length();
                        break MyOutter;
                    }
                }
            }
            if (mSerialNo != null && secondNewlineIndex != -1) {
                // The bounds check keeps the substring end from falling before its start; the
                // index found by indexOf plus the separator length cannot go past the end anyway.
                if (secondNewlineIndex + firstLength <= resultString.length()) {
                    resultString = TextUtils.substring(resultString, secondNewlineIndex + firstLength,
                            resultString.length());
                }
            }

            int thirdNewlineIndex = -1;
            MyOutter: for (String string : newlineCharacterSet) {
                if (thirdNewlineIndex == -1) {
                    thirdNewlineIndex = resultString.indexOf(string);
                    if (thirdNewlineIndex != -1) {
                        // The verify code is found the same way, but firstLength is not updated
                        // here, so the next cut skips as many characters as the serial's separator
                        // had.
                        mSerialVerifyCode = TextUtils.substring(resultString, 0, thirdNewlineIndex);
                        break MyOutter;
                    }
                }
            }
            if (mSerialNo != null && thirdNewlineIndex != -1) {
                if (thirdNewlineIndex + firstLength <= resultString.length()) {
                    resultString = TextUtils.substring(resultString, thirdNewlineIndex + firstLength,
                            resultString.length());
                }
            }

            // Whatever is left after the cuts becomes the device type, even when fewer breaks were
            // found. With plain "123456789", nothing is cut and the type is also "123456789".
            if (resultString != null && resultString.length() > 0) {
                deviceType = resultString;
            }

            // Without a second break, the remainder is taken as the serial. For example,
            // "HEADER\n123456789" drops "HEADER" at the first break and yields serial "123456789".
            if (secondNewlineIndex == -1) {
                mSerialNo = resultString;
            }

            // 把整个字符串当成序列号
            if (mSerialNo == null) {
                mSerialNo = stringOrigin;
            }

            BLLog.i("ezviz sn", "mSerialNoStr = " + mSerialNo + ",mSerialVeryCodeStr = " + mSerialVerifyCode
                    + ",deviceType = " + deviceType);

            // Only a serial of exactly nine characters is sent for checking; any other length
            // shows the serial error toast. The family id comes from the static
            // HomePageActivity.mBlFamilyInfo, which must already be set.
            if (mSerialNo != null && mSerialNo.length() == 9) {
                final String finalMSerialNo = mSerialNo;
                mThirdDevValidityCheckModel.checkDev(HomePageActivity.mBlFamilyInfo.getFamilyId(), "hikvision_ys",
                        mSerialNo, new ThirdDevValidityCheckListener() {
                            // The dialog is created in onPreExecute and dismissed in
                            // onPostExecute, so the model has to call these in that order.
                            BLProgressDialog progressDialog;

                            @Override
                            public void onPreExecute() {
                                progressDialog = BLProgressDialog.createDialog(activity,
                                        R.string.str_dev_validity_check);
                                progressDialog.show();
                            }

                            @Override
                            public void onPostExecute(ThirdDevCheckResult result) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                // No toast is shown once the activity is finishing.
                                if (!activity.isFinishing()) {
                                    // An error code of 0 counts as a successful check. A null
                                    // result or a non-zero error ends silently, and a valid device
                                    // also produces no further action here.
                                    if (result != null && result.getError() == 0) {
                                        ThirdDevMapInfo mThirdDevMapInfo = mThirdDevValidityCheckModel
                                                .getSerialidMapInfo(finalMSerialNo, result.getProductlist());
                                        // The toast appears when the serial has no entry in the
                                        // returned product list, or when its entry is marked
                                        // UNABLE.
                                        if (mThirdDevMapInfo == null
                                                || mThirdDevMapInfo.getCheckstatus() == ThirdDevConstants.Validity.UNABLE) {
                                            BLCommonUtils.toastShow(activity,
                                                    R.string.str_dev_unvalidity);
                                        }
                                    }
                                }
                            }
                        });
            } else {
                // 提示错误
                BLCommonUtils.toastShow(activity, R.string.serial_number_error);
            }
        }

        /**
         * Clearing the field after dismissing lets several callbacks call this in turn without
         * harm; a dialog that is not showing is left untouched and stays referenced.
         */
        private void dissmissDialog() {
            if (blProgressDialog != null && blProgressDialog.isShowing()) {
                blProgressDialog.dismiss();
                blProgressDialog = null;
            }
        }

        /**
         * Finishes the current activity after starting the next one, so going back skips this
         * screen; the other setup paths do the same, except the Wi-Fi path.
         */
        private void toCamera() {
            dissmissDialog();

            Intent intent = new Intent();
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.putExtra("INTENT_OBJECT", mProductinfo);
            intent.putExtra("INTENT_ACTION", 1);
            intent.setClass(activity, ConfigStepActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        @Override
        public void toConfigTc() {
            dissmissDialog();
            // Loads the RF-capable RM devices from the application's device manager; the product's
            // setup needs one of them to control it.
            List<BLDeviceInfo> devList = ((EControlApplication) activity.getApplicationContext()).mBLDeviceManager
                    .rmRFDevList();
            // With none found, nothing opens unless the user confirms the dialog, which leads to
            // the RM category's product list so a device can be added first.
            if (devList.isEmpty()) {
                BLAlert.showDilog(activity, activity.getString(R.string.str_common_hint),
                        activity.getString(R.string.str_devices_rm_needed_to_control_switch, mProductinfo.getName()),
                        activity.getString(R.string.str_devices_configure_now),
                        activity.getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();

                                CloudCategoryInfo categoryInfo = new CloudCategoryInfo();
                                // A category object with a fixed directory id is built here only
                                // to tell AddProductListActivity which list to show.
                                categoryInfo
                                        .setDirid(String.valueOf("9f3a4da4c8746a6ae4abe7953f1c427c"));

                                Intent intent = new Intent();
                                intent.putExtra("INTENT_ROOM", mRoomInfo);
                                intent.putExtra("INTENT_OBJECT", categoryInfo);
                                intent.putExtra("INTENT_NAME",
                                        activity.getString(R.string.str_main_device_rm));
                                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing
                                // AddProductListActivity, removing the screens above it, instead
                                // of stacking a second copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setClass(activity, AddProductListActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
            } else {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                // With exactly one RM device, the product list opens for it directly; with
                // several, the selection screen receives the list together with the target class
                // name, so it knows where to go after the user picks one.
                if (devList.size() == 1) {
                    intent.putExtra("INTENT_DEVICE", devList.get(0));
                    intent.setClass(activity, RmTcProductListActivity.class);
                } else {
                    intent.putExtra("INTENT_ARRAY", (Serializable) devList);
                    intent.putExtra("INTENT_ACTION", RmTcProductListActivity.class.getName());
                    intent.setClass(activity, AddDeviceSelectActivity.class);
                }
                activity.startActivity(intent);
                activity.finish();
            }
        }

        @Override
        public void toConfigVirtualDev() {
            dissmissDialog();
            // Virtual products need no device choice here; only the product is passed, under the
            // INTENT_MODEL key.
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mProductinfo);
            intent.setClass(activity, AddModuleCommActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        @Override
        public void toConfigLocalVirtualDev(ArrayList<BLDNADevice> devList) {
            dissmissDialog();
            // A null or empty list shows a toast and keeps the current screen open.
            if (devList == null || devList.size() == 0) {
                BLCommonUtils.toastShow(activity, R.string.str_devices_no_device);
            } else {
                // One local device goes straight to AddModuleCommActivity; several go to a device
                // list screen that also receives the room and product.
                if (devList.size() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", devList.get(0));
                    intent.putExtra("INTENT_MODEL", mProductinfo);
                    intent.setClass(activity, AddModuleCommActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, DeviceConfigDevListActivity.class);
                    intent.putExtra("INTENT_ARRAY", devList);
                    intent.putExtra("INTENT_ROOM", mRoomInfo);
                    intent.putExtra("INTENT_OBJECT", mProductinfo);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        }

        @Override
        public void toConfigWiFiDev() {
            dissmissDialog();
            // Without a Wi-Fi connection, confirming the dialog only opens the system Wi-Fi
            // settings; the user has to start setup again afterwards.
            if (!BLCommonUtils.isWifiConnect(activity)) {
                BLAlert.showDilog(activity, R.string.str_common_hint, R.string.str_common_not_wifi_network,
                        R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
            } else {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                intent.setClass(activity, ConfigStepActivity.class);
                // Unlike the other paths, the current activity is not finished, so back returns
                // here from the setup steps.
                activity.startActivity(intent);
            }
        }

        @Override
        public void toConfigSubDev(List<BLDeviceInfo> devList) {
            dissmissDialog();
            // devList must be non-null. An empty list shows a hint naming the product, and the
            // user stays on this screen.
            if (devList.isEmpty()) {
                BLCommonUtils.toastShow(
                        activity,
                        activity.getString(R.string.str_congfig_subdev_hint, mProductinfo.getName()));
            } else {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                // This uses the same one-versus-many split as the RM path, with
                // SubDevConfigActivity as the target.
                if (devList.size() == 1) {
                    intent.putExtra("INTENT_DEVICE", devList.get(0));
                    intent.setClass(activity, SubDevConfigActivity.class);
                } else {
                    intent.putExtra("INTENT_ARRAY", (Serializable) devList);
                    intent.putExtra("INTENT_ACTION", SubDevConfigActivity.class.getName());
                    intent.setClass(activity, AddDeviceSelectActivity.class);
                }
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }
}
