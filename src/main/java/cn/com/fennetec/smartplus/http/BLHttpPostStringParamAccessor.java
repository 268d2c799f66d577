/*
 * Serializes the parameter to a JSON string before calling the inherited execute, so HttpAccessor
 * sends it as a UTF-8 JSON body, and reads the reply back as text.
 */
package cn.com.fennetec.smartplus.http;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import cn.com.fennetec.smartplus.data.BLHttpBaseResponse;

/**
 * POST accessor that sends the parameter as a JSON string and reads the reply as a
 * {@link BLHttpBaseResponse} whose body is of the given class.
 */
public class BLHttpPostStringParamAccessor extends HttpAccessor {

    public BLHttpPostStringParamAccessor(Context context) {
        super(context, METHOD_POST);
    }

    public <T> BLHttpBaseResponse<T> executeGeneral(String url, Object headParam, Object param, Class<T> bodyType) {
        // A null parameter stays null, which the POST branch sends as an empty body.
        String json = execute(url, headParam, param == null ? null : JSON.toJSONString(param), String.class);
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            // The TypeReference built with bodyType fills the generic T, so the body is parsed as
            // bodyType rather than left as a generic JSON object. A parse failure is logged and
            // gives null.
            return JSON.parseObject(json, new TypeReference<BLHttpBaseResponse<T>>(bodyType) {
            });
        } catch (Exception e) {
            onException(e);
        }
        return null;
    }
}
