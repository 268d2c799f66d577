/*
 * Defines the preference key strings for text-to-speech text, speed, library, source, language and
 * playback mode. It also declares private per-instance fields for source, speed and language.
 */
package cn.com.fennetec.smartplus.data.virtual;

public class TTSSharedPreferences {
    public static final String PARAMS_TTS_TEXT = "tts_text";                        //tts_播放文本
    public static final String PARAMS_TTS_SPEED = "tts_speed";
    public static final String PARAMS_TTS_LIBRARY = "tts_library";
    /**
     * The stored key is spelled "tts_soure", and readers must use that exact string.
     */
    public static final String PARAMS_TTS_SOURE = "tts_soure";
    public static final String PARAMS_TTS_LANGUAGE = "tts_language";
    public static final String PARAMS_TTS_RDMPLAY = "tts_rdmply";                    //tts_播放模式

    private int mTtsSoures;
    private int mTtsSpeed;

    private String mTtsLanguage;
}
