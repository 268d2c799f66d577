/*
 * Holds the reply to a BLRmCurtainUrlParam request: the script's name, the address to download it
 * from, and randkey, which is needed to read the downloaded script.
 */
package cn.com.fennetec.smartplus.data;

/**
 * Download of a curtain control script and the key it is encrypted with.
 */
public class BLRmCurtainUrlInfo {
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

    public String getRandkey() {
        return randkey;
    }

    public void setRandkey(String randkey) {
        this.randkey = randkey;
    }
}
