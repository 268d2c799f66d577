/*
 * Sends a POST request whose body is AES-CBC encrypted with PKCS5 padding, copies the non-null
 * fields of a parameter object into request headers, then decrypts a 200 response and returns it
 * as a String or as a Gson-parsed object. execute wraps access so that every failure becomes null.
 * The request object, the method selector, the stop flag and the client all come from
 * HttpAccessor, and the stop flag is checked again after each slow step.
 */
package cn.com.fennetec.smartplus.http;

import android.content.Context;
import android.util.Log;

import cn.com.fennetec.smartplus.common.BLEncryptUtils;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class BLAesHttpAccessor extends HttpAccessor {

	private static final String TAG = "BROADLINK_ACCESSOR";

	private static final byte[] AES_KEY = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] AES_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static final int LOAD_BUFF_SIZE = 8192;
	private Gson mGson;
	private boolean mEnableJsonLog = true;

	public BLAesHttpAccessor(Context context) {
		super(context, 1);
		initGson();
	}

	/**
	 * Any exception, including a non-200 status, only reaches onException, so a failure returns
	 * null just as an empty response does.
	 */
	public <T> T execute(String url, Object requestParam, String requestBody,
			Class<T> protocol) {
		T t = null;
		try {
			t = access(url, requestParam, requestBody, protocol);
		} catch (Exception e) {
			onException(e);
		}

		return t;
	}

	protected <T> T access(String url, Object requestParam, String requestBody,
			Class<T> returnType) throws Exception {
		T protocol = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		if (mEnableJsonLog && requestBody != null) {
			Log.d(TAG, requestBody);
		}
		try {
			mHttpRequest = new HttpPost();
			if (requestBody != null) {
				ByteArrayEntity entity;
				// Only method value 1 attaches the encrypted body; any other value sends the POST
				// without an entity.
				switch (mMethod) {
				case 1:
					byte[] data = aesCBCEncrypt(requestBody);
					entity = new ByteArrayEntity(data);
					((HttpPost) mHttpRequest).setEntity(entity);
					break;
				default:
					break;
				}

			}
			// Fields are read reflectively up to Object.class, and each non-null value becomes a
			// header named after its field, holding String.valueOf of the value.
			if (requestParam != null) {
				List<Field> fields = DataParseUtils.getFields(
						requestParam.getClass(), Object.class);
				for (Field field : fields) {
					field.setAccessible(true);
					if (field.get(requestParam) != null)
						mHttpRequest.setHeader(field.getName(),
								String.valueOf(field.get(requestParam)));
				}
			}

			mHttpRequest.setURI(new URI(url));
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(mHttpRequest);
			if (mStoped)
				return protocol;
			if (response.getStatusLine().getStatusCode() == 200) {
				bis = new BufferedInputStream(response.getEntity().getContent());
				baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[LOAD_BUFF_SIZE];
				int len = 0;
				// The body is read in 8192-byte chunks until the end of the stream or a stop
				// request.
				while ((len = bis.read(buffer, 0, buffer.length)) != -1
						&& !mStoped) {
					baos.write(buffer, 0, len);
				}
				if (mStoped)
					return protocol;
				String json = aesCBCDecrypt(baos.toByteArray());
				if (mEnableJsonLog) {
					Log.d(TAG, json);
				}
				if (json == null || json.length() <= 0)
					return protocol;
				// String.class is assignable to String, Object or CharSequence, so any of these
				// gets the raw decrypted text. A null returnType yields null.
				if (returnType != null)
					protocol = returnType.isAssignableFrom(String.class) ? (T) (json)
							: mGson.fromJson(json, returnType);
				if (mStoped) {
					protocol = null;
				}
			} else {
				// Every other status, including other 2xx codes, is thrown as a SocketException.
				throw new SocketException("Status Code : "
						+ response.getStatusLine().getStatusCode());
			}
		} finally {
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			if (baos != null)
				try {
					baos.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			// Runs on every path, including the early returns after a stop.
			mHttpRequest.abort();
		}
		return protocol;
	}

	@Override
	protected void onException(Exception e) {
		Log.e(TAG, e.getMessage(), e);
	}

	protected void initGson() {
		mGson = new Gson();
	}

	@Override
	public void enableJsonLog(boolean flag) {
		mEnableJsonLog = flag;
	}

	/**
	 * Encryption and decryption both use the platform default charset.
	 */
	public static byte[] aesCBCEncrypt(String body) {
		return BLEncryptUtils.aesPKCS5PaddingEncrypt(AES_IV, AES_KEY,
				body.getBytes());
	}

	public static String aesCBCDecrypt(byte[] body) {
		return new String(BLEncryptUtils.aesPKCS5PaddingDevrypt(AES_IV,
				AES_KEY, body));
	}
}
