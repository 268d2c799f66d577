/*
 * Wraps a list of BLRmCurtainBrandInfo entries under the field brand; the list is null until
 * setBrand stores the caller's list reference itself.
 */
package cn.com.fennetec.smartplus.data;

import java.util.ArrayList;

/**
 * <h1>品牌列表</h1>
 * <p>
 * <b>Description:品牌列表结果</b>
 * <p>
 *
 */
public class BLRmCurtainBrandResult {
    private ArrayList<BLRmCurtainBrandInfo> brand;

    public ArrayList<BLRmCurtainBrandInfo> getBrand() {
        return brand;
    }

    public void setBrand(ArrayList<BLRmCurtainBrandInfo> brand) {
        this.brand = brand;
    }
}
