/*
 * Holds string keys for remote-control buttons, media and switch values, button type flags, line
 * on/off control values and two frequency figures, and maps a button key to a display label.
 * getRmBtnNameByFuncation compares the key against the button constants in a fixed chain and reads
 * the label from the Context's string resources, except for two keys whose labels are literal
 * text. The menu, home and back keys and the on/off, type, line and frequency constants are not
 * read by the mapping, so those keys fall through to the default label.
 */
package cn.com.fennetec.smartplus.data;

import android.content.Context;

import cn.com.fennetec.smartplus.R;

public class BLRMConstants {
    /* 离线码库按钮key值 */
    // 1. 电视
    public static final String BTN_KEY_POWER        = "power";
    public static final String BTN_KEY_MUTE         = "mute";
    public static final String BTN_KEY_AV_TV        = "tv_av";
    public static final String BTN_KEY_VOLUME_UP    = "volume_up";
    public static final String BTN_KEY_VOLUME_DOWN  = "volume_down";
    public static final String BTN_KEY_RETURN       = "exit";
    public static final String BTN_KEY_CHANNEL_UP   = "channel_up";
    public static final String BTN_KEY_CHANNEL_DOWN = "channel_down";
    public static final String BTN_KEY_UP           = "up";
    public static final String BTN_KEY_DOWN         = "down";
    public static final String BTN_KEY_LEFT         = "left";
    public static final String BTN_KEY_RIGHT        = "right";
    public static final String BTN_KEY_OK           = "ok";
    //2.电视机顶盒
    public static final String BTN_KEY_MENU         = "menu";
    public static final String BTN_KEY_HOME         = "home";
    public static final String BTN_KEY_BACK         = "back";
    public static final String BTN_KEY_CHANNEL_LENGTH         = "channel_length";
    // 3. 数字
    public static final String BTN_KEY_NUM_0        = "0";
    public static final String BTN_KEY_NUM_1        = "1";
    public static final String BTN_KEY_NUM_2        = "2";
    public static final String BTN_KEY_NUM_3        = "3";
    public static final String BTN_KEY_NUM_4        = "4";
    public static final String BTN_KEY_NUM_5        = "5";
    public static final String BTN_KEY_NUM_6        = "6";
    public static final String BTN_KEY_NUM_7        = "7";
    public static final String BTN_KEY_NUM_8        = "8";
    public static final String BTN_KEY_NUM_9        = "9";
    // 4. 回放 小圆点
    public static final String BTN_KEY_NUM_PLAYBACK = "playback";
    public static final String PREVIOUS             = "previous";
    public static final String NEXT                 = "next";
    public static final String PAUSE                = "pause";
    public static final String PLAY                 = "play";
    public static final String STOP                 = "stop";
    public static final String FAST_FORWARD         = "fast_forward";
    public static final String FAST_BACKWARD        = "fast_backward";
    public static final String DOT                  = "dot";

    /**
     * BTN_STOP has the same value as STOP, so either constant selects the stop label in the
     * mapping.
     */
    public static final String BTN_STOP             = "stop";
    //业务处理值
    public static final String BTN_ON               = "on";
    public static final String BTN_OFF              = "off";
    //按钮类型
    public static final int BTN_TYPE_CUSTOM         = 0x1;
    public static final int BTN_TYPE_SCENE          = 0x2;



    //服务器控制值
    public static final String TC_LINE_1_OFF_INDEX  = "line_1_off";
    public static final String TC_LINE_1_ON_INDEX   = "line_1_on";
    public static final String TC_LINE_2_OFF_INDEX  = "line_2_off";
    public static final String TC_LINE_2_ON_INDEX   = "line_2_on";
    public static final String TC_LINE_3_OFF_INDEX  = "line_3_off";
    public static final String TC_LINE_3_ON_INDEX   = "line_3_on";
    public static final String TC_LINE_ALL_OFF_INDEX= "all_off";
    public static final String TC_LINE_ALL_ON_INDEX = "all_on";

    public static final int TC1_FREQUENCY = 315;
    public static final int TC2_FREQUENCY = 433;




    /**
     * Returns a label for functionKey by testing it against each button key in turn with equals;
     * the first match wins. functionKey must be non-null, since equals is called on it. Example:
     * "volume_up" reaches the fourth test and returns the str_devices_volume_up string, while
     * "menu" matches nothing and falls to the final else, which returns the same label as "power".
     */
    public static String getRmBtnNameByFuncation(Context mContext, String functionKey) {
        // Every branch, including the final else, assigns key, so this start value is never
        // returned.
        String key = "";
        if(functionKey.equals(BTN_KEY_POWER)){
            key = mContext.getString(R.string.str_devices_box_test_power);
        }else if(functionKey.equals(BTN_KEY_MUTE)){
            key = mContext.getString(R.string.str_devices_mute);
        }else if(functionKey.equals(BTN_KEY_AV_TV)){
            key = mContext.getString(R.string.str_devices_change_mode);
        }else if(functionKey.equals(BTN_KEY_VOLUME_UP)){
            key = mContext.getString(R.string.str_devices_volume_up);
        }else if(functionKey.equals(BTN_KEY_VOLUME_DOWN)){
            key = mContext.getString(R.string.str_devices_volume_down);
        }else if(functionKey.equals(BTN_KEY_RETURN)){
            key = mContext.getString(R.string.str_devices_quit);
        }else if(functionKey.equals(BTN_KEY_CHANNEL_UP)){
            key = mContext.getString(R.string.str_devices_channel_up);
        }else if(functionKey.equals(BTN_KEY_CHANNEL_DOWN)){
            key = mContext.getString(R.string.str_devices_channel_down);
        }else if(functionKey.equals(BTN_KEY_UP)){
            key = mContext.getString(R.string.str_devices_tv_test_up_button);
        }else if(functionKey.equals(BTN_KEY_DOWN)){
            key = mContext.getString(R.string.str_devices_test_down_button);
        }else if(functionKey.equals(BTN_KEY_LEFT)){
            key = mContext.getString(R.string.str_devices_test_left_button);
        }else if(functionKey.equals(BTN_KEY_RIGHT)){
            key = mContext.getString(R.string.str_devices_test_right_button);
        }else if(functionKey.equals(BTN_KEY_OK)){
            key = mContext.getString(R.string.str_devices_ok);
        }else if(functionKey.equals(BTN_KEY_NUM_0)){
            key = mContext.getString(R.string.str_devices_test_number_zero);
        }else if(functionKey.equals(BTN_KEY_NUM_1)){
            key = mContext.getString(R.string.str_devices_test_number_one);
        }else if(functionKey.equals(BTN_KEY_NUM_2)){
            key = mContext.getString(R.string.str_devices_test_number_two);
        }else if(functionKey.equals(BTN_KEY_NUM_3)){
            key = mContext.getString(R.string.str_devices_test_number_three);
        }else if(functionKey.equals(BTN_KEY_NUM_4)){
            key = mContext.getString(R.string.str_devices_test_number_four);
        }else if(functionKey.equals(BTN_KEY_NUM_5)){
            key = mContext.getString(R.string.str_devices_test_number_five);
        }else if(functionKey.equals(BTN_KEY_NUM_6)){
            key = mContext.getString(R.string.str_devices_test_number_six);
        }else if(functionKey.equals(BTN_KEY_NUM_7)){
            key = mContext.getString(R.string.str_devices_test_number_seven);
        }else if(functionKey.equals(BTN_KEY_NUM_8)){
            key = mContext.getString(R.string.str_devices_test_number_eight);
        }else if(functionKey.equals(BTN_KEY_NUM_9)){
            key = mContext.getString(R.string.str_devices_test_number_nine);
        }else if(functionKey.equals(BTN_KEY_NUM_PLAYBACK)){
            key = mContext.getString(R.string.str_devices_return);
        }else if(functionKey.equals(PREVIOUS)){
            key = mContext.getString(R.string.str_devices_previous);
        }else if(functionKey.equals(NEXT)){
            key = mContext.getString(R.string.str_devices_next);
        }else if(functionKey.equals(PAUSE)){
            key = mContext.getString(R.string.str_devices_pause);
        }else if(functionKey.equals(PLAY)){
            key = mContext.getString(R.string.str_devices_play);
        }else if(functionKey.equals(STOP)){
            key = mContext.getString(R.string.str_devices_stop);
        }else if(functionKey.equals(FAST_FORWARD)){
            key = mContext.getString(R.string.str_devices_fast_forward);
        }else if(functionKey.equals(FAST_BACKWARD)){
            key = mContext.getString(R.string.str_devices_fast_backward);
        }else if(functionKey.equals(DOT)) {
            // The dot and channel-length keys use literal text instead of a string resource, so
            // they read the same in every locale.
            key = "·";
        }else if(functionKey.equals(BTN_KEY_CHANNEL_LENGTH)) {
            key = "-/--";
        }else{
            key = mContext.getString(R.string.str_devices_box_test_power);
        }
        return key;
    }
}
