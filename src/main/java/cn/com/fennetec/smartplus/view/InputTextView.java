/*
 * Pairs an EditText with a clear button in a horizontal row and passes text, hint, colour, length
 * and watcher calls through to the field. refreshClearView sets the button's visibility from focus
 * and text length together whenever either changes. Tapping the button empties the field, which in
 * turn hides the button through the text watcher.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A one-line text field with a clear button on its right; the button shows while the field has
 * focus and text, and empties the field when tapped.
 */
public class InputTextView extends LinearLayout {

    private EditText mEditText;
    private ImageView mClearView;

    public InputTextView(Context context) {
        this(context, null);
    }

    public InputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        // Removes the EditText's own background drawable so only this layout's background shows.
        mEditText.setBackground(null);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Zero width with weight 1 gives the field all the width left after the 32 dp clear
        // button.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mClearView = new ImageView(context);
        mClearView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Hidden at first because the field starts empty.
        mClearView.setVisibility(View.GONE);
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        addView(mClearView, new LayoutParams(size, size));

        mClearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fires afterTextChanged, whose refreshClearView then hides the button.
                mEditText.setText(null);
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshClearView();
            }
        });
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both the watcher and the focus listener are needed because visibility depends on
                // focus and length together.
                refreshClearView();
            }
        });
    }

    private void refreshClearView() {
        // Example: a focused field holding "ab" shows the button; losing focus or clearing the
        // text hides it.
        mClearView.setVisibility(mEditText.hasFocus() && mEditText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public EditText getEditText() {
        return mEditText;
    }

    public String getTextString() {
        return mEditText.getText().toString();
    }

    /** Sets the text and puts the cursor at its end. */
    public void setText(CharSequence text) {
        mEditText.setText(text);
        // Selecting at the length places the cursor after the last character.
        mEditText.setSelection(mEditText.length());
    }

    public void setTextHint(int resId) {
        mEditText.setHint(resId);
    }

    public void setTextHint(CharSequence hint) {
        mEditText.setHint(hint);
    }

    public void setTextColor(int color) {
        mEditText.setTextColor(color);
    }

    /** Limits the text to maxLength characters; this replaces any filters set before. */
    public void setMaxLength(int maxLength) {
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void addTextChangedListener(TextWatcher watcher) {
        // Watchers added here run alongside the internal one that refreshes the clear button.
        mEditText.addTextChangedListener(watcher);
    }
}
