/*
 * Static helpers that build an AlertDialog, show it, and return it already showing so callers can
 * close it later. Every variant leaves out a title, message or button whose text is null, and the
 * resource-id overload turns id 0 into null through getText before delegating. A button click
 * calls the listener only when it is non-null, and AlertDialog closes itself after any button.
 * showEditDilog builds its own vertical layout of an optional message and a one-line EditText, and
 * reports the field's text from either button.
 */
package cn.com.fennetec.smartplus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 通用提示框
 */
public class BLAlert {

    /**
     * 提示框按钮点击回调
     */
    public interface DialogOnClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    /**
     * 输入框按钮点击回调，参数为输入的文字
     */
    public interface BLEditDialogOnClickListener {
        /**
         * Called from the positive button with the field's text exactly as typed, not trimmed.
         */
        void onClink(String value);

        /**
         * Called from the negative button, also with the text as typed, so a caller can keep a
         * draft.
         */
        void onClinkCacel(String value);
    }

    /**
     * Maps 0 to null so a caller can leave a part out; any other value must be a string resource,
     * or getString throws.
     */
    private static String getText(Context context, int resId) {
        return resId == 0 ? null : context.getString(resId);
    }

    /**
     * 资源id为0时不显示对应的标题/内容/按钮
     */
    public static AlertDialog showDilog(Context context, int titleId, int msgId, int positiveId, int negativeId,
                                        DialogOnClickListener listener) {
        return showDilog(context, getText(context, titleId), getText(context, msgId), getText(context, positiveId),
                getText(context, negativeId), listener);
    }

    /**
     * 文字为null时不显示对应的标题/内容/按钮
     */
    public static AlertDialog showDilog(Context context, String title, String msg, String positive, String negative,
                                        DialogOnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (msg != null) {
            builder.setMessage(msg);
        }
        setButtons(builder, positive, negative, listener);
        AlertDialog dialog = builder.create();
        // Shown before it is returned, so the caller gets a dialog that is already showing.
        dialog.show();
        return dialog;
    }

    /**
     * 以自定义View为内容的提示框
     */
    public static AlertDialog showCustomViewDilog(Context context, View view, String positive, String negative,
                                                  DialogOnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        setButtons(builder, positive, negative, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * 带输入框的提示框，text为输入框初始文字，hint为输入框提示文字
     */
    public static AlertDialog showEditDilog(Context context, String title, String msg, String text, String hint,
                                            String positive, String negative, final BLEditDialogOnClickListener listener) {
        // 16dp turned into pixels; at a density of 2.0 this is 32 px, with 16 px above the
        // content.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);
        if (msg != null) {
            TextView msgView = new TextView(context);
            msgView.setText(msg);
            layout.addView(msgView);
        }
        final EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // A null hint shows no hint.
        editText.setHint(hint);
        // isEmpty covers both null and "", and either case leaves the field blank.
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
            // Puts the cursor after the initial text, so typing continues it instead of starting
            // at the front.
            editText.setSelection(text.length());
        }
        layout.addView(editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(layout);
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // editText is captured as final, so the text is read at click time, not
                        // when the dialog is built.
                        listener.onClink(editText.getText().toString());
                    }
                }
            });
        }
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClinkCacel(editText.getText().toString());
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shared by showDilog and showCustomViewDilog. When both texts are null the dialog has no
     * buttons and closes only by the back key or by a touch outside it.
     */
    private static void setButtons(AlertDialog.Builder builder, String positive, String negative,
                                   final DialogOnClickListener listener) {
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveClick();
                    }
                }
            });
        }
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClick();
                    }
                }
            });
        }
    }
}
