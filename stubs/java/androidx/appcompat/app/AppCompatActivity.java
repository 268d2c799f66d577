// Stand-in for androidx.appcompat's AppCompatActivity, which Cordova 10 (org.apache.cordova
// framework 10.1.1) is built against and which cannot be had here (androidx is not served from
// Maven Central). The support library's AppCompatActivity, its predecessor, plays its part.
package androidx.appcompat.app;

/**
 * Unlike androidx's class, this one descends from the support library's FragmentActivity, not from
 * androidx.fragment's.
 */
public class AppCompatActivity extends android.support.v7.app.AppCompatActivity {
}
