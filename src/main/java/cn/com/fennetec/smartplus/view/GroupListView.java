/*
 * Turns titled groups into one flat ListView of title and item rows and filters them by search
 * text. setGroups keeps the full data plus a lowercase search key per item and then calls
 * onSearch. onSearch rebuilds the shown titles, the shown groups and the mRows table, which maps
 * each list row to a group and position. The inner adapter, click handling and index bar all read
 * that table. Groups with no matching item are dropped and the rest are renumbered, so group
 * numbers change with the search.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of titled groups (a title row followed by its items) with an index bar of the group
 * titles' first letters along the right edge; touching the bar jumps to that group. onSearch
 * keeps only the items whose name, pinyin or pinyin initials contain the text. Group and position
 * numbers given out (clicks, getGroupItem) refer to the groups currently shown; a title row
 * reports position -1.
 */
public class GroupListView extends ListView {

    public interface OnItemClickListener {
        void onItemClick(GroupListView parent, View view, int group, int position);
    }

    /**
     * Full data as given; mAllKeys holds one search key per item, at the same group and item
     * index.
     */
    private final ArrayList<String> mAllTitles = new ArrayList<String>();
    private final ArrayList<List<?>> mAllGroups = new ArrayList<List<?>>();
    private final ArrayList<List<String>> mAllKeys = new ArrayList<List<String>>();

    /**
     * The filtered data currently shown, rebuilt by every onSearch.
     */
    private final ArrayList<String> mTitles = new ArrayList<String>();
    private final ArrayList<List<Object>> mGroups = new ArrayList<List<Object>>();
    /** Rows as {group, position}; position -1 is the group's title row. */
    private final ArrayList<int[]> mRows = new ArrayList<int[]>();

    private final GroupAdapter mAdapter = new GroupAdapter();
    private OnItemClickListener mOnItemClickListener;

    private boolean mIndexBarVisible = true;
    private boolean mIndexTouching;
    private final Paint mIndexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public GroupListView(Context context) {
        this(context, null);
    }

    public GroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mIndexPaint.setColor(Color.GRAY);
        mIndexPaint.setTextAlign(Paint.Align.CENTER);
        mIndexPaint.setTextSize(11 * mDensity);
        setAdapter(mAdapter);
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                // ListView positions count header views first, so they are subtracted; the range
                // check drops clicks on headers and footers.
                row -= getHeaderViewsCount();
                if (row >= 0 && row < mRows.size()) {
                    onGroupItemClick(view, mRows.get(row)[0], mRows.get(row)[1]);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    protected void onGroupItemClick(View view, int group, int position) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, view, group, position);
        }
    }

    /**
     * Sets the groups in display order. Each item is searched by getItemName.
     */
    protected void setGroups(List<String> titles, List<? extends List<?>> groups) {
        mAllTitles.clear();
        mAllGroups.clear();
        mAllKeys.clear();
        SearchEngine searchEngine = new SearchEngine();
        // titles and groups are walked by the same index, so groups needs at least as many entries
        // as titles; extra groups are ignored.
        for (int i = 0; i < titles.size(); i++) {
            List<?> items = groups.get(i);
            ArrayList<String> keys = new ArrayList<String>();
            for (Object item : items) {
                String name = getItemName(item);
                SearchEngine.SearchIndex index = searchEngine.pinyin(name);
                // A key holds the lowercase name and, when pinyin exists, a newline, the lowercase
                // pinyin, another newline and the lowercase initials; the newlines keep a search
                // text without newlines from matching across two parts.
                StringBuilder key = new StringBuilder(name == null ? "" : name.toLowerCase());
                if (index.getPinyin() != null) {
                    key.append('\n').append(index.getPinyin().toLowerCase())
                            .append('\n').append(index.getInitials().toLowerCase());
                }
                keys.add(key.toString());
            }
            mAllTitles.add(titles.get(i));
            mAllGroups.add(items);
            mAllKeys.add(keys);
        }
        // Rebuilds the shown rows from the new data with no filter.
        onSearch(null);
    }

    /**
     * Shows only the items whose key contains text (expected in lower case); groups left empty
     * are hidden. A null or empty text shows everything.
     */
    public void onSearch(String text) {
        boolean all = text == null || text.length() == 0;
        mTitles.clear();
        mGroups.clear();
        mRows.clear();
        for (int i = 0; i < mAllTitles.size(); i++) {
            ArrayList<Object> shown = new ArrayList<Object>();
            List<?> items = mAllGroups.get(i);
            for (int j = 0; j < items.size(); j++) {
                // Keys are all lowercased, so the caller lowercases the text for a match that
                // ignores case.
                if (all || mAllKeys.get(i).get(j).contains(text)) {
                    shown.add(items.get(j));
                }
            }
            if (shown.isEmpty()) {
                continue;
            }
            // Example: searching groups A (2 matches), B (none) and C (1) skips B and gives rows
            // {0,-1},{0,0},{0,1},{1,-1},{1,0}, so C is reported as group 1.
            int group = mTitles.size();
            mTitles.add(mAllTitles.get(i));
            mGroups.add(shown);
            mRows.add(new int[]{group, -1});
            for (int j = 0; j < shown.size(); j++) {
                mRows.add(new int[]{group, j});
            }
        }
        mAdapter.notifyDataSetChanged();
        invalidate();
    }

    /**
     * group and position use the shown numbering passed to onItemClick; a title row's position of
     * -1 is not an item index here.
     */
    protected Object getGroupItem(int group, int position) {
        return mGroups.get(group).get(position);
    }

    /** Text of an item row. */
    protected String getItemText(Object item) {
        return getItemName(item);
    }

    /** Name an item is searched by. */
    protected String getItemName(Object item) {
        return String.valueOf(item);
    }

    /**
     * Shows or hides the letter index bar on the right edge.
     */
    public void setScrollBarVisibility(int visibility) {
        mIndexBarVisible = visibility == View.VISIBLE;
        invalidate();
    }

    private float indexBarWidth() {
        return 24 * mDensity;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mIndexBarVisible || mTitles.isEmpty()) {
            return;
        }
        // Each title gets an equal share of the full view height; adding a third of the text size
        // to the middle of the cell roughly centres the letter on its baseline.
        float cell = (float) getHeight() / mTitles.size();
        float x = getWidth() - indexBarWidth() / 2;
        for (int i = 0; i < mTitles.size(); i++) {
            String title = mTitles.get(i);
            String letter = title.length() > 0 ? title.substring(0, 1) : "";
            canvas.drawText(letter, x, cell * i + cell / 2 + mIndexPaint.getTextSize() / 3, mIndexPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mIndexBarVisible && !mTitles.isEmpty()) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Whether a gesture belongs to the index bar is fixed on ACTION_DOWN, so a drag
                // that leaves the bar keeps jumping between groups rather than scrolling the list.
                mIndexTouching = ev.getX() >= getWidth() - indexBarWidth();
            }
            if (mIndexTouching) {
                // Example: a height of 1000 with 4 groups and y at 620 gives 2480 / 1000 = group
                // 2; the clamp covers fingers dragged above or below the view.
                int group = (int) (ev.getY() * mTitles.size() / Math.max(1, getHeight()));
                group = Math.max(0, Math.min(mTitles.size() - 1, group));
                for (int row = 0; row < mRows.size(); row++) {
                    // A group's first row is its title row, since onSearch adds the title before
                    // the items.
                    if (mRows.get(row)[0] == group) {
                        setSelection(row + getHeaderViewsCount());
                        break;
                    }
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mIndexTouching = false;
                }
                // Consuming the event keeps the list from scrolling or clicking under the bar.
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private class GroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int row) {
            int[] r = mRows.get(row);
            return r[1] < 0 ? mTitles.get(r[0]) : mGroups.get(r[0]).get(r[1]);
        }

        @Override
        public long getItemId(int row) {
            return row;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the ListView recycle title views only for titles and item views
            // only for items; getView styles a TextView only when it creates one and relies on
            // this.
            return 2;
        }

        @Override
        public int getItemViewType(int row) {
            return mRows.get(row)[1] < 0 ? 0 : 1;
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            boolean title = getItemViewType(row) == 0;
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(getContext());
                int side = (int) (16 * mDensity);
                // The right padding equals the index bar width, so row text stays clear of the
                // letters.
                int right = (int) indexBarWidth();
                if (title) {
                    textView.setPadding(side, (int) (4 * mDensity), right, (int) (4 * mDensity));
                    textView.setBackgroundColor(0xFFEEEEEE);
                    textView.setTextColor(Color.GRAY);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                } else {
                    textView.setPadding(side, (int) (12 * mDensity), right, (int) (12 * mDensity));
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
            }
            textView.setText(title ? mTitles.get(mRows.get(row)[0]) : getItemText(getItem(row)));
            return textView;
        }
    }
}
