/*
 * Shows a date dialog around BLDatePicker, turning the 1-based months callers use into the
 * picker's months, which this code treats as 0-based. It subtracts one on the way in and adds one
 * back on the way out. The shorter overloads pass a null title, so no title is shown, and the
 * first one also hides the year. The listener is called only on OK; cancel closes the dialog
 * without a call.
 */
package cn.com.fennetec.smartplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

/**
 * 日期选择框，月份从1开始
 */
public class BLDatePickerAlert {

    public interface OnSelectListener {
        void onSure(int year, int mon, int day);
    }

    public static AlertDialog showAlert(Context context, int year, int mon, int day, OnSelectListener listener) {
        return showAlert(context, null, false, year, mon, day, listener);
    }

    public static AlertDialog showAlert(Context context, boolean showYear, int year, int mon, int day,
                                        OnSelectListener listener) {
        return showAlert(context, null, showYear, year, mon, day, listener);
    }

    public static AlertDialog showAlert(Context context, String title, boolean showYear, int year, int mon, int day,
                                        final OnSelectListener listener) {
        // 滚轮样式的日期选择
        final BLDatePicker datePicker = new BLDatePicker(
                new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        // Hides the calendar view, leaving only the wheels.
        datePicker.setCalendarViewShown(false);
        datePicker.showYear(showYear);
        // Example: mon 3 (March) is passed to the picker as 2.
        datePicker.updateDate(year, mon - 1, day);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus first commits a value still being typed into a wheel's
                        // text field, so the read below sees it.
                        datePicker.clearFocus();
                        if (listener != null) {
                            // Example: a picker month of 11 reaches the listener as 12, December.
                            listener.onSure(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
