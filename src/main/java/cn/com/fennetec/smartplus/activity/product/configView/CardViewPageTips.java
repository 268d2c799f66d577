/*
 * Card page that shows the product's configuration hint text and image and sets the host's next
 * button. onIn takes the activity and the product info by position. The info button, wired in the
 * constructor, then opens ConfigInfosActivity with a single page of reset instructions built from
 * the product's model and reset text.
 */
package cn.com.fennetec.smartplus.activity.product.configView;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.product.ConfigInfosActivity;
import cn.com.fennetec.smartplus.activity.product.ConfigStepActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Map;

public class CardViewPageTips extends CardViewPage {

    /**
     * Null until onIn runs, which is why the click handler checks it.
     */
    private TitleActivity activity;

    private View mViewWrapper;
    private ImageView mImgView;
    private TextView mInfoView;
    private TextView mTextView;

    private ProductInfoResult.ProductDninfo productinfo;

    public CardViewPageTips(Context context) {
        this(context, null);
    }

    public CardViewPageTips(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardViewPageTips(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initData();
        // The layout must be inflated before setListener can find mInfoView.
        findView();
        initView();
        setListener();
    }

    private void initData() {
    }

    private void findView() {
        mViewWrapper = LayoutInflater.from(getContext()).inflate(R.layout.add_config_view_tips, this, true);
        mImgView = (ImageView) mViewWrapper.findViewById(R.id.info_img);
        mInfoView = (TextView) mViewWrapper.findViewById(R.id.info_btn);
        mTextView = (TextView) mViewWrapper.findViewById(R.id.info_text);
    }

    private void initView() {

    }

    private void setListener() {
        mInfoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before onIn has supplied both the activity and the product do nothing.
                if (productinfo != null && activity != null) {
                    //跳转Config详情页面
                    ConfigInfosActivity.PageConfig.Param param = new ConfigInfosActivity.PageConfig.Param();
                    param.setTitle(activity.getString(R.string.str_devices_device_reset_title));
                    param.setTypeStr(productinfo.getModel());
                    param.setInfoStr(productinfo.getResettext());
                    param.setNextStr(activity.getString(R.string.str_devices_device_reset_done));
                    ConfigInfosActivity.PageConfig pageConfig = new ConfigInfosActivity.PageConfig();
                    pageConfig.getParamArrayList().add(param);
                    Intent newIntent = new Intent();
                    newIntent.setClass(activity, ConfigInfosActivity.class);
                    newIntent.putExtra("INTENT_VALUE", pageConfig);
                    newIntent.putExtra("INTENT_OBJECT", productinfo);// 设备信息
                    activity.startActivity(newIntent);
                }
            }
        });
    }

    @Override
    public void onIn(Object... objs) {
        try {
            activity = (TitleActivity) objs[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The text is set in the same try as the cast, so a missing product skips the text too.
        try {
            productinfo = (ProductInfoResult.ProductDninfo) objs[1];
            mTextView.setText(productinfo.getConfigtext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The host is cast to ConfigStepActivity; with a host of another type only the error is
        // printed.
        try {
            ((ConfigStepActivity) activity).setNextContent(R.string.str_common_next, R.color.bl_yellow_color, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The image URL is built from the product's config picture name, and Glide keeps the
            // original download in its disk cache.
            Glide.with(activity).load(BLCommonUtils.dnaKitIconUrl(productinfo.getConfigpic())).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImgView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, Object> onOut(Object... objs) {
        // Nothing runs on this page, so leaving it needs no cleanup and returns no data.
        return null;
    }
}
