/*
 * Matches recognized voice text against localized word lists from the app's resources to pick a
 * switch action, an air-conditioner mode, a temperature step or a temperature value. The single
 * instance created by getInstance stores its Context in a static field that every matcher reads,
 * so getInstance must run before any instance method is used. Matchers test whether the input
 * contains a resource entry, lowercasing only the entry. Most return on the first hit, or -1 or
 * false when nothing matches; checkOutAcTemp scans every degree value and keeps the last hit.
 */
package cn.com.fennetec.smartplus.data;

import android.content.Context;
import android.text.TextUtils;

import cn.com.fennetec.smartplus.R;

/**
 * <h1>语音控制翻译工具类</h1>
 * <p>
 * <b>Description:语音控制翻译工具类</b>
 * <p>
 *
 */

public class BLVoiceCtrUtils {


    /**
     * Static and shared by all callers; the constructor assigns it, so it holds the Context given
     * to the first getInstance call.
     */
    public static Context                    mContext;
    public static BLVoiceCtrUtils            mBLVoiceCtrActions; //实例化，构造函数，单一实例
    public static  final int                 ACT_ALL_SWITCH_OPEN = 0,
                                             ACT_ALL_SWITCH_CLOSE = 1,
                                             ACT_OPEN = 2,
                                             ACT_CLOSE = 3;
    /**
     * Implementation note
     * <p>
     * 定义构造函数
     */
    private BLVoiceCtrUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Implementation note
     * <p>
     * 单一实例
     *
     * @param activity 实例化这个类的参数，只传第参数，把activity给全局变量
     */
    public static BLVoiceCtrUtils getInstance(Context activity) {
        // Only the first call creates the instance; later calls return it and ignore their
        // argument, so the Context never changes after the first call.
        if (mBLVoiceCtrActions == null) {
            mBLVoiceCtrActions = new BLVoiceCtrUtils(activity);
        }
        return mBLVoiceCtrActions;
    }

    /**
     * Implementation note
     * <p>
     * 判断语音输出中是否有一键开关的操作
     *
     * @param context 语音输出命令
     * @return 匹配到的动作类型（ACT_ALL_SWITCH_OPEN、ACT_ALL_SWITCH_CLOSE、ACT_OPEN、ACT_CLOSE），未匹配返回-1
     */
    public int checkOutAction(String context) {
        //执行该语音的是否是全开
        String[] allOpens = mContext.getResources().getStringArray(R.array.ary_cat_all_opens);
        // Checks run in the order all-open, all-close, open, close, and the first list with an
        // entry contained in the text decides. Example: if an all-open phrase also contains a
        // plain open word, the text still yields ACT_ALL_SWITCH_OPEN, because that list is scanned
        // first.
        for(int i=0;i<allOpens.length;i++){
            // Only the resource entries are lowercased, so uppercase letters in the input can keep
            // an entry from matching.
            if(context.contains(allOpens[i].toLowerCase())){
                return ACT_ALL_SWITCH_OPEN;
            }
        }
        String[] allCloses = mContext.getResources().getStringArray(R.array.ary_cat_all_closes);
        for(int i=0;i<allCloses.length;i++){
            if(context.contains(allCloses[i].toLowerCase())){
                return ACT_ALL_SWITCH_CLOSE;
            }
        }
        String[] opens = mContext.getResources().getStringArray(R.array.ary_cat_opens);
        for(int i=0;i<opens.length;i++){
            if(context.contains(opens[i].toLowerCase())){
                return ACT_OPEN;
            }
        }
        String[] closes = mContext.getResources().getStringArray(R.array.ary_cat_closes);
        for(int i=0;i<closes.length;i++){
            if(context.contains(closes[i].toLowerCase())){
                return ACT_CLOSE;
            }
        }
        // -1 means none of the four lists matched.
        return -1;
    }

    /**
     * <b>Description:获取设置Device各功能按键 </b>
     */
    public String[] getDevKeys() {
        // Reads the array from resources again on every call; nothing is cached.
        String[] keysArray = mContext.getResources().getStringArray(R.array.ary_dev_keys);
        return keysArray;
    }

    /**
     * <b>Description:获取设置Device各功能按键对应 </b>
     */
    public String[] getDevKeyValues() {
        // Reads a separate resource array from getDevKeys, again without caching.
        String[] keysArray = mContext.getResources().getStringArray(R.array.ary_dev_key_vals);
        return keysArray;
    }

    /**
     * <b>Description: 判断无按键空调温度是否是加温度 </b>
     */
    public boolean checkOutAcTempIsAdd(String context) {
        String[] ups = mContext.getResources().getStringArray(R.array.ary_up);
        // Empty or null text skips the scan and returns false, since TextUtils.isEmpty covers both
        // cases.
        if(!TextUtils.isEmpty(context)){
            for(int i=0;i<ups.length;i++){
                if(context.contains(ups[i].toLowerCase())){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * <b>Description: 判断无按键空调温度是否是减温度 </b>
     */
    public boolean checkOutAcTempIsSub(String context) {
        // Same scan as checkOutAcTempIsAdd, but against the down word list.
        String[] ups = mContext.getResources().getStringArray(R.array.ary_down);
        if(!TextUtils.isEmpty(context)){
            for(int i=0;i<ups.length;i++){
                if(context.contains(ups[i].toLowerCase())){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * <b>Description: 判断无按键空调模式 </b>
     */
    public int checkOutAcMode(String context) {
        // Checks run in the order auto, ventilation, heating, refrigeration, dehumidification, and
        // the first contained word decides, so text naming two modes gets the earlier one. The
        // codes returned are auto 0, refrigeration 1, dehumidification 2, ventilation 3 and
        // heating 4, or -1 for no match or empty text.
        if(!TextUtils.isEmpty(context)){
            if(context.contains(mContext.getString(R.string.str_devices_mode_auto).toLowerCase())){
                return 0;
            }else if(context.contains(mContext.getString(R.string.str_devices_mode_ventilation).toLowerCase()) ||
                    context.contains(mContext.getString(R.string.str_audio_ventilate).toLowerCase()) ){
                return 3;
            }else if(context.contains(mContext.getString(R.string.str_devices_mode_heating).toLowerCase())){
                return 4;
            }else if(context.contains(mContext.getString(R.string.str_devices_mode_refrigeration).toLowerCase())){
                return 1;
            }else if(context.contains(mContext.getString(R.string.str_devices_mode_dehumidification).toLowerCase())){
                return 2;
            }
        }

        return -1;
    }

    /**
     * <b>Description: 判断无按键空调温度值 </b>
     */
    public int checkOutAcTemp(String context) {
        // Index i-1 of this array is read for i from 1 to 8, so it needs at least eight entries.
        String[] ary_temp = mContext.getResources().getStringArray(R.array.ary_1_9_number);
        int idx = -1;
        if(!TextUtils.isEmpty(context)){
            // Scans 1 to 32 and overwrites idx on each hit, so the largest matching value wins.
            // Example: if the text built for 12 contains the text built for 2, then i=2 sets idx
            // to 2, and i=12 later replaces it with 12.
            for(int i = 1 ; i < 33 ; i ++) {                            //遍历从1度到32度
                // The same format resource receives an int here and a String from ary_temp below,
                // so its placeholder must accept both types.
                if (context.contains(mContext.getString(R.string.str_devices_celsius_zh, i))) {
                    idx = i;
                } else {                                                //如果语音没有匹配到1到32的数字
                    // Word forms are tried only for 1 to 8, and only when the numeric form for
                    // that i did not match.
                    if (i < 9) {                                       //取汉字数值，去遍历1度到8度
                        if (context.contains(mContext.getString(R.string.str_devices_celsius_zh, ary_temp[i - 1]))) {
                            idx = i;
                        }
                    }
                }
            }
        }

        // Returns -1 when nothing matched or the text was empty.
        return idx;
    }

    /**
     * Runs the same contains scan as the temperature step checks, over the ary_temp_heigh list;
     * empty text gives false.
     */
    public boolean checkOutAcIsAutoHeatMode(String context){
        String[] ups = mContext.getResources().getStringArray(R.array.ary_temp_heigh);
        if(!TextUtils.isEmpty(context)){
            for(int i=0;i<ups.length;i++){
                if(context.contains(ups[i].toLowerCase())){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mirror of checkOutAcIsAutoHeatMode, using the ary_temp_low list.
     */
    public boolean checkOutAcIsAutoCoolMode(String context){
        String[] ups = mContext.getResources().getStringArray(R.array.ary_temp_low);
        if(!TextUtils.isEmpty(context)){
            for(int i=0;i<ups.length;i++){
                if(context.contains(ups[i].toLowerCase())){
                    return true;
                }
            }
        }

        return false;
    }
}
