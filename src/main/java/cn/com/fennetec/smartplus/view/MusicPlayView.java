/*
 * Draws an animated meter of four bars that rise and fall between set fractions while a timer
 * runs. startPlayView starts a Timer that sends a message to mHandler every 100 ms. The handler
 * calls refreshView, which invalidates the view on the handler's thread, and onDraw then steps
 * each bar and draws it. stopPlayView cancels the timer, and a later start creates a new one.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayView extends View {
    private Rect mRect;
    private Paint mPaint;
    /**
     * Width of one of seven columns; the bars go in columns 0, 2, 4 and 6.
     */
    private int mItemWith;
    /**
     * Counts refreshes. Its parity lets the first bar step only on every other draw.
     */
    private int mRandom;
    private Timer mTimer;
    /**
     * Bar heights as fractions of the view's width; each bar moves 0.1 per step between its MIN
     * and MAX.
     */
    private float MIN_ITEM_1 = 0.3f;
    private float MIN_ITEM_2 = 0.3f;
    private float MIN_ITEM_3 = 0.2f;
    private float MIN_ITEM_4 = 0.2f;
    private float MAX_ITEM_1 = 0.5f;
    private float MAX_ITEM_2 = 0.9f;
    private float MAX_ITEM_3 = 0.7f;
    private float MAX_ITEM_4 = 0.7f;
    private float item1 = MIN_ITEM_1;
    private float item2 = MIN_ITEM_2;
    private float item3 = MIN_ITEM_3;
    /**
     * The fourth bar starts at its maximum, so its first step turns it downward.
     */
    private float item4 = MAX_ITEM_4;
    private boolean addItem1 = true;
    private boolean addItem2 = true;
    private boolean addItem3 = true;
    private boolean addItem4 = true;

    public MusicPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MusicPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MusicPlayView(Context context) {
        super(context);
        init();
    }

    /**
     * Does nothing while a timer is already running. The Timer thread only posts to mHandler; the
     * view itself is touched on the handler's thread.
     */
    public void startPlayView() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(0);
                }
            }, 0, 100);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so it is dropped and startPlayView builds a new
     * one.
     */
    public void stopPlayView() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void refreshView() {
        invalidate();
        // Integer.MAX_VALUE is odd, so wrapping to 0 avoids overflow and keeps the parity
        // alternating.
        if (mRandom < Integer.MAX_VALUE) {
            mRandom += 1;
        } else {
            mRandom = 0;
        }
    }

    private void init() {
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setColor(0xffec0540);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mItemWith = getWidth() / 7;

        if (getVisibility() == VISIBLE) {

            for (int i = 0; i < 7; i++) {
                if (i % 2 == 0) {
                    if (i == 0) {
                        // Steps only on even counts, so this bar moves at half the rate of the
                        // others.
                        if (mRandom % 2 == 0) {
                            if (item1 >= MAX_ITEM_1 && addItem1) {
                                addItem1 = false;
                            } else if (item1 <= MIN_ITEM_1 && !addItem1) {
                                addItem1 = true;
                            }
                            if (addItem1) {
                                item1 += 0.1f;
                            } else {
                                item1 -= 0.1f;
                            }
                        }

                        // Each bar is anchored at the bottom edge, and its height is the fraction
                        // times the view's width, not its height.
                        mRect.set(mItemWith * i,
                                getHeight() - (int) (getWidth() * item1),
                                mItemWith * i + mItemWith, getHeight());
                    } else if (i == 2) {
                        // Bounce: the direction flips once the value reaches its limit, and the
                        // same draw then steps 0.1 the other way. Example for this bar: 0.3, 0.4
                        // and so on up to near 0.9, then back down. Float rounding can carry a run
                        // slightly past a limit.
                        if (item2 >= MAX_ITEM_2 && addItem2) {
                            addItem2 = false;
                        } else if (item2 <= MIN_ITEM_2 && !addItem2) {
                            addItem2 = true;
                        }
                        if (addItem2) {
                            item2 += 0.1f;
                        } else {
                            item2 -= 0.1f;
                        }

                        mRect.set(mItemWith * i,
                                getHeight() - (int) (getWidth() * item2),
                                mItemWith * i + mItemWith, getHeight());
                    } else if (i == 4) {
                        if (item3 >= MAX_ITEM_3 && addItem3) {
                            addItem3 = false;
                        } else if (item3 <= MIN_ITEM_3 && !addItem3) {
                            addItem3 = true;
                        }
                        if (addItem3) {
                            item3 += 0.1f;
                        } else {
                            item3 -= 0.1f;
                        }

                        mRect.set(mItemWith * i,
                                getHeight() - (int) (getWidth() * item3),
                                mItemWith * i + mItemWith, getHeight());
                    } else if (i == 6) {
                        if (item4 >= MAX_ITEM_4 && addItem4) {
                            addItem4 = false;
                        } else if (item4 <= MIN_ITEM_4 && !addItem4) {
                            addItem4 = true;
                        }
                        if (addItem4) {
                            item4 += 0.1f;
                        } else {
                            item4 -= 0.1f;
                        }

                        mRect.set(mItemWith * i,
                                getHeight() - (int) (getWidth() * item4),
                                mItemWith * i + mItemWith, getHeight());
                    }
                    // Only even columns reach here, so the odd columns stay empty as gaps.
                    canvas.drawRect(mRect, mPaint);
                }

            }
        }
    }

    /**
     * Created on the constructing thread, so refreshView and invalidate run there rather than on
     * the Timer thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshView();
        }
    };
}
