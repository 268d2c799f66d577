package cn.com.fennetec.smartplus.activity.product;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Shows the pages of "INTENT_VALUE" (a PageConfig) one after another: each has a title, the
 * product model, a text and a button that goes to the next page, or closes the screen on the last.
 */
public class ConfigInfosActivity extends TitleActivity {

    /**
     * The pages to show, in order.
     */
    public static class PageConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        private ArrayList<Param> paramArrayList = new ArrayList<Param>();

        public ArrayList<Param> getParamArrayList() {
            return paramArrayList;
        }

        public void setParamArrayList(ArrayList<Param> paramArrayList) {
            this.paramArrayList = paramArrayList;
        }

        /**
         * One page.
         */
        public static class Param implements Serializable {
            private static final long serialVersionUID = 1L;

            private String title;
            private String typeStr;
            private String infoStr;
            private String nextStr;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getTypeStr() {
                return typeStr;
            }

            public void setTypeStr(String typeStr) {
                this.typeStr = typeStr;
            }

            public String getInfoStr() {
                return infoStr;
            }

            public void setInfoStr(String infoStr) {
                this.infoStr = infoStr;
            }

            public String getNextStr() {
                return nextStr;
            }

            public void setNextStr(String nextStr) {
                this.nextStr = nextStr;
            }
        }
    }

    private PageConfig mPageConfig;
    private int mPosition;

    private TextView mTypeView;
    private TextView mInfoView;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageConfig = (PageConfig) getIntent().getSerializableExtra("INTENT_VALUE");
        if (mPageConfig == null) {
            mPageConfig = new PageConfig();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = BLCommonUtils.dip2px(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        mTypeView = new TextView(this);
        layout.addView(mTypeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scrollView = new ScrollView(this);
        mInfoView = new TextView(this);
        scrollView.addView(mInfoView);
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mNextButton = new Button(this);
        mNextButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mPosition + 1 < mPageConfig.getParamArrayList().size()) {
                    showPage(mPosition + 1);
                } else {
                    finish();
                }
            }
        });
        layout.addView(mNextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        setBackWhiteVisible();
        showPage(0);
    }

    private void showPage(int position) {
        mPosition = position;
        if (position >= mPageConfig.getParamArrayList().size()) {
            return;
        }
        PageConfig.Param param = mPageConfig.getParamArrayList().get(position);
        setTitle(param.getTitle());
        mTypeView.setText(param.getTypeStr());
        mInfoView.setText(param.getInfoStr());
        mNextButton.setText(param.getNextStr());
    }

    @Override
    protected void back() {
        if (mPosition > 0) {
            showPage(mPosition - 1);
        } else {
            super.back();
        }
    }
}
