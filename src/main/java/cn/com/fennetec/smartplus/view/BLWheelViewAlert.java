/*
 * A single-wheel choice dialog. createItemPicker maps the items to picker values 0..length-1, and
 * an optional unit label sits to the right of the wheel. OK passes the chosen index to the
 * listener through BLTimerPickerAlert's shared dialog helper.
 */
package cn.com.fennetec.smartplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 滚轮选择框：从items中选一项，确定后回调选中项序号
 */
public class BLWheelViewAlert {

    public static AlertDialog showAlert(Context context, String[] items, int current, BLListAlert.OnItemClickLister listener) {
        return showAlert(context, items, null, current, listener);
    }

    /**
     * @param unit 显示在滚轮右边的单位，可为null
     */
    public static AlertDialog showAlert(Context context, String[] items, String unit, int current,
                                        final BLListAlert.OnItemClickLister listener) {
        LinearLayout layout = BLTimerPickerAlert.createRow(context);
        final NumberPicker picker = createItemPicker(context, items, current);
        layout.addView(picker);
        if (unit != null) {
            BLTimerPickerAlert.addLabel(layout, unit);
        }
        return BLTimerPickerAlert.show(context, layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(picker.getValue());
                }
            }
        });
    }

    /**
     * 显示items的选择器，值为选中项序号；current超出范围时取最近的一项
     */
    static NumberPicker createItemPicker(Context context, String[] items, int current) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(0);
        // With an empty array both ends are 0 and no displayed values are set, because a displayed
        // array must cover every value in the range.
        picker.setMaxValue(Math.max(0, items.length - 1));
        picker.setDisplayedValues(items.length == 0 ? null : items);
        // No wrap-around, so scrolling past the last item does not return to the first.
        picker.setWrapSelectorWheel(false);
        // With no items, min(-1, current) is at most -1 and the outer max lifts it to 0. With 3
        // items, current 7 becomes 2.
        picker.setValue(Math.max(0, Math.min(items.length - 1, current)));
        return picker;
    }
}
