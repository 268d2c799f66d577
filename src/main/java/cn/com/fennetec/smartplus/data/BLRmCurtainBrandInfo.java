/*
 * Holds one brand entry; brandid is the value later put into BLRmCurtainUrlParam to ask for a
 * model's script.
 */
package cn.com.fennetec.smartplus.data;

/**
 * A curtain motor brand of the code cloud.
 */
public class BLRmCurtainBrandInfo {
    private int brandid;
    private String brand;

    public int getBrandid() {
        return brandid;
    }

    public void setBrandid(int brandid) {
        this.brandid = brandid;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }
}
