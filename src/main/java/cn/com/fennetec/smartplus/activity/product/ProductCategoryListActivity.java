package cn.com.fennetec.smartplus.activity.product;

import cn.com.fennetec.smartplus.activity.AddProductTypeActivity;

/**
 * Product categories under the category "INTENT_ID", for the room "INTENT_ROOM", opened from the
 * QR scanner to add a device without a code. It is the category list of AddProductTypeActivity.
 */
public class ProductCategoryListActivity extends AddProductTypeActivity {
}
