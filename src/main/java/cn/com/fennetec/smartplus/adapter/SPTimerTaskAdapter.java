/*
 * Shows a device's switch schedules in one list that mixes four task kinds: one-off timers,
 * repeating tasks, cycle tasks and random tasks. Each kind is a separate view type with its own
 * layout and holder. getItemViewType picks the type from the item's class, and getView inflates or
 * reuses a row and then hands the item to the matching show method. Each show method turns stored
 * times into phone-local clock values by subtracting the device's time difference. Where days of
 * the week repeat, the weekday set is shifted by the same amount. Taps on a row's switch go to
 * OnSwitchTaskEnableLister with the requested state, the position and the task.
 */
package cn.com.fennetec.smartplus.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPCycleTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPRandTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPTimerTaskInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("InflateParams")
public class SPTimerTaskAdapter extends ArrayAdapter<Object> {

    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * These three flags start true and are not changed here. When one is false, its task kind
     * shows seconds as 0.
     */
    private boolean mEnablePeriodSec = true;

    private boolean mEnableCycleSec = true;

    private boolean mEnableRandSec = true;

    /**
     * The four type values must stay within 0..TYPE_MAX_COUNT-1, because ListView uses them as
     * indexes among the getViewTypeCount recycled-view pools.
     */
    private final static int TYPE_TIMER = 0;
    private final static int TYPE_REPEAT = 1;
    private final static int TYPE_RAND = 2;
    private final static int TYPE_CYCLE = 3;
    private final static int TYPE_MAX_COUNT = TYPE_CYCLE + 1;

    private OnSwitchTaskEnableLister mOnSwitchTaskEnableLister;


    private BLDeviceInfo mDeviceInfo;

    public SPTimerTaskAdapter(Context context, BLDeviceInfo deviceInfo, List<Object> objects) {
        super(context, 0, 0, objects);
        this.mContext = context;
        this.mDeviceInfo = deviceInfo;
        mInflater = LayoutInflater.from(context);
    }

    // Total number of view types
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }


    @Override
    public int getItemViewType(int position) {
        // Classes are tested in this order: cycle, period, random. Any other object, such as a
        // BLSPTimerTaskInfo, falls through to TYPE_TIMER and is later cast to that class.
        return getItem(position) instanceof BLSPCycleTaskInfo ? TYPE_CYCLE : (getItem(position) instanceof BLSPPeriodTaskInfo ? TYPE_REPEAT : getItem(position) instanceof BLSPRandTaskInfo ? TYPE_RAND : TYPE_TIMER);
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        TimerViewHolder timerViewHolder = null;
        CycleViewHolder cycleViewHolder = null;
        RepeatViewHolder repeatViewHolder = null;
        RandViewHolder randViewHolder = null;
        int type = getItemViewType(position);

        // Because each kind reports its own view type, ListView only returns a convertView that
        // was inflated for the same type. This is what makes the tag casts in the reuse branch
        // match.
        if (convertView == null) {

            switch (type) {
                case TYPE_TIMER:
                    timerViewHolder = new TimerViewHolder();
                    convertView = mInflater.inflate(R.layout.timer_time_item_layout, null);
                    timerViewHolder.switchStatusView = (TextView) convertView.findViewById(R.id.switch_status_view);
                    timerViewHolder.timeView = (TextView) convertView.findViewById(R.id.time_view);
                    timerViewHolder.dateView = (TextView) convertView.findViewById(R.id.date_view);
                    timerViewHolder.enableView = (ImageView) convertView.findViewById(R.id.time_enable_button);
                    convertView.setTag(timerViewHolder);

                    break;
                case TYPE_REPEAT:
                    repeatViewHolder = new RepeatViewHolder();
                    convertView = mInflater.inflate(R.layout.repeate_time_item_layout, null);
                    repeatViewHolder.switchStatusView = (TextView) convertView.findViewById(R.id.switch_status_view);
                    repeatViewHolder.timeView = (TextView) convertView.findViewById(R.id.time_view);
                    repeatViewHolder.weekView = (TextView) convertView.findViewById(R.id.weeks);
                    repeatViewHolder.enableView = (ImageView) convertView.findViewById(R.id.time_enable_button);
                    convertView.setTag(repeatViewHolder);
                    break;
                case TYPE_CYCLE:
                    cycleViewHolder = new CycleViewHolder();
                    convertView = mInflater.inflate(R.layout.cycle_time_item_layout, null);
                    cycleViewHolder.startTimeView = (TextView) convertView.findViewById(R.id.start_time_view);
                    cycleViewHolder.endTimeView = (TextView) convertView.findViewById(R.id.end_time_view);
                    cycleViewHolder.weekView = (TextView) convertView.findViewById(R.id.weeks_view);
                    cycleViewHolder.enableView = (ImageView) convertView.findViewById(R.id.time_enable_button);
                    convertView.setTag(cycleViewHolder);
                    break;
                default:

                    randViewHolder = new RandViewHolder();
                    convertView = mInflater.inflate(R.layout.rand_time_item_layout, null);
                    randViewHolder.startTimeView = (TextView) convertView.findViewById(R.id.start_time_view);
                    randViewHolder.endTimeView = (TextView) convertView.findViewById(R.id.end_time_view);
                    randViewHolder.weekView = (TextView) convertView.findViewById(R.id.weeks_view);
                    randViewHolder.enableView = (ImageView) convertView.findViewById(R.id.time_enable_button);
                    convertView.setTag(randViewHolder);
                    break;
            }

        } else {
            switch (type) {
                case TYPE_TIMER:
                    timerViewHolder = (TimerViewHolder) convertView.getTag();
                    break;
                case TYPE_CYCLE:
                    cycleViewHolder = (CycleViewHolder) convertView.getTag();
                    break;
                case TYPE_REPEAT:
                    repeatViewHolder = (RepeatViewHolder) convertView.getTag();
                    break;
                default:
                    randViewHolder = (RandViewHolder) convertView.getTag();
                    break;

            }

        }

        // TYPE_RAND is matched here and everything else goes to default, which is the repeat
        // holder. In the inflate and reuse switches above, the roles are swapped: default is the
        // rand holder. Since type is always one of the four values, each item still gets the
        // holder that was built for it.
        switch (type) {
            case TYPE_TIMER:
                showTimerTaskItemUI((BLSPTimerTaskInfo) getItem(position), position, timerViewHolder);
                break;
            case TYPE_CYCLE:
                showCycleTaskItemUI((BLSPCycleTaskInfo) getItem(position), position, cycleViewHolder);
                break;
            case TYPE_RAND:
                showRandTaskItemUI((BLSPRandTaskInfo) getItem(position), position, randViewHolder);
                break;
            default:
                showPeriodTaskItemUI((BLSPPeriodTaskInfo) getItem(position), position, repeatViewHolder);
                break;

        }
        return convertView;
    }

    /**
     * <定时任务列表显示UI>
     */
    private void showTimerTaskItemUI(final BLSPTimerTaskInfo timerTaskInfo, final int position, TimerViewHolder timerViewHolder) {

        // Stays 0 when the task has no usable time, so the "millis <= now" test below then shows
        // the switch as off.
        long millis = 0;

        // 状态 关闭或开启
        int status = 1;

        // 时间判断优先级 : 第一:开任务有效;第二:关任务;第三:开任务;
        String curTime;

        // The time to show is chosen by priority: an enabled on-time first, then the off-time,
        // then a disabled on-time. The literal string "null" counts as absent, just like a Java
        // null.
        if ((timerTaskInfo.getOntime() != null && !timerTaskInfo.getOntime().equals("null")) && timerTaskInfo.isOnenable()) {

            curTime = timerTaskInfo.getOntime();
            status = 1;

        } else if (timerTaskInfo.getOfftime() != null && !timerTaskInfo.getOfftime().equals("null")) {

            curTime = timerTaskInfo.getOfftime();
            status = 0;

        } else if (timerTaskInfo.getOntime() != null && !timerTaskInfo.getOntime().equals("null")) {

            curTime = timerTaskInfo.getOntime();
            status = 1;

        } else if (timerTaskInfo.getOfftime() != null && !timerTaskInfo.getOfftime().equals("null")) {

            curTime = timerTaskInfo.getOfftime();

        } else {

            curTime = null;

        }

        // Both unparseable cases end here, where the date is cleared and the time shows as dashes.
        if (!TextUtils.isEmpty(curTime)) {

            // Subtracting the device's time difference shifts the stored instant onto the phone's
            // clock. For example, a difference of 3600000 ms shows the task one hour earlier than
            // its stored time.
            millis = BLDateUtils.dateToMillisyyyyMMdd_HHmmss(curTime) - mDeviceInfo.getTimeDiff();
            Date curDate = new Date(millis);
            timerViewHolder.timeView.setText(BLDateUtils.toTime(curDate.getHours(), curDate.getMinutes(), curDate.getSeconds()));
            timerViewHolder.dateView.setText(mContext.getString(R.string.str_common_date, 1900 + curDate.getYear(), curDate.getMonth() + 1, curDate.getDate()));

        } else {

            timerViewHolder.dateView.setText(null);
            timerViewHolder.timeView.setText("--:--:--");

        }


        // The task counts as done when neither the on action nor the off action is still enabled.
        boolean isDone = !timerTaskInfo.isOnenable() && !timerTaskInfo.isOffenable();

        // Done tasks, tasks whose shifted time is now or already past, and tasks with no time all
        // show the switch as off.
        timerViewHolder.enableView.setImageResource((isDone || (millis <= System.currentTimeMillis())) ? R.drawable.switch_off : R.drawable.switch_on);

        // The label follows the action that supplied the shown time: "open" for an on-time and
        // "close" for an off-time. It defaults to "open" when there is no time.
        timerViewHolder.switchStatusView.setText(status == 1 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close);

        timerViewHolder.enableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                if (mOnSwitchTaskEnableLister != null) {

                    // Sends true, meaning "turn on", only when both actions are disabled.
                    // Otherwise it sends false.
                    mOnSwitchTaskEnableLister.switchs(!timerTaskInfo.isOnenable() && !timerTaskInfo.isOffenable(), position, timerTaskInfo);
                }
            }
        });
    }

    /**
     * <周期任务列表显示UI>
     */
    private void showPeriodTaskItemUI(final BLSPPeriodTaskInfo periodTaskInfo, final int position, RepeatViewHolder repeatViewHolder) {

        // 状态 关闭或开启
        int status;
        // The -1 values mark "no time parsed"; the shifted time is only computed when all three
        // were set from a parsed date.
        Date date = null;
        int targetHour = -1;
        int targetMin = -1;
        int targetSecond = -1;
        // Unlike the timer row, the on-time wins whenever it is present, whether or not it is
        // enabled.
        if (periodTaskInfo.getOntime() != null && !periodTaskInfo.getOntime().equals("null")) {

            date = BLDateUtils.strToDate(periodTaskInfo.getOntime(), "HHmmss");
            status = 1;

        } else if (periodTaskInfo.getOfftime() != null && !periodTaskInfo.getOfftime().equals("null")) {


            date = BLDateUtils.strToDate(periodTaskInfo.getOfftime(), "HHmmss");

            status = 0;

        } else {

            status = 1;
        }

        if (date != null) {

            targetHour = date.getHours();
            targetMin = date.getMinutes();
            targetSecond = date.getSeconds();
        }

        if ((targetHour != -1 && targetMin != -1 && targetSecond != -1)) {

            // dateToMillis builds an instant from the hour, minute and second, and the device time
            // difference is then subtracted as for timers.
            long millis = BLDateUtils.dateToMillis(targetHour, targetMin, targetSecond) - mDeviceInfo.getTimeDiff();
            Date curDate = new Date(millis);

            repeatViewHolder.timeView.setText(BLDateUtils.toTime(curDate.getHours(), curDate.getMinutes(), mEnablePeriodSec ? curDate.getSeconds() : 0));

            // 隔天,需要将星期周期同时转换为本机时间,如 : 重复星期为周一,周三,周五,所在时区时间为 10:00am
            // 需要通过时区跨天机制,将所在时区下 , 获取本机对应的周几,此时对应本机时间 , 周一,周三,周五的 22:00pm
            int diffDay = BLDateUtils.getDiffDay(millis + mDeviceInfo.getTimeDiff(), millis);

            // The shifted and unshifted instants are compared to get a day difference. The repeat
            // weekdays are moved by its negation, so a shift that crosses midnight also moves each
            // listed weekday to the phone-local day.
            List<Integer> weeks = BLDateUtils.weeksDiffDaySwitch(periodTaskInfo.getRepeat(), -diffDay);
            repeatViewHolder.weekView.setText(BLDateUtils.weeksDateString(mContext, weeks));


        } else {
            repeatViewHolder.timeView.setText("--:--:--");
        }

        // With no repeat days, the task runs only once. It then shows off in three cases: it has
        // started and finished; it has started and has no off-time to come; or it has finished and
        // never had an on-time. Otherwise the enable flag decides.
        if (periodTaskInfo.getRepeat().isEmpty() && ((periodTaskInfo.isStart() && periodTaskInfo.isDone()) || (periodTaskInfo.isStart() && (periodTaskInfo.getOfftime() == null || periodTaskInfo.getOfftime().equals("null"))) || (periodTaskInfo.isDone() && (periodTaskInfo.getOntime() == null || periodTaskInfo.getOntime().equals("null"))))) {

            repeatViewHolder.enableView.setImageResource(R.drawable.switch_off);

        } else {
            repeatViewHolder.enableView.setImageResource(periodTaskInfo.isEnable() ? R.drawable.switch_on : R.drawable.switch_off);
        }


        repeatViewHolder.switchStatusView.setText(status == 1 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close);
        repeatViewHolder.enableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                if (mOnSwitchTaskEnableLister != null) {

                    // Asks for the opposite of the current enable flag.
                    mOnSwitchTaskEnableLister.switchs(!periodTaskInfo.isEnable(), position, periodTaskInfo);
                }
            }
        });
    }

    private void showCycleTaskItemUI(final BLSPCycleTaskInfo cycleTaskInfo, final int position, CycleViewHolder cycleViewHolder) {

        // 状态 关闭或开启
        cycleViewHolder.enableView.setImageResource(cycleTaskInfo.isEnable() ? R.drawable.switch_on : R.drawable.switch_off);

        // 开始时间
        int startHour = 0, startMin = 0, startSecond = 0;
        // A missing start time leaves 00:00:00 before the shift. The same applies to the end time
        // below.
        if (cycleTaskInfo.getStarttime() != null && !cycleTaskInfo.getStarttime().equals("null")) {

            Date date = BLDateUtils.strToDate(cycleTaskInfo.getStarttime(), "HHmmss");
            startHour = date.getHours();
            startMin = date.getMinutes();
            startSecond = date.getSeconds();
        }

        // 结束时间
        int endHour = 0, endMin = 0, endSecond = 0;
        if (cycleTaskInfo.getEndtime() != null && !cycleTaskInfo.getEndtime().equals("null")) {
            Date date = BLDateUtils.strToDate(cycleTaskInfo.getEndtime(), "HHmmss");
            endHour = date.getHours();
            endMin = date.getMinutes();
            endSecond = date.getSeconds();
        }

        // When seconds are disabled, 30 is passed as the seconds for the conversion, but the
        // displayed seconds are forced to 0 below.
        long startMillis = BLDateUtils.dateToMillis(startHour, startMin, !mEnableCycleSec ? 30:startSecond) - mDeviceInfo.getTimeDiff();
        long endMillis = BLDateUtils.dateToMillis(endHour, endMin, !mEnableCycleSec ? 30:endSecond) - mDeviceInfo.getTimeDiff();

        Date startDate = new Date(startMillis);
        Date endDate = new Date(endMillis);

        cycleViewHolder.startTimeView.setText(BLDateUtils.toTime(startDate.getHours(), startDate.getMinutes(), mEnableCycleSec ? startDate.getSeconds() : 0));
        cycleViewHolder.endTimeView.setText(BLDateUtils.toTime(endDate.getHours(), endDate.getMinutes(), mEnableCycleSec ? endDate.getSeconds() : 0));

        // 隔天,需要将星期周期同时转换为本机时间,如 : 重复星期为周一,周三,周五,所在时区时间为 10:00am
        // 需要通过时区跨天机制,将所在时区下 , 获取本机对应的周几,此时对应本机时间 , 周一,周三,周五的 22:00pm
        int diffDay = BLDateUtils.getDiffDay(startMillis + mDeviceInfo.getTimeDiff(), startMillis);

        // The weekdays are shifted from the start time only; the end time's day difference is not
        // used.
        ArrayList<Integer> weeks = BLDateUtils.weeksDiffDaySwitch(cycleTaskInfo.getRepeat(), -diffDay);
        cycleViewHolder.weekView.setText(BLDateUtils.weeksDateString(mContext, weeks));


        cycleViewHolder.enableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                if (mOnSwitchTaskEnableLister != null) {

                    mOnSwitchTaskEnableLister.switchs(!cycleTaskInfo.isEnable(), position, cycleTaskInfo);
                }
            }
        });
    }


    private void showRandTaskItemUI(final BLSPRandTaskInfo randTaskInfo, final int position, RandViewHolder randViewHolder) {

        // 状态 关闭或开启
        randViewHolder.enableView.setImageResource( randTaskInfo.isEnable() ? R.drawable.switch_on : R.drawable.switch_off);

        // 开始时间
        int startHour = 0, startMin = 0, startSecond = 0;
        if (randTaskInfo.getStarttime() != null && !randTaskInfo.getStarttime().equals("null")) {

            Date date = BLDateUtils.strToDate(randTaskInfo.getStarttime(), "HHmmss");
            startHour = date.getHours();
            startMin = date.getMinutes();
            startSecond = date.getSeconds();
        }

        // 结束时间
        int endHour = 0, endMin = 0, endSecond = 0;
        if (randTaskInfo.getEndtime() != null && !randTaskInfo.getEndtime().equals("null")) {
            Date date = BLDateUtils.strToDate(randTaskInfo.getEndtime(), "HHmmss");
            endHour = date.getHours();
            endMin = date.getMinutes();
            endSecond = date.getSeconds();
        }

        // Same conversion as the cycle row, governed by mEnableRandSec.
        long startMillis = BLDateUtils.dateToMillis(startHour, startMin, !mEnableRandSec ? 30:startSecond) - mDeviceInfo.getTimeDiff();
        long endMillis = BLDateUtils.dateToMillis(endHour, endMin, !mEnableRandSec ? 30:endSecond) - mDeviceInfo.getTimeDiff();

        Date startDate = new Date(startMillis);
        Date endDate = new Date(endMillis);

        randViewHolder.startTimeView.setText(BLDateUtils.toTime(startDate.getHours(), startDate.getMinutes(), mEnableRandSec ? startDate.getSeconds() : 0));
        randViewHolder.endTimeView.setText(BLDateUtils.toTime(endDate.getHours(), endDate.getMinutes(), mEnableRandSec ? endDate.getSeconds() : 0));

        // 隔天,需要将星期周期同时转换为本机时间,如 : 重复星期为周一,周三,周五,所在时区时间为 10:00am
        // 需要通过时区跨天机制,将所在时区下 , 获取本机对应的周几,此时对应本机时间 , 周一,周三,周五的 22:00pm
        int diffDay = BLDateUtils.getDiffDay(startMillis + mDeviceInfo.getTimeDiff(), startMillis);

        // The weekdays are shifted from the start time, as in the cycle row.
        ArrayList<Integer> weeks = BLDateUtils.weeksDiffDaySwitch(randTaskInfo.getRepeat(), -diffDay);
        randViewHolder.weekView.setText(BLDateUtils.weeksDateString(mContext, weeks));


        randViewHolder.enableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                if (mOnSwitchTaskEnableLister != null) {

                    mOnSwitchTaskEnableLister.switchs(!randTaskInfo.isEnable(), position, randTaskInfo);
                }
            }
        });
    }

    /**
     * 设置定时器开关监听
     *
     */
    public void setOnSwitchTaskEnableLister(OnSwitchTaskEnableLister lister) {

        this.mOnSwitchTaskEnableLister = lister;
    }

    /**
     * Receives the requested enable state, the row position and the task object. The caller casts
     * the task back to its class.
     */
    public interface OnSwitchTaskEnableLister {
        /**
         * <点击时间item后面的开关回调到上层>
         *
         * @param enable   是否开启该闹钟
         * @param position 该闹钟在列表中的排列位置
         * @param taskInfo 该闹钟的实体信息
         */
        void switchs(boolean enable, final int position, Object taskInfo);
    }


    /**
     * The four holders cache the views of their layouts. Each is stored as the row's tag and cast
     * back according to the row's view type.
     */
    private class TimerViewHolder {
        TextView switchStatusView;
        TextView timeView;
        TextView dateView;
        ImageView enableView;
    }

    private class CycleViewHolder {
        TextView weekView;
        TextView startTimeView;
        TextView endTimeView;
        ImageView enableView;

    }

    private class RandViewHolder {
        TextView weekView;
        TextView startTimeView;
        TextView endTimeView;
        ImageView enableView;
    }

    private class RepeatViewHolder {
        TextView weekView;
        TextView switchStatusView;
        TextView timeView;
        ImageView enableView;
    }

}
