/*
 * Shows a list AlertDialog. Tapping an item dismisses the dialog and then reports the tapped
 * index. The optional cancel button calls cancel(), so it takes the same path to cancelListener as
 * the back key and a touch outside.
 */
package cn.com.fennetec.smartplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * 列表选择框：点击某项后关闭并回调该项序号
 */
public class BLListAlert {

    public interface OnItemClickLister {
        void onClick(int whichButton);
    }

    public static AlertDialog showAlert(Context context, String title, String[] items, OnItemClickLister listener) {
        // This overload has no cancel button and no cancel listener.
        return showAlert(context, title, items, null, listener, null);
    }

    /**
     * cancelText为空时不显示取消按钮；取消（按钮或返回键）时回调cancelListener
     */
    public static AlertDialog showAlert(Context context, String title, String[] items, String cancelText,
                                        final OnItemClickLister listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title shows no title.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the listener runs, so the listener finds it
                // already closed.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(which);
                }
            }
        });
        if (!TextUtils.isEmpty(cancelText)) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() is used instead of dismiss() so the OnCancelListener fires for this
                    // button too.
                    dialog.cancel();
                }
            });
        }
        // A null cancelListener is allowed and simply reports nothing.
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
