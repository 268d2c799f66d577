/*
 * A dialog with a caller-supplied content view above one full-width button, built through
 * StyleBuilder because the constructor is private. The builder creates the dialog at once and each
 * setter changes that instance directly, so setters may be called in any order before show. The
 * button stays hidden until setCacelButton gives it text and a listener. On a click, the dismiss
 * listener is asked first, the button listener runs next, and the dialog closes last if allowed.
 */
package cn.com.fennetec.smartplus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 自定义内容的对话框，内容下方一个按钮。
 * 用法：BLStyleDialog.Builder(context).setView(view).setCacelButton(...).show()
 */
public class BLStyleDialog extends Dialog {

    public interface OnBLDialogBtnListener {
        void onClick(Button btn);
    }

    /**
     * 按钮点击时询问是否关闭对话框（在OnBLDialogBtnListener之前调用）
     */
    public interface BLDialogDismissListener {
        boolean cancelBtnDismiss();
    }

    private LinearLayout mContentLayout;
    private Button mCancelButton;
    private OnBLDialogBtnListener mCancelListener;
    private BLDialogDismissListener mDismissListener;

    private BLStyleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContentLayout = new LinearLayout(context);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        mCancelButton = new Button(context);
        // Hidden by default, so a dialog built without setCacelButton shows only its content.
        mCancelButton.setVisibility(View.GONE);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no dismiss listener the dialog always closes on a click. The answer is
                // taken before the button listener runs, so that listener cannot change it.
                boolean dismiss = mDismissListener == null || mDismissListener.cancelBtnDismiss();
                if (mCancelListener != null) {
                    mCancelListener.onClick(mCancelButton);
                }
                if (dismiss) {
                    dismiss();
                }
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mContentLayout);
        layout.addView(mCancelButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        // The back key and outside touches do not close it, which leaves the button or a dismiss
        // call as the way out.
        setCancelable(false);
    }

    public static StyleBuilder Builder(Context context) {
        return new StyleBuilder(context);
    }

    public static class StyleBuilder {
        private BLStyleDialog mDialog;

        private StyleBuilder(Context context) {
            mDialog = new BLStyleDialog(context);
        }

        public StyleBuilder setView(View view) {
            // Replaces any earlier content, so calling setView twice keeps only the last view.
            mDialog.mContentLayout.removeAllViews();
            mDialog.mContentLayout.addView(view);
            return this;
        }

        public StyleBuilder setCacelButton(String text, OnBLDialogBtnListener listener) {
            mDialog.mCancelButton.setText(text);
            mDialog.mCancelButton.setVisibility(View.VISIBLE);
            mDialog.mCancelListener = listener;
            return this;
        }

        public StyleBuilder setBLDialogDismissListener(BLDialogDismissListener listener) {
            mDialog.mDismissListener = listener;
            return this;
        }

        public BLStyleDialog show() {
            mDialog.show();
            return mDialog;
        }
    }
}
