package cn.com.fennetec.smartplus.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 加载等待框：转圈进度条加一行提示文字（文字为空时不显示）
 */
public class BLProgressDialog extends Dialog {

    private TextView mMessageView;

    private BLProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));

        mMessageView = new TextView(context);
        mMessageView.setPadding(padding, 0, 0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER_VERTICAL;
        layout.addView(mMessageView, lp);

        setContentView(layout);
        setCanceledOnTouchOutside(false);
    }

    public static BLProgressDialog createDialog(Context context) {
        return createDialog(context, null);
    }

    public static BLProgressDialog createDialog(Context context, int msgId) {
        return createDialog(context, msgId == 0 ? null : context.getString(msgId));
    }

    public static BLProgressDialog createDialog(Context context, String msg) {
        BLProgressDialog dialog = new BLProgressDialog(context);
        dialog.setMessage(msg);
        return dialog;
    }

    public void setMessage(String msg) {
        mMessageView.setText(msg);
        mMessageView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    /** A short toast of the message beside the given icon, e.g. after a change was saved. */
    public void toastShow(String msg, int iconId) {
        LinearLayout layout = new LinearLayout(getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconId);
        layout.addView(icon);
        TextView text = new TextView(getContext());
        text.setText(msg);
        layout.addView(text);
        Toast toast = new Toast(getContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
