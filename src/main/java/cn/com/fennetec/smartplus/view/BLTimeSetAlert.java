/*
 * Duration pickers built from BLTimerPickerAlert's shared row, picker, label and OK/Cancel
 * helpers. One form picks minutes and seconds. The other pairs a forever check box with a minute
 * picker that is disabled while the box is ticked. The listener is called only when OK is pressed,
 * with the values read from the pickers at that moment.
 */
package cn.com.fennetec.smartplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 时长选择框：分:秒，或带“永久”选项的分钟选择
 */
public class BLTimeSetAlert {

    public interface OnSelectListener {
        /**
         * @param isForversIncrease 是否选择了“永久”
         */
        void onSure(boolean isForversIncrease, int min, int sec);
    }

    /**
     * 分（0~maxMin）秒（0~59）选择
     */
    public static AlertDialog showAlert(Context context, int maxMin, int min, int sec, final OnSelectListener listener) {
        // Minutes range over 0..maxMin and seconds over 0..59. addPicker clamps initial values
        // outside the range, so sec 75 shows 59.
        LinearLayout layout = BLTimerPickerAlert.createRow(context);
        final NumberPicker minPicker = BLTimerPickerAlert.addPicker(layout, 0, maxMin, min);
        BLTimerPickerAlert.addLabel(layout, ":");
        final NumberPicker secPicker = BLTimerPickerAlert.addPicker(layout, 0, 59, sec);
        return BLTimerPickerAlert.show(context, layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The first argument is always false here because this form has no forever
                    // option.
                    listener.onSure(false, minPicker.getValue(), secPicker.getValue());
                }
            }
        });
    }

    /**
     * “永久”勾选项加分钟（1~maxMin）选择，index为分钟的序号（分钟数 - 1）
     */
    public static AlertDialog showAlert(Context context, int foreverStrId, int maxMin, boolean isForever, int index,
                                        final OnSelectListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final CheckBox foreverBox = new CheckBox(context);
        foreverBox.setText(foreverStrId);
        foreverBox.setChecked(isForever);
        layout.addView(foreverBox);

        LinearLayout row = BLTimerPickerAlert.createRow(context);
        // The picker holds minute counts, not indexes: index 4 shows 5, and OK reports 5 as min.
        // The range starts at 1, so index -1 or lower shows 1.
        final NumberPicker minPicker = BLTimerPickerAlert.addPicker(row, 1, maxMin, index + 1);
        minPicker.setEnabled(!isForever);
        layout.addView(row);
        foreverBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The picker is only disabled, not cleared, so its value is kept and still
                // reported when forever is ticked.
                minPicker.setEnabled(!isChecked);
            }
        });
        return BLTimerPickerAlert.show(context, layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Seconds are always 0 in this form.
                    listener.onSure(foreverBox.isChecked(), minPicker.getValue(), 0);
                }
            }
        });
    }
}
