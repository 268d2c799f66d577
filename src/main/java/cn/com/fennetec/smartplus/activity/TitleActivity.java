/*
 * Builds the screen frame in code. A root FrameLayout holds a body frame and, drawn over it, a
 * title bar padded down by the status bar height. The bar has a title between a left and a right
 * button, and both buttons stay hidden until a setter shows them. onCreate must run first, since
 * it creates these views and installs the root through the base setContentView. After that, the
 * overridden setContentView calls put the subclass's layout into the body, replacing whatever it
 * held. The right button also anchors an optional drop-down menu built from an adapter, and
 * showGuideView lays a one-time hint over the root once the target view has been measured.
 */
package cn.com.fennetec.smartplus.activity;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.view.FloatGuideView;

/**
 * Screen with a title bar: a centred title, a left (back) button and a right button or "more"
 * menu. The subclass's content view goes into the body below the bar; setBodyNoPadding lets the
 * body run under the bar.
 */
public class TitleActivity extends BaseActivity {

    /**
     * Bar height without the status bar. dip2px turns it into pixels, e.g. 45 dp at a density of 2
     * is 90 px.
     */
    private static final int TITLE_HEIGHT_DP = 45;

    private FrameLayout mRootLayout;
    private FrameLayout mBodyLayout;
    private RelativeLayout mTitleLayout;
    private TextView mTitleView;
    private Button mLeftButton;
    private Button mRightButton;

    private BaseAdapter mMoreAdapter;
    private PopupWindow mMorePopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleLayout();
        // Goes to the base class's setContentView, because this class's own override would put the
        // root inside mBodyLayout.
        super.setContentView(mRootLayout);
        // The status bar takes the bar's colour so the two read as one strip;
        // setTitleBackgroundColor keeps them in step.
        mSystemBarTintManager.setStatusBarTintColor(getResources().getColor(R.color.title_111722_color));
    }

    private int dip2px(float dp) {
        // applyDimension returns a float and the cast truncates it, so 45 dp at density 1.33 gives
        // 59 px, not 60.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void initTitleLayout() {
        int statusHeight = mSystemBarTintManager.getStatusBarHeight();
        int titleHeight = dip2px(TITLE_HEIGHT_DP);

        mRootLayout = new FrameLayout(this);

        mBodyLayout = new FrameLayout(this);
        mBodyLayout.setId(R.id.body); // screens without a layout of their own put fragments here
        // The body starts below the bar and the status bar; with a 90 px bar and a 48 px status
        // bar the padding is 138 px. setBodyNoPadding clears it.
        mBodyLayout.setPadding(0, titleHeight + statusHeight, 0, 0);
        mRootLayout.addView(mBodyLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTitleLayout = new RelativeLayout(this);
        mTitleLayout.setBackgroundColor(getResources().getColor(R.color.title_111722_color));
        mTitleLayout.setPadding(0, statusHeight, 0, 0);
        // Added after the body, so FrameLayout draws the bar on top of it. Its height covers the
        // status bar too, and its top padding keeps the buttons and title out of that strip.
        mRootLayout.addView(mTitleLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, titleHeight + statusHeight, Gravity.TOP));

        mTitleView = new TextView(this);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleView.setTextColor(getResources().getColor(R.color.bl_white));
        mTitleView.setSingleLine(true);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        // between the title buttons, below the status bar
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // These rules resolve the button ids set below, so the title is centred in the span
        // between the buttons, not on the bar. While a button is GONE, the title reaches that edge
        // of the bar.
        titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.title_left_button);
        titleParams.addRule(RelativeLayout.LEFT_OF, R.id.title_right_button);
        mTitleLayout.addView(mTitleView, titleParams);

        mLeftButton = createTitleButton();
        mLeftButton.setId(R.id.title_left_button);
        mLeftButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mTitleLayout.addView(mLeftButton, leftParams);

        mRightButton = createTitleButton();
        mRightButton.setId(R.id.title_right_button);
        mRightButton.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mTitleLayout.addView(mRightButton, rightParams);
    }

    private Button createTitleButton() {
        Button button = new Button(this);
        button.setBackgroundColor(0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(getResources().getColor(R.color.bl_white));
        button.setCompoundDrawablePadding(dip2px(4));
        button.setPadding(dip2px(12), 0, dip2px(12), 0);
        // Both minimums are cleared, the TextView one and the View one, so the button shrinks to
        // its text or icon plus the 12 dp side padding.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setAllCaps(false);
        // Hidden until one of the left or right setters shows it.
        button.setVisibility(View.GONE);
        return button;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Old body content is removed first, so each call replaces rather than stacks. This needs
        // onCreate to have run, since mBodyLayout is null before it.
        mBodyLayout.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mBodyLayout, true);
    }

    @Override
    public void setContentView(View view) {
        mBodyLayout.removeAllViews();
        mBodyLayout.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mBodyLayout.removeAllViews();
        mBodyLayout.addView(view, params);
    }

    // ---------------- title ----------------

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The check covers calls made before initTitleLayout has created the view; the base class
        // still stores the title either way.
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setTitle(int titleId, int color) {
        setTitle(getText(titleId), color);
    }

    public void setTitle(CharSequence title, int color) {
        setTitle(title);
        // The colour is applied after the text and stays for later setTitle calls, since those
        // change only the text.
        mTitleView.setTextColor(color);
    }

    public void setTitleBackgroundColor(int color) {
        mTitleLayout.setBackgroundColor(color);
        mSystemBarTintManager.setStatusBarTintColor(color);
    }

    public void setBodyNoPadding() {
        // Body content then starts at the top of the window, and the title bar, drawn later,
        // covers its first rows.
        mBodyLayout.setPadding(0, 0, 0, 0);
    }

    public void setBodyImageResource(int resId) {
        mBodyLayout.setBackgroundResource(resId);
    }

    // ---------------- left (back) button ----------------

    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            back();
        }
    };

    /**
     * Sets the left button: text (0 = none), text colour (0 = white) and left icon (0 = none).
     */
    private void setLeftButton(CharSequence text, int color, int drawableId, View.OnClickListener listener) {
        mLeftButton.setText(text);
        // A colour of 0 means white here, so fully transparent text cannot be chosen this way.
        mLeftButton.setTextColor(color != 0 ? color : getResources().getColor(R.color.bl_white));
        // A drawableId of 0 clears any icon left by an earlier call.
        mLeftButton.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        mLeftButton.setOnClickListener(listener);
        // Every variant shows the button; setBackVisibility is the way to hide it again.
        mLeftButton.setVisibility(View.VISIBLE);
    }

    private CharSequence text(int strId) {
        // 0 gives null, which clears the button text; setBackWhiteVisible, for example, shows only
        // the icon.
        return strId != 0 ? getText(strId) : null;
    }

    public void setBackWhiteVisible() {
        setLeftButton(null, 0, R.drawable.btn_back_white, mBackClickListener);
    }

    public void setBackWhitVisible(int strId) {
        setLeftButton(text(strId), 0, R.drawable.btn_back_white, mBackClickListener);
    }

    public void setBackVisible(int strId) {
        setLeftButton(text(strId), 0, 0, mBackClickListener);
    }

    public void setBackVisible(int strId, int color, int drawableId) {
        setLeftButton(text(strId), color, drawableId, mBackClickListener);
    }

    public void setBackVisibility(int visibility) {
        mLeftButton.setVisibility(visibility);
    }

    public void setLeftButtonOnClickListener(View.OnClickListener listener) {
        // Keeps the white back icon but swaps the click action, so the back handler no longer
        // runs.
        setLeftButton(null, 0, R.drawable.btn_back_white, listener);
    }

    public void setLeftButtonOnClickListener(int strId, int color, int drawableId, View.OnClickListener listener) {
        setLeftButton(text(strId), color, drawableId, listener);
    }

    // ---------------- right button ----------------

    public Button getmRightButton() {
        return mRightButton;
    }

    private void setRightButton(CharSequence text, int color, Drawable background, View.OnClickListener listener) {
        mRightButton.setText(text);
        // Unlike the left button, the colour is used as given, so 0 gives fully transparent text.
        mRightButton.setTextColor(color);
        if (background != null) {
            mRightButton.setBackgroundDrawable(background);
        } else {
            // A null background falls back to a transparent colour, so the bar shows through.
            mRightButton.setBackgroundColor(0);
        }
        // Clears any icon from an earlier icon-button call. The icon variant therefore sets its
        // icon only after this helper returns.
        mRightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mRightButton.setOnClickListener(listener);
        mRightButton.setVisibility(View.VISIBLE);
    }

    /**
     * A text button in the given colour.
     */
    public void setRightButtonOnClickListener(int strId, int color, View.OnClickListener listener) {
        setRightButton(getText(strId), color, null, listener);
    }

    public void setRightButtonOnClickListener(String text, int color, View.OnClickListener listener) {
        setRightButton(text, color, null, listener);
    }

    public void setRightButtonOnClickListener(String text, int color, Drawable background, View.OnClickListener listener) {
        setRightButton(text, color, background, listener);
    }

    /**
     * An icon button.
     */
    public void setRightButtonOnClickListener(int drawableId, View.OnClickListener listener) {
        setRightButton(null, getResources().getColor(R.color.bl_white), null, listener);
        mRightButton.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
    }

    public void setRightWhitTextBtnOnClickListener(String text, View.OnClickListener listener) {
        setRightButton(text, getResources().getColor(R.color.bl_white), null, listener);
    }

    public void setRightButtonText(int strId) {
        // Only the text changes; visibility, colour and listener stay as the last setter left
        // them.
        mRightButton.setText(strId);
    }

    public void setRightButtonGone() {
        mRightButton.setVisibility(View.GONE);
    }

    public void setRightVisibility(int visibility) {
        mRightButton.setVisibility(visibility);
    }

    // ---------------- "more" menu ----------------

    /**
     * Sets the rows of the menu that showMoreSelectWindow opens under the right button.
     */
    public void setMoreAdapter(BaseAdapter adapter) {
        mMoreAdapter = adapter;
    }

    public void showMoreSelectWindow() {
        // Without rows, nothing opens.
        if (mMoreAdapter == null) {
            return;
        }
        // The popup and its list are built once, on the first show; later shows reuse them and
        // refresh the rows.
        if (mMorePopupWindow == null) {
            ListView listView = new ListView(this);
            listView.setBackgroundColor(getResources().getColor(R.color.title_111722_color));
            listView.setAdapter(mMoreAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dismissed before the callback, so a subclass that opens another screen or
                    // dialog there does not leave the menu over it.
                    hideMoreSelectWindow();
                    onMoreItemClick(position, mMoreAdapter.getItem(position));
                }
            });
            // 180 dp wide and as tall as its rows; focusable, so key presses such as back go to
            // the popup.
            mMorePopupWindow = new PopupWindow(listView, dip2px(180), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // The transparent background, together with outside touch, lets a tap outside the menu
            // close it.
            mMorePopupWindow.setBackgroundDrawable(new ColorDrawable(0));
            mMorePopupWindow.setOutsideTouchable(true);
        } else {
            mMoreAdapter.notifyDataSetChanged();
        }
        // Anchored below the right button, with its left edge aligned to the button's left edge.
        mMorePopupWindow.showAsDropDown(mRightButton);
    }

    public void hideMoreSelectWindow() {
        // Does nothing when the menu was never built or is already closed, so onDestroy and the
        // row click can call it unconditionally.
        if (mMorePopupWindow != null && mMorePopupWindow.isShowing()) {
            mMorePopupWindow.dismiss();
        }
    }

    /**
     * Called when a row of the "more" menu is chosen; subclasses act on the position.
     */
    public void onMoreItemClick(int position, Object object) {
    }

    // ---------------- guide ----------------

    /**
     * Lays a guide over the screen that highlights the view with a hint, once per key.
     *
     * @param key      key of the guide; the guide is shown only while it is still enabled
     * @param view     the highlighted view
     * @param isTouch  whether a touch on the shadow is allowed
     * @param hander   position of the hint handle
     * @param hintStr  hint text
     * @param position hint text position
     */
    public void showGuideView(final String key, final View view,
                              final boolean isTouch, final int hander,
                              final String hintStr, final int position,
                              final FloatGuideView.OnFloatViewClickListener onFloatViewClickListener) {
        // Nothing is shown for a null view, or for a key whose guide the settings no longer
        // enable.
        if (view == null || !AppContents.getSettingInfo().commonGuide(key)) {
            return;
        }
        // Waits for the next draw so the view has been laid out and its position and size are
        // real, not zero.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removed first because pre-draw fires on every frame; this way the guide is added
                // only once.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                int[] location = new int[2];
                // Screen coordinates, which include the status bar offset, are passed to
                // FloatGuideView together with the view's size.
                view.getLocationOnScreen(location);
                final FloatGuideView floatGuideView = new FloatGuideView(TitleActivity.this);
                floatGuideView.setOnFloatViewClickListener(onFloatViewClickListener);
                // Added to the root, not the body, so the guide covers the title bar as well.
                mRootLayout.addView(floatGuideView);
                floatGuideView.setShadowTouched(isTouch);
                floatGuideView.setFloatLocation(location[0], location[1],
                        view.getWidth(), view.getHeight(), hander, hintStr, position);
                floatGuideView.setOnFloatViewGoneListener(new FloatGuideView.OnFloatViewGoneListener() {

                    @Override
                    public void onViewGone() {
                        mRootLayout.removeView(floatGuideView);
                        // The key is closed only here, when the guide reports that it has gone.
                        AppContents.getSettingInfo().commonGuideClose(key);
                    }
                });
                // Returning true lets this frame draw.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away, so the popup is not left attached to a destroyed
        // activity.
        hideMoreSelectWindow();
        super.onDestroy();
    }
}
