/*
 * Shows families in single-choice rows and ticks the one whose id matches the selected family. A
 * family set through setSelection wins. Until then the adapter falls back on
 * HomePageActivity.mBlFamilyInfo, which is read again on every draw.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;

/**
 * 左侧菜单的家庭列表：显示家庭名称，当前家庭为选中状态
 * （未调用setSelection时以HomePageActivity当前家庭为准）
 */
public class MenuFamilyAdapter extends ArrayAdapter<BLFamilyInfo> {

    private BLFamilyInfo mSelectFamily;

    public MenuFamilyAdapter(Context context, List<BLFamilyInfo> familyList) {
        super(context, android.R.layout.simple_list_item_single_choice, familyList);
    }

    public void setSelection(BLFamilyInfo familyInfo) {
        mSelectFamily = familyInfo;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view comes from simple_list_item_single_choice, a CheckedTextView; its default
        // text is replaced by the family name.
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        BLFamilyInfo familyInfo = getItem(position);
        BLFamilyInfo selectFamily = mSelectFamily != null ? mSelectFamily : HomePageActivity.mBlFamilyInfo;
        view.setText(familyInfo.getName());
        // Families are matched by id, so a selected family with a null id ticks no row.
        view.setChecked(selectFamily != null && selectFamily.getFamilyId() != null
                && selectFamily.getFamilyId().equals(familyInfo.getFamilyId()));
        return view;
    }
}
