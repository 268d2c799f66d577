/*
 * Builds two parallel arrays of 180 entries: values in milliseconds and their labels. The first
 * 120 entries are half-second steps from 0 to 59.5 s, and the last 60 are whole minutes from 1 to
 * 60 m. The wheel shows the labels, and OK reports the value at the same index. The dialog row and
 * the picker come from BLTimerPickerAlert.createRow and BLWheelViewAlert.createItemPicker.
 */
package cn.com.fennetec.smartplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 延时选择框（毫秒）：0 ~ 59.5秒每0.5秒一档，1 ~ 60分钟每分钟一档；
 * 显示方式与场景列表一致（不足一分钟显示“x.xs”，否则显示“xm”）
 */
public class BLSceneDelayWheelViewAlert {

    private static final int SECOND_STEP = 500;
    private static final int MINUTE = 60000;
    private static final int MAX_MINUTES = 60;

    public interface OnValueSelectListener {
        void onSelect(int delayTime);
    }

    public static AlertDialog showAlert(Context context, int delay, OnValueSelectListener listener) {
        return showAlert(context, null, delay, listener);
    }

    public static AlertDialog showAlert(Context context, String title, int delay, final OnValueSelectListener listener) {
        // 60000 / 500 gives 120 half-second entries.
        int secondCount = MINUTE / SECOND_STEP;
        // 120 second entries plus 60 minute entries gives 180 in all.
        final int[] values = new int[secondCount + MAX_MINUTES];
        String[] items = new String[values.length];
        int current = 0;
        for (int i = 0; i < values.length; i++) {
            if (i < secondCount) {
                values[i] = i * SECOND_STEP;
                // Example: i = 3 gives 1500 and the label "1.5s"; i = 0 gives "0.0s", because the
                // float division prints one decimal.
                items[i] = (values[i] / 1000f) + "s";
            } else {
                // Example: i = 120 gives 60000 and "1m"; i = 179 gives 3600000 and "60m".
                values[i] = (i - secondCount + 1) * MINUTE;
                items[i] = (values[i] / MINUTE) + "m";
            }
            // 选中不超过当前延时的最大一档
            if (values[i] <= delay) {
                // Example: delay 100000 (1 m 40 s) stops at i = 120, "1m". A negative delay leaves
                // index 0, and anything above 60 minutes selects the last entry.
                current = i;
            }
        }

        LinearLayout layout = BLTimerPickerAlert.createRow(context);
        final NumberPicker picker = BLWheelViewAlert.createItemPicker(context, items, current);
        layout.addView(picker);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The picker's current value is used directly as the index into
                            // values, matching the labels it was built from.
                            listener.onSelect(values[picker.getValue()]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
