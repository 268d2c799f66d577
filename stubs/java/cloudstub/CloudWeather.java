// Stand-in for the cloud's weather service that the weather virtual device reports from (the SDK
// stand-in asks it when the app sets the device's city), written from the readings the app shows.
// Its cities are stand-in data: a few places with their position and climate, not real forecasts.
package cloudstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * POST /weather/v1/now {"city"} answers the weather there now, in the weather device's interface
 * names: "outsidetemp" (°C) and "outsidehumid" (%) from the city's climate, the day of the year and
 * the hour; "sunrise"/"sunset" ("HH:mm" local) from its position and the date; "outsideairquality"
 * (0 excellent .. 4 heavy pollution) from its PM2.5 by the AQI bands; the rest as the table keeps
 * them. An unknown city answers status -1.
 */
public class CloudWeather {

    public static final String PATH = "/weather/v1/now";

    /**
     * Stand-in data. Per city: names, latitude, longitude, UTC offset (h), mean temperature of
     * January and July (°C), daily temperature range (°C), mean humidity (%), PM2.5 (µg/m³),
     * weather (1 sunny, 2 cloudy, 3 overcast, 4 rain, 5 snow, 6 fog), wind direction (0 north,
     * clockwise in eighths), wind speed (km/h), barometer (kPa), visibility (m).
     */
    private static final Object[][] CITIES = {
            {"杭州|Hangzhou", 30.27, 120.16, 8, 4.3, 28.9, 8, 76, 40, 2, 2, 10, 101, 10000},
            {"北京|Beijing", 39.90, 116.40, 8, -3.1, 26.7, 10, 55, 60, 1, 0, 12, 102, 15000},
            {"上海|Shanghai", 31.23, 121.47, 8, 4.8, 28.6, 7, 73, 35, 3, 3, 14, 101, 12000},
            {"广州|Guangzhou", 23.13, 113.26, 8, 13.6, 28.8, 7, 80, 32, 4, 4, 9, 100, 8000},
    };

    JSONObject call(byte[] body, long now) throws Exception {
        String city = body.length == 0 ? null : JSON.parseObject(new String(body, "UTF-8")).getString("city");
        JSONObject reply = new JSONObject(true);
        Object[] row = find(city);
        if (row == null) {
            reply.put("status", -1);
            reply.put("msg", "unknown city");
            return reply;
        }
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone("GMT+" + row[3]));
        local.setTimeInMillis(now);
        int day = local.get(Calendar.DAY_OF_YEAR);
        double hour = local.get(Calendar.HOUR_OF_DAY) + local.get(Calendar.MINUTE) / 60.0;
        double jan = num(row[4]), jul = num(row[5]);
        double season = (jan + jul) / 2 + (jan - jul) / 2 * Math.cos(2 * Math.PI * (day - 15) / 365.0);
        double daily = Math.cos(2 * Math.PI * (hour - 14) / 24); // warmest at 14:00
        reply.put("status", 0);
        reply.put("msg", "ok");
        reply.put("city", city);
        reply.put("outsidetemp", (int) Math.round(season + num(row[6]) / 2 * daily));
        reply.put("outsidehumid", (int) Math.max(0, Math.min(100, Math.round(num(row[7]) - 10 * daily))));
        reply.put("pm25", row[8]);
        reply.put("outsideairquality", airQuality((Integer) row[8]));
        reply.put("weather", row[9]);
        reply.put("winddir", row[10]);
        reply.put("windspeedkmh", row[11]);
        reply.put("barometer", row[12]);
        reply.put("weather_vis", row[13]);
        double[] sun = sun(num(row[1]), num(row[2]), day);
        reply.put("sunrise", clock(sun[0] + (Integer) row[3] * 60));
        reply.put("sunset", clock(sun[1] + (Integer) row[3] * 60));
        return reply;
    }

    private static Object[] find(String city) {
        for (Object[] row : CITIES) {
            for (String name : ((String) row[0]).split("\\|")) {
                if (name.equalsIgnoreCase(city)) {
                    return row;
                }
            }
        }
        return null;
    }

    private static double num(Object value) {
        return ((Number) value).doubleValue();
    }

    /** China's AQI bands of PM2.5 (24 h): 35, 75, 115, 150. */
    static int airQuality(int pm25) {
        int[] bands = {35, 75, 115, 150};
        for (int i = 0; i < bands.length; i++) {
            if (pm25 <= bands[i]) {
                return i;
            }
        }
        return bands.length;
    }

    /**
     * Sunrise and sunset in minutes after midnight UTC (NOAA's solar equations: equation of time,
     * declination, hour angle of the sun 0.833° below the horizon).
     */
    static double[] sun(double lat, double lon, int day) {
        double g = 2 * Math.PI / 365 * (day - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double phi = Math.toRadians(lat);
        double ha = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl))
                - Math.tan(phi) * Math.tan(decl)));
        return new double[] {720 - 4 * (lon + ha) - eqTime, 720 - 4 * (lon - ha) - eqTime};
    }

    private static String clock(double minutes) {
        int m = (int) Math.round(minutes);
        m = ((m % 1440) + 1440) % 1440;
        return String.format("%02d:%02d", m / 60, m % 60);
    }
}
