/*
 * Date picker showing only month and day, with narrower spinners. Construction blocks focus on the
 * child views and hides any spinner whose range is wider than 60 values. A one-shot pre-draw
 * listener then resizes every NumberPicker found under the first child. showYear and initLp both
 * walk the view tree the platform DatePicker builds for itself, so they depend on that nesting of
 * ViewGroups.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class BLDatePicker extends DatePicker {

    public BLDatePicker(Context context) {
        super(context);
        init();
    }

    public BLDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BLDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Children cannot take focus, so the spinners' text fields are not focused for typing.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        showYear(false);
        // Resizing waits for the first pre-draw because the pickers must be attached before their
        // layout params are replaced.
        getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        ViewTreeObserver obs = getViewTreeObserver();
                        // Removing the listener first makes it run once; returning false cancels
                        // this draw pass so the next one uses the new sizes.
                        obs.removeOnPreDrawListener(this);
                        initLp((ViewGroup) getChildAt(0));
                        return false;
                    }
                }
        );
    }

    // Shows or hides the year picker (the one with a range wider than 60 values)
    public void showYear(boolean showYear) {
        // Expects the first child's first child to be a ViewGroup holding the pickers; a month
        // picker (range 11) or day picker (up to 30) stays, while a year range like 1900 to 2100
        // (200) is toggled.
        for (int i = 0; i < ((ViewGroup)(((ViewGroup)getChildAt(0)).getChildAt(0))).getChildCount(); i++) {
            View cView = ((ViewGroup)(((ViewGroup)getChildAt(0)).getChildAt(0))).getChildAt(i);
            if (cView instanceof NumberPicker) {
                NumberPicker c = (NumberPicker) cView;
                if (c.getMaxValue() - c.getMinValue() > 60) {
                    c.setVisibility(showYear ? VISIBLE : GONE);
                }
            }
        }
    }

    private void initLp(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // Recurses into nested LinearLayouts, so pickers at any depth under them are resized;
            // other child types are left alone.
            for (int i = 0; i < vg.getChildCount(); i++) {
                View cView = vg.getChildAt(i);
                if (cView instanceof NumberPicker) {
                    // Each picker gets a fixed 33dp width, wrap-content height, no left margin and
                    // a 5dp right margin.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dip2px(33), LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = 0;
                    lp.rightMargin = dip2px(5);
                    cView.setLayoutParams(lp);
                } else if (cView instanceof LinearLayout) {
                    initLp(cView);
                }
            }
        }
    }

    private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 33dp at density 1.5 gives 49.5
        // + 0.5 = 50px, and at 2.0 gives 66.5, truncated to 66px.
        return (int) (dpValue * scale + 0.5f);
    }
}
