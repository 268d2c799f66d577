/*
 * Result entry with a name, a download path and a randkey; getUrl turns the stored path into a
 * full address.
 */
package cn.com.fennetec.smartplus.http.data;

public class RmCloudAcRecognizeInfo {
	private String name;
	
	private String downloadurl;
	
	private String randkey;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}
	
	/**
	 * A path that already starts with BLApiUrls.CLOUD_NEW_BASE is returned unchanged. Any other
	 * path gets the base, a slash if it lacks one, and a trailing "&mtag=gz": for example, "a?x=1"
	 * becomes base + "/a?x=1&mtag=gz". A null downloadurl throws NullPointerException.
	 */
	public String getUrl(){
		String url = "";
		if(downloadurl.startsWith(BLApiUrls.CLOUD_NEW_BASE)){
			url = downloadurl;
		}else{
			String sufUrl = downloadurl;
			if(sufUrl.startsWith("/")){
				url = BLApiUrls.CLOUD_NEW_BASE + sufUrl + "&mtag=gz";
			}else{
				url = BLApiUrls.CLOUD_NEW_BASE + "/" + sufUrl + "&mtag=gz";
			}
		}
		
		return url;
	}
	
	public void setUrl(String url){
		this.downloadurl = url;
	}

	public String getRandkey() {
		return randkey;
	}

	public void setRandkey(String randkey) {
		this.randkey = randkey;
	}
	
}
