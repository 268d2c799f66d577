/*
 * Lets a pull start only when the content cannot scroll any further up; subclasses still supply
 * onRefreshBegin from PtrHandler.
 */
package cn.com.fennetec.smartplus.pull;

import android.view.View;

/**
 * 默认的下拉判断：内容已滚动到顶部时才能下拉刷新
 */
public abstract class PtrDefaultHandler implements PtrHandler {

    public static boolean canChildScrollUp(View view) {
        // -1 checks the upward direction, so this is true while there is still content above the
        // visible top.
        return view.canScrollVertically(-1);
    }

    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return content == null || !canChildScrollUp(content);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return checkContentCanBePulledDown(frame, content, header);
    }
}
