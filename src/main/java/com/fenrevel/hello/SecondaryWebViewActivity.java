package com.fenrevel.hello;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {

    // Saved window and overlay colours, restored when the status bar stops overlaying the page.
    private static final class StatusBarSnapshot {
        int navigationBarViewColor;
        boolean statusBarOverlays;
        int statusBarViewColor;
        int windowNavigationBarColor;
        int windowStatusBarColor;
    }

    private static final String CLIENT_CERT_PASSWORD = "CLIENT_CERT_PASSWORD_PLACEHOLDER";
    private static final int MINIAPP_CAMERA_PERMISSION_REQ = 0xC0DE;
    private static final int MINIAPP_BLUETOOTH_PERMISSION_REQ = 1007;
    private static final String REPORT_BASE_URL = "https://portal.example/developer_portal/report.php";
    private FrameLayout rootFrameLayout;
    private WebView webView;
    private String currentBluetoothCallback;
    private Sensor gyroscopeSensor;
    private Sensor accelerometerSensor;
    private SensorManager sensorManager;
    private SensorEventListener motionListener;
    private String motionCallback;
    private final float[] lastGyro = new float[3];
    private final float[] lastAccel = new float[3];
    private boolean hasGyro = false;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private ImageButton btnClose;
    private ImageButton btnMenu;
    private Tag currentDiscoveredTag;
    private IsoDep currentIsoDep;
    private MifareClassic currentMifareClassic;
    private NfcA currentNfcA;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private Bitmap mFavicon;
    private PermissionRequest mPendingPermissionRequest;
    private View navigationBarOverlayView;
    private NfcAdapter nfcAdapter;
    private ProgressBar progressBar;
    private ScanCallback scanCallback;
    private View statusBarOverlayView;
    private boolean mFaviconLoaded = false;
    private String pendingScanCallback = null;
    private JSONObject pendingScanOptions = null;
    private String pendingContactCallback = null;
    private AlertDialog activeContactPickerDialog = null;
    /**
     * A LinkedHashMap keeps the contacts in the order they were selected when it is iterated.
     */
    private final LinkedHashMap<String, JSONObject> contactPickerSelected = new LinkedHashMap<>();
    private TextView contactPickerDoneBtn = null;
    private ValueCallback<Uri[]> mUploadCallback = null;
    private boolean hasAccel = false;
    private long lastMotionUpdate = 0L;
    private final Map<String, BluetoothGatt> activeGattConnections = new HashMap<>();
    public String pendingFingerprintCallback = null;
    public JSONObject pendingFingerprintOptions = null;
    private boolean isBiometricInProgress = false;
    private SSLContext clientCertSslContext = null;
    private boolean statusBarOverlaysWebView = false;
    private int statusBarTransparentDepth = 0;
    private StatusBarSnapshot statusBarSnapshot = null;
    private String mainFrameLoadingUrl = null;

    // Applies the saved language preference (or the system language) to the activity's context.
    @Override
    protected void attachBaseContext(Context base) {
        String lang = null;
        try {
            SharedPreferences prefs = base.getSharedPreferences(
                    "UserData", Context.MODE_PRIVATE);
            lang = prefs.getString("lang", null);
            // An empty stored value counts as unset, so clearing "lang" falls back to the device's
            // first preferred locale.
            if (lang == null || lang.isEmpty()) {
                lang = base.getResources().getConfiguration()
                        .getLocales().get(0).getLanguage();
            }
        } catch (Exception e) {
            // A failure here is only logged, so the activity still starts with the system or
            // default language.
            Log.w("SecondaryWebView", "Could not read lang from preferences", e);
        }
        // Covers both a thrown exception and an empty system language, so the locale below always
        // gets a non-empty code.
        if (lang == null || lang.isEmpty()) lang = "en";
        // The stored value is used as a bare language code, with no country or region.
        Locale locale = new Locale(lang);
        // Copies the current configuration so only the locale changes. Font scale, night mode and
        // other settings carry over, and base's own configuration object is left untouched.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        // Must run before any resources load, so every string the activity inflates uses the
        // chosen locale. Wrapping base affects only this activity, not the application context.
        super.attachBaseContext(base.createConfigurationContext(config));
    }
}
