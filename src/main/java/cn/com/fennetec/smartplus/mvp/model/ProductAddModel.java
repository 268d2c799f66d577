/*
 * Declares product lookup and network configuration for adding devices. A caller can browse the
 * product catalog by category and fetch product info by QR code or product id. It can also start
 * configuration for a scanned product id. Results come back either as return values or through
 * listeners.
 */
package cn.com.fennetec.smartplus.mvp.model;

import android.content.Context;
import android.widget.TextView;

import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.GetDNAKitDirResult;
import cn.com.fennetec.smartplus.http.data.GetDNAKitProductListResult;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.view.ProductAddListener;

public interface ProductAddModel {

    /**
     * Receives a product info result along with the TextView the lookup was made for.
     */
    interface QueryProductListener{
        void onQueryResult(TextView txt, ProductInfoResult result);
    }

    /***
     * @description:扫码添加产品配网
     */
    void configProduct(String pid, ProductAddListener listener,Context context);

    GetDNAKitDirResult queryProductCategoryList(String parentId);

    GetDNAKitProductListResult queryProductList(String categoryId);

    /***
     * @description:查询二维码产品信息
     */
    ProductInfoResult queryQrProducInfo(String qrcode);
    /***
     * @description:查询配网列表产品信息
    */
    ProductInfoResult queryProducInfo(String pid, boolean updIfExpired);

    ProductInfoResult queryProducInfo(String pid);

    /**
     * Listener form of the lookup, taking a device record and handing the given TextView back with
     * the result.
     */
    void queryProducInfo(BLDeviceInfo device,TextView btn, QueryProductListener listener);
}
