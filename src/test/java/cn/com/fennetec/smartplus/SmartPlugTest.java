/*
 * Drives the smart plug's screens under Robolectric, starting from a plug added through the last
 * pairing screen. Results are checked in two places: the family data kept by CloudServer, and the
 * plug's own interfaces read through dnaControl. plugAdded builds the paired device and starts
 * SPJoinUpActivity directly. plugScreen and shortcutSchedule are the shared starting points. tap
 * moves the shadow clock two seconds ahead of each tap and then settles, and tests that call
 * performClick directly move the clock themselves. Tasks are compared as the JSON of the plug's
 * values, and energy graphs are read by drawing them onto an intercepting Canvas.
 */
package cn.com.fennetec.smartplus;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cloudstub.CloudServer;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.ModuleControlActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertEditRandTaskActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertShortcutSetRepeatActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertEditTimerTaskActivity;
import cn.com.fennetec.smartplus.activity.sp.SPJoinUpActivity;
import cn.com.fennetec.smartplus.activity.sp.SpEnergyMonthItemFragment;
import cn.com.fennetec.smartplus.activity.sp.SpEnergyTodayFragment;
import cn.com.fennetec.smartplus.activity.sp.SpEnergyWeekItemFragment;
import cn.com.fennetec.smartplus.activity.sp.SpEnergyYearItemFragment;
import cn.com.fennetec.smartplus.activity.sp.SpMainActivity;
import cn.com.fennetec.smartplus.activity.sp.SpMoreActivity;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.view.wheel.WheelView;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The smart plug (SP) screens, from the home page through the plug's module. */
@RunWith(RobolectricTestRunner.class)
public class SmartPlugTest {

    /**
     * SP is device number 1 in SensorSceneTest's scheme. SP_PID is the pid homeWith builds for a
     * plug.
     */
    static final String SP = "00000000000000000000020000000001";
    static final String SP_PID = "00000000000000000000000028270000";

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A tap after the time a person takes (the app's buttons ignore a second tap within a moment). */
    static boolean tap(Start.Screens s, String key) {
        // Two seconds of shadow time passes the app's repeat-tap guard; without it, a second tap
        // in the same test is ignored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        boolean done = s.tap(key);
        // Every tap is followed by an 800 ms settle, so callers add extra settles only for slower
        // screens.
        s.settle(800);
        return done;
    }

    /**
     * Home, then the last screens of adding the plug (the Wi-Fi pairing ends in SPJoinUpActivity with the
     * paired device, its product and no room): the appliance, then the module's name and room, saved; the app
     * then opens the plug's screen (SpMainActivity) over home.
     */
    static Start.Screens plugAdded() {
        Start.Screens s = Flow.signedInHome();
        // Waits up to five seconds for home but, unlike homeWith, does not fail here if home never
        // shows.
        for (int i = 0; i < 10 && !(s.top() instanceof HomePageActivity); i++) {
            s.settle(500); // the default family may take a moment longer
        }
        BLLet.Controller.downloadScript(SP_PID); // pairing downloads the device's script
        BLDNADevice plug = new BLDNADevice();
        plug.setDid(SP); plug.setMac("02:00:00:00:00:01"); plug.setPid(SP_PID); plug.setType(10024);
        plug.setName("SP mini"); plug.setKey("005a17e0000000000000000000000001"); plug.setId(1);
        ProductInfoResult.ProductDninfo product = new ProductInfoResult.ProductDninfo();
        product.setPid(SP_PID);
        product.setName("SP mini");
        // SPJoinUpActivity receives the device and product in the extras pairing passes, so the
        // test enters the flow at its last screens.
        Intent intent = new Intent(s.top(), SPJoinUpActivity.class);
        intent.putExtra("INTENT_DEVICE", plug);
        intent.putExtra("INTENT_MODEL", product);
        s.top().startActivity(intent);
        s.settle(1500);
        // "Next" keeps the default appliance and "Save" keeps the default name and room. The tests
        // then find the module on home as "Lamp".
        tap(s, text(R.string.str_common_next));
        tap(s, text(R.string.str_common_save));
        s.settle(1500);
        return s;
    }

    /** The plug added: the app opens its screen over home. */
    static Start.Screens plugScreen() {
        Start.Screens s = plugAdded();
        // s.show() in the message prints the screen when another screen is on top.
        assertTrue(s.show(), s.top() instanceof SpMainActivity);
        return s;
    }

    static Object device(String itf) {
        // Reads one interface back from the plug, for example "pwr" as 0 or 1.
        return BLDevCtrDataUtils.checkOutItfValue(BLLet.Controller.dnaControl(SP, null, BLDevCtrDataUtils.getDevStatus(itf)).getData(), itf);
    }

    static String shown(Start.Screens s, String id) {
        // String.valueOf gives "null" for a null text instead of throwing.
        return String.valueOf(((TextView) s.find(s.root(), id)).getText());
    }

    @Test
    public void theApplianceChosenAfterPairingBecomesAModuleInTheCloudAndOnHome() {
        Start.Screens s = plugScreen();
        s.top().onBackPressed();
        s.settle(800);
        assertTrue(s.show(), s.top() instanceof HomePageActivity);
        assertTrue(s.find(s.root(), "Lamp") != null);
        // Reads the family as CloudServer stores it, to check what the app uploaded.
        JSONObject family = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId());
        JSONObject module = family.getJSONArray("moduleinfo").getJSONObject(1); // after the control centre
        assertEquals("Lamp", module.getString("name"));
        // The module's first device and the family's first device must both be the plug.
        assertEquals(SP, module.getJSONArray("moduledev").getJSONObject(0).getString("did"));
        assertEquals(SP, family.getJSONArray("devinfo").getJSONObject(0).getString("did"));
    }

    @Test
    public void switchingThePlugShowsItsDrawMonthEnergyAndDeviceClock() {
        Start.Screens s = plugScreen();
        // The plug's starting state is not fixed, so it is read first and each expectation follows
        // from it: 1 shows 60.0 W, anything else shows 0.0.
        int before = (Integer) device("pwr");
        s.settle(3500);
        assertEquals(before == 1 ? "60.0" : "0.0", shown(s, "cyr_pwr_textview"));
        assertTrue(shown(s, "week_pwr_view").matches("\\d+\\.\\d+"));
        assertTrue(shown(s, "price_view").matches("\\d+\\.\\d+"));

        tap(s, "btn_switch");
        s.settle(3500);
        // 1 - before swaps 0 and 1, so the plug must report the opposite state after the tap.
        assertEquals(1 - before, device("pwr"));
        assertEquals(before == 1 ? "0.0" : "60.0", shown(s, "cyr_pwr_textview"));

        tap(s, text(R.string.str_appliances_more_timing));
        s.settle(1500);
        // Only the hh:mm:ss form of the device clock is checked.
        assertTrue(shown(s, "device_time_view").matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aTimerAddedOnThePlugScreenIsKeptByThePlug() {
        Start.Screens s = plugScreen();
        tap(s, text(R.string.str_appliances_more_timing));
        tap(s, "btn_add_task");
        tap(s, text(R.string.str_sp_timing_once));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        s.settle(800);
        assertTrue(s.top() instanceof AlertEditTimerTaskActivity);
        tap(s, "btn_device_state");
        tap(s, "btn_finish");
        s.settle(500);
        assertTrue(s.top() instanceof SpMainActivity);
        String timers = tasks("tmrtsk");
        // The timer is stored after "+0800@" as 8 digits, a dash and 6 digits, then "|1", followed
        // by an unset part "@null|0".
        assertTrue(timers, timers.matches(".*\\+0800@\\d{8}-\\d{6}\\|1@null\\|0.*"));
    }

    @Test
    public void plugSettingsChangeTheApplianceNameAndRoomAndShowFirmwareAndStandby() {
        Start.Screens s = plugScreen();
        tap(s, "title_right_button");
        tap(s, "module_layout");
        s.settle(1000);
        ((WheelView) s.find(s.root(), "appliance_gallery")).setCurrentItem(1); // the wheel turned to the fan
        s.type("module_name_view", "Desk fan");
        tap(s, text(R.string.str_common_save));
        s.settle(1000);
        tap(s, "layout_user_room");
        // "Bedroom" must be one of the signed-in family's rooms. Its roomid is looked up by name
        // below and must equal the module's.
        tap(s, "Bedroom");
        tap(s, text(R.string.str_common_save));
        s.settle(1000);
        assertTrue(s.show(), s.top() instanceof SpMoreActivity);
        assertEquals("Bedroom", shown(s, "user_room_view"));
        JSONObject family = CloudServer.start().getData().getFamilyData(HomePageActivity.mBlFamilyInfo.getFamilyId());
        JSONObject module = family.getJSONArray("moduleinfo").getJSONObject(1); // after the control centre
        assertEquals("Desk fan", module.getString("name"));
        assertTrue(module.getJSONArray("moduledev").getJSONObject(0).getString("content").contains("Fan"));
        // If no room is named Bedroom, bedroom stays null and the assertion compares null with the
        // module's room.
        String bedroom = null;
        for (Object room : family.getJSONArray("roominfo")) {
            if ("Bedroom".equals(((JSONObject) room).getString("name"))) bedroom = ((JSONObject) room).getString("roomid");
        }
        assertEquals(bedroom, module.getString("roomid"));

        tap(s, "btn_fw_update");
        s.settle(1000);
        assertEquals("v40", shown(s, "fw_version_view"));
        s.top().onBackPressed();
        s.settle(500);
        tap(s, "stadby_layout");
        s.settle(1000);
        assertEquals("0W", shown(s, "standby_value_view"));
        tap(s, "standby_enable_box"); // not yet measured: saving cannot be switched on
        // The refusal is found as text on screen, through its resource string.
        assertTrue(s.find(s.root(), text(R.string.str_appliances_detect_power_consumption_first)) != null);
    }

    static String cycleTask() {
        return tasks("cyctsk");
    }

    /** The plug's tasks of one kind as it stores them (e.g. "tmrtsk", "pertsk"), as JSON. */
    static String tasks(String itf) {
        // getVals of the reply is serialised with fastjson, so the regular expressions in the
        // tests match JSON quoting, such as a task string in double quotes.
        return JSON.toJSONString(BLLet.Controller.dnaControl(SP, null, BLDevCtrDataUtils.getDevStatus(itf)).getData().getVals());
    }

    /** The task list's row of the cycle task (the other tasks' rows have no start time). */
    static View cycleRow(Start.Screens s) {
        ListView tasks = (ListView) s.find(s.root(), "task_listview");
        tasks.setSelection(tasks.getCount() - 1); // scrolled down to the last tasks
        s.settle(300);
        // This is the first start_time_view after scrolling; only the cycle task's row has one.
        View row = s.find(s.root(), "start_time_view");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        return row;
    }

    @Test
    public void aCycleTaskIsAddedSwitchedOffEditedAndDeletedOnThePlug() {
        Start.Screens s = plugScreen();
        tap(s, text(R.string.str_appliances_more_timing));
        tap(s, "btn_add_task");
        tap(s, text(R.string.str_appliances_add_cycle));
        tap(s, "chose_end_time_layout");
        ((TimePicker) s.find(s.root(), "timer_picker")).setHour(23);
        tap(s, "btn_finish");
        s.settle(1000);
        // The task is stored as "1|+0800-000000@23" plus four digits, then "|5|5|null". The last
        // field, null, is the one checked again after a weekday is picked.
        assertTrue(cycleTask(), cycleTask().matches(".*\"1\\|\\+0800-000000@23\\d{4}\\|5\\|5\\|null\".*"));

        // performClick bypasses tap, so the clock is moved past the repeat-tap guard by hand.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        cycleRow(s).findViewById(R.id.time_enable_button).performClick();
        s.settle(800);
        // A switched-off cycle task begins with "0|".
        assertTrue(cycleTask(), cycleTask().contains("\"0|"));

        // Called again only so the row is scrolled into view before its start time is tapped.
        cycleRow(s);
        tap(s, "start_time_view"); // the task opens for editing: switched on again, on Mondays too
        tap(s, "btn_timer_state"); // a switched-off task's fields take no touch until then
        tap(s, "week_monday_view");
        tap(s, "btn_finish");
        s.settle(1000);
        // After Monday is picked, the task must no longer end in "|null".
        assertTrue(cycleTask(), !cycleTask().endsWith("|null\"}]]"));

        View row = cycleRow(s);
        ListView list = (ListView) row.getParent();
        // The listener is called with the row's own position, as a long press on that row would
        // be.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0); // a long press
        s.settle(500);
        tap(s, text(R.string.str_common_sure));
        s.settle(1000);
        // Once deleted, the cycle task keeps its slot with "@null", and its row is gone from the
        // list.
        assertTrue(cycleTask(), cycleTask().contains("@null"));
        assertEquals(null, s.find(s.root(), "start_time_view"));
    }

    @Test
    public void aDelayDeletedThroughItsPromptIsSwitchedOffOnThePlug() {
        Start.Screens s = plugScreen();
        tap(s, text(R.string.str_appliances_more_timing));
        tap(s, "btn_add_task");
        tap(s, text(R.string.str_sp_timing_once));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // a delay
        s.settle(800);
        // Dragging from near the top of the ring (0.5, 0.09) to its right (0.91, 0.5) turns the
        // pointer a quarter turn. The plug then keeps the delay as a timer.
        s.drag("time_touch_view", new float[]{0.5f, 0.09f}, new float[]{0.91f, 0.5f}); // the ring's pointer from the top to the right
        s.settle(1000);
        assertTrue(tasks("tmrtsk"), tasks("tmrtsk").matches(".*\\+0800@\\d{8}-\\d{6}\\|1@null\\|0.*"));

        tap(s, "time_view"); // the delay's row: it opens again
        View ring = s.find(s.root(), "time_touch_view");
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888))); // drawn, as on the screen
        s.drag("time_touch_view", new float[]{0.5f, 0.5f}); // a tap inside the ring: "delete this delay?"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.settle(1000);
        // Once the delete is confirmed, both parts of the timer read "@null|0".
        assertTrue(tasks("tmrtsk"), tasks("tmrtsk").matches(".*\\+0800@null\\|0@null\\|0.*"));
    }

    @Test
    public void anAntiTheftTaskShorterThanTwentyMinutesIsRefused() {
        Start.Screens s = plugScreen();
        tap(s, text(R.string.str_appliances_more_timing));
        tap(s, "btn_add_task");
        tap(s, text(R.string.str_appliances_add_security));
        String before = tasks("randtsk");
        tap(s, "btn_finish"); // from now to now
        assertEquals(text(R.string.str_appliances_security_interval_more_than_twenty_minutes), ShadowToast.getTextOfLatestToast());
        assertTrue(s.top() instanceof AlertEditRandTaskActivity);
        // The plug's random tasks, as JSON, are the same before and after, so the refused task was
        // not written.
        assertEquals(before, tasks("randtsk"));
    }

    /** The plug's screen left for home, then "Schedule" in the plug module's shortcut menu. */
    static Start.Screens shortcutSchedule() {
        Start.Screens s = plugScreen();
        s.top().onBackPressed();
        s.settle(800);
        // "Lamp" is the plug's module on home; tapping it shows the menu that holds "Schedule".
        tap(s, "Lamp");
        tap(s, "Schedule");
        return s;
    }

    @Test
    public void aScheduleSetFromTheModuleShortcutMenuIsKeptByThePlug() {
        Start.Screens s = shortcutSchedule();
        assertTrue(s.show(), s.top() instanceof AlertShortcutSetRepeatActivity);
        ((TimePicker) s.find(s.root(), "timer_picker")).setHour(7);
        ((TimePicker) s.find(s.root(), "timer_picker")).setMinute(30);
        tap(s, "week_saturday_view");
        tap(s, "btn_device_state"); // switches on
        tap(s, "btn_finish");
        s.settle(1000);
        assertTrue(s.top() instanceof ModuleControlActivity);
        String tasks = tasks("pertsk");
        // Expected form: "1|+0800-0730" with any seconds, no end time ("@null"), then "|6|" for
        // the Saturday picked.
        assertTrue(tasks, tasks.matches(".*\"1\\|\\+0800-0730\\d\\d@null\\|6\\|.*"));
    }

    @Test
    public void aShortcutScheduleOpenedAgainAndSavedUntouchedKeepsItsMinute() {
        Start.Screens s = shortcutSchedule();
        Calendar now = Calendar.getInstance(); // a time other than the one the picker starts at
        // Example: at 09:10 the picker is set to 21:40, which is twelve and a half hours away from
        // the current time.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 12) % 24;
        int minute = (now.get(Calendar.MINUTE) + 30) % 60;
        ((TimePicker) s.find(s.root(), "timer_picker")).setHour(hour);
        ((TimePicker) s.find(s.root(), "timer_picker")).setMinute(minute);
        tap(s, "btn_finish");
        s.settle(1000);
        tap(s, "Schedule"); // opens with the plug's schedule, saved as it is
        assertTrue(s.show(), s.top() instanceof AlertShortcutSetRepeatActivity);
        tap(s, "btn_finish");
        s.settle(1000);
        assertTrue(s.top() instanceof ModuleControlActivity);
        String tasks = tasks("pertsk");
        // After reopening and saving untouched, the chosen time must still appear after "@" as
        // hhmm, for example "@2140".
        assertTrue(tasks, tasks.contains(String.format("@%02d%02d", hour, minute))); // off at that time
    }

    @Test
    public void nightLightSwitchesAndItsTimesWeekdaysAndScheduleAreKeptByThePlug() {
        Start.Screens s = plugScreen();
        tap(s, text(R.string.str_sp_tab_night_light));
        s.settle(1000);
        int before = (Integer) device("ntlight");
        tap(s, "btn_switch");
        // The night light has its own interface, "ntlight", which must flip right after the tap.
        assertEquals(1 - before, device("ntlight"));

        tap(s, "open_time_layout");
        ((NumberPicker) ((ViewGroup) s.find(s.root(), "00").getParent().getParent()).getChildAt(0)).setValue(20); // the hour
        tap(s, text(R.string.str_common_ok));
        assertEquals("20:00:00", shown(s, "open_time_view"));

        tap(s, "week_layout");
        tap(s, text(R.string.str_common_saturday));
        s.top().onBackPressed();
        s.settle(1000);
        assertEquals(text(R.string.str_common_saturday), shown(s, "weeks_view"));
        tap(s, "btn_timer_enable");
        // The enabled schedule must start "1|+0800-200000@050000|6|": on at 20:00:00, off at
        // 050000, with Saturday as 6.
        assertTrue(String.valueOf(device("ntlightper")).startsWith("1|+0800-200000@050000|6|"));
    }

    static List<Float> graph(Start.Screens s, Class<?> page) {
        for (Fragment f : fragments(((SpMainActivity) s.top()).getSupportFragmentManager())) {
            // A pager keeps neighbouring pages alive, so only a page that is both visible and the
            // user-visible one counts. The method returns null when there is none.
            if (page.isInstance(f) && f.isVisible() && f.getUserVisibleHint()) {
                return shownValues(f.getView());
            }
        }
        return null;
    }

    /** The manager's fragments and the pages they hold, at every depth. */
    static List<Fragment> fragments(FragmentManager manager) {
        List<Fragment> all = new ArrayList<>();
        if (manager.getFragments() != null) { // null while the manager has held none
            for (Fragment f : manager.getFragments()) {
                if (f != null) {
                    all.add(f);
                    // Recurses into child managers, so pages held inside a pager fragment are
                    // found too.
                    if (f.isAdded()) all.addAll(fragments(f.getChildFragmentManager()));
                }
            }
        }
        return all;
    }

    /** The values a page's graph shows, left to right: each point's height read against the scale beside it. */
    static List<Float> shownValues(View page) {
        View graph = page.findViewById(R.id.energy_graph);
        View scale = page.findViewById(R.id.scale_view);
        final List<Float> divisions = new ArrayList<>();
        final List<Float> points = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        // At least 1×1, because Bitmap.createBitmap throws on a zero width or height, as an
        // unlaid-out view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, graph.getWidth()), Math.max(1, graph.getHeight()), Bitmap.Config.ARGB_8888);
        // Nothing is painted: the overrides only record coordinates. Horizontal lines are taken as
        // the value lines and each circle as one point.
        graph.draw(new Canvas(bitmap) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                if (y0 == y1) divisions.add(y0); // the value lines, bottom first
            }

            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                points.add(y);
            }
        });
        // The scale's labels are captured the same way; the bitmap is only a drawing target.
        scale.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text); // the unit, then the values from 0 up
            }
        });
        // The first horizontal line drawn is taken as value 0 and the last as the top. If no
        // horizontal lines are drawn, get(0) throws.
        float bottom = divisions.get(0);
        float top = divisions.get(divisions.size() - 1);
        // The last label is the top value. A label that is not a number throws
        // NumberFormatException.
        float max = Float.parseFloat(labels.get(labels.size() - 1));
        List<Float> values = new ArrayList<>();
        for (float y : points) {
            // A linear read: with the bottom at y 200, the top at y 0 and a top label of 0.4, a
            // point at y 50 gives (200 - 50) / 200 × 0.4 = 0.3.
            values.add((bottom - y) / (bottom - top) * max);
        }
        return values;
    }

    @Test
    public void energyPagesShowTodayWeekMonthAndLastYearAndTheOnOffLogInChinese() {
        RuntimeEnvironment.setQualifiers("zh-rCN"); // the on/off log shows in a Chinese locale only
        Start.Screens s = plugScreen();
        tap(s, "btn_switch");
        s.settle(500);
        int now = (Integer) device("pwr");
        tap(s, text(R.string.str_statistics_energy_consumption));
        tap(s, "btn_on_off");
        s.settle(1000);
        // The log entry is the module name joined with the start or close text, chosen by the
        // plug's state just after the switch.
        assertTrue(s.show(), s.find(s.root(), "Lamp" + text(now == 1 ? R.string.str_common_start : R.string.str_place_close)) != null);

        tap(s, "btn_day");
        s.settle(1000);
        // The day page has 48 points, one per half hour.
        assertEquals(48, graph(s, SpEnergyTodayFragment.class).size());
        tap(s, "btn_week");
        s.settle(1000);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) s.find(s.root(), "tabs")).getChildAt(0);
        tap(s, "Week " + (tabs.getChildCount() - 1)); // last week
        // The chosen week's page loads a moment later, so the clock is moved and the screen
        // settled before it is read.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        s.settle(1500);
        // 60 W from 18:00 to 23:00 every day: 0.3 kWh a day
        for (float day : graph(s, SpEnergyWeekItemFragment.class)) {
            assertEquals(0.3f, day, 0.01f);
        }
        tap(s, "btn_month");
        s.settle(1500);
        // The month page has one point per day of the current month.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH),
                graph(s, SpEnergyMonthItemFragment.class).size());

        tap(s, "btn_year");
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        tap(s, String.valueOf(lastYear));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the page loads a moment after it is chosen
        s.settle(1500);
        List<Float> year = null;
        for (Fragment f : fragments(((SpMainActivity) s.top()).getSupportFragmentManager())) {
            // Year pages are told apart by their INTENT_ACTION argument; if several match, the
            // last one found wins.
            if (f instanceof SpEnergyYearItemFragment && f.getArguments().getInt("INTENT_ACTION") == lastYear) {
                year = shownValues(f.getView());
            }
        }
        // year stays null when no page for last year is found, and size() then throws a
        // NullPointerException.
        assertEquals(12, year.size());
        assertEquals(9.3f, year.get(11), 0.01f); // 31 days of 0.3 in December
    }
}
