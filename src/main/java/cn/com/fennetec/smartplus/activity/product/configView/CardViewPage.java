/*
 * Base for the pages hosted as cards: subclasses receive their inputs through onIn's positional
 * arguments and hand back a result map from onOut.
 */
package cn.com.fennetec.smartplus.activity.product.configView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.Map;

public abstract class CardViewPage extends RelativeLayout {

    /**
     * Public volatile flag open to subclasses and callers; it starts false.
     */
    public volatile boolean isDoWorkStatus = false;

    public CardViewPage(Context context) {
        this(context, null);
    }

    public CardViewPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardViewPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 动画进入时函数
     */
    public abstract void onIn(Object... objs);

    /**
     * 动画离开时函数
     */
    public abstract Map<String, Object> onOut(Object... objs);


}
