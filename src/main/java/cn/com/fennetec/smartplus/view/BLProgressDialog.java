/*
 * A title-less dialog laid out in code, with a spinning ProgressBar and a message TextView side by
 * side. Instances come only from createDialog, which builds the dialog and sets the message but
 * does not show it, so the caller must call show(). toastShow later reuses the same dialog as a
 * short notice: it hides the spinner, puts the icon left of the text, and posts a dismiss 1500 ms
 * later on the main looper.
 */
package cn.com.fennetec.smartplus.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载等待框：转圈进度条加一行提示文字（文字为空时不显示）
 */
public class BLProgressDialog extends Dialog {

    private TextView mMessageView;

    private ProgressBar mProgressBar;

    /**
     * Private, so every instance goes through createDialog and has its message visibility set by
     * setMessage.
     */
    private BLProgressDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        mProgressBar = new ProgressBar(context);
        layout.addView(mProgressBar);

        mMessageView = new TextView(context);
        mMessageView.setPadding(padding, 0, 0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER_VERTICAL;
        layout.addView(mMessageView, lp);

        setContentView(layout);
        // A touch outside does not close it; the back key still cancels it, since cancelable is
        // left at its default.
        setCanceledOnTouchOutside(false);
    }

    public static BLProgressDialog createDialog(Context context) {
        return createDialog(context, null);
    }

    public static BLProgressDialog createDialog(Context context, int msgId) {
        // Id 0 means no message, so only the spinner is shown.
        return createDialog(context, msgId == 0 ? null : context.getString(msgId));
    }

    public static BLProgressDialog createDialog(Context context, String msg) {
        BLProgressDialog dialog = new BLProgressDialog(context);
        dialog.setMessage(msg);
        return dialog;
    }

    public void setMessage(String msg) {
        mMessageView.setText(msg);
        // Null or empty text hides the view, so the spinner stands alone without a blank gap.
        mMessageView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    /**
     * Turns the waiting box into a short message beside the given icon, e.g. after a change was saved; it closes
     * itself after a moment (callers act on its dismissal).
     */
    public void toastShow(String msg, int iconId) {
        mProgressBar.setVisibility(View.GONE);
        // iconId is a drawable resource placed left of the text; 0 shows no icon.
        mMessageView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        setMessage(msg);
        // Posting to the main looper makes the delayed dismiss run on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the dismiss when the dialog was already closed during the delay.
                if (isShowing()) {
                    dismiss();
                }
            }
        }, 1500);
    }
}
