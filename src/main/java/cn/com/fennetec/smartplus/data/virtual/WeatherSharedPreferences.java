/*
 * Defines the preference key strings for weather data: conditions, pressure, rain, wind, air
 * quality, visibility, sun times, outside readings and city. Each constant is only a key name, and
 * values stored under it live elsewhere.
 */
package cn.com.fennetec.smartplus.data.virtual;

public class WeatherSharedPreferences {
    public static final String PARAMS_WEATHER = "weather";
    public static final String PARAMS_BAROMETER = "barometer";   //气压
    public static final String PARAMS_PRECIPITATION = "precipitation";   //降水量
    public static final String PARAMS_WINDSPEEDKMH = "windspeedkmh";    //风速
    public static final String PARAMS_AQI = "aqi";
    public static final String PARAMS_PM25 = "pm25";
    /**
     * This key alone carries a "weather_" prefix, so it does not follow the bare-name pattern of
     * the others.
     */
    public static final String PARAMS_VIS = "weather_vis";               //能见度
    public static final String PARAMS_SUNRISE = "sunrise";               //日出
    public static final String PARAMS_SUNSET = "sunset";                 //日落
    public static final String PARAMS_OUTSIDETGEMP = "outsidetemp";      //外界气温
    public static final String PARAMS_OUTSIDEAQI = "outsideairquality";   //外界空气质量
    public static final String PARAMS_OUTSIDEHUMID = "outsidehumid";   //外界湿度
    public static final String PARAMS_WINDDIR = "winddir";              //风向
    public static final String PARAMS_WINDSC = "windscale";             //风级
    public static final String PARAMS_CITY = "city";
}
