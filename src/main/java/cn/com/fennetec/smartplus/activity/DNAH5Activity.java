/*
 * Builds a Cordova web view by hand inside an AppCompat activity. Plugins come from the app's
 * Cordova config plus BLIftttBridge. Every lifecycle call, activity result, permission answer and
 * new intent is then forwarded to the web view or to its CordovaInterfaceImpl. The activity also
 * stays in the application's activity list while it lives.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.plugin.BLIftttBridge;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a device's downloaded UI (H5 pages) in a Cordova web view, with the app's plugins. The
 * device is "INTENT_DEVICE" and its module "INTENT_MODEL" (or "INTENT_MODULE"). With
 * "INTENT_PARAM" the command page is shown with that query (for scenes), and the chosen commands go
 * back to the screen named by "INTENT_ACTION" (see BLIftttBridge); otherwise the device's start
 * page.
 */
public class DNAH5Activity extends AppCompatActivity {

    /**
     * Null when the extra is absent; then no page is loaded and the web view stays empty.
     */
    public BLDeviceInfo mBlDeviceInfo;
    public BLModuleInfo mModuleInfo;
    public String mClassName;

    private EControlApplication mApplication;
    private CordovaInterfaceImpl mCordovaInterface;
    private CordovaWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (EControlApplication) getApplication();
        // Added here and removed in onDestroy, so the application's list holds only live
        // instances.
        mApplication.mActivityList.add(this);

        mBlDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // Two extra keys are accepted for the module, and "INTENT_MODEL" is tried first.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        if (mModuleInfo == null) {
            mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        }
        mClassName = getIntent().getStringExtra("INTENT_ACTION");
        // The title prefers the module name and falls back to the device name.
        if (mModuleInfo != null) {
            setTitle(mModuleInfo.getName());
        } else if (mBlDeviceInfo != null) {
            setTitle(mBlDeviceInfo.getName());
        }

        mCordovaInterface = new CordovaInterfaceImpl(this);
        if (savedInstanceState != null) {
            // Restores the interface state that onSaveInstanceState wrote, before the web view and
            // its plugins are created.
            mCordovaInterface.restoreInstanceState(savedInstanceState);
        }
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>(parser.getPluginEntries());
        // Appending to the parsed list registers the bridge without an entry in the config XML;
        // false means it is not loaded at startup but when first called.
        pluginEntries.add(new PluginEntry(BLIftttBridge.class.getSimpleName(), BLIftttBridge.class.getName(), false));
        mWebView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, parser.getPreferences()));
        mWebView.init(mCordovaInterface, pluginEntries, parser.getPreferences());
        // Must follow init, since the interface needs the web view's plugin manager to route
        // results and permission answers.
        mCordovaInterface.onCordovaInit(mWebView.getPluginManager());
        setContentView(mWebView.getView());

        if (mBlDeviceInfo != null) {
            mWebView.loadUrlIntoView(pageUrl(), true);
        }
    }

    /**
     * Without "INTENT_PARAM" the device's index page file is loaded. With it, the extra is
     * appended to the parameter page's file URI exactly as given, so any separator such as "?"
     * must be part of the extra.
     */
    private String pageUrl() {
        String param = getIntent().getStringExtra("INTENT_PARAM");
        String pid = mBlDeviceInfo.getPid();
        if (TextUtils.isEmpty(param)) {
            return Uri.fromFile(new File(BLStorageUtils.getH5IndexPath(pid))).toString();
        }
        return Uri.fromFile(new File(BLStorageUtils.getH5DeviceParamPath(pid))).toString() + param;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and closes the screen only when there is none left.
        if (!mWebView.backHistory()) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mWebView.handleStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.handleResume(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.handlePause(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mWebView.handleStop();
    }

    @Override
    protected void onDestroy() {
        mWebView.handleDestroy();
        mApplication.mActivityList.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWebView.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCordovaInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Interface state is written before super so that it lands in the bundle restored in
        // onCreate.
        mCordovaInterface.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // JSON errors raised by plugin permission callbacks are only logged.
        try {
            mCordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
