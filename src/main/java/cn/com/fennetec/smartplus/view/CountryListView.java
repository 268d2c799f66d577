/*
 * Feeds {name, code} string arrays into GroupListView. init turns the map into parallel lists of
 * one-letter titles and entry groups and passes them to setGroups. The two overrides tell the base
 * class which text to match on and which to show.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Grouped picker of {name, code} entries (countries, provinces, cities) keyed by their index
 * letter, with the letter index bar and name/pinyin search of GroupListView.
 */
public class CountryListView extends GroupListView {

    private boolean mShowCode;

    public CountryListView(Context context) {
        super(context);
    }

    public CountryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param showCode whether a row also shows the entry's code (index 1) after its name
     * @param data     entries per index letter, in display order (use a LinkedHashMap)
     */
    public void init(Context context, boolean showCode, HashMap<Character, ArrayList<String[]>> data) {
        mShowCode = showCode;
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<ArrayList<String[]>> groups = new ArrayList<ArrayList<String[]>>();
        // Group order follows the map's iteration order. CountryUtils returns a LinkedHashMap
        // already in A-Z order with '#' last.
        for (Map.Entry<Character, ArrayList<String[]>> entry : data.entrySet()) {
            titles.add(String.valueOf(entry.getKey()));
            groups.add(entry.getValue());
        }
        setGroups(titles, groups);
    }

    public String[] getCountry(int group, int position) {
        return (String[]) getGroupItem(group, position);
    }

    @Override
    protected String getItemName(Object item) {
        return ((String[]) item)[0];
    }

    @Override
    protected String getItemText(Object item) {
        String[] entry = (String[]) item;
        // Example with showCode: {"China", "86"} shows as "China  +86". Without showCode, or with
        // no code element, only the name shows.
        return mShowCode && entry.length > 1 ? entry[0] + "  +" + entry[1] : entry[0];
    }
}
