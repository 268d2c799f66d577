package cn.com.fennetec.smartplus.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.app.Service;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cloudstub.CloudServer;
import cn.com.fennetec.smartplus.activity.LoadingActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start here: Robolectric hosts the app from its launcher activity, and a person drives it with typed
 * commands, one a line, from standard input (tap, longtap, drag, type, back, wait, turn, restart, wifi, lang, pick,
 * show: the README's table). After each command what the phone tells the person and the showing screen are printed;
 * at the end a PNG of the last screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * What a new process of the app starts from, as between two tests of one JVM: the app's singletons (made for
     * an Application that is gone) are dropped; the cloud stand-in runs, and the app reads its address again.
     */
    public static void restart() {
        String[] singletons = {"common.app.BLFamilyManager", "common.app.BLDeviceManager", "common.app.BLSDKUtils",
                "common.app.BLModuleStatusUtils", "common.BLImageLoaderUtils", "common.BLCrashHandler",
                "common.rm.RmSendIrCodeUtils", "common.rm.RmStudyUtils", "data.BLVoiceCtrUtils",
                "mvp.presenter.ProductAddPresenter", "mvp.presenter.CountryContentProvider",
                "activity.product.service.ConfigHelper", "activity.product.service.AddModuleHelper"};
        try {
            for (String name : singletons) {
                Class<?> c = Class.forName("cn.com.fennetec.smartplus." + name);
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            for (java.lang.reflect.Field f : Class.forName("com.j256.ormlite.android.apptools.OpenHelperManager").getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == int.class ? (Object) 0 : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CloudServer.start();
        cn.com.fennetec.smartplus.http.data.BLApiUrls.init(cn.com.fennetec.smartplus.http.data.BLApiUrls.getLicenseId());
    }

    /** A fresh world outside the app, as a test begins: an empty cloud stand-in and the SDK's accounts as shipped. */
    public static void freshWorld() {
        try {
            java.lang.reflect.Method reset = Class.forName("cn.com.broadlink.sdk.SimAccounts").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CloudServer.stop();
        restart();
    }

    /** A start for a result: the screen that asked, and its request code. */
    private static class Request {
        Activity asker;
        final int code;

        Request(Activity asker, int code) {
            this.asker = asker;
            this.code = code;
        }
    }

    /** The activities shown, bottom first, as the app started them. */
    public static class Screens {
        public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        /** Each screen started for a result: who started it (the result goes to it alone) and with which request code. */
        private final Map<Activity, Request> requests = new HashMap<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private final Intent launch;
        /** What the person is told besides the screen: outside screens the app opens. */
        public final List<String> notes = new ArrayList<>();
        /** The outside screen the app waits on for a result: who asked, its request code and the intent. */
        private Activity outsideAsker;
        private int outsideRequest;
        private Intent outsideIntent;
        private Bitmap frame;
        private int startIds;

        public Screens(Class<? extends Activity> launcher) {
            this(new Intent(RuntimeEnvironment.getApplication(), launcher));
        }

        /** Opens the screen the intent names, with its extras (as its caller would start it). */
        public Screens(Intent launch) {
            this.launch = launch;
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
            // the phone is on the Wi-Fi of the simulated devices' LAN (stubs/sdk-devices.json "networks")
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            wifi("SmartPlusHome");
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = 0x0101a8c0; // 192.168.1.1
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
            open();
        }

        /** A new process of the app: its singletons dropped, the launch screen opened on its stored data. */
        private void open() {
            restart();
            try {
                stack.add(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                        .asSubclass(Activity.class), launch).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            settle(0);
        }

        public Activity top() {
            return stack.get(stack.size() - 1).get();
        }

        /**
         * An activity already shown comes back as the manifest's launch mode and the intent's flags say: the screens
         * above it close and it gets the intent through onNewIntent (single task, single top, or clear top with single
         * top), or it is made anew (clear top alone). A finished screen is never brought back.
         */
        private boolean bringBack(Class<? extends Activity> cls, Intent next) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) at = i;
            }
            if (at < 0) return false;
            int mode;
            try {
                mode = top().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                return false;
            }
            boolean clearTop = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            boolean keep = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || (singleTop && (clearTop || at == stack.size() - 1));
            if (!keep && !clearTop) return false;
            while (stack.size() > at + 1) close(stack.remove(stack.size() - 1));
            if (!keep) {
                close(stack.remove(at));
                stack.add(Robolectric.buildActivity(cls, next).setup());
            } else {
                stack.get(at).newIntent(next);
                resume(stack.get(at));
            }
            return true;
        }

        /** Ends a screen, wherever it stands. */
        private static void close(ActivityController<? extends Activity> gone) {
            if (!gone.get().isDestroyed()) gone.pause().stop().destroy();
        }

        /** Shows a screen again; one made under another configuration (turned, another language) is made anew first. */
        private void resume(ActivityController<? extends Activity> c) {
            Configuration now = RuntimeEnvironment.getApplication().getResources().getConfiguration();
            Configuration had = c.get().getResources().getConfiguration();
            if (had.orientation != now.orientation || !had.getLocales().equals(now.getLocales())) {
                reconfigure(c);
            }
            c.restart().start().resume();
        }

        /** Gives the screen the phone's configuration; one made anew keeps the request code it was started with. */
        private void reconfigure(ActivityController<? extends Activity> c) {
            Activity before = c.get();
            c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            if (c.get() != before) c.visible(); // Robolectric makes the screen anew but does not show it
            Request request = requests.remove(before);
            if (request != null) requests.put(c.get(), request);
            for (Request r : requests.values()) {
                if (r.asker == before) r.asker = c.get();
            }
        }

        /** Runs the main looper for about {@code ms} milliseconds and follows started and finished activities and services. */
        public void settle(long ms) {
            long end = System.currentTimeMillis() + ms;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                boolean moved = true;
                while (moved) {
                    moved = runServices();
                    for (int i = stack.size() - 2; i >= 0; i--) { // a finished screen under the top leaves the stack
                        if (stack.get(i).get().isFinishing()) {
                            ActivityController<? extends Activity> gone = stack.remove(i);
                            close(gone);
                            result(gone.get());
                            moved = true;
                        }
                    }
                    Activity top = top();
                    Intent next = shadowOf(top).getNextStartedActivity();
                    org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
                    if (next != null && (next.getComponent() == null
                            || !next.getComponent().getPackageName().equals(top.getPackageName()))) {
                        outsideAsker = top;
                        outsideRequest = started != null ? started.requestCode : -1;
                        outsideIntent = next;
                        notes.add("(the app opens an outside screen: " + next.getAction()
                                + (outsideRequest >= 0 ? "; `pick <image file>` answers it" : "") + ")");
                        moved = true;
                    } else if (next != null) {
                        try {
                            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                                while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
                                stack.add(Robolectric.buildActivity(cls, next).setup());
                            } else if (!bringBack(cls, next)) {
                                if (!top.isFinishing()) stack.get(stack.size() - 1).pause().stop();
                                stack.add(Robolectric.buildActivity(cls, next).setup());
                                if (started != null) requests.put(top(), new Request(top, started.requestCode));
                            }
                        } catch (ClassNotFoundException e) {
                            System.out.println("(no such screen: " + next.getComponent().getClassName() + ")");
                        }
                        moved = true;
                    } else if (top.isFinishing() && stack.size() > 1) {
                        ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                        close(gone);
                        result(gone.get());
                        resume(stack.get(stack.size() - 1));
                        moved = true;
                    } else if (top.isFinishing()) {
                        return;
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (System.currentTimeMillis() < end) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the app's clock follows
                    drawFrame(); // scrolls and slides move on
                }
            } while (System.currentTimeMillis() < end);
        }

        /**
         * Hands a finished screen's result to the screen that started it for one, under its own start's request code (a
         * later start of the same screen may reuse the intent); the result is dropped when that screen is gone.
         */
        private void result(Activity gone) {
            Request request = requests.remove(gone);
            int code = shadowOf(gone).getResultCode();
            Intent data = shadowOf(gone).getResultIntent();
            boolean shown = false;
            for (ActivityController<? extends Activity> c : stack) {
                shown |= request != null && c.get() == request.asker && !request.asker.isFinishing();
            }
            if ((data != null || code != 0) && shown && request.code >= 0) {
                shadowOf(request.asker).callOnActivityResult(request.code, code, data);
            }
        }

        /** Draws the showing windows once, each on a bitmap of its size, as the phone's next frame. */
        private void drawFrame() {
            View screen = top().getWindow().getDecorView();
            View shown = root().getRootView();
            draw(screen);
            if (shown != screen) draw(shown);
        }

        private void draw(View window) {
            if (window.getWidth() <= 0 || window.getHeight() <= 0) return;
            layOut(window);
            if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
                frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            window.draw(new android.graphics.Canvas(frame));
        }

        /** As the phone does, a window whose views asked for a new layout is laid out before it is drawn. */
        static void layOut(View window) {
            if (window.isLayoutRequested()) {
                window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
                window.layout(window.getLeft(), window.getTop(), window.getRight(), window.getBottom());
            }
        }

        /** Runs the services the app starts and ends those it stops, as the phone would; true when one did. */
        private boolean runServices() {
            Application app = RuntimeEnvironment.getApplication();
            boolean ran = false;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ran = true) {
                String name = i.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                try {
                    if (c == null) services.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                } catch (ClassNotFoundException e) {
                    continue;
                }
                c.withIntent(i).startCommand(0, ++startIds);
            }
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ran = true) {
                ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
                if (c != null) c.destroy();
            }
            for (java.util.Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
                ServiceController<? extends Service> c = i.next();
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    i.remove();
                    c.destroy();
                    ran = true;
                }
            }
            return ran;
        }

        /** Whether a service the app started still runs (it has not stopped itself nor been stopped). */
        public boolean servicesRunning() {
            return !services.isEmpty();
        }

        /** Settles until one of the screens shows (at most maxMs); true when it did. */
        public boolean settleUntil(long maxMs, Class<?>... screens) {
            long end = System.currentTimeMillis() + maxMs;
            while (true) {
                for (Class<?> screen : screens) {
                    if (screen.isInstance(top())) return true;
                }
                if (System.currentTimeMillis() > end) return false;
                settle(100);
            }
        }

        private PopupWindow popup() {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing() ? p : null;
        }

        /** The root the person sees: the latest showing popup or dialog, else the top activity's window. */
        public View root() {
            if (popup() != null) return popup().getContentView();
            Dialog d = ShadowDialog.getLatestDialog();
            if (showing(d)) return d.getWindow().getDecorView();
            return top().getWindow().getDecorView();
        }

        /** A dialog left showing by a screen that is going, or that another screen covers, is not seen. */
        private boolean showing(Dialog d) {
            if (d == null || !d.isShowing()) return false;
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
            return !(c instanceof Activity) || (c == top() && !((Activity) c).isFinishing());
        }

        public View find(View v, String key) {
            List<View> all = new ArrayList<>();
            findAll(v, key, all);
            return all.isEmpty() ? null : all.get(0);
        }

        private static void findAll(View v, String key, List<View> found) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (key.equals(idName(v)) || (v instanceof TextView && (key.equals(String.valueOf(((TextView) v).getText()))
                    || key.equals(String.valueOf(((TextView) v).getHint()))))) found.add(v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findAll(((ViewGroup) v).getChildAt(i), key, found);
            }
        }

        /** What a finger on v presses: its list row, or the first view from v up that takes clicks; null if none does. */
        private static View target(View v) {
            for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
                if (c.getParent() instanceof AdapterView && !c.hasOnClickListeners()) return c; // a row with its own listener (a footer) takes the click itself
                if (c.isClickable() || c.hasOnClickListeners()) return c;
            }
            return null;
        }

        private static boolean enabled(View v) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (!c.isEnabled()) return false;
            }
            return true;
        }

        /** The first view of that key a finger can press, in the window first (else the first of that key); null when none shows. */
        private View pressable(String key) {
            List<View> all = new ArrayList<>();
            findAll(root(), key, all);
            for (View v : all) { // one in the window first (not on a page or row scrolled out of it)
                if (target(v) != null && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
            }
            for (View v : all) {
                if (target(v) != null) return v;
            }
            return all.isEmpty() ? null : all.get(0);
        }

        public boolean tap(String key) {
            // a person's taps are apart: the app ignores a second tap on a control within 500 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View v = pressable(key);
            if (v == null) return false;
            View c = target(v);
            if (c == null) c = v;
            if (!enabled(c)) {
                notes.add("(disabled: " + key + ")");
                return false;
            }
            if (c.getParent() instanceof AdapterView && !c.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
            }
            return c.performClick();
        }

        /** A long press on the view (a list row: the list's item long click). */
        public boolean longTap(String key) {
            View v = pressable(key);
            if (v == null || !enabled(v)) return false;
            for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
                if (c.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) c.getParent();
                    int pos = list.getPositionForView(c);
                    return list.getOnItemLongClickListener() != null
                            && list.getOnItemLongClickListener().onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                }
                if (c.isLongClickable()) return c.performLongClick();
            }
            return v.performLongClick();
        }

        /** A finger down at each point in turn and up at the last: (x, y) fractions of the view's width and height. */
        public boolean drag(String key, float[]... points) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // apart from the last touch, as a person's are
            View v = find(root(), key);
            if (v == null || v.getWidth() == 0 || !enabled(v)) return false;
            int[] at = new int[2];
            v.getLocationInWindow(at);
            View window = v.getRootView();
            long down = SystemClock.uptimeMillis();
            float x = 0, y = 0;
            for (int p = 0; p < points.length; p++) {
                float tx = at[0] + points[p][0] * v.getWidth(), ty = at[1] + points[p][1] * v.getHeight();
                int steps = p == 0 ? 1 : 10;
                for (int i = 1; i <= steps; i++) {
                    float ex = p == 0 ? tx : x + (tx - x) * i / steps, ey = p == 0 ? ty : y + (ty - y) * i / steps;
                    touch(window, down, p == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, ex, ey);
                }
                x = tx;
                y = ty;
            }
            touch(window, down, MotionEvent.ACTION_UP, x, y);
            return true;
        }

        private static void touch(View window, long down, int action, float x, float y) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            window.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }

        /** The BACK key as the phone sends it: to a showing popup or dialog first, else down and up through the screen. */
        public void back() {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            PopupWindow p = popup();
            Dialog d = ShadowDialog.getLatestDialog();
            if (p != null) {
                View w = p.getContentView().getRootView();
                w.dispatchKeyEvent(down);
                w.dispatchKeyEvent(up);
            } else if (showing(d)) {
                d.dispatchKeyEvent(down);
                d.dispatchKeyEvent(up);
            } else {
                top().dispatchKeyEvent(down);
                top().dispatchKeyEvent(up);
            }
        }

        /** The phone turned to the other orientation: the showing screen gets it now, the others when they show again. */
        public void turn() {
            boolean land = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            configure(land ? "+port" : "+land");
        }

        /** The phone's language and region, as resource qualifiers (e.g. zh-rCN). */
        public void lang(String qualifiers) {
            configure(qualifiers.startsWith("+") ? qualifiers : "+" + qualifiers);
        }

        private void configure(String qualifiers) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            reconfigure(stack.get(stack.size() - 1));
        }

        /** The phone joins another Wi-Fi network (the system tells the app its connection changed). */
        public void wifi(String ssid) {
            Application app = RuntimeEnvironment.getApplication();
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID(ssid);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        /** The app's process ends and the launcher starts it again on its stored data; the stand-ins keep theirs. */
        public void restartApp() {
            while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
            for (ServiceController<? extends Service> c : services.values()) c.destroy();
            services.clear();
            requests.clear();
            outsideAsker = null;
            open();
        }

        /** Answers the outside screen the app waits on (gallery, camera, crop) with the picture in the file. */
        public boolean pick(File picture) throws IOException {
            if (outsideAsker == null || outsideRequest < 0 || !picture.isFile()) return false;
            Uri out = outsideIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Uri given = Uri.fromFile(picture);
            if (out != null && out.getPath() != null) {
                File to = new File(out.getPath());
                to.getParentFile().mkdirs();
                Files.copy(picture.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                given = out;
            }
            Activity asker = outsideAsker;
            outsideAsker = null;
            shadowOf(asker).callOnActivityResult(outsideRequest, Activity.RESULT_OK, new Intent().setData(given));
            return true;
        }

        public boolean type(String key, String text) {
            View v = find(root(), key);
            if (v instanceof ViewGroup) v = firstEditText((ViewGroup) v);
            if (!(v instanceof TextView)) return false;
            ((TextView) v).setText(text);
            return true;
        }

        private static View firstEditText(ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof android.widget.EditText) return c;
                if (c instanceof ViewGroup && (c = firstEditText((ViewGroup) c)) != null) return c;
            }
            return null;
        }

        public String show() {
            StringBuilder b = new StringBuilder("screen: " + top().getClass().getName());
            List<Fragment> fragments = top() instanceof FragmentActivity
                    ? ((FragmentActivity) top()).getSupportFragmentManager().getFragments() : null;
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f != null && f.isVisible()) b.append(" + ").append(f.getClass().getSimpleName());
                }
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (showing(d)) b.append(" [dialog]");
            b.append('\n');
            dump(root(), b, "  ");
            return b.toString();
        }

        private void dump(View v, StringBuilder b, String pad) {
            if (v.getVisibility() != View.VISIBLE) return;
            String id = idName(v);
            String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : null;
            if (v instanceof TextView && text.isEmpty() && ((TextView) v).getHint() != null) {
                text = "(hint) " + ((TextView) v).getHint();
            }
            if (id != null || (text != null && !text.isEmpty())) {
                b.append(pad).append(v.getClass().getSimpleName());
                if (id != null) b.append(" #").append(id);
                if (text != null && !text.isEmpty()) b.append(" \"").append(text).append('"');
                if ((v.isClickable() || v.hasOnClickListeners()) && !enabled(v)) b.append(" (disabled)");
                b.append('\n');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), b, pad);
            }
        }

        public static String idName(View v) {
            if (v.getId() == View.NO_ID || (v.getId() >>> 24) != 0x7f) return null;
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    @Test
    public void run() throws Exception {
        Screens s = new Screens(LoadingActivity.class);
        s.settle(2500);
        System.out.println(s.show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        Toast toast = ShadowToast.getLatestToast();
        int codes = 0;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+", 3);
            String rest = line.substring(w[0].length()).trim();
            boolean ok = true;
            try {
                if (w[0].equals("tap") && rest.matches(".+ @[0-9.]+,[0-9.]+")) {
                    String[] xy = rest.substring(rest.lastIndexOf(" @") + 2).split(",");
                    ok = s.drag(rest.substring(0, rest.lastIndexOf(" @")), new float[]{Float.parseFloat(xy[0]), Float.parseFloat(xy[1])});
                } else if (w[0].equals("tap") && w.length > 1) ok = s.tap(rest);
                else if (w[0].equals("longtap") && w.length > 1) ok = s.longTap(rest);
                else if (w[0].equals("drag") && rest.matches(".+?( [0-9.]+,[0-9.]+)+")) {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile(" ([0-9.]+),([0-9.]+)").matcher(rest);
                    List<float[]> points = new ArrayList<>();
                    int key = -1;
                    while (m.find()) {
                        if (key < 0) key = m.start();
                        points.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))});
                    }
                    ok = s.drag(rest.substring(0, key), points.toArray(new float[0][]));
                } else if (w[0].equals("type") && (rest.contains(" = ") || rest.endsWith(" ="))) {
                    int eq = rest.contains(" = ") ? rest.indexOf(" = ") : rest.length() - 2;
                    ok = s.type(rest.substring(0, eq).trim(), rest.substring(Math.min(rest.length(), eq + 3)));
                } else if (w[0].equals("type") && w.length > 2) ok = s.type(w[1], w[2]);
                else if (w[0].equals("back")) s.back();
                else if (w[0].equals("wait")) s.settle(w.length > 1 ? Long.parseLong(w[1]) : 1000);
                else if (w[0].equals("turn")) s.turn();
                else if (w[0].equals("restart")) s.restartApp();
                else if (w[0].equals("wifi") && w.length > 1) s.wifi(rest);
                else if (w[0].equals("lang") && w.length > 1) s.lang(rest);
                else if (w[0].equals("pick") && w.length > 1) ok = s.pick(new File(rest));
                else if (!w[0].equals("show")) ok = false;
                for (String note : s.notes) System.out.println(note);
                s.notes.clear();
                if (!ok) System.out.println("(could not: " + line + ")");
                s.settle(300);
            } catch (RuntimeException e) {
                System.out.println("(the app failed: " + e + ")");
                e.printStackTrace(System.out);
            }
            for (String note : s.notes) System.out.println(note);
            s.notes.clear();
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            List<ShadowLog.LogItem> sdk = ShadowLog.getLogsForTag("BLLet");
            for (; codes < sdk.size(); codes++) { // the verification codes the SDK stand-in sends reach the person
                String msg = sdk.get(codes).msg;
                if (msg.startsWith("verification code for ")) System.out.println("(code sent to " + msg.substring(22) + ")");
            }
            System.out.println(s.show());
        }
        View root = s.root();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Screens.layOut(root.getRootView());
            root.draw(new android.graphics.Canvas(bm));
            File out = new File("target/screen.png");
            try (FileOutputStream o = new FileOutputStream(out)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("picture of the last screen: " + out.getPath());
        }
    }
}
