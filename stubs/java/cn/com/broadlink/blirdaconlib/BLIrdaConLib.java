// Stand-in for the device SDK's AC IR code library, written from the app's callers (not the vendor's code).
package cn.com.broadlink.blirdaconlib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads AC code files and builds IR frames from them.
 *
 * An AC code file (as the cloud stand-in serves it) is plain UTF-8 JSON:
 * <pre>
 * {
 *   "code": "0a1b2c",          // hex id of the remote's code set; copied into every frame
 *   "status_count": 2,         // number of power states (0 = the remote has no state, only keys)
 *   "modes": [0, 1, 2, 3, 4],  // 0 auto, 1 cool, 2 dry, 3 fan, 4 heat
 *   "windspeeds": [0, 1, 2, 3],
 *   "winddirects": [0, 1],
 *   "min_temperature": 16,
 *   "max_temperature": 30
 * }
 * </pre>
 * Missing arrays count as empty, missing numbers as 0.
 *
 * A frame is: 0x26 (IR), a repeat count of 0, the body length (2 bytes, little endian), the body,
 * then 0x0d 0x05. The body is the code bytes, then button, status, mode, temperature, wind speed,
 * wind direction, hour, minute, frequency (one byte each) and a checksum byte (sum of the body so
 * far, low 8 bits).
 */
public class BLIrdaConLib {

    /** Returns the code file's capabilities, or null if it cannot be read. */
    public BLIrdaConProduct irda_con_get_info(String path) {
        JSONObject json = read(path);
        if (json == null) {
            return null;
        }
        BLIrdaConProduct product = new BLIrdaConProduct();
        product.status_count = json.getIntValue("status_count");
        product.mode = ints(json.getJSONArray("modes"));
        product.mode_count = product.mode.length;
        product.windspeed = ints(json.getJSONArray("windspeeds"));
        product.windspeed_count = product.windspeed.length;
        product.windirect = ints(json.getJSONArray("winddirects"));
        product.windirect_count = product.windirect.length;
        product.min_temperature = json.getIntValue("min_temperature");
        product.max_temperature = json.getIntValue("max_temperature");
        return product;
    }

    /** Builds the IR frame for a button press in the given state, or null if the file cannot be read. */
    public byte[] irda_low_data_output(String path, int buttonId, int freq, BLIrdaConState state) {
        JSONObject json = read(path);
        if (json == null || state == null) {
            return null;
        }
        return frame(json.getString("code"), new int[]{buttonId, state.status, state.mode, state.temperature,
                state.wind_speed, state.wind_direct, state.hour, state.minute, freq});
    }

    /**
     * The frame of the code set's remote (hex code, may be null) sending the fields; also what the
     * SDK's simulated RM hub learns from an AC remote held up to it.
     */
    public static byte[] frame(String code, int[] fields) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (code != null) {
            for (int i = 0; i + 1 < code.length(); i += 2) {
                body.write(Integer.parseInt(code.substring(i, i + 2), 16));
            }
        }
        for (int field : fields) {
            body.write(field & 0xff);
        }
        int sum = 0;
        for (byte b : body.toByteArray()) {
            sum += b & 0xff;
        }
        body.write(sum & 0xff);

        byte[] bytes = body.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x26);
        frame.write(0x00);
        frame.write(bytes.length & 0xff);
        frame.write((bytes.length >> 8) & 0xff);
        frame.write(bytes, 0, bytes.length);
        frame.write(0x0d);
        frame.write(0x05);
        return frame.toByteArray();
    }

    private static JSONObject read(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return JSON.parseObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] ints(JSONArray array) {
        if (array == null) {
            return new int[0];
        }
        int[] values = new int[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getIntValue(i);
        }
        return values;
    }
}
