/*
 * Top-level reply holding a status code, a message and one product entry, with isSuccess as its
 * only logic. ProductDninfo carries the catalogue strings plus two lists, and DetailItemInfo is
 * the element type of its introduction list. Both nested classes are Serializable with a fixed
 * serialVersionUID so an entry can be stored or passed in serialized form, while the outer result
 * is not Serializable.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.List;

/**
 * Product details from the DNAKit catalogue (status 0 = success).
 */
public class ProductInfoResult {
    /**
     * An int defaults to 0 when never set, and isSuccess reads 0 as success, so an object whose
     * status was never filled still reports success.
     */
    private int status;
    private String msg;
    /**
     * Null when the reply carries no product, even if status is 0, so it must be checked
     * separately from isSuccess.
     */
    private ProductDninfo productinfo;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ProductDninfo getProductinfo() {
        return productinfo;
    }

    public void setProductinfo(ProductDninfo productinfo) {
        this.productinfo = productinfo;
    }

    /**
     * Only status is tested; msg and productinfo are ignored, e.g. status 0 with a null
     * productinfo still returns true.
     */
    public boolean isSuccess() {
        return status == 0;
    }

    /**
     * Catalogue entry of a product: names, icons, configuration help and introduction pages.
     */
    public static class ProductDninfo implements Serializable {
        /**
         * Kept at 1 so serialized entries stay readable while the field set stays compatible;
         * changing it makes earlier serialized instances fail to deserialize.
         */
        private static final long serialVersionUID = 1L;

        private String pid;
        private String name;
        private String model;
        private String shortcuticon;
        private String configpic;
        private String configtext;
        private String resettext;
        private String beforecfgpurl;
        private String cfgfailedurl;
        /**
         * Ordered pages, each a name and a url; unlike several list fields in this package it has
         * no empty default, so it may be null.
         */
        private List<DetailItemInfo> introduction;
        /**
         * Plain strings with no structure enforced; null when absent.
         */
        private List<String> ads;

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getShortcuticon() {
            return shortcuticon;
        }

        public void setShortcuticon(String shortcuticon) {
            this.shortcuticon = shortcuticon;
        }

        public String getConfigpic() {
            return configpic;
        }

        public void setConfigpic(String configpic) {
            this.configpic = configpic;
        }

        public String getConfigtext() {
            return configtext;
        }

        public void setConfigtext(String configtext) {
            this.configtext = configtext;
        }

        public String getResettext() {
            return resettext;
        }

        public void setResettext(String resettext) {
            this.resettext = resettext;
        }

        public String getBeforecfgpurl() {
            return beforecfgpurl;
        }

        public void setBeforecfgpurl(String beforecfgpurl) {
            this.beforecfgpurl = beforecfgpurl;
        }

        public String getCfgfailedurl() {
            return cfgfailedurl;
        }

        public void setCfgfailedurl(String cfgfailedurl) {
            this.cfgfailedurl = cfgfailedurl;
        }

        public List<DetailItemInfo> getIntroduction() {
            return introduction;
        }

        public void setIntroduction(List<DetailItemInfo> introduction) {
            this.introduction = introduction;
        }

        public List<String> getAds() {
            return ads;
        }

        public void setAds(List<String> ads) {
            this.ads = ads;
        }
    }

    /**
     * An introduction page of a product.
     */
    public static class DetailItemInfo implements Serializable {
        /**
         * Fixed for the same reason as in ProductDninfo, so a serialized entry can be restored
         * together with its pages.
         */
        private static final long serialVersionUID = 1L;

        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
