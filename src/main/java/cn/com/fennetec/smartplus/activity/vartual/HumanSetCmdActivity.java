/*
 * Edits the list of values stored under one device key and writes the joined list back to the
 * device. The key and the current value come in as intent extras. The value is split on "|" and
 * each part gets its own EditText row, and the title button adds empty rows. Leaving the screen
 * does not close it right away. back() joins the non-empty rows with "|" and sends them in a
 * background task, and only a successful reply finishes the activity.
 */
package cn.com.fennetec.smartplus.activity.vartual;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.LOG;

public class HumanSetCmdActivity extends TitleActivity {

    private BLDeviceInfo mDevInfo;
    /**
     * The device key to write, such as "human_light_4" as built by HumanValueActivity.
     */
    private String mKey;
    private String mValue;

    /**
     * Holds the rows in the order they were added, which is the order their values are joined in
     * back().
     */
    private List<EditText> mEditViewList = new ArrayList<>();
    private LinearLayout mCmdListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.human_set_cmd_layout);
        setBackWhiteVisible();
        // Swipe-back is turned off, likely so that leaving the screen goes through back() and
        // saves the list.
        setSwipeBackEnable(false);

        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mKey = getIntent().getStringExtra("INTENT_ID");
        mValue = getIntent().getStringExtra("INTENT_VALUE");

        findView();
        setListener();

        initView();
    }

    private void findView() {
        mCmdListView = (LinearLayout) findViewById(R.id.cmd_listview);
    }

    private void setListener() {
        setRightButtonOnClickListener(getString(R.string.str_common_add), -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                addItemtView(null);
            }
        });
    }

    private void initView() {
        // A null value, which HumanValueActivity sends when the device had none, opens with no
        // rows. String.split drops trailing empty parts, so "a|b|" gives two rows, "a" and "b".
        if (mValue != null) {
            String[] vals = mValue.split("\\|");

            for (String val : vals) {
                addItemtView(val);
            }
        }
    }

    /**
     * Passing null gives an empty row; the row's EditText is kept so back() can read it later.
     */
    private void addItemtView(String value) {
        View view = getLayoutInflater().inflate(R.layout.human_val_layout, null);
        EditText editText = (EditText) view.findViewById(R.id.value_view);
        editText.setText(value);
        mCmdListView.addView(view);
        mEditViewList.add(editText);
    }

    /**
     * back() is replaced without calling super, so this screen only closes through finish() after
     * a successful write. Empty rows are left out and each kept value ends with "|". For example,
     * rows "a", "" and "b" send "a|b|", and no rows send an empty string.
     */
    @Override
    protected void back() {
        StringBuffer values = new StringBuffer();
        for (EditText editText : mEditViewList) {
            String text = editText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                values.append(text).append("|");
            }
        }
        LOG.i("xxxxxxxxxxxxxxxxx", "" + values.toString());
        new QueryTask().execute(values.toString());
    }

    private class QueryTask extends AsyncTask<String, Void, BLBaseResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(HumanSetCmdActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // params[0] is the joined string from back(), written under the key received in the
            // intent.
            BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus(mKey, params[0]);

            return BLLet.Controller.dnaControl(mDevInfo.getDid(), null, dataStr);
        }
        @Override
        protected void onPostExecute(BLBaseResult response) {
            super.onPostExecute(response);
            progressDialog.dismiss();

            // Null is treated as a network failure. A failed status shows its message and the
            // screen stays open, so the user can fix the rows and try again.
            if (response == null) {
                BLCommonUtils.toastShow(HumanSetCmdActivity.this, R.string.str_err_network);
            } else if (response.succeed()) {
                finish();
            } else {
                BLCommonUtils.toastShow(HumanSetCmdActivity.this, BLNetworkErrorMsgUtils.codeMessage(HumanSetCmdActivity.this, response.getStatus()));
            }
        }
    }
}
