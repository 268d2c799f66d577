/*
 * Feeds GroupListView a brand map as two parallel lists and casts its items back to
 * BLStbBrandInfo.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.com.fennetec.smartplus.db.data.BLStbBrandInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Picker of set-top box operators grouped under titles (popular, A-Z, #), searchable by name and pinyin.
 */
public class StbBrandListView extends StbBrandGroupListView {

    public StbBrandListView(Context context) {
        super(context);
    }

    public StbBrandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param data brands per group title, in display order (use a LinkedHashMap)
     */
    public void init(Context context, Map<String, ArrayList<BLStbBrandInfo>> data) {
        // keySet and values iterate in the same order, so title i and list i stay paired; the
        // map's own order becomes the display order.
        setGroups(new ArrayList<String>(data.keySet()), new ArrayList<List<BLStbBrandInfo>>(data.values()));
    }

    public BLStbBrandInfo getCountry(int group, int position) {
        return (BLStbBrandInfo) getGroupItem(group, position);
    }

    @Override
    protected String getItemName(Object item) {
        // Every item must be a BLStbBrandInfo; any other type fails the cast with a
        // ClassCastException, here and in getCountry.
        return ((BLStbBrandInfo) item).getName();
    }
}
