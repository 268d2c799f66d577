/*
 * Callback pair: one method takes a frame, the other returns yes or no for a frame, content view
 * and header view.
 */
package cn.com.fennetec.smartplus.pull;

import android.view.View;

public interface PtrHandler {
    public void onRefreshBegin(PtrFrameLayout frame);

    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);
}
