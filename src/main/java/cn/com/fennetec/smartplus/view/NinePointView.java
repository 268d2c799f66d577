/*
 * Shows a 3×3 grid of dot images and marks the dots named by a string of digits. initView builds
 * three horizontal rows inside this vertical layout. setNineValue first resets every dot to the
 * unselected drawable and then selects the listed ones, so each call replaces the previous
 * pattern.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.fennetec.smartplus.R;

public class NinePointView extends LinearLayout {

    /**
     * Dots in row-major order: mView1 is top-left, mView3 top-right and mView9 bottom-right.
     */
    private ImageView mView1, mView2, mView3, mView4, mView5, mView6, mView7, mView8, mView9;

    public NinePointView(Context context) {
        super(context);
        initView(context);
    }

    public NinePointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Shared by the three middle-column dots, putting 10 px on each side of them and so
        // spacing all three columns apart; margins are raw pixels.
        LayoutParams layoutParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Shared by the second and third rows to give a 10 px gap above each; the first row has no
        // top margin.
        LayoutParams line = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParms.leftMargin = 10;
        layoutParms.rightMargin = 10;
        line.topMargin = 10;
        // Stacks the three horizontal rows top to bottom.
        setOrientation(LinearLayout.VERTICAL);
        mView1 = new ImageView(context);
        mView2 = new ImageView(context);
        mView3 = new ImageView(context);
        mView4 = new ImageView(context);
        mView5 = new ImageView(context);
        mView6 = new ImageView(context);
        mView7 = new ImageView(context);
        mView8 = new ImageView(context);
        mView9 = new ImageView(context);
        mView2.setLayoutParams(layoutParms);
        mView5.setLayoutParams(layoutParms);
        mView8.setLayoutParams(layoutParms);
        mView1.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView2.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView3.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView4.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView5.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView6.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView7.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView8.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView9.setBackgroundResource(R.drawable.gs_point_small_unselected);

        LinearLayout line1 = new LinearLayout(context);
        LinearLayout line2 = new LinearLayout(context);
        LinearLayout line3 = new LinearLayout(context);
        line1.setOrientation(HORIZONTAL);
        line2.setOrientation(HORIZONTAL);
        line3.setOrientation(HORIZONTAL);
        line1.addView(mView1);
        line1.addView(mView2);
        line1.addView(mView3);
        line2.addView(mView4);
        line2.addView(mView5);
        line2.addView(mView6);
        line3.addView(mView7);
        line3.addView(mView8);
        line3.addView(mView9);

        line2.setLayoutParams(line);
        line3.setLayoutParams(line);
        addView(line1);
        addView(line2);
        addView(line3);
    }

    /**
     * Resets all nine dots to unselected and requests a redraw.
     */
    public void clearView() {
        mView1.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView2.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView3.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView4.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView5.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView6.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView7.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView8.setBackgroundResource(R.drawable.gs_point_small_unselected);
        mView9.setBackgroundResource(R.drawable.gs_point_small_unselected);
        invalidate();
    }

    /**
     * Reads each character as one digit and selects dot digit+1 in row-major order. Example: "048"
     * marks top-left, centre and bottom-right. Order and repeats change nothing, and an empty
     * string leaves the grid cleared. A 9 matches no case and is ignored. Any other non-digit
     * makes Integer.parseInt throw NumberFormatException, and dots set before it stay selected. A
     * null value throws after the grid is already cleared.
     */
    public void setNineValue(String value) {
        clearView();
        int mixNumber = 0;
        for (int i = 0; i < value.length(); i++) {
            char item = value.charAt(i);
            mixNumber = Integer.parseInt(String.valueOf(item));
            switch (mixNumber) {
                case 0:
                    mView1.setBackgroundResource(R.drawable.gs_point_small_selected);
                    break;
                case 1:
                    mView2.setBackgroundResource(R.drawable.gs_point_small_selected);
                    break;
                case 2:
                    mView3.setBackgroundResource(R.drawable.gs_point_small_selected);
                    break;
                case 3:
                    mView4.setBackgroundResource(R.drawable.gs_point_small_selected);
                    break;
                case 4:
                    mView5.setBackgroundResource(R.drawable.gs_point_small_selected);
                    break;
                case 5:
                    mView6.setBackgroundResource(R.drawable.gs_point_small_selected);
                    break;
                case 6:
                    mView7.setBackgroundResource(R.drawable.gs_point_small_selected);
                    break;
                case 7:
                    mView8.setBackgroundResource(R.drawable.gs_point_small_selected);
                    break;
                case 8:
                    mView9.setBackgroundResource(R.drawable.gs_point_small_selected);
                    break;
            }
        }
        invalidate();
    }
}
