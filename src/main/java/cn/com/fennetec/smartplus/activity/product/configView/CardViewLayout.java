/*
 * Horizontal pager that lays out the cards held in its single child ViewGroup as equal-width
 * panels, with the edge of the next card showing, and snaps to one card at a time. Each measure
 * pass resizes and sets margins on the cards, refills viewList, and records in viewDiffXMap the
 * scroll x that brings each card to the place of the first card. scrollPosition smooth-scrolls to
 * that value, shrinks the old card to 90% height and restores the new one to full height, then
 * calls the listener. Fill mode instead hides every card except the current one, and touches on
 * the layout are handed to the current card.
 */
package cn.com.fennetec.smartplus.activity.product.configView;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

import cn.com.fennetec.smartplus.common.BLCommonUtils;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 左右滑动
 */
public class CardViewLayout extends HorizontalScrollView {

    /**
     * Receives card changes from scrollPosition when its caller asks for the callback, and a
     * teardown call when the layout is detached from the window.
     */
    public interface OnViewChangedListener {
        /**
         * 配置类改变回调
         */
        public void onChanged(View view, int position);

        /**
         * 销毁时回调
         */
        public void onDestroy();
    }


    /**
     * Index of the card treated as shown; scrollPosition only assigns it after a bounds check
     * against viewList.
     */
    private volatile int curPosition = 0;//当前position
    /**
     * Set while an execInitPosition timer is pending, so further calls before it fires schedule
     * nothing.
     */
    private volatile boolean isInInitPosition = false;
    /**
     * When true, cards get click listeners that scroll to the tapped card, set in both onMeasure
     * and onAttachedToWindow.
     */
    private volatile boolean canClickViewScroll = false;
    /**
     * Full display width in pixels, read once in the constructor; card width is derived from it,
     * not from this view's measured width.
     */
    private int windWidth = 0;
    /**
     * These hold pixels converted from dip by setInnerAndMarginLRDip and are only read during
     * measure.
     */
    private int innnerDist = 0;
    private int viewMarginLR = 0;

    //获取所有View
    private List<View> viewList = new ArrayList<View>();
    //记录偏移量
    private Map<View, Integer> viewDiffXMap = new HashMap<View, Integer>();

    /**
     * When true, onMeasure hides every card except curPosition instead of laying out the strip.
     */
    private volatile boolean isFillView;

    /**
     * Applied as background on each measure when greater than zero; it is only stored when
     * setViewFillParent changes the mode.
     */
    private volatile int fillViewBackResourceID;

    //滑动监听器
    private OnViewChangedListener onViewChangedListener;


    public CardViewLayout(Context context) {
        this(context, null, 0);
    }

    public CardViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardViewLayout(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        windWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
        // The defaults give a 20 dip gap and 8 dip margins.
        setInnerAndMarginLRDip(20, 8);
        isFillView = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isFillView) {//如果不填充父布局
            if (fillViewBackResourceID > 0) {
                this.setBackgroundResource(fillViewBackResourceID);
            }
            if (viewList != null) {
                viewList.clear();
                // The cards are the children of the first direct child, which is cast to
                // ViewGroup.
                ViewGroup wrapper = (ViewGroup) getChildAt(0);

                for (int i = 0; i < wrapper.getChildCount(); i++) {
                    // Resets visibility so cards hidden by fill mode come back when it is turned
                    // off.
                    wrapper.getChildAt(i).setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams lp = wrapper.getChildAt(i).getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        // The first card gets extra left room and the last card extra right room
                        // (2 x margin + gap), so the end cards rest at the same screen place as
                        // the middle ones.
                        if (i == 0) {
                            ((ViewGroup.MarginLayoutParams) lp).setMargins(viewMarginLR * 2 + innnerDist, 0, viewMarginLR, 0);
                        } else if (i == wrapper.getChildCount() - 1) {
                            ((ViewGroup.MarginLayoutParams) lp).setMargins(viewMarginLR, 0, viewMarginLR * 2 + innnerDist, 0);
                        } else {
                            ((ViewGroup.MarginLayoutParams) lp).setMargins(viewMarginLR, 0, viewMarginLR, 0);
                        }
                    }
                    // With a 360 px display, an 8 px margin and a 20 px gap, each card is 360 - 32
                    // - 40 = 288 px wide. The first card sits at x 36 and ends at 324, and the two
                    // margins carry the next card to 340, so its first 20 px show at the right
                    // edge.
                    lp.width = windWidth - viewMarginLR * 4 - innnerDist * 2;
                    wrapper.getChildAt(i).setLayoutParams(lp);
                    // Cards scale vertically around their left-middle point; every card is first
                    // shrunk to 90% height, and only the current one is restored further down.
                    ViewHelper.setPivotX(wrapper.getChildAt(i), 0f);
                    ViewHelper.setPivotY(wrapper.getChildAt(i), wrapper.getChildAt(i).getHeight() / 2);
                    ViewHelper.setScaleY(wrapper.getChildAt(i), 0.9f);
                    viewList.add(wrapper.getChildAt(i));
                }
                // The cards are only known from here on, so their click listeners are set here.
                if (canClickViewScroll) {
                    // Each measure sets new listeners, and setOnClickListener keeps only the
                    // latest one per card.
                    registerScaollListener();
                }
            }

            // Measured after the widths and margins are changed, so the children are sized from
            // the new layout params.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            if (viewDiffXMap != null) {
                viewDiffXMap.clear();
                if (viewList != null && viewList.size() > 0) {
                    MarginLayoutParams preMLP;
                    MarginLayoutParams curMLP;
                    int diff = 0;
                    // The first card needs no scroll.
                    viewDiffXMap.put(viewList.get(0), diff);
                    for (int i = 1; i < viewList.size(); i++) {
                        preMLP = (MarginLayoutParams) viewList.get(i - 1).getLayoutParams();
                        curMLP = (MarginLayoutParams) viewList.get(i).getLayoutParams();
                        // The offset is the card's left edge minus its own left margin, minus the
                        // previous card's right margin and the gap when a gap is set. With the
                        // numbers above, card 1 at left 340 gives 340 - 8 - 8 - 20 = 304, and
                        // scrolling by 304 puts it at x 36, where card 0 starts.
                        diff = (viewList.get(i).getLeft() - curMLP.leftMargin);
                        if (innnerDist > 0) {
                            diff = diff - preMLP.rightMargin - innnerDist;
                        }
                        viewDiffXMap.put(viewList.get(i), diff);
                    }
                }
            }
            // Restores the current card to full height after every card was shrunk above.
            if (curPosition >= 0 && viewList != null && curPosition < viewList.size()) {
                ViewHelper.setPivotX(viewList.get(curPosition), 0f);
                ViewHelper.setPivotY(viewList.get(curPosition), viewList.get(curPosition).getHeight() / 2);
                ViewHelper.setScaleY(viewList.get(curPosition), 1f);
            }
        } else {
            if (fillViewBackResourceID > 0) {
                this.setBackgroundResource(fillViewBackResourceID);
            }
            // Fill mode rescales the current card from the viewList collected in an earlier
            // non-fill measure; the other cards become INVISIBLE, so they keep their space in the
            // layout.
            ViewGroup wrapper = (ViewGroup) getChildAt(0);
            for (int i = 0; i < wrapper.getChildCount(); i++) {
                if (i != curPosition) {
                    wrapper.getChildAt(i).setVisibility(View.INVISIBLE);
                } else {
                    ViewHelper.setPivotX(viewList.get(curPosition), 0f);
                    ViewHelper.setPivotY(viewList.get(curPosition), viewList.get(curPosition).getHeight() / 2);
                    ViewHelper.setScaleY(viewList.get(curPosition), 1f);
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Gives the cards collected so far their click listeners again when the layout is
        // attached.
        if (canClickViewScroll) {
            registerScaollListener();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener's onDestroy runs before the framework detach.
        if (onViewChangedListener != null) {
            onViewChangedListener.onDestroy();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While a current card exists, every touch goes to that card's onTouchEvent in place of
        // this view's own drag handling. Otherwise the touch gets normal scrolling.
        if (curPosition < viewList.size() && curPosition > -1) {
            return viewList.get(curPosition).onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 注册点击监听器
     */
    private void registerScaollListener() {
        if (viewList != null) {
            for (View view : viewList) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is found by identity in viewList; tapping the current card
                        // does nothing, and tapping any other card scrolls to it and fires the
                        // listener.
                        int positon = viewList.indexOf(v);
                        if (positon != curPosition) {
                            scrollView(positon, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * 滑动到指定索引
     */
    private void scrollPosition(int position, boolean executeListener) {

        // Positions out of range are ignored without notice, which is how scrollView(boolean, ...)
        // stops at either end.
        if (viewList != null && -1 < position && position < viewList.size()) {

            // Shrinks the card being left before curPosition moves.
            if (curPosition >= 0 && viewList != null) {
                ViewHelper.setPivotX(viewList.get(curPosition), 0f);
                ViewHelper.setPivotY(viewList.get(curPosition), viewList.get(curPosition).getHeight() / 2);
                ViewHelper.setScaleY(viewList.get(curPosition), 0.9f);
            }
            curPosition = position;
            // The target x comes from viewDiffXMap, filled during measure; vertical scroll stays
            // 0.
            smoothScrollTo((viewDiffXMap.get(viewList.get(curPosition))), 0);
            if (curPosition >= 0 && viewList != null) {
                ViewHelper.setPivotX(viewList.get(curPosition), 0f);
                ViewHelper.setPivotY(viewList.get(curPosition), viewList.get(curPosition).getHeight() / 2);
                ViewHelper.setScaleY(viewList.get(curPosition), 1f);
            }
            // The callback runs after the scale change and receives the new card and its index.
            if (onViewChangedListener != null && executeListener) {
                onViewChangedListener.onChanged(viewList.get(curPosition),curPosition);
            }
        }
    }

    /**
     * 执行初始化位置{@link cn.com.fennetec.smartplus.activity.product.configView.CardViewLayout#scrollPosition}
     *
     * @param delay                  毫秒
     */
    public void execInitPosition(final Activity activity, final int position, final boolean executeListenerAtfirst, final int delay) {
        // A second call while a timer is pending is dropped, together with its position.
        if (!isInInitPosition) {
            isInInitPosition = true;
            // Delays under 250 ms are raised to 250, so a delay of 0 or 100 both wait 250 ms.
            final Timer timer = new Timer();

            // The Timer runs on its own thread, so the scroll is posted to the UI thread, and it
            // is skipped if the activity is finishing by then.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scrollView(position, executeListenerAtfirst);
                                isInInitPosition = false;
                            }
                        });
                    }
                }
            }, delay >= 250 ? delay : 250L);
        }
    }

    /**
     * 滑动到指定索引
     *
     * @param executeListener 是否执行监听回调
     */
    public void scrollView(int position, boolean executeListener) {
        scrollPosition(position, executeListener);
    }

    /**
     * 滑动到前一个和后一个
     */
    public void scrollView(boolean isNext, boolean executeListener) {
        // Steps one card from curPosition; at either end the index falls outside viewList and
        // nothing happens.
        scrollPosition(isNext ? curPosition + 1 : curPosition - 1, executeListener);
    }

    /**
     * 设置显示时填充父容器
     *
     * @param isFill true为填充，false为不填充
     */
    public void setViewFillParent(boolean isFill, int backResourceID) {
        // Only a real mode change stores the new background and asks for layout, so a repeat call
        // with the same mode ignores backResourceID.
        if (isFill != isFillView) {
            isFillView = isFill;
            fillViewBackResourceID = backResourceID;
            // The fill mode is applied while measuring, so a new layout pass is asked for.
            if (isFill) {
                requestLayout();
            } else {
                requestLayout();
            }
        }
    }

    /**
     * 解决滑动后EditText获取焦点所造成的页面自动滑动问题
     */
    public void fixAutoScolllEditTextPosition() {
        // Focus is kept on this layout ahead of its children, and each touch requests focus for
        // the layout, taking it from a child EditText. Returning false lets the touch be handled
        // as usual.
        this.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
    }

    /**
     * 是否设置点击页面滑动
     */
    public void setCanClickViewScroll(boolean canClickViewScroll) {
        // Takes effect at the next measure or attach.
        this.canClickViewScroll = canClickViewScroll;
    }

    /**
     * 设置配置类左右间距(单位dip)
     *
     * @param innnerDist 子ViewGroup面板间距(两边最外层各位innnerDist)
     * @param marginLR   子ViewGroup面板左右Margin值
     */
    public void setInnerAndMarginLRDip(int innnerDist, int marginLR) {
        // The values are converted to pixels now, but only onMeasure reads them, so the layout
        // changes on the next measure pass.
        this.innnerDist = BLCommonUtils.dip2px(getContext(), innnerDist);
        this.viewMarginLR = BLCommonUtils.dip2px(getContext(), marginLR);
    }

    /**
     * 获取当前索引
     */
    public int getCurPosition() {
        return curPosition;
    }

    public void setOnViewChangedListener(OnViewChangedListener listener) {
        this.onViewChangedListener = listener;
    }

}
