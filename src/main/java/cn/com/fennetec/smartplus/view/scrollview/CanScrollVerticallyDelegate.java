/*
 * Lets ScrollableLayout ask its content, through one callback, whether it can still scroll upward.
 */
package cn.com.fennetec.smartplus.view.scrollview;

/**
 * Tells ScrollableLayout whether its scrolling content can still scroll in a direction
 * (negative: towards the top), as View.canScrollVertically does.
 */
public interface CanScrollVerticallyDelegate {
    boolean canScrollVertically(int direction);
}
