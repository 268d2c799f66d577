/*
 * Holds a final save path and a temporary file path for a download; it only stores the two values
 * and checks neither.
 */
package cn.com.fennetec.smartplus.http;

public class DownloadParameter {
	
	private String saveFilePath;
	
	private String tempFilePath;

	public String getSaveFilePath() {
		return saveFilePath;
	}

	public void setSaveFilePath(String saveFilePath) {
		this.saveFilePath = saveFilePath;
	}

	public String getTempFilePath() {
		return tempFilePath;
	}

	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}
	
}
