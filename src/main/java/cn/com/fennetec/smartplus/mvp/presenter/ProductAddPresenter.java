/*
 * Fetches product data from the server (category directory, product lists, product detail by pid
 * or by QR code) using one shared login header, and starts the add-device flow for a chosen pid.
 * Product detail is looked up in three places in turn: an in-memory map keyed by pid, a file named
 * by pid plus language, and then the network. Only successful replies are stored in the map and
 * the file. Two AsyncTask subclasses do the slow work off the main thread. QueryProduInfoTask
 * hands a detail result back to a listener together with a TextView. DownLoadDevResoureTask
 * downloads the device UI script, reads the profile and picks which configure callback to call on
 * the listener.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.GetDNAKitDirParam;
import cn.com.fennetec.smartplus.http.data.GetDNAKitDirResult;
import cn.com.fennetec.smartplus.http.data.GetDNAKitProductListParam;
import cn.com.fennetec.smartplus.http.data.GetDNAKitProductListResult;
import cn.com.fennetec.smartplus.http.data.GetDNAKitProductParam;
import cn.com.fennetec.smartplus.http.data.GetQrCodeProductParam;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.model.ProductAddModel;
import cn.com.fennetec.smartplus.mvp.view.ProductAddListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 产品相关的获取信息
 */
public class ProductAddPresenter implements ProductAddModel {


    /**
     * Reassigned on every getInstance call, outside the lock, so accessors and tasks always use
     * the most recently passed application.
     */
    private static EControlApplication mApplication;

    /**
     * Created lazily under the class lock and shared by every caller of getInstance.
     */
    private static ProductAddPresenter mProductAddPresenter;
    /**
     * Keyed by device did. It is checked before a new lookup task starts, so that a pending task
     * for the same device gets the new holder. QueryProduInfoTask removes its did entry when it
     * finishes.
     */
    private HashMap<String, QueryProduInfoTask> mTaskManger = new HashMap<>();
    /**
     * Detail cache keyed by pid alone, not by language. It is filled from the saved file or from a
     * status-0 network reply, and it is checked before either of them.
     */
    private HashMap<String, ProductInfoResult> mPidProductMap = new HashMap<String, ProductInfoResult>();

    private ProductAddPresenter() {
    }

    /**
     * The instance is created only once, but the application field is overwritten even when the
     * instance already exists.
     */
    public static ProductAddPresenter getInstance(EControlApplication context) {
        mApplication = context;
        synchronized (ProductAddPresenter.class) {
            if (mProductAddPresenter == null) {
                mProductAddPresenter = new ProductAddPresenter();
            }
        }
        return mProductAddPresenter;
    }

    @Override
    public GetDNAKitDirResult queryProductCategoryList(String id) {
        // Session and user id come from AppContents' current user, so a user must be logged in
        // before any of these queries runs.
        UserHeadParam baseHeadParam = new UserHeadParam();
        baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
        baseHeadParam.setLicenseid(BLLet.getLicenseId());

        GetDNAKitDirParam getDNAKitDirParam = new GetDNAKitDirParam();
        getDNAKitDirParam.setPricategoryid(id);
        BLHttpPostAccessor httpGetAccessor = new BLHttpPostAccessor(mApplication);
        // The directory reply is returned as it is and is not saved, unlike product lists and
        // details.
        return httpGetAccessor.execute(BLApiUrls.AppManager.ADD_PRODUCT_DIRECTORY(),
                baseHeadParam, JSON.toJSONString(getDNAKitDirParam), GetDNAKitDirResult.class);
    }

    @Override
    public GetDNAKitProductListResult queryProductList(String categoryid) {
        UserHeadParam baseHeadParam = new UserHeadParam();
        baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
        baseHeadParam.setLicenseid(BLLet.getLicenseId());

        GetDNAKitProductListParam productParam = new GetDNAKitProductListParam();
        productParam.setCategoryid(categoryid);
        BLHttpPostAccessor httpGetAccessor = new BLHttpPostAccessor(mApplication);
        GetDNAKitProductListResult result = httpGetAccessor.execute(BLApiUrls.AppManager.ADD_PRODUCT_LIST(),
                baseHeadParam, JSON.toJSONString(productParam), GetDNAKitProductListResult.class);
        // Only a status-0 reply is written to disk, in a file named by categoryid under
        // PRODUCT_LIST_PATH. A failed reply therefore never overwrites a list that was saved
        // earlier.
        if (result != null && result.getStatus() == 0) {
            BLFileUtils.saveStringToFile(JSON.toJSONString(result), BLStorageUtils.PRODUCT_LIST_PATH + File.separator + categoryid);
        }

        return result;
    }

    @Override
    public ProductInfoResult queryProducInfo(String pid) {
        // Error toasts are on by default. The background task passes false instead.
        return queryProducInfo(pid, true);
    }

    @Override
    public ProductInfoResult queryProducInfo(String pid, boolean isToast) {
        ProductInfoResult result;
        // A map hit returns at once, whatever the current language is.
        ProductInfoResult pResult = mPidProductMap.get(pid);
        if (pResult != null) {
            result = pResult;
        } else {
            // The language string is appended directly to the pid. If the language were "en", pid
            // "abc" would map to file "abcen", so each language keeps its own saved copy.
            String fileName = BLStorageUtils.PRODUCT_INFO_PATH + File.separator + pid + BLCommonUtils.getLanguage();
            String content = BLFileUtils.getStringByFile(fileName);
            if (!TextUtils.isEmpty(content)) {
                // Content that fails to parse is ignored, and the lookup falls through to the
                // network request below.
                try {
                    ProductInfoResult infoResult = JSON.parseObject(content, ProductInfoResult.class);
                    mPidProductMap.put(pid, infoResult);
                    return infoResult;
                } catch (Exception e) {
                }
            }

            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            baseHeadParam.setLicenseid(BLLet.getLicenseId());

            GetDNAKitProductParam getDNAKitProductParam = new GetDNAKitProductParam();
            getDNAKitProductParam.setPid(pid);
            BLHttpPostAccessor getAccessor = new BLHttpPostAccessor(mApplication);
            // When isToast is false, a network failure returns quietly to the caller with no
            // toast.
            getAccessor.setToastError(isToast);
            result = getAccessor.execute(BLApiUrls.AppManager.ADD_PRODUCT_DETAIL(),
                    baseHeadParam, JSON.toJSONString(getDNAKitProductParam), ProductInfoResult.class);
            // A failed or null result is still returned but is not cached, so the next call for
            // this pid tries the network again. The file name here must stay identical to the one
            // read above.
            if (result != null && result.getStatus() == 0) {
                BLFileUtils.saveStringToFile(JSON.toJSONString(result), BLStorageUtils.PRODUCT_INFO_PATH + File.separator + pid + BLCommonUtils.getLanguage());
                mPidProductMap.put(pid, result);
            }
        }
        return result;
    }

    @Override
    public void queryProducInfo(BLDeviceInfo deviceInfo, TextView textView, QueryProductListener productListener) {
        // With a null listener nothing is looked up at all.
        if (productListener != null) {
            ProductInfoResult pResult = mPidProductMap.get(deviceInfo.getPid());
            // A cache hit calls the listener at once on the caller's thread. A miss calls it later
            // on the main thread.
            if (pResult != null) {
                productListener.onQueryResult(textView, pResult);
            } else {
                ProductDownLoadHoder hoder = new ProductDownLoadHoder();
                hoder.did = deviceInfo.getDid();
                hoder.textView = textView;
                hoder.queryProductListener = productListener;
                // A task already registered for this did takes the new holder. A task keeps only
                // one holder, so the previous listener is replaced.
                if (mTaskManger.containsKey(deviceInfo.getDid())) {
                    QueryProduInfoTask task = mTaskManger.get(deviceInfo.getDid());
                    task.addHolder(hoder);
                } else {
                    // Background row lookups pass toastError false, so a failure shows no toast
                    // and the listener receives null.
                    QueryProduInfoTask task = new QueryProduInfoTask(false);
                    task.addHolder(hoder);
                    task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, deviceInfo.getPid());
                }

            }
        }
    }

    @Override
    public ProductInfoResult queryQrProducInfo(String qrString) {
        // QR lookups always go to the network and nothing is cached.
        BLHttpPostAccessor getAccessor = new BLHttpPostAccessor(mApplication);
        UserHeadParam baseHeadParam = new UserHeadParam();
        baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
        baseHeadParam.setLicenseid(BLLet.getLicenseId());

        GetQrCodeProductParam productParam = new GetQrCodeProductParam();
        productParam.setQrcode(qrString);
        return getAccessor.execute(BLApiUrls.AppManager.ADD_QR_PRODUCT_DETAIL(),
                baseHeadParam, JSON.toJSONString(productParam), ProductInfoResult.class);
    }

    @Override
    public void configProduct(String pid, ProductAddListener productAddListener, Context context) {
        // These two fixed pids skip the resource download and go straight to toConfigTc. Every
        // other pid downloads the device's resources first.
        if (pid.equals("0000000000000000000000005fea0000") || pid.equals("00000000000000000000000060ea0000")) {
            productAddListener.toConfigTc();
        } else {
            new DownLoadDevResoureTask(productAddListener, context).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, pid);
        }
    }

    /**
     * Shows a progress dialog, then downloads the pid's UI script and reads its profile in the
     * background, and finally routes the listener on the main thread. The fields are written in
     * doInBackground and read in onPostExecute, and AsyncTask orders those two steps.
     */
    private class DownLoadDevResoureTask extends AsyncTask<String, Void, Void> {

        private ProductAddListener productAddListener;
        private Context context;
        private BLProgressDialog progressDialog;
        private BLDevProfileInfo devProfileInfo;
        private ArrayList<BLDeviceInfo> deviceList;
        private ArrayList<BLDNADevice> locaVirtualDevList;
        private String pid;

        public DownLoadDevResoureTask(ProductAddListener productAddListener, Context context) {
            this.productAddListener = productAddListener;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(context, null);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            pid = params[0];
            // If the download or the profile lookup fails, devProfileInfo stays null, and
            // onPostExecute shows the no-profile toast instead of calling the listener.
            boolean down = mApplication.mBLSDKUtils.downLoadDevUiScriptSync(pid);
            if (down) {
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(pid);
                if (profileInfo != null) {
                    devProfileInfo = profileInfo;
                    // A sub-device needs a gateway, so the candidate gateways are collected here
                    // rather than any local devices.
                    if (devProfileInfo.getIssubdev() == 1) {
                        deviceList = querySubDevGetWayDevList(devProfileInfo);
                    } else {
                        // For protocol "7", the local Wi-Fi devices with this pid are gathered,
                        // and those already added to a family are left out.
                        if (devProfileInfo != null && "7".equals(BLDevSrvConstans.getDevProtocol(devProfileInfo.getSrvs()))) {
                            List<BLDNADevice> list = mApplication.mBLDeviceManager.getLoaclWifiDeviceList();
                            if (list.size() > 0) {
                                ArrayList<String> cacheDevList = new ArrayList<String>();
                                for (int i = 0; i < list.size(); i++) {
                                    BLDNADevice dev = list.get(i);
                                    if (dev.getPid().equals(pid)) {
                                        cacheDevList.add(dev.getDid());
                                    }
                                }
                                // The family query runs only when at least one local device
                                // matches the pid. Otherwise locaVirtualDevList stays null and is
                                // passed on as null.
                                if (!cacheDevList.isEmpty()) {
                                    // Dids returned by queryAddFamilyDevList are excluded in the
                                    // second pass. For example, with local dids A and B of this
                                    // pid and A returned, the list holds only B.
                                    List<String> configDevList = mApplication.mBLDeviceManager.queryAddFamilyDevList(cacheDevList, null);
                                    locaVirtualDevList = new ArrayList<BLDNADevice>();
                                    for (int i = 0; i < list.size(); i++) {
                                        BLDNADevice dev = list.get(i);
                                        if (dev.getPid().equals(pid) && !configDevList.contains(dev.getDid())) {
                                            locaVirtualDevList.add(dev);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is closed before any route is taken, including the failure toast.
            progressDialog.dismiss();
            if (devProfileInfo != null) {
                String protoType = BLDevSrvConstans.getDevProtocol(devProfileInfo.getSrvs());
                // The sub-device check comes before the protocol checks. Protocol "8" goes to
                // toConfigVirtualDev, "7" to the local list, and anything else, including a null
                // protocol, to Wi-Fi configuration.
                if (devProfileInfo.getIssubdev() == 1) {
                    productAddListener.toConfigSubDev(deviceList);
                } else if (protoType != null && protoType.equals("8")) {
                    productAddListener.toConfigVirtualDev();
                } else if (protoType != null && protoType.equals("7")) {
                    productAddListener.toConfigLocalVirtualDev(locaVirtualDevList);
                } else {
                    productAddListener.toConfigWiFiDev();
                }
            } else {
                BLCommonUtils.toastShow(mApplication, R.string.str_error_no_profile);
            }
        }
    }

    /**
     * Runs the two-argument queryProducInfo on the executor, so the cache and network work stays
     * off the main thread. It then delivers the result, which may be null, to its holder's
     * listener and drops the did from mTaskManger.
     */
    private class QueryProduInfoTask extends AsyncTask<String, Void, ProductInfoResult> {

        /**
         * True unless the constructor that takes a flag overrides it.
         */
        boolean toastError = true;
        ProductDownLoadHoder hoder;

        private QueryProduInfoTask(boolean toastError) {
            this.toastError = toastError;
        }

        private QueryProduInfoTask() {
        }

        void addHolder(ProductDownLoadHoder holder) {
            // Later calls overwrite earlier ones, so only the last holder added is notified.
            hoder = holder;
        }

        @Override
        protected ProductInfoResult doInBackground(String... params) {
            return queryProducInfo(params[0], toastError);
        }

        @Override
        protected void onPostExecute(ProductInfoResult productInfoResult) {
            super.onPostExecute(productInfoResult);
            // Without a holder the result is discarded and no entry is removed from the task map.
            if (hoder != null) {
                hoder.queryProductListener.onQueryResult(hoder.textView, productInfoResult);
                mTaskManger.remove(hoder.did);
            }
        }
    }

    /**
     * Carries the did used as the task-map key, and the TextView that is handed back unchanged to
     * the listener with the result.
     */
    class ProductDownLoadHoder {
        String did;
        TextView textView;
        QueryProductListener queryProductListener;
    }

    /**
     * Finds top-level devices whose profile protocol contains the second dot-separated part of the
     * sub-device's first service string. For service "a.b.c" the part is "b", so any gateway
     * profile whose protocol contains "b" qualifies. The first service must hold at least one dot,
     * or indexing subsr[1] throws.
     */
    private ArrayList<BLDeviceInfo> querySubDevGetWayDevList(BLDevProfileInfo devProfileInfo) {
        String[] subsr = devProfileInfo.getSrvs().get(0).split("\\.");
        ArrayList<BLDeviceInfo> supDevList = new ArrayList<BLDeviceInfo>();
        List<BLDeviceInfo> devList = mApplication.mBLDeviceManager.getDevList();
        for (int i = 0; i < devList.size(); i++) {
            BLDeviceInfo deviceInfo = devList.get(i);
            // Devices that have a parent did are themselves sub-devices, so they are skipped as
            // gateway candidates.
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                BLDevProfileInfo info = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (info != null) {
                    // Devices whose pid has no stored profile, or whose profile has an empty
                    // protocol, are never offered as gateways.
                    if (!info.getProtocol().isEmpty() && info.getProtocol().contains(subsr[1])) {
                        supDevList.add(deviceInfo);
                    }
                }
            }
        }
        return supDevList;
    }
}
