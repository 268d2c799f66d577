/*
 * Builds the rows by hand inside a ScrollView, so a long list scrolls. Each row is a name that
 * takes the spare width and a RadioButton at the right. The buttons belong to no RadioGroup, so
 * the only selection state is currentIndex: the checked row is fixed when the dialog is built, and
 * every click puts it back, leaving any real change to the caller's onSelect. The dialog is
 * created before the rows so their click handlers can capture it and hand it to the listener.
 */
package cn.com.fennetec.smartplus.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 列表框：每行左边为名称，右边为单选按钮（currentIndex行选中）。
 * 点击名称关闭并回调onClick；点击单选按钮回调onSelect，由调用方决定何时关闭。
 */
public class BLListChooseAlert {

    public interface OnItemClickLister {
        void onClick(Dialog dlg, int whichButton);

        void onSelect(Dialog dlg, int whichButton);
    }

    public static Dialog showAlert(Context context, String[] items, final int currentIndex, final OnItemClickLister listener) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(listLayout);

        // Created before the loop so each row's handlers can refer to it, and shown only after
        // every row is added.
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(scrollView).create();

        for (int i = 0; i < items.length; i++) {
            // A final copy of the loop index for the anonymous listeners, one per row.
            final int index = i;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, 0, padding, 0);

            TextView nameView = new TextView(context);
            nameView.setText(items[i]);
            nameView.setPadding(0, padding, 0, padding);
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, index);
                    }
                }
            });
            // Width 0 with weight 1 lets the name fill the row and keeps the radio button against
            // the right edge.
            row.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            final RadioButton radioButton = new RadioButton(context);
            // A currentIndex outside the items, such as -1, leaves no row checked.
            radioButton.setChecked(i == currentIndex);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 选中状态保持不变，调用方确认后关闭对话框
                    radioButton.setChecked(index == currentIndex);
                    if (listener != null) {
                        // The dialog is passed on so the caller can dismiss it once it accepts the
                        // choice.
                        listener.onSelect(dialog, index);
                    }
                }
            });
            row.addView(radioButton);

            listLayout.addView(row);
        }
        dialog.show();
        return dialog;
    }
}
