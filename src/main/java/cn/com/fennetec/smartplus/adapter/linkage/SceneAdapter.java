/*
 * Shows scenes in multiple-choice rows and ticks those whose module id is in the selected list.
 * The list is replaced through notifyDataSetChanged(List), which also redraws.
 */
package cn.com.fennetec.smartplus.adapter.linkage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import cn.com.fennetec.smartplus.db.data.BLModuleInfo;

/**
 * 联动可执行的场景列表：显示场景名称，已选场景（模块id在选中列表中）为勾选状态
 */
public class SceneAdapter extends ArrayAdapter<BLModuleInfo> {

    /**
     * Never null: it starts empty, and a null argument is replaced by an empty list.
     */
    private List<String> mSelectModuleIds = new ArrayList<String>();

    public SceneAdapter(Context context, List<BLModuleInfo> sceneList) {
        super(context, android.R.layout.simple_list_item_multiple_choice, sceneList);
    }

    /**
     * 更新选中的场景模块id并刷新列表
     */
    public void notifyDataSetChanged(List<String> selectModuleIds) {
        // The given list is stored as is, so later changes by the caller show on the next redraw.
        mSelectModuleIds = selectModuleIds == null ? new ArrayList<String>() : selectModuleIds;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        BLModuleInfo moduleInfo = getItem(position);
        view.setText(moduleInfo.getName());
        // Matching uses equals on the module ids.
        view.setChecked(mSelectModuleIds.contains(moduleInfo.getModuleId()));
        return view;
    }
}
