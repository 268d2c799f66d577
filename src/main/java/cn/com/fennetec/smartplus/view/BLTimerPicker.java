/*
 * A TimePicker fixed to 24-hour display in every constructor, whether it is built in code or
 * inflated from a layout with or without a style.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * 24小时制的时间选择控件
 */
public class BLTimerPicker extends TimePicker {

    public BLTimerPicker(Context context) {
        super(context);
        setIs24HourView(true);
    }

    public BLTimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIs24HourView(true);
    }

    public BLTimerPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setIs24HourView(true);
    }
}
