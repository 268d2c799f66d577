/*
 * Shows three buttons named after the product passed in INTENT_OBJECT, with suffixes -1, -2 and
 * -3. Tapping one opens RMTcNameEditActivity with a fixed type code (15, 16 or 17). The product is
 * forwarded with that code, and the room and device extras are copied from this activity's own
 * intent. The product must be read before the views are wired up, because the title and the button
 * labels both come from its name.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * 产品子类型选择列表
 */
public class RmTcProductListActivity extends TitleActivity {


    private ProductInfoResult.ProductDninfo mProductinfo;
    private Button mTc1Layout;
    private Button mTc2Layout;
    private Button mTc3Layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tc_product_list_layout);
        setBackWhiteVisible();
        // The product must arrive as the Serializable extra INTENT_OBJECT. It is dereferenced at
        // once for the title, so the screen cannot open without it.
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        setTitle(mProductinfo.getName());

        // findView must run first, because setListener and initView both use the button fields it
        // fills.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mTc1Layout = (Button) findViewById(R.id.btn_tc_1);
        mTc2Layout = (Button) findViewById(R.id.btn_tc_2);
        mTc3Layout = (Button) findViewById(R.id.btn_tc_3);
    }

    private void initView() {
        mTc1Layout.setText(mProductinfo.getName() + "-1");
        mTc2Layout.setText(mProductinfo.getName() + "-2");
        mTc3Layout.setText(mProductinfo.getName() + "-3");
    }

    private void setListener() {
        mTc1Layout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Each button maps to a fixed type code: the first to 15, the second to 16 and the
                // third to 17, matching the -1, -2 and -3 labels set in initView.
                toAddTcActivity(15);
            }
        });
        mTc2Layout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toAddTcActivity(16);
            }
        });
        mTc3Layout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toAddTcActivity(17);
            }
        });
    }

    /**
     * 跳转RMTcNameEditActivity
     *
     * @param type 当前类型 (15：-1，16：-2，17：-3)
     */
    private void toAddTcActivity(int type) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_TYPE", type);
        // INTENT_ROOM and INTENT_DEVICE are re-read from this activity's intent on every tap, so
        // they pass through unchanged from whatever started this screen.
        intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
        intent.setClass(this, RMTcNameEditActivity.class);
        startActivity(intent);
    }
}
