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
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudServer;
import cn.com.fennetec.smartplus.activity.LoadingActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start here: Robolectric hosts the app from its launcher activity, and a person drives it with typed
 * commands, one a line, from standard input: {@code tap <id name or text>}, {@code type <id name> <text>} (or
 * {@code type <id name, text or hint> = <text>}),
 * {@code back}, {@code wait <ms>}, {@code show}. After each command the showing screen is printed; at the end a
 * PNG of the last screen is written to target/screen.png.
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

    /** The activities shown, bottom first, as the app started them. */
    public static class Screens {
        public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final java.util.Map<Activity, Integer> requests = new java.util.HashMap<>();

        public Screens(Class<? extends Activity> launcher) {
            this(new Intent(RuntimeEnvironment.getApplication(), launcher));
        }

        /** Opens the screen the intent names, with its extras (as its caller would start it). */
        public Screens(Intent launch) {
            restart();
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
            // the phone is on the Wi-Fi of the simulated devices' LAN (stubs/sdk-devices.json "networks")
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID("SmartPlusHome");
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = 0x0101a8c0; // 192.168.1.1
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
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
         * top), or it is made anew (clear top alone).
         */
        private boolean bringBack(Class<? extends Activity> cls, Intent next) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) if (stack.get(i).get().getClass() == cls) at = i;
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
            while (stack.size() > at + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!keep) {
                stack.remove(at).pause().stop().destroy();
                stack.add(Robolectric.buildActivity(cls, next).setup());
            } else {
                stack.get(at).newIntent(next).restart().start().resume();
            }
            return true;
        }

        /** Runs the main looper for about {@code ms} milliseconds and follows started and finished activities. */
        public void settle(long ms) {
            long end = System.currentTimeMillis() + ms;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                boolean moved = true;
                while (moved) {
                    moved = false;
                    Activity top = top();
                    Intent next = shadowOf(top).getNextStartedActivity();
                    org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
                    if (next != null && next.getComponent() != null) {
                        try {
                            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                            if (!bringBack(cls, next)) {
                                stack.get(stack.size() - 1).pause().stop();
                                stack.add(Robolectric.buildActivity(cls, next).setup());
                                if (started != null) requests.put(top(), started.requestCode);
                            }
                        } catch (ClassNotFoundException e) {
                            System.out.println("(no such screen: " + next.getComponent().getClassName() + ")");
                        }
                        moved = true;
                    } else if (top.isFinishing() && stack.size() > 1) {
                        ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                        Activity under = top();
                        int code = shadowOf(gone.get()).getResultCode();
                        Intent data = shadowOf(gone.get()).getResultIntent();
                        gone.pause().stop().destroy();
                        Integer request = requests.remove(gone.get()); // its own start's code: a later start of the same screen may reuse the intent
                        if ((data != null || code != 0) && request != null && request >= 0) {
                            shadowOf(under).callOnActivityResult(request, code, data);
                        }
                        stack.get(stack.size() - 1).restart().start().resume();
                        moved = true;
                    } else if (top.isFinishing()) {
                        return;
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (System.currentTimeMillis() < end) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the app's clock follows
                    top().getWindow().getDecorView().draw(new android.graphics.Canvas()); // a frame: scrolls and slides move on
                }
            } while (System.currentTimeMillis() < end);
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

        /** The root the person sees: the latest showing popup or dialog, else the top activity's window. */
        public View root() {
            android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (p != null && p.isShowing()) return p.getContentView();
            Dialog d = ShadowDialog.getLatestDialog();
            if (showing(d)) return d.getWindow().getDecorView();
            return top().getWindow().getDecorView();
        }

        /** A dialog shows while its activity does: a finished activity's windows go with it. */
        private static boolean showing(Dialog d) {
            if (d == null || !d.isShowing()) return false;
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
            return !(c instanceof Activity) || !((Activity) c).isFinishing();
        }

        public View find(View v, String key) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (key.equals(idName(v)) || (v instanceof TextView && (key.equals(String.valueOf(((TextView) v).getText()))
                    || key.equals(String.valueOf(((TextView) v).getHint()))))) return v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View f = find(((ViewGroup) v).getChildAt(i), key);
                    if (f != null) return f;
                }
            }
            return null;
        }

        public boolean tap(String key) {
            // a person's taps are apart: the app ignores a second tap on a control within 500 ms
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            View v = find(root(), key);
            if (v == null) return false;
            for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
                if (c.getParent() instanceof AdapterView && !c.hasOnClickListeners()) { // a row with its own listener (a footer) takes the click itself
                    AdapterView<?> list = (AdapterView<?>) c.getParent();
                    int pos = list.getPositionForView(c);
                    return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                }
                if (c.isClickable() || c.hasOnClickListeners()) {
                    return c.performClick();
                }
            }
            return v.performClick();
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
                b.append('\n');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), b, pad);
            }
        }

        static String idName(View v) {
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
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+", 3);
            boolean ok = true;
            try {
            if (w[0].equals("tap") && w.length > 1) ok = s.tap(line.substring(4).trim());
            else if (w[0].equals("type") && line.contains(" = ")) ok = s.type(line.substring(5, line.indexOf(" = ")).trim(), line.substring(line.indexOf(" = ") + 3));
            else if (w[0].equals("type") && w.length > 2) ok = s.type(w[1], w[2]);
            else if (w[0].equals("back")) s.top().onBackPressed();
            else if (w[0].equals("wait")) s.settle(w.length > 1 ? Long.parseLong(w[1]) : 1000);
            else if (!w[0].equals("show")) ok = false;
            if (!ok) System.out.println("(could not: " + line + ")");
            s.settle(300);
            } catch (RuntimeException e) {
                System.out.println("(the app failed: " + e + ")");
                e.printStackTrace(System.out);
            }
            System.out.println(s.show());
        }
        View root = s.root();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bm));
            File out = new File("target/screen.png");
            try (FileOutputStream o = new FileOutputStream(out)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("picture of the last screen: " + out.getPath());
        }
    }
}
