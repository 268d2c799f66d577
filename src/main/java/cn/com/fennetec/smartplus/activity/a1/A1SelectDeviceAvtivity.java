/*
 * Lists the linkable devices of the current family by name. mModuleList and mNameList stay
 * index-aligned, so a tapped row's position picks the matching module. That module goes to
 * DevLinkPresenter together with A1AddIFTTTActivity's class name, which names where the chosen
 * command is delivered.
 */
package cn.com.fennetec.smartplus.activity.a1;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.mvp.presenter.DevLinkPresenter;
import cn.com.fennetec.smartplus.mvp.view.DevLinkQueryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the device that an A1 rule controls: the family's linkable devices are listed, and the
 * chosen one opens its command screen, which hands the command back to A1AddIFTTTActivity
 * (through its onNewIntent).
 */
public class A1SelectDeviceAvtivity extends TitleActivity {

    private final List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();
    private final List<String> mNameList = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;
    private DevLinkPresenter mDevLinkPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setTitle(R.string.str_a1_select_device);
        setBackWhiteVisible();
        mDevLinkPresenter = new DevLinkPresenter();

        ListView listView = (ListView) findViewById(R.id.listview);
        // The adapter wraps mNameList itself, so refilling that list and calling
        // notifyDataSetChanged updates the rows.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNameList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is a valid index into mModuleList because both lists are refilled
                // together.
                mDevLinkPresenter.toLinkDevParamSelectActivity(A1SelectDeviceAvtivity.this,
                        mModuleList.get(position), A1AddIFTTTActivity.class.getName());
            }
        });

        // Without a current family nothing is queried and the list stays empty.
        if (HomePageActivity.mBlFamilyInfo != null) {
            mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(List<BLModuleInfo> devList) {
                    // Both lists are cleared before refilling, so a repeated reply replaces the
                    // rows instead of appending duplicates.
                    mModuleList.clear();
                    mModuleList.addAll(devList);
                    mNameList.clear();
                    for (BLModuleInfo moduleInfo : devList) {
                        mNameList.add(moduleInfo.getName());
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }, getHelper(), HomePageActivity.mBlFamilyInfo.getFamilyId());
        }
    }
}
