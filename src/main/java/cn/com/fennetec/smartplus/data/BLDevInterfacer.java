/*
 * Gathers the string names of device interfaces and the set and get action verbs, grouped in
 * nested classes by device family, plus one test over a device's list of interface names. Matching
 * goes through String.equals, so every value must match exactly, including case. Several families
 * reuse one string under different constants, so a name alone does not show which family it came
 * from. supportStatistics is the only method and reads no shared state.
 */
package cn.com.fennetec.smartplus.data;

import java.util.List;

/**
 * 接口数据
 */

public class BLDevInterfacer {

    //action
    public static  final String ACT_SET = "set";
    /**
     * The two action verbs, kept apart from the ITF_ interface names that follow.
     */
    public static  final String ACT_GET = "get";

    /**
     * ITF_POWER and ITF_CUR_PWR are the only names supportStatistics looks for; other power names
     * here, such as daypower or standbypower, do not affect it.
     */
    public static final String ITF_POWER = "power";
    public static final String ITF_STANDBY_PWR = "standbypower";
    public static final String ITF_PEAK_TIME = "peaktime";
    public static final String ITF_CUR_PWR = "crtpower";
    public static final String ITF_PERIOD_TASK = "pertsk";
    public static final String ITF_TIMER_TASK = "tmrtsk";
    public static final String ITF_NTLIGHT_PERIOD_TASK = "ntlightper";
    public static final String ITF_CYCLE_TASK = "cyctsk";
    public static final String ITF_RAND_ATSK = "randtsk";
    public static final String ITF_NTLIGHT_PWR = "ntlight";
    public static final String ITF_DAY_PWR = "daypower";
    public static final String ITF_WEEK_PWR = "wkpower";
    public static final String ITF_MONTHPWR = "monpower";
    public static final String ITF_YEAR_PWR = "yrpower";
    public static final String ITF_PWR_HISTORY = "pwrhistory";
    /**
     * Holds "pwr", not "power", so a list with only this name makes supportStatistics return
     * false.
     */
    public static final String ITF_PWR ="pwr";
    public static final String ITF_CHARGE_PROTECT="chargeprotect";
    public static final String ITF_RM_TIMER_DEL = "delrmtimer";
    public static final String ITF_RM_TIMER = "rmtimer";
    /**
     * Same string as SR3.TEMP, so either constant matches the same interface.
     */
    public static final String ITF_ENV_TEMP = "envtemp";
    public static final String ITF_DEV_TIME = "devtime";
    public static final String ITF_IRDA = "irda";
    public static final String ITF_IRDA_STUDY = "irdastudy";
    public static final String ITF_RF_SCAN_STUDY = "rfscanstudy";
    public static final String FENNETEC_CURTAIN = "curtain_custom";

    //云端自定义
    public static final String SOSREMOTE_KEY = "sosremote_key";


    /**
     * Integer off and on codes, 0 and 1; no other value is defined here.
     */
    public static class Value {
        public static final int COMMON_OFF = 0;
        public static final int COMMON_ON = 1;
    }

    /**
     * Returns true when the list holds "crtpower" or "power". For example, ["pwr", "power"] gives
     * true and ["pwr"] gives false. A null list throws NullPointerException at size().
     */
    public static boolean supportStatistics(List<String>interfacers){
        for(int i = 0;i<interfacers.size();i++){
            // The test does not use i, so a non-empty list is settled on the first pass and an
            // empty list never enters the loop.
            if(interfacers.contains(ITF_CUR_PWR)
                    ||interfacers.contains(ITF_POWER)){
               return true;
            }
        }

        // Reached for an empty list, or for one holding neither name.
        return false;
    }

    /**
     * TC3 names: master flag, paired id and paired type, then pwr1 to pwr3 and pwrAll, which are
     * separate strings from the top-level "pwr".
     */
    public static class TC3{
        /**
         * The three tc_ strings are identical in SR3, so constants from either class match the
         * same interface.
         */
        public static final String ITF_IS_MARSTER = "tc_ismaster" ;
        public static final String ITF_PAIRED_ID = "tc_pairedid" ;
        public static final String ITF_PAIRED_TYPE = "tc_pairedtype" ;
        public static final String ITF_PWR_1 = "pwr1";
        public static final String ITF_PWR_2 = "pwr2";
        public static final String ITF_PWR_3 = "pwr3";
        public static final String ITF_PWR_ALL = "pwrAll";
    }

    /**
     * SR3 sensor names; TEMP equals ITF_ENV_TEMP, and HUMAN equals IR.POR_DETECTED.
     */
    public static class SR3{

        public static final String TEMP = "envtemp";
        public static final String HUMI = "envhumid";
        public static final String BATTERY = "battery";
        public static final String LIGHT = "envlux";
        public static final String KEY_PRESS = "keypressed";
        public static final String HUMAN = "pir_detected";

        public static final String ITF_IS_MARSTER = "tc_ismaster" ;
        public static final String ITF_PAIRED_ID = "tc_pairedid" ;
        public static final String ITF_PAIRED_TYPE = "tc_pairedtype" ;
    }

    public static class SR3_BIND_TC3 {
        public static final int MARSTER = 1;
        public static final int SLAVE = 0;
    }


    public static class GAS {
        public static final String GAS_DETECTED = "co_detected";
        public static final String TAMPEREVIDENT = "tamperevident";

    }

    /**
     * The string tamperevident recurs in GAS, IR, SMOKE, Door and SensorAlarm as well as here, so
     * a lookup also needs the device family.
     */
    public static class CO{

        public static final String TAMPEREVIDENT = "tamperevident";
        public static final String CO_DETECTED = "co_detected" ;
        /**
         * Holds "lowbattery", as in IR and Door, while SR3.BATTERY and DoorLock.BATTERY hold
         * "battery": the same constant name points to a different interface.
         */
        public static final String BATTERY = "lowbattery";
        public static final String CONCENTRATION = "concentration";
        public static final String FAULT = "Isfault";
    }

    public static class DoorLock{

        public static final String TAMPEREVIDENT = "tampereviden" ;
        public static final String BATTERY = "battery";
        public static final String DEADBOLT = "doorlock_deadbolt";
        public static final String LOCKUP = "doorlock_lockup";
        public static final String LATCHBOLT = "doorlock_latchbolt";
        public static final String OPEN_ALERT = "doorlock_openalert";
        public static final String SWITCH = "doorlock_switch";
    }

    public static class IR{
        public static final String POR_DETECTED = "pir_detected" ;
        public static final String TAMPEREVIDENT = "tamperevident";
        public static final String LOWBATTERY = "lowbattery";
    }


    public static class SMOKE{
        public static final String FIREALARM = "firealarm";
        public static final String TAMPEREVIDENT = "tamperevident";
        public static final String LOWBATTERY = "Lowbattery";
    }

    public static class Door{

        public static final String TAMPEREVIDENT = "tamperevident";
        public static final String LOWBATTERY = "lowbattery";
        public static final String ARMING = "arming";

        public static final String DOORSENSOR_STAUS = "doorsensor_status";
    }


    public static final class SensorAlarm{
        public static final String ALARMBELL = "alarmbell";
        public static final String INDICATOR = "indicator";
        public static final String TAMPEREVIDENT = "tamperevident";
        public static final String ALARM_DURAION = "alarm_duration";
    }


    public static final class SceneRemote{
        public static final String KEY = "rsc_keycode";
    }

    public static final class SceneSwitch{
        public static final String SENARIO_SWITCH_CODE="scenarioswitch_code";
        public static final String BG_LIGHT = "bglight";
    }

    /***
     * 以下是窗帘和投影幕布接口名
     */
    public static final class Curtain{
        /**
         * Curtain and projection-screen names; motor_ulset and motor_dlset form a pair, while
         * position, status and remaining time each have their own name.
         */
        public static final String PROJECTION_SCREEN_CTRL = "projectionscreen_ctrl";
        public static final String PROJECTION_ULSET = "motor_ulset";
        public static final String PROJECTION_DLSET = "motor_dlset";
        public static final String MOTO_POSITION = "motoposition";
        public static final String MOTOSTATUS = "motostatus";
        public static final String REMAIN_TIME = "remaintime";
    }

    /***
     *以下是小胖象接口名
     */
    public static final String ITF_MS1_DEV_STATE = "devstate";
    /**
     * MS1 playback names: source, previous, next, pause, play state, play type, volume, mute and
     * music-list query.
     */
    public static final String ITF_MS1_PLAY_MUSIC = "playmusicsource";
    public static final String ITF_MS1_PLAY_PREV = "playprev";
    public static final String ITF_MS1_PLAY_STATE = "pbstate";
    public static final String ITF_MS1_SET_VOL = "setvol";
    public static final String ITF_MS1_SET_MUTE = "setmute";
    /**
     * Same string as MS1_PLAY_SOURCE below, so either constant matches this interface.
     */
    public static final String ITF_MS1_PLAY_SOURCE = "playsource";
    public static final String ITF_MS1_PAUSE_PLAY = "pausesource";
    public static final String ITF_MS1_PLAY_CUR_SOURCE = "playcursource";
    public static final String ITF_MS1_PLAY_NEXT = "playnext";
    public static final String ITF_MS1_PLAY_TYPE = "pbtype";
    public static final String ITF_MS1_QUERY_MUSIC_LIST = "musicquery";


    /**
     * RF scan, send and cancel-study names; ITF_RF_SCAN_STUDY above is a separate string from
     * ITF_RF_SCAN here.
     */
    public static final String ITF_RF_SCAN = "rfscan";
    public static final String ITF_RF_SEND = "rfsend";
    public static final String ITF_CANCEL_STUDY = "rfcancelstudy";

    public static final String ITF_MS1_POWER_OFF = "poweroff";
    public static final String ITF_MS1_SOURE_NUM = "rqsourcenum";
    public static final String ITF_MS1_SOURE_INFO = "rqsource";



    /**
     * 以下是 小胖象2，小胖象开发板接口名
     */
    public static final String ITF_MS1_SLEEP_MODE = "setsleepmode";
    public static final String MS1_PLAY_SOURCE = "playsource";

    public static final String MS1_UPDATE = "firmwareupdate";

    /**
     * Same string as ITF_MS1_DEV_STATE, so both constants name one interface.
     */
    public static final String MS1_STATUS = "devstate";

    public static final String MS1_GET_SSID = "ssidlist";

    public static final String MS1_BIND_RES = "bindsource";

    public static final String MS1_TIMER_LIST = "queryalarm";

    public static final String MS1_SET_TIMER = "setalarm";

    public static final String MS1_SET_TIME = "setalarmtime";

    /**
     * Upgrade-related names: version query, status query, send command and cancel command,
     * alongside MS1_UPDATE's firmwareupdate.
     */
    public static final String MS1_LOCAL_VERSION = "rqversion";

    public static final String MS1_UPDATE_STATUS = "rqupgstatus";

    public static final String MS1_SEND_UPDATE = "sendupgcmd";

    public static final String MS1_CANCEL_UPDATE = "cancelupgcmd";

    public static final String MS1_CONNECTIONPLAY = "connectionplay";

    public static final String MS1_VOICE = "voreamind";


    /**
     * Names for the SD card query and tfshare.
     */
    public static final String MS1_SD_PARAMS = "querysdcard";

    public static final String MS1_TF_SHARE = "tfshare";


}
