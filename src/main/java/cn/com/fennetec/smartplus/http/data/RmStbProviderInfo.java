/*
 * Serializable provider entry with a name, a long providerid, a type string and a postcode.
 * getProvidername has no field of its own and returns the same value as getProvider, exposing the
 * name under a second accessor.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * A set-top-box (TV) provider of an area.
 */
public class RmStbProviderInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String provider;
    /**
     * A long, like provinceid in ProvinceInfo.
     */
    private long providerid;
    private String providertype;
    private String postcode;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public long getProviderid() {
        return providerid;
    }

    public void setProviderid(long providerid) {
        this.providerid = providerid;
    }

    public String getProvidertype() {
        return providertype;
    }

    public void setProvidertype(String providertype) {
        this.providertype = providertype;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    /** Name shown for the provider. */
    public String getProvidername() {
        return provider;
    }
}
