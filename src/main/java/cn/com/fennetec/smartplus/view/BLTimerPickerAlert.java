/*
 * Time dialogs made of NumberPicker wheels side by side in one centred row, with text labels
 * between them. The package-level helpers createRow, addPicker, addLabel and show are also used by
 * the duration and wheel dialogs. A caller builds a row, adds pickers and labels in display order,
 * then passes the row to show, whose OK listener reads the pickers. Cancel just closes the dialog
 * without a callback.
 */
package cn.com.fennetec.smartplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * 时间选择框（时:分[:秒]），以及时间段选择框（时:分 - 时:分）
 */
public class BLTimerPickerAlert {

    public interface OnSelectListener {
        void onSure(int hour, int min, int sec);
    }

    public interface OnDynamicAlertClick {
        /**
         * @param time {开始时, 开始分, 结束时, 结束分}
         */
        void onClick(int[] time);
    }

    /**
     * @param showSec 是否显示秒
     */
    public static AlertDialog showAlert(Context context, int hour, int min, int sec, boolean showSec,
                                        final OnSelectListener listener) {
        LinearLayout layout = createRow(context);
        final NumberPicker hourPicker = addPicker(layout, 0, 23, hour);
        addLabel(layout, ":");
        final NumberPicker minPicker = addPicker(layout, 0, 59, min);
        // When seconds are hidden, no picker is made and OK reports sec as 0.
        final NumberPicker secPicker;
        if (showSec) {
            addLabel(layout, ":");
            secPicker = addPicker(layout, 0, 59, sec);
        } else {
            secPicker = null;
        }
        return show(context, layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onSure(hourPicker.getValue(), minPicker.getValue(),
                            secPicker == null ? 0 : secPicker.getValue());
                }
            }
        });
    }

    public static AlertDialog showHourSpanAlert(Context context, int startHour, int startMin, int endHour, int endMin,
                                                final OnDynamicAlertClick listener) {
        LinearLayout layout = createRow(context);
        final NumberPicker startHourPicker = addPicker(layout, 0, 23, startHour);
        addLabel(layout, ":");
        final NumberPicker startMinPicker = addPicker(layout, 0, 59, startMin);
        addLabel(layout, " - ");
        final NumberPicker endHourPicker = addPicker(layout, 0, 23, endHour);
        addLabel(layout, ":");
        final NumberPicker endMinPicker = addPicker(layout, 0, 59, endMin);
        // Start and end are read independently. The array is {start hour, start minute, end hour,
        // end minute}, in that order.
        return show(context, layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(new int[]{startHourPicker.getValue(), startMinPicker.getValue(),
                            endHourPicker.getValue(), endMinPicker.getValue()});
                }
            }
        });
    }

    static LinearLayout createRow(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    /**
     * 加入一个取值范围为[min, max]的选择器，value超出范围时取最近的边界值
     */
    static NumberPicker addPicker(LinearLayout layout, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(layout.getContext());
        // Stops the picker's inner text field from taking focus, so values change only by
        // scrolling and no soft keyboard opens.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range is set before the value, so the value lands inside it.
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Clamped here rather than left to NumberPicker: with range 0..23, value 30 gives 23 and
        // -5 gives 0.
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads to two digits, so 5 shows as "05" while getValue still returns 5.
                return String.format("%02d", value);
            }
        });
        layout.addView(picker);
        return picker;
    }

    static void addLabel(LinearLayout layout, String text) {
        TextView label = new TextView(layout.getContext());
        label.setText(text);
        layout.addView(label);
    }

    /**
     * The dialog is shown before it is returned, so callers can dismiss it later. The helpers' OK
     * listeners read only their own pickers.
     */
    static AlertDialog show(Context context, LinearLayout layout, DialogInterface.OnClickListener sureListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, sureListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
