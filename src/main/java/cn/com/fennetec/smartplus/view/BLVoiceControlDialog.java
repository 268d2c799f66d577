/*
 * A title-less dialog whose only content is one large centred text view. createDialog builds it
 * and sets the text without showing it. The caller shows it and can call setMessage later to
 * update the text while it is open.
 */
package cn.com.fennetec.smartplus.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

/**
 * 音量调节时显示当前调节值（如 "+3"、"-5"）的对话框
 */
public class BLVoiceControlDialog extends Dialog {

    private TextView mMessageView;

    private BLVoiceControlDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts 24 dp to pixels for the current screen, for example 48 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics());
        mMessageView = new TextView(context);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        mMessageView.setPadding(padding, padding, padding, padding);
        setContentView(mMessageView);
    }

    public static BLVoiceControlDialog createDialog(Context context, String msg) {
        BLVoiceControlDialog dialog = new BLVoiceControlDialog(context);
        dialog.setMessage(msg);
        return dialog;
    }

    public void setMessage(String msg) {
        mMessageView.setText(msg);
    }
}
