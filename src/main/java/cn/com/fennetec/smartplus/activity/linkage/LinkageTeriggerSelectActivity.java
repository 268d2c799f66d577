/*
 * Shows a single add-event button that opens the attribute-based linkage screen for a result, and
 * calls back() once that screen reports success.
 */
package cn.com.fennetec.smartplus.activity.linkage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.view.BLListAlert;

public class LinkageTeriggerSelectActivity extends TitleActivity {
    private Button mTiggerSelectBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linkage_tigger_select_layout);
        setTitle(R.string.str_addlinkage);
        setBackWhiteVisible();
        findView();
        setlistener();
    }

    private void findView() {
        mTiggerSelectBtn = (Button) findViewById(R.id.bt_addevent);
    }

    /**
     * Starts the given activity with request code 5; the code is not checked when the result
     * arrives.
     */
    private <T> void toActivity(Class<T> clazz) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        this.startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is the value of RESULT_OK; any other result, such as a cancel, keeps this screen
        // open.
        if (resultCode == -1) {
            back();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setlistener() {
        mTiggerSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(AddLinkageByAttrActivity.class);
            }
        });
    }

    /**
     * Offers time, characteristic and location triggers; only index 1, the characteristic entry,
     * opens a screen, and the other choices do nothing.
     */
    private void selectLinkageTiggerAlert() {
        String[] triggs =
                new String[] { getString(R.string.str_time), getString(R.string.str_characteristic), getString(R.string.str_location) };
        BLListAlert.showAlert(this, getString(R.string.str_addtrigger), triggs, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                case 1:
                    toActivity(AddLinkageByAttrActivity.class);
                    break;
                default:
                    break;
                }
            }
        });
    };
}
