/*
 * Feeds a map of group titles to brand lists into the grouped list. init splits the map into a
 * list of titles and a list of brand lists, getCountry reads one entry back as a BLRmBrandInfo,
 * and getItemName supplies each item's name to the base list.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Picker of air conditioner, TV and set-top box brands or channels grouped under titles (popular, A-Z, #), searchable by name and pinyin.
 */
public class AcBrandListView extends AcBrandGroupListView {

    public AcBrandListView(Context context) {
        super(context);
    }

    public AcBrandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param data brands per group title, in display order (use a LinkedHashMap)
     */
    public void init(Context context, Map<String, ArrayList<BLRmBrandInfo>> data) {
        // keySet and values of the same map iterate in the same order, so each title stays paired
        // with its own list.
        setGroups(new ArrayList<String>(data.keySet()), new ArrayList<List<BLRmBrandInfo>>(data.values()));
    }

    public BLRmBrandInfo getCountry(int group, int position) {
        // The cast assumes every item was supplied through init as a BLRmBrandInfo.
        return (BLRmBrandInfo) getGroupItem(group, position);
    }

    @Override
    protected String getItemName(Object item) {
        return ((BLRmBrandInfo) item).getName();
    }
}
