/*
 * Holds the string and number constants for a music device. It has command names, status codes,
 * and the source prefixes that mark where a track comes from. Most source entries are
 * `String.format` patterns: the caller fills in ids or text to get a source string such as a
 * prefix followed by an inline JSON object. The nested classes group related codes for alarm mode,
 * playback type, upgrade state and radio category.
 */
package cn.com.fennetec.smartplus.data;

public class MS1Constat {
    /**
     * Command names for device requests. They are plain strings, so any match on them compares the
     * exact spelling and case.
     */
    public static final String BURNING_IMG = "burning-img";
    public static final String SET_SSID = "set-networkinfo";
    public static final String QUERY_SSID = "get-networkinfo";
    public static final String VOICE_REMAIND = "voiceRemaind";
    public static final String SLEEP_MODE = "sleepMode";
    public static final String TF_SHARE = "TFShare";
    public static final String ALARM_SET = "alarm-setting";
    public static final String PLAY = "play";
    public static final String LOADING = "loading";
    public static final String CONNECTION_PLAY = "ConnectionPlay";
    public static final String SOURCE_SET = "source-setting";
    public static final String UPDATE_START = "upgrade-start";
    public static final String QUERY_UPDATE_PROGRESS = "request-upgstatus";

    public static final int CODE_NOT_AUTH = 401;
    public static final int ENABLE = 1;
    public static final int UNENABLE = 0;
    public static final int SD_MISS = 1;

    public static final String BAIDU_API_KEY = "YOUR_BAIDU_API_KEY";


    public static final String SD_ROOT = "sd root";
    public static final String BAIDU_SOURCE = "CLOUD:BAIDU";
    /**
     * Takes one argument; for example, formatting with "a.mp3" appends
     * "/app/BroadLink_MS1/MUSIC:a.mp3" to the Baidu cloud prefix.
     */
    public static final String FORMAT_BAIDU_MUSIC = BAIDU_SOURCE + "/app/BroadLink_MS1/MUSIC:%s";

    public static final String SD_SOURCE = "SD:";
    /**
     * Formatting with "x.mp3" gives "SD:x.mp3:-:-", that is, the prefix, the value, then two ":-"
     * fields.
     */
    public static final String FORMAT_SD_MUSIC = SD_SOURCE + "%1$s:-:-";
    public static final String NET_SOURCE = "IR:";
    public static final String FORMAT_NET_URL = NET_SOURCE + "%1$s:-:-";


    public static final String QT_FM_SOURCE = "QINGTING:";
    /**
     * Both ids go into the JSON unquoted, so each argument must already be a valid JSON number;
     * QT_CHANNEL fixes id2 at 0 and takes only one id.
     */
    public static final String QT_RADIO = QT_FM_SOURCE + "{\"feature\":1,\"id1\":%1$s,\"id2\":%2$s}";
    public static final String QT_VOICE = QT_FM_SOURCE + "{\"feature\":2,\"id1\":%1$s,\"id2\":%2$s}";
    public static final String QT_CHANNEL = QT_FM_SOURCE + "{\"feature\":3,\"id1\":%1$s,\"id2\":0}";

    public static final String XIMI_SOURCE = "XIMALAYA:";
    public static final String XIMA_ABLUM = XIMI_SOURCE + "{\"feature\":1,\"id\":%1$s}";
    public static final String XIMA_VOICE = XIMI_SOURCE + "{\"feature\":2,\"id\":%1$s}";


    public static final String XIAMI_SOURCE = "XIAMI:";
    public static final String XIAMI_COLLECT = XIAMI_SOURCE + "{\"feature\":2,\"id\":%1$s}";
    public static final String XIAMI_RADIO = XIAMI_SOURCE + "{\"feature\":1,\"id\":%1$s,\"index\":%2$s}";
    /**
     * Unlike the id patterns, this argument sits inside quotes and is inserted without escaping,
     * so a quote in the text would break the JSON.
     */
    public static final String XIAMI_RANK = XIAMI_SOURCE + "{\"feature\":4,\"str\":\"%1$s\"}";
    /**
     * Needs no arguments, though it can still be passed through `String.format` unchanged.
     */
    public static final String XIAMI_TODAY_MUSIC_LIST = XIAMI_SOURCE + "{\"feature\":7}";
    /**
     * The token goes between quotes as is, the same as the rank text above.
     */
    public static final String XIAMI_MY_RADIO = XIAMI_SOURCE + "{\"feature\":8,\"token\":\"%1$s\"}";
    public static final String XIAMI_MY_MUSIC = XIAMI_SOURCE + "{\"feature\":9,\"token\":\"%1$s\"}";
    public static final String XIAMI_ALBUMS = XIAMI_SOURCE + "{\"feature\":11,\"id\":%1$s}";
    public static final String XIAMI_SONG = XIAMI_SOURCE + "{\"feature\":12,\"id\":%1$s}";
    public static final String XIAMI_ARTIST = XIAMI_SOURCE + "{\"feature\":13,\"id\":%1$s}";
    /**
     * Twelve entries, and each one equals "SOURCE" followed by its own index, from 0 to 11.
     */
    public static final String[] SOURCE_ARRAY = new String[]{
            "SOURCE0", "SOURCE1", "SOURCE2", "SOURCE3", "SOURCE4", "SOURCE5",
            "SOURCE6", "SOURCE7", "SOURCE8", "SOURCE9", "SOURCE10", "SOURCE11"};

    public static class AlarmMode {
        public static int NORMAL = 0;
        public static int GET_UP = 1;
    }

    public static class PBType {
        public static int PLAY_LIST = 0;
        public static int PLAY_RANDOM = 1;
        public static int PLAY_SINGLE = 2;
        public static int PLAY_ORDER = 3;

    }

    /**
     * Codes up to 14 are named as progress or success, and codes from 41 up are named as failures.
     */
    public static class UpdateState {
        public static int DOWNLOADING_SUCCESS = 1;
        public static int DOWNLOADING = 10;
        public static int ERASE_WRITE = 11;
        public static int SUCCESS = 14;

        public static int DOWNLOAD_FAIL = 41;
        public static int FAIL_CAUSE_CHECKSUM = 42;
        public static int FAIL_CAUSE_BATTERY = 51;
    }


    /**
     * MUSIC has the same value as CHAINA ("1"), and CUSTOM has the same value as FOREIGN ("0"), so
     * the value alone cannot tell these pairs apart.
     */
    public static class NetRadioId {
        public static String FOREIGN = "0";
        public static String CHAINA = "1";
        public static String TRAFFIC = "2";
        public static String SPORTS = "3";
        public static String INTEGRATED = "4";
        public static String ECONOMIC = "5";
        public static String QUYI = "6";
        public static String NEWS = "7";
        public static String MUSIC = "1";
        public static String CUSTOM = "0";
    }
}
