/*
 * Screen for a combo key: it inflates its layout and looks up a name input, a key icon and a
 * command list view. It has no setListener body, and nothing else in the shown code reads or fills
 * these views.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.view.InputTextView;

public class RMComboActivity extends TitleActivity {
    private ImageView mBtnIconView;
    private ListView mCmdListView;
    private InputTextView mBtnNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_combo_layout);
        findView();
        setListener();
    }

    private void findView() {
        mBtnNameView=(InputTextView)findViewById(R.id.module_name_view);
        mBtnIconView=(ImageView) findViewById(R.id.combo_key_icon);
        mCmdListView=(ListView)findViewById(R.id.cmd_listview);
    }

    private void setListener() {

    }
}
