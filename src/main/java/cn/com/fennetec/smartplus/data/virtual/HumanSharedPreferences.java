/*
 * Holds the preference key strings for a set of human-state readings: hunger, sleep, fatigue,
 * emotion, felt temperature, noise, comfort, light and text. Each reading has a base key, and most
 * also have numbered level keys. A level key always equals the base key plus "_" and the level
 * index. So a caller can build the key for level i as base + "_" + i instead of naming each
 * constant. The number of levels differs: hunger, temperature and light go 0 to 4, sleep, emotion,
 * noise and comfort go 0 to 3, and fatigue goes 0 to 2.
 */
package cn.com.fennetec.smartplus.data.virtual;

public class HumanSharedPreferences {

    /**
     * For example, hunger level 2 gives "human_hungry" + "_2" = "human_hungry_2", the value of
     * PARAM_HUNGRY_2.
     */
    public static final String PARAM_HUNGRY = "human_hungry";
    public static final String PARAM_HUNGRY_0 = "human_hungry_0";    //饿死了     (红色)
    public static final String PARAM_HUNGRY_1 = "human_hungry_1";    //好饿     (黄色)
    public static final String PARAM_HUNGRY_2 = "human_hungry_2";    //微饿      (深绿)
    public static final String PARAM_HUNGRY_3 = "human_hungry_3";    //饱            (浅绿)
    public static final String PARAM_HUNGRY_4 = "human_hungry_4";    //吐了             (紫色)

    public static final String PARAM_SLEEP = "human_sleep";
    public static final String PARAM_SLEEP_0 = "human_sleep_0";   //死猪    (紫色)
    public static final String PARAM_SLEEP_1 = "human_sleep_1";   //很深     (深绿)
    public static final String PARAM_SLEEP_2 = "human_sleep_2";   //略浅      (黄色)
    public static final String PARAM_SLEEP_3 = "human_sleep_3";   //基本睡着      (红色)

    public static final String PARAM_FATIGUE = "human_fatigue";
    public static final String PARAM_FATIGUE_0 = "human_fatigue_0";  //奄奄一息    (黄色)
    public static final String PARAM_FATIGUE_1 = "human_fatigue_1";  //很累      (深绿)
    public static final String PARAM_FATIGUE_2 = "human_fatigue_2";  //有点累      (紫色)

    public static final String PARAM_EMOTIONA = "human_emotion";
    public static final String PARAM_EMOTIONA_0 = "human_emotion_0";     //兴奋(红色)
    public static final String PARAM_EMOTIONA_1 = "human_emotion_1";     //开心(黄色)
    public static final String PARAM_EMOTIONA_2 = "human_emotion_2";     //平缓(深绿)
    public static final String PARAM_EMOTIONA_3 = "human_emotion_3";     //低迷(蓝色)

    /**
     * The stored keys use "temp" and the two groups below use "noise" and "air", which differ from
     * the constant names, so look them up through these constants and not by guessing from the
     * names.
     */
    public static final String PARAM_SENDIBLE_TEMP = "human_temp";
    public static final String PARAM_SENDIBLE_TEMP_0 = "human_temp_0";
    public static final String PARAM_SENDIBLE_TEMP_1 = "human_temp_1";
    public static final String PARAM_SENDIBLE_TEMP_2 = "human_temp_2";
    public static final String PARAM_SENDIBLE_TEMP_3 = "human_temp_3";
    public static final String PARAM_SENDIBLE_TEMP_4 = "human_temp_4";

    public static final String PARAM_VOICE = "human_noise";
    public static final String PARAM_VOICE_0 = "human_noise_0";     //比较低声     (黄色)
    public static final String PARAM_VOICE_1 = "human_noise_1";     //比较正常     (浅绿)
    public static final String PARAM_VOICE_2 = "human_noise_2";      //比较大声    (紫色)
    public static final String PARAM_VOICE_3 = "human_noise_3";  //激动         (红色)

    public static final String PARAM_COMFORT = "human_air";
    public static final String PARAM_COMFORT_0 = "human_air_0";    //不舒服 (红色)
    public static final String PARAM_COMFORT_1 = "human_air_1";   //有点冷  (蓝色)
    public static final String PARAM_COMFORT_2 = "human_air_2";   //有点热  (黄色)
    public static final String PARAM_COMFORT_3 = "human_air_3";   //舒服     (绿色)

    /**
     * A single key with no numbered level keys.
     */
    public static final String PARAM_TEXT = "human_text";

    /**
     * Five levels, 0 to 4, built the same way as the other groups.
     */
    public static final String PARAM_LIGHT = "human_light";
    public static final String PARAM_LIGHT_0 = "human_light_0";
    public static final String PARAM_LIGHT_1 = "human_light_1";
    public static final String PARAM_LIGHT_2 = "human_light_2";
    public static final String PARAM_LIGHT_3 = "human_light_3";
    public static final String PARAM_LIGHT_4 = "human_light_4";
}
