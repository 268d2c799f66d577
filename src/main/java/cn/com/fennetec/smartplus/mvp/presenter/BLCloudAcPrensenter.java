/*
 * Builds infrared codes for a cloud-backed air conditioner from a code file fetched by URL and
 * cached on local storage. init or setmCodeUrl derives the cache path from the URL.
 * getCloudAcModule parses the cached file or downloads it first, and getAcIrCode turns a button
 * and AC state into raw code bytes read from that file. The URL and path are static, so every
 * instance shares them and the last URL set wins. Downloads run in an AsyncTask that reports the
 * parsed product, or null on failure, on the main thread.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLConstants;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.http.HttpAccessor;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;

import java.io.File;

public class BLCloudAcPrensenter {

    private BLIrdaConLib mBLIrdaConLibPareser;
    /**
     * Static: one URL for the whole process, so a later init or setmCodeUrl with another URL
     * changes what every existing instance reads.
     */
    private static String mCodeUrl;
    private static String mCodePath;
    private Context mContext;

    private BLCloudAcPrensenter(Context context) {
        this.mContext = context;
        mBLIrdaConLibPareser = new BLIrdaConLib();
    }

    /**
     * Returns a new instance on each call; a null url keeps the previously stored URL and path,
     * which stay unset if none was ever given.
     */
    public static BLCloudAcPrensenter init(Context context, String url) {
        if (url != null) {
            mCodeUrl = url;
            mCodePath = BLStorageUtils.CONCODE_PATH + File.separator + BLFileUtils.getFileNameByUrlNew(mCodeUrl);
        }
        return new BLCloudAcPrensenter(context);
    }

    public void setmCodeUrl(String url) {
        if (url != null) {
            mCodeUrl = url;
            mCodePath = BLStorageUtils.CONCODE_PATH + File.separator + BLFileUtils.getFileNameByUrlNew(mCodeUrl);
        }
    }
    
    /**
     * Only checks that the cached file exists, not what it contains.
     */
    public boolean cloudAcCodeExit() {
        File saveFile = new File(mCodePath);
        return saveFile.exists();
    }

    public String cloudAcCodePath() {
        return mCodePath;
    }

    /**
     * When the file is cached, the listener gets the parsed info right away on the calling thread;
     * otherwise a download starts and the listener is called later. With a null listener, the
     * cached branch does nothing and no download starts.
     */
    public void getCloudAcModule(LoadIrCodeListener downloadIrCodeListener) {
        if (cloudAcCodeExit()) {
            if (downloadIrCodeListener != null)
                downloadIrCodeListener.complete(mBLIrdaConLibPareser.irda_con_get_info(mCodePath));
        } else {
            if (downloadIrCodeListener != null)
                downLoadIrCodeAsyn(downloadIrCodeListener);
        }
    }

    /**
     * Fills a state from the arguments, stamping the current hour and minute, and delegates to the
     * overload below.
     */
    public byte[] getAcIrCode(int btn_id, int pwr, int tem, int mode, int windspeed) {
        BLIrdaConState blIrdaConState = new BLIrdaConState();
        blIrdaConState.status = pwr;
        blIrdaConState.temperature = tem;
        blIrdaConState.mode = mode;
        blIrdaConState.wind_speed = windspeed;
        blIrdaConState.hour = BLDateUtils.getCurrrentHour();
        blIrdaConState.minute = BLDateUtils.getCurrrentMin();
        return getAcIrCode(btn_id, blIrdaConState);
    }

    public byte[] getAcIrCode(int btn_id, BLIrdaConState blIrdaConState) {
        // Reads the cached file at mCodePath, so the file must already be present;
        // getCloudAcModule is the path that ensures that.
        byte[] ircode = mBLIrdaConLibPareser.irda_low_data_output(mCodePath, btn_id, 38, blIrdaConState);
        return ircode;
    }

    public void downLoadIrCodeAsyn(LoadIrCodeListener downloadIrCodeListener) {
        new DownLoadCodeTask(downloadIrCodeListener).execute();
    }

    /**
     * Blocking network and file work, so it must run off the main thread, as DownLoadCodeTask
     * does. It returns true at once if the file exists. It returns false when the response is
     * empty, decrypts to nothing, or contains the text error. Otherwise it returns true after
     * saving the bytes.
     */
    public boolean downLoadIrCodeSyn() {
        boolean res = true;
        File saveFile = new File(mCodePath);
        if (!saveFile.exists()) {
            //创建头部检验参数实体
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            baseHeadParam.setLicenseid(BLLet.getLicenseId());
            baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            baseHeadParam.setSign(mCodeUrl.replaceAll("\\?.+", ""), null);
            HttpAccessor httpAccessor = new HttpAccessor(mContext, 2);
            byte[] bytes = httpAccessor.execute(mCodeUrl, baseHeadParam, null, byte[].class);
            if (bytes == null || bytes.length <= 0) {
                res = false;
            } else {
                // Files from new-style URLs are AES-decrypted with a key derived from a per-file
                // key taken from the URL and a fixed IV; other files are saved as received.
                if (BLFileUtils.isNewUrl(mCodeUrl)) {
                    byte[] dynamicKey = BLEncryptUtils.aeskeyDecrypt("YOUR_CODE_KEY_PREFIX" + BLFileUtils.getFileKeyByUrlNew(mCodeUrl));
                    bytes = BLEncryptUtils.aesPKCS7PaddingDecryptToByte(dynamicKey, BLConstants.BYTES_RM_CODE_IV, bytes);
                }
                if (bytes == null || bytes.length <= 0) {
                    res = false;
                } else {
                    // A body whose text contains error is treated as a server error rather than
                    // code data, and nothing is written, so a later call will try again.
                    if (new String(bytes).contains("error")) {
                        res = false;
                    } else {
                        BLFileUtils.saveBytesToFile(bytes, saveFile);
                        res = true;
                    }
                }
            }
        }
        return res;
    }

    public interface LoadIrCodeListener {
        void complete(BLIrdaConProduct infoResult);
    }

    /**
     * Non-static inner class, so it uses the outer instance's parser, context and the shared code
     * path.
     */
    private class DownLoadCodeTask extends AsyncTask<Void, Void, Boolean> {

        private LoadIrCodeListener downloadIrCodeListener;

        public DownLoadCodeTask(LoadIrCodeListener downloadIrCodeListener) {
            this.downloadIrCodeListener = downloadIrCodeListener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return downLoadIrCodeSyn();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (downloadIrCodeListener != null)
                downloadIrCodeListener.complete(aBoolean ? mBLIrdaConLibPareser.irda_con_get_info(mCodePath) : null);

            if (aBoolean == null || !aBoolean) {
                BLCommonUtils.toastShow(mContext, R.string.err_network);
            }
        }
    }
}
