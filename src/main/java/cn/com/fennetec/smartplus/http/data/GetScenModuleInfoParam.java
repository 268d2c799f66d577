/*
 * Request parameter carrying a scene type string, used to ask for that scene's modules.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 获取情景对应的模块信息
 *
 */
public class GetScenModuleInfoParam{

	private String scenetype;

	public String getScenetype() {
		return scenetype;
	}

	public void setScenetype(String scenetype) {
		this.scenetype = scenetype;
	}
}
