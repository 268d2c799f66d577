/*
 * Keeps the user id delivered by the last login callback and an HTTP timeout read from
 * configuration, then sends POST requests that always carry that user id. onLogin should run
 * before post, or the userid entry is null; configure sets the timeout that every later post uses.
 */
package cn.com.broadlink.sdk;

import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.base.BLAccountTrustManager;
import cn.com.broadlink.base.BLApiUrls;
import cn.com.broadlink.base.BLBaseHttpAccessor;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.sdk.param.controller.BLConfigParam;

import java.util.HashMap;
import java.util.Map;

public final class AccountHttpClient implements BLAccountLoginListener {
	
	String userId = null;
	String baseUrl = null;
	int timeout = 30000;

	@Override
	public final void onLogin(BLLoginResult result) {
		userId = result.getUserid();
	}

	private void configure(String baseUrl, BLConfigParam params)  {
		this.baseUrl = baseUrl;
		if(params != null){
			// The setting arrives as a string and is parsed once, here.
			String timeout = params.get("HTTP_TIMEOUT");
			if(timeout != null){
				try {
					// A non-numeric value such as "abc" throws and leaves the previous timeout in
					// place, 30000 by default.
					this.timeout = Integer.parseInt(timeout);
				} catch (Exception e) {
					// keep the default timeout on an invalid value
				}
			}
		}
	}

	private String post(String path, Map<String, String> params, String postData){
		// A relative path is expanded through the app-manager common URL, while a full http or
		// https URL is used as given.
		if(!path.startsWith("http://") && !path.startsWith("https://")){
			path = BLApiUrls.APPManager.getAPPManagerCommonUrl(path);
		}
		Map<String, String> requestParams = new HashMap<>();
		// userid is added first, so a caller's params holding "userid" replace it.
		requestParams.put("userid", userId);
		if(params != null){
			requestParams.putAll(params);
		}
		// postData must not be null.
		return BLBaseHttpAccessor.post(path, requestParams, postData.getBytes(), timeout, new BLAccountTrustManager());
	}
}
