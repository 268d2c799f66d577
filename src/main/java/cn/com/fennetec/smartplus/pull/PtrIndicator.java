/*
 * Holds the pull state for PtrFrameLayout in pixels: the current pull distance, the measured
 * header height, the last finger Y and whether a finger is down. Its setters are package-private,
 * so only classes in this package can change it.
 */
package cn.com.fennetec.smartplus.pull;

/**
 * 下拉位置记录：当前下拉距离、头部高度、上次触摸位置
 */
public class PtrIndicator {

    /** 下拉距离达到头部高度的此倍数时松手即刷新 */
    private static final float RATIO_OF_HEADER_HEIGHT_TO_REFRESH = 1.2f;

    private int mCurrentPos = 0;
    private int mHeaderHeight;
    private float mLastMoveY;
    private boolean mIsUnderTouch = false;

    void onPressDown(float y) {
        mIsUnderTouch = true;
        mLastMoveY = y;
    }

    /**
     * @return 与上次位置的差值
     */
    float onMove(float y) {
        // Storing the new Y makes each call return only the movement since the previous event, not
        // the movement since the press.
        float offset = y - mLastMoveY;
        mLastMoveY = y;
        return offset;
    }

    void onRelease() {
        mIsUnderTouch = false;
    }

    void setCurrentPos(int pos) {
        mCurrentPos = pos;
    }

    void setHeaderHeight(int height) {
        mHeaderHeight = height;
    }

    public boolean isUnderTouch() {
        return mIsUnderTouch;
    }

    public int getCurrentPosY() {
        return mCurrentPos;
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    public boolean hasLeftStartPosition() {
        return mCurrentPos > 0;
    }

    public boolean isOverOffsetToRefresh() {
        // Example: a 100px header needs a pull of at least 120px.
        return mCurrentPos >= mHeaderHeight * RATIO_OF_HEADER_HEIGHT_TO_REFRESH;
    }
}
