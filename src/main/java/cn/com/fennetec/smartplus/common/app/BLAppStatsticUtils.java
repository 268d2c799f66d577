/*
 * Gathers string constants for usage statistics: event tags passed as the first argument of the
 * setEvent methods, and map keys for their optional parameters. Several tags share one value, so
 * such a pair can be told apart only by which method reports it. The methods without a map
 * delegate to their map forms with null.
 */
package cn.com.fennetec.smartplus.common.app;

import java.util.Map;

public class BLAppStatsticUtils {
    private static final String EVENT_ON_CLICK = "onClick";
    private static final String EVENT_SLIDE = "slide";

    private static final String EVENT_DOUBLE_CLICK = "doubleClink";
    private static final String EVENT_LONG_PRESS = "longPress";
    private static final String EVENT_VOICE_CONTRL = "voiceControl";

    /** 左边栏 - 用户头像 */
    public static final String BLDRT_LC_AVATOR = "l_avator";
    /** 左边栏 - 设备列表 */
    public static final String BLDRT_LC_DEVICELIST = "l_dev_list";
    /** 左边栏 - 管理地方 */
    public static final String BLDRT_LC_PLACE = "l_place";
    /** 左边栏 - 添加家庭 */
    public static final String BLDRT_LC_PLACE_ADD = "l_add_family";
    /** 左边栏 - 前往设置 */
    public static final String BLDRT_LC_SETTINGS = "l_setting";
    /** 左边栏 - 前往帮助 */
    public static final String BLDRT_LC_HELP = "l_help";
    /** 配置 */
    public static final String BLDRT_LC_ENTER_CONFIG_DEV = "config_dev";

    /** 前往设置 - 手势界面 */
    public static final String BLDRT_LC_SETTINGS_GESTURE= "gesture";
    /** 前往设置 - 更换图片 */
    public static final String BLDRT_LC_SETTINGS_IMAGE= "image";
    /** 前往设置 - 用户头像 */
    public static final String BLDRT_LC_SETTINGS_AVATOR = "set_avator";
    /** 前往设置 - 家庭导航 */
    public static final String BLDRT_LC_SETTINGS_PLACE = "family";
    /** 前往设置 - 帐号安全 */
    public static final String BLDRT_LC_SETTINGS_ACCOUNT = "account";
    /** 前往设置 - 三方平台 */
    public static final String BLDRT_LC_SETTINGS_THIRD_PLATFORM = "third_platform";
    /** 前往设置 - 用电量统计 */
    public static final String BLDRT_LC_SETTINGS_EPRICE = "eprice";
    /** 前往设置 - 前往检查新版本  */
    public static final String BLDRT_LC_SETTINGS_CHECKVERSION = "check_version";
    /** 前往设置 - 前往关于我们  */
    public static final String BLDRT_LC_SETTINGS_ABOUT = "about";

    /** 左边栏滑动 */
    public static final String BLDRT_LEFT_SCROLL = "l_menu";
    /** 左边栏点击 */
    public static final String BLDRT_LEFT_CLICK = "l_menu";

    /** 首页动词点击 */
    public static final String BLDRT_HOME_MODULE_CLICK = "module";
    /** 首页动词长按 */
    public static final String BLDRT_HOME_MODULE_LONGPRESS= "module";
    /** 首页添加动词 */
    public static final String BLDRT_HOME_ADD = "add_more";
    /** 首页动词删除 */
    public static final String BLDRT_HOME_MODULE_DELETE = "module_del";
    /** 首页动词快捷 */
    public static final String BLDRT_HOME_MODULE_SHORTCUT = "module_shortcut";
    /** 首页动词更多 */
    public static final String BLDRT_HOME_MODULE_MORE = "module_more";
    /** 首页动词折叠 */
    public static final String BLDRT_HOME_MODULE_COLLAPSE = "module_collapse";
    /** 设备更多选项 */
    public static final String BLDRT_HOME_MODULE_MORE_OPTION = "dev_more_option";
    /** 设备更多选项-设备固件升级 */
    public static final String BLDRT_HOME_MODULE_MORE_OPTION_FW = "dev_fw";
    /** 设备更多选项-设备房间 */
    public static final String BLDRT_HOME_MODULE_MORE_OPTION_ROOM = "set_dev_room";
    /** 设备更多选项-设备图标 */
    public static final String BLDRT_HOME_MODULE_MORE_OPTION_ICON = "set_dev_icon";
    /** 设备更多选项-微信配置 */
    public static final String BLDRT_HOME_MODULE_MORE_OPTION_WECHAT = "wechat";
    /** 首页语音控制 */
    public static final String BLDRT_HOME_VOICE_CONTROL = "voice_control";
    /**
     * Outcome tags for voice control. Their values differ from BLDRT_HOME_VOICE_CONTROL, so
     * success and failure are reported as events of their own.
     */
    public static final String BLDRT_VOICECONTROL_SUCCESS = "voice_ctl_success";
    public static final String BLDRT_VOICECONTROL_FAILED = "voice_ctl_failed";

    /** 设备列表 - 单击设备 */
    public static final String BLDRT_LC_DL_CLICK_DEVICE = "click_dev";

    /** 设备配置时间 */
    public static final String BLDRT_DEV_CONFIG = "dev_config_time";

    /**
     * Keys for the map argument of setEventOnClick, setEventLongPress and setEventOnSlide. Map
     * values are strings, so ids and times must be turned into text first; for example, a start
     * time of 1500 is put as "1500".
     */
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_FAMILY_ID = "familyId";
    public static final String KEY_ROOM_ID = "roomId";
    public static final String KEY_ACTION_ID = "actionId";
    public static final String KEY_MODULE_ID = "moduleId";
    public static final String KEY_DID = "did";
    public static final String KEY_VAL = "val";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_END_TIME = "endTime";
    public static final String KEY_TIME = "time";

    /**
     * Same as the two-argument form with a null map, so the map form must accept null in place of
     * a parameter map.
     */
    public static void setEventOnClick(String tag) {
        setEventOnClick(tag,null);
    }

    /**
     * The tag is one of the BLDRT_ constants, and the map, when present, uses the KEY_ names as
     * keys.
     */
    public static void setEventOnClick(String tag, Map<String, String> map) {

    }

    /**
     * BLDRT_HOME_MODULE_LONGPRESS has the same value "module" as BLDRT_HOME_MODULE_CLICK, so
     * calling this method, not the tag, is what marks the event as a long press.
     */
    public static void setEventLongPress(String tag, Map<String, String> map) {

    }

    /**
     * Delegates with a null map, like the single-argument click form.
     */
    public static void setEventOnSlide(String tag) {
        setEventOnSlide(tag,null);
    }


    /**
     * BLDRT_LEFT_SCROLL and BLDRT_LEFT_CLICK are both "l_menu", so choosing this method rather
     * than a click method is what records a left-menu event as a slide.
     */
    public static void setEventOnSlide(String tag, Map<String, String> map) {

    }

    /**
     * Takes one string val instead of a map, used with tags such as BLDRT_VOICECONTROL_SUCCESS or
     * BLDRT_VOICECONTROL_FAILED.
     */
    public static void setEventVoiceContrl(String tag, String val) {


    }


}
