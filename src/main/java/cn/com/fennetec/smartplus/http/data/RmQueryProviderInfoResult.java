/*
 * BaseResult whose payload is a nested serializable ProviderInfo holding one provider string.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

public class RmQueryProviderInfoResult extends BaseResult {
	public static class ProviderInfo implements Serializable{
		private static final long serialVersionUID = -3443507170709276303L;
		private String provider;

		public String getProvider() {
			return provider;
		}

		public void setProvider(String provider) {
			this.provider = provider;
		}
	}
	
	/**
	 * getData/setData and getRespbody/setRespbody both read and write this one field, so each pair
	 * sees what the other set.
	 */
	private ProviderInfo respbody;

	public ProviderInfo getData() {
		return respbody;
	}

	public void setData(ProviderInfo data) {
		this.respbody = data;
	}

	public ProviderInfo getRespbody() {
		return respbody;
	}

	public void setRespbody(ProviderInfo respbody) {
		this.respbody = respbody;
	}
}
