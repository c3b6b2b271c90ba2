package com.fenrevel.hello;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Secondary WebView Activity that sets its own task description in Recents.
 */
/**
 * Mini app host Activity.
 * Uses a client certificate for SSL (loads res/raw/app_client).
 */
/**
 * Hosts the contact picker and the payment confirmation flow; each reports its outcome back
 * through the callback name passed in by the caller.
 */
/**
 * 二级网页 Activity（Mini-App 容器）。
 */
/**
 * Hosts a web view for a mini app. The favicon fields below supply the icon in the permission
 * dialog.
 */
public class SecondaryWebViewActivity extends AppCompatActivity {

    /**
     * 状态栏透明模式的保存快照，与 {@link #statusBarTransparentDepth} 配对使用。
     * 进入透明模式时保存当前颜色，退出时还原。
     */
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
    /** 收藏快捷菜单图标 */
    
    /**
     * Read by the payment dialog. A null favicon while mFaviconLoaded is false is taken to mean
     * loading may still finish.
     */
    /**
     * Stays null until a favicon is available. The dialog reads it together with mFaviconLoaded to
     * decide whether to wait.
     */
    private Bitmap mFavicon;
    private PermissionRequest mPendingPermissionRequest;
    private View navigationBarOverlayView;
    private NfcAdapter nfcAdapter;
    private BroadcastReceiver nfcEmulationReceiver;
    private ProgressBar progressBar;
    private ScanCallback scanCallback;
    private View statusBarOverlayView;
    private boolean mFaviconLoaded = false;
    /** Barcode scanning: pending callback and options. */
    private String pendingScanCallback = null;
    private JSONObject pendingScanOptions = null;
    /** Contact picker: pending callback, multi-select state, and Done button. */
    /**
     * State for the single contact picker that can be open at a time; it is reset each time a new
     * picker is shown.
     */
    private String pendingContactCallback = null;
    private AlertDialog activeContactPickerDialog = null;
    /**
     * A LinkedHashMap keeps the contacts in the order they were selected when it is iterated.
     */
    private final LinkedHashMap<String, JSONObject> contactPickerSelected = new LinkedHashMap<>();
    private TextView contactPickerDoneBtn = null;
    private ValueCallback<Uri[]> mUploadCallback = null;
    private boolean hasAccel = false;
    /**
     * Starting at 0 guarantees the first sensor event passes the throttle.
     */
    private long lastMotionUpdate = 0L;
    private final Map<String, BluetoothGatt> activeGattConnections = Collections.synchronizedMap(new HashMap<>());
    public String pendingFingerprintCallback = null;
    public JSONObject pendingFingerprintOptions = null;
    private boolean isBiometricInProgress = false;
    private SSLContext clientCertSslContext = null;
    private boolean statusBarOverlaysWebView = false;
    private int statusBarTransparentDepth = 0;
    private StatusBarSnapshot statusBarSnapshot = null;
    private String mainFrameLoadingUrl = null;
    private final List<LocationListener> pendingLocationListeners = new ArrayList<>();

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clear FLAG_FULLSCREEN so we can manage insets ourselves
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null) {
                    // First, check if custom camera is open and close it
                    webView.evaluateJavascript(
                        "(function() {" +
                        "  try {" +
                        "    if (typeof window.handleCustomCameraBack === 'function' && window.handleCustomCameraBack()) {" +
                        "      return 'camera_handled';" +
                        "    }" +
                        "    return 'unhandled';" +
                        "  } catch(err) {" +
                        "    return 'error';" +
                        "  }" +
                        "})()",
                        cameraResult -> {
                            if (cameraResult == null || !cameraResult.contains("camera_handled")) {
                                // Camera wasn't handled, proceed to mini-app handler
                                webView.evaluateJavascript(
                                        "(function() {" +
                                        "  try {" +
                                        "    var e = new Event('backbutton', { cancelable: true, bubbles: true });" +
                                        "    document.dispatchEvent(e);" +
                                        "    return e.defaultPrevented ? 'app_handled' : 'unhandled';" +
                                        "  } catch(err) {" +
                                        "    return 'error';" +
                                        "  }" +
                                        "})()",
                                        result -> {
                                            if (result == null || !result.contains("app_handled")) {
                                                if (webView.canGoBack()) {
                                                    webView.goBack();
                                                } else {
                                                    setEnabled(false);
                                                    getOnBackPressedDispatcher().onBackPressed();
                                                }
                                            }
                                        });
                            }
                        });
            } else {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        }
    });

        setContentView(R.layout.secondary_webview);
        rootFrameLayout = findViewById(R.id.root_frame);
        statusBarOverlayView = new View(this);
        statusBarOverlayView.setTag("statusBarView");
        rootFrameLayout.addView(statusBarOverlayView);

        navigationBarOverlayView = new View(this);
        navigationBarOverlayView.setTag("navigationBarView");
        rootFrameLayout.addView(navigationBarOverlayView);

        ViewCompat.setOnApplyWindowInsetsListener(rootFrameLayout, (v, insets) -> {
        applySystemBarInsets(insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
        ));
        return insets;
        });

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        rootFrameLayout.post(() -> ViewCompat.requestApplyInsets(rootFrameLayout));


        // Register file chooser launcher for file uploads
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleFileChooserResult(result.getResultCode(), result.getData()));

        // Register scan launcher
        registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleScanResult(result.getResultCode(), result.getData()));

        // Get URL and title from intent
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (title == null || title.isEmpty()) {
            title = "New Window";
        }

        // Set activity title
        setTitle(title);

        // Set task description for Recents menu
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(title);
        setTaskDescription(taskDescription);

        // Find header components
        btnMenu = findViewById(R.id.btnMenu);

        // Find the close button in the included header layout
        btnClose = findViewById(R.id.btnClose);
        progressBar = findViewById(R.id.progressBar);

        webView = findViewById(R.id.secondary_webview);
        LinearLayout altHeader = findViewById(R.id.alt_header);
        FrameLayout topHeaders = findViewById(R.id.top_headers);

        // Set up close button click listener
        btnClose.setOnClickListener(v -> finish());

        // Force header to not intercept clicks
        altHeader.setClickable(false);
        altHeader.setFocusable(false);
        altHeader.setFocusableInTouchMode(false);

        topHeaders.setClickable(false);
        topHeaders.setFocusable(false);

        // Touch forwarding handler for both header and container
        View.OnTouchListener touchForwarder = (view, event) -> {
            // Only forward touches when header is visible
            if (altHeader.getVisibility() != View.VISIBLE) {
                return false;
            }

            float x = event.getX();
            float y = event.getY();

            // If touched view is not the header, convert coordinates
            if (view != altHeader) {
                int[] headerLocation = new int[2];
                int[] targetLocation = new int[2];
                altHeader.getLocationOnScreen(headerLocation);
                view.getLocationOnScreen(targetLocation);
                x += (targetLocation[0] - headerLocation[0]);
                y += (targetLocation[1] - headerLocation[1]);
            }

            // Check if it's on a dynamic button (skip index 0)
            if (altHeader.getChildCount() > 1) {
                View dynamicButton = altHeader.getChildAt(1);
                if (dynamicButton.getVisibility() == View.VISIBLE) {
                    boolean intersects = x >= dynamicButton.getLeft() &&
                            x <= dynamicButton.getRight() &&
                            y >= dynamicButton.getTop() &&
                            y <= dynamicButton.getBottom();
                    if (intersects) {
                        return false;
                    }
                }
            }

            // Forward to WebView
            int[] webViewLocation = new int[2];
            int[] headerLocation = new int[2];
            webView.getLocationOnScreen(webViewLocation);
            altHeader.getLocationOnScreen(headerLocation);

            float adjustedX = x + (headerLocation[0] - webViewLocation[0]);
            float adjustedY = y + (headerLocation[1] - webViewLocation[1]);

            MotionEvent forwardedEvent = MotionEvent.obtain(
                    event.getDownTime(), event.getEventTime(),
                    event.getAction(),
                    adjustedX, adjustedY,
                    event.getMetaState());

            webView.dispatchTouchEvent(forwardedEvent);
            forwardedEvent.recycle();
            return true;
        };

        // Apply touch listeners to both header and container
        altHeader.setOnTouchListener(touchForwarder);
        topHeaders.setOnTouchListener(touchForwarder);

        // Show header
        altHeader.setVisibility(View.VISIBLE);
        altHeader.bringToFront();

        // Adjust FrameLayout.LayoutParams for WebView
        FrameLayout.LayoutParams webViewParams = (FrameLayout.LayoutParams) webView.getLayoutParams();

        webViewParams.topMargin = 0;




        webView.setLayoutParams(webViewParams);

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Add JavaScript interface under both names
        WebAppInterface jsInterface = new WebAppInterface(this);
        webView.addJavascriptInterface(jsInterface, "AtlayoInterface");
        webView.addJavascriptInterface(jsInterface, "AndroidInterface");

        // Disable overscroll
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        webView.getSettings().setUserAgentString("Atlayo_miniApp/1.0 (Android)");

        // Set WebView client to handle page navigation
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mainFrameLoadingUrl = url;

                if (favicon != null) {
                    mFavicon = favicon;
                    mFaviconLoaded = true;
                }
                updateTaskIcon();
                progressBar.setVisibility(View.VISIBLE);

                // Override alert() when page starts loading
                String alertOverrideJs =
                        "(function() {" +
                                "  var originalAlert = window.alert;" +
                                "  window.alert = function(message) {" +
                                "    if (window.Atlayo && window.Atlayo.UI && typeof window.Atlayo.UI.alert === 'function') {" +
                                "      Atlayo.UI.alert(message, {" +
                                "        title: '',"+
                                "        buttons: [{" +
                                "          label: 'OK'," +
                                "          type: 'primary'" +
                                "        }]" +
                                "      });" +
                                "    } else {" +
                                "      originalAlert.call(window, message);" +
                                "    }" +
                                "  };" +
                                "})();";
                view.evaluateJavascript(alertOverrideJs, null);

                // Inject notification script when page starts loading
                String notificationScript =
                        "(function() {" +
                                " 'use strict';" +
                                " if (typeof window.AndroidInterface !== 'undefined' && window.AndroidInterface.requestNotification) {" +
                                "  /**" +
                                "   * Request a notification from the mini-app" +
                                "   * @param {Object} options - Notification options" +
                                "   * @param {string} options.title - Notification title" +
                                "   * @param {string} options.body - Notification body text" +
                                "   * @param {string} [options.icon] - Icon URL (optional)" +
                                "   * @param {Object} [options.data] - Custom data to pass with notification (optional)" +
                                "  * @param {boolean} [options.sound=true] - Play sound (default: true)" +
                                "   * @param {boolean} [options.vibrate=true] - Vibrate (default: true)" +
                                "   * @returns {boolean} - true if notification was sent, false otherwise" +
                                "   */" +
                                "  window.requestNotification = function(options) {" +
                                "      if (!options || !options.title || !options.body) {" +
                                "          console.error('Notification requires title and body');" +
                                "          return false;" +
                                "      }" +
                                "      try {" +
                                "             const notification = {" +
                                "                 title: options.title," +
                                "                 body: options.body," +
                                "                 icon: options.icon || ''," +
                                "                 data: options.data || null," +
                                "                 sound: options.sound !== false," +
                                "                 vibrate: options.vibrate !== false" +
                                "             };" +
                                "         window.AndroidInterface.requestNotification(JSON.stringify(notification));" +
                                "        return true;" +
                                "    } catch (error) {" +
                                "        console.error('Error sending notification:', error);" +
                                "        return false;" +
                                "    }" +
                                " };" +
                                " console.log('Mini-app notification API loaded');" +
                                "} else {" +
                                "console.warn('Mini-app notification API not available (AndroidInterface not found)');" +
                                "}" +
                                "})();";
                view.evaluateJavascript(notificationScript, null);

                // Inject payment script when page starts loading
                String paymentScript =
                        "(function() {" +
                        " 'use strict';" +
                        " function initPaymentAPI() {" +
                        "     if (typeof window.AndroidInterface !== 'undefined' && window.AndroidInterface.requestPayment) {" +
                        "         /**" +
                        "          * Request a payment from the mini-app" +
                        "          * @param {Object} options - Payment options" +
                        "          * @param {number} options.amount - Payment amount (required)" +
                        "          * @param {string} [options.currency] - Payment currency (EUR, USD, GBP, CZK). If not specified, uses user's wallet currency." +
                        "          * @param {string} [options.description] - Payment description (optional)" +
                        "          * @param {string} [options.recipient] - Recipient name/info (optional)" +
                        "          * @param {Function|string} [options.callback='onPaymentResult'] - Callback function or function name (optional)" +
                        "          * @returns {boolean} - true if payment request was sent, false otherwise" +
                        "          */" +
                        "          window.atlayo_pay = function(options) {" +
                        "              if (!options || typeof options.amount !== 'number' || options.amount <= 0) {" +
                        "                  console.error('Payment requires a valid amount (number > 0)');" +
                        "                  return false;" +
                        "              }" +
                        "              try {" +
                        "                  let callbackName = 'onPaymentResult';" +
                        "                  if (typeof options.callback === 'function') {" +
                        "                      callbackName = '_atlayo_payment_callback_' + Date.now();" +
                        "                      window[callbackName] = options.callback;" +
                        "                  } else if (typeof options.callback === 'string' && options.callback) {" +
                        "                      callbackName = options.callback;" +
                        "                  }" +
                        "                  const paymentRequest = {" +
                        "                      amount: options.amount," +
                        "                      currency: options.currency || ''," +
                        "                      description: options.description || ''," +
                        "                      recipient: options.recipient || ''," +
                        "                      callback: callbackName" +
                        "                  };" +
                        "                  console.log('Requesting payment:', paymentRequest);" +
                        "                  window.AndroidInterface.requestPayment(JSON.stringify(paymentRequest));" +
                        "                  return true;" +
                        "              } catch (error) {" +
                        "                  console.error('Error requesting payment:', error);" +
                        "                  return false;" +
                        "              }" +
                        "          };" +
                        "          /**" +
                        "           * Default payment result handler (can be overridden)" +
                        "           */" +
                        "           if (typeof window.onPaymentResult === 'undefined') {" +
                        "               window.onPaymentResult = function(result) {" +
                        "                   console.log('Payment result:', result);" +
                        "                   if (result.success) {" +
                        "                       console.log('✅ Payment successful!');" +
                        "                     console.log('   Transaction ID:', result.transactionId);" +
                        "                     console.log('   Amount: €' + result.amount);" +
                        "                     console.log('   Timestamp:', new Date(result.timestamp).toLocaleString());" +
                        "                 } else {" +
                        "                     console.error('❌ Payment failed:', result.error);" +
                        "                 }" +
                        "             };" +
                        "         }" +
                        "         console.log('Mini-app payment API loaded - use atlayo_pay() to request payments');" +
                        "     } else {" +
                        "         console.warn('Mini-app payment API not available yet (AndroidInterface.requestPayment not found), will retry...');" +
                        "         window.atlayo_pay = function(options) {" +
                        "             console.warn('atlayo_pay() called but payment API not available');" +
                        "             console.log('Payment request:', options);" +
                        "             if (typeof options.callback === 'function') {" +
                        "                 setTimeout(function() {" +
                        "                     options.callback({" +
                        "                           success: false," +
                        "                         error: 'Payment API not available (not running in mini-app context)'" +
                        "                     });" +
                        "                 }, 100);" +
                        "             }" +
                        "             return false;" +
                        "         };" +
                        // Retry after a short delay
                        "         setTimeout(initPaymentAPI, 100);" +
                        "     }" +
                        " }" +
                        " initPaymentAPI();" +
                        "})();";
                view.evaluateJavascript(paymentScript, null);

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                updateTaskIcon();

                // Inject WeUI libraries after page loads
                injectWeUILibraries(view);

                // Inject payment script when page finishes loading
                String paymentScript =
                        "(function() { 'use strict';" +
                            " if (typeof window.AndroidInterface !== 'undefined' && window.AndroidInterface.requestPayment) {" +
                            "     /**" +
                            "      * Request a payment from the mini-app" +
                            "      * @param {Object} options - Payment options" +
                            "      * @param {number} options.amount - Payment amount (required)" +
                            "      * @param {string} [options.currency] - Payment currency code (EUR, USD, GBP, CZK, etc.). If not specified, uses user's wallet currency." +
                            "       * @param {string} [options.api_key] - Payment API key from developer portal (required for Stripe payments)" +
                            "       * @param {string} [options.description] - Payment description (optional)" +
                            "       * @param {string} [options.recipient] - Recipient name/info (optional)" +
                            "       * @param {Function|string} [options.callback='onPaymentResult'] - Callback function or function name (optional)" +
                            "       * @returns {boolean} - true if payment request was sent, false otherwise" +
                            "       */" +
                            "       window.atlayo_pay = function(options) {" +
                            "           if (!options || typeof options.amount !== 'number' || options.amount <= 0) {" +
                            "               console.error('Payment requires a valid amount (number > 0)');" +
                            "               return false;" +
                            "           }" +
                            "           try {" +
                            "               let callbackName = 'onPaymentResult';" +
                            "               if (typeof options.callback === 'function') {" +
                            "                   callbackName = '_atlayo_payment_callback_' + Date.now();" +
                            "                   window[callbackName] = options.callback;" +
                            "               } else if (typeof options.callback === 'string' && options.callback) {" +
                            "                   callbackName = options.callback;" +
                            "               }" +
                            "               const paymentRequest = {" +
                            "                   amount: options.amount," +
                            "                   currency: options.currency || ''," +
                            "                   api_key: options.api_key || ''," +
                            "                   description: options.description || ''," +
                            "                   recipient: options.recipient || ''," +
                            "                   callback: callbackName" +
                            "               };" +
                            "               console.log('Requesting payment:', paymentRequest);" +
                            "               window.AndroidInterface.requestPayment(JSON.stringify(paymentRequest));" +
                            "               return true;" +
                            "           } catch (error) {" +
                            "               console.error('Error requesting payment:', error);" +
                            "               return false;" +
                            "           }" +
                            "       };" +
                            "       /**" +
                            "        * Default payment result handler (can be overridden)" +
                            "        */" +
                            "        if (typeof window.onPaymentResult === 'undefined') {" +
                            "            window.onPaymentResult = function(result) {" +
                            "                console.log('Payment result:', result);" +
                            "                if (result.success) {" +
                            "                    console.log('✅ Payment successful!');" +
                            "                     console.log('   Transaction ID:', result.transactionId);" +
                            "                     console.log('   Amount: €' + result.amount);" +
                            "                     console.log('   Timestamp:', new Date(result.timestamp).toLocaleString());" +
                            "                 } else {" +
                            "                     console.error('❌ Payment failed:', result.error);" +
                            "                 }" +
                            "             };" +
                            "         }" +
                            "         console.log('Mini-app payment API loaded - use atlayo_pay() to request payments');" +
                            "     } else {" +
                            "         console.error('Mini-app payment API not available (AndroidInterface.requestPayment not found)');" +
                            "         window.atlayo_pay = function(options) {" +
                            "             console.warn('atlayo_pay() called but payment API not available');" +
                            "             console.log('Payment request:', options);" +
                            "             if (typeof options.callback === 'function') {" +
                            "                 setTimeout(function() {" +
                            "                     options.callback({" +
                            "                         success: false," +
                            "                         error: 'Payment API not available (not running in mini-app context)'" +
                            "                     });" +
                            "                 }, 100);" +
                            "             }" +
                            "             return false;" +
                            "         };" +
                            "     }" +
                            " })();";
                view.evaluateJavascript(paymentScript, null);

                super.onPageFinished(view, url);
            }

            // Handle special URL schemes (tel, mailto, geo, etc.)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                if (launchExternalIntent(url)) {
                    return true;
                }

                // For normal http/https, let WebView handle it
                view.loadUrl(url);
                return true;
            }
            // Deprecated method for older Android versions
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (launchExternalIntent(url)) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            /**
             * Helper method to open special URL schemes using an Intent.
             * Supports: tel:, mailto:, geo:, market:, intent: and sms: URIs.
             */
            private boolean launchExternalIntent(String url) {
                if (url == null) return false;

                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.e("SecondaryWebView", "No app to handle tel: " + url, e);
                        Toast.makeText(SecondaryWebViewActivity.this, "No dialer app found", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("market:") || url.startsWith("intent:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.e("SecondaryWebView", "No app to handle " + url, e);
                        return true;
                    }
                } else if (url.startsWith("sms:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.e("SecondaryWebView", "No app to handle sms: " + url, e);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String host = error.getUrl() != null ? Uri.parse(error.getUrl()).getHost() : null;
                if (host != null && (host.equals("miniapp.app-host.example") || host.equals("storage.app-host.example"))) {
                    int err = error.getPrimaryError();
                    if (err == SslError.SSL_IDMISMATCH) {
                        handler.proceed();
                        return;
                    }
                }
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                Log.w("SecondaryWebView", "onReceivedClientCertRequest CALLED, host=" + request.getHost());
                try {
                    KeyStore keyStore = loadClientCertKeyStore();
                    Enumeration<String> aliases = keyStore.aliases();
                    if (!aliases.hasMoreElements()) {
                        Log.e("SecondaryWebView", "Client cert: P12 has no aliases");
                        request.ignore();
                        return;
                    }
                    String alias = aliases.nextElement();
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, "P12_PASSWORD_PLACEHOLDER".toCharArray());
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    if (privateKey == null || chain == null || chain.length == 0) {
                        Log.e("SecondaryWebView", "Client cert: no key or chain for alias " + alias);
                        request.ignore();
                        return;
                    }
                    X509Certificate[] chainX509 = new X509Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        chainX509[i] = (X509Certificate) chain[i];
                    }
                    request.proceed(privateKey, chainX509);
                    Log.w("SecondaryWebView", "Client cert: PROCEEDED for host=" + request.getHost());
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Client cert request failed", e);
                    request.ignore();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && request.isForMainFrame()) {
                    handleError();
                }
                super.onReceivedError(view, request, error);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl != null && failingUrl.equals(mainFrameLoadingUrl)) {
                    handleError();
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                if (url.contains("storage.app-host.example")) {
                    WebResourceResponse clientCertResponse = fetchWithClientCert(
                            url, request.getMethod(), request.getRequestHeaders());
                    if (clientCertResponse != null) return clientCertResponse;
                }
                if (url.contains("weui.css") || url.contains("weui-injected-css")) {
                    return serveAssetFile("www/css/weui.css", "text/css");
                }
                if (url.contains("weui.min.js") || url.contains("weui-injected-js")) {
                    return serveAssetFile("www/js/weui.min.js", "application/javascript");
                }
                if (url.contains("camera-api.js")) {
                    return serveAssetFile("www/js/camera-api.js", "application/javascript");
                }
                if (url.contains("barcode-scanner-api.js")) {
                    return serveAssetFile("www/js/barcode-scanner-api.js", "application/javascript");
                }
                if (url.contains("zxing-library.min.js")) {
                    return serveAssetFile("www/js/zxing-library.min.js", "application/javascript");
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url != null && url.contains("storage.app-host.example")) {
                    WebResourceResponse clientCertResponse = fetchWithClientCert(url, "GET", null);
                    if (clientCertResponse != null) return clientCertResponse;
                }
                if (url != null && (url.contains("weui.css") || url.contains("weui-injected-css"))) {
                    return serveAssetFile("www/css/weui.css", "text/css");
                }
                if (url != null && (url.contains("weui.min.js") || url.contains("weui-injected-js"))) {
                    return serveAssetFile("www/js/weui.min.js", "application/javascript");
                }
                if (url != null && url.contains("camera-api.js")) {
                    return serveAssetFile("www/js/camera-api.js", "application/javascript");
                }
                if (url != null && url.contains("barcode-scanner-api.js")) {
                    return serveAssetFile("www/js/barcode-scanner-api.js", "application/javascript");
                }
                if (url != null && url.contains("zxing-library.min.js")) {
                    return serveAssetFile("www/js/zxing-library.min.js", "application/javascript");
                }
                return super.shouldInterceptRequest(view, url);
            }

        });

        // Set WebChromeClient to handle permissions, favicon, progress and file chooser
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                List<String> permissionsNeeded = new ArrayList<>();

                for (String resource : request.getResources()) {
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        if (ContextCompat.checkSelfPermission(SecondaryWebViewActivity.this,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            permissionsNeeded.add(Manifest.permission.CAMERA);
                        }
                    } else if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        if (ContextCompat.checkSelfPermission(SecondaryWebViewActivity.this,
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
                        }
                    }
                }

                if (permissionsNeeded.isEmpty()) {
                    // Permissions already granted
                    runOnUiThread(() -> request.grant(request.getResources()));
                } else {
                    // Request permissions from user
                    mPendingPermissionRequest = request;
                    ActivityCompat.requestPermissions(SecondaryWebViewActivity.this,
                            permissionsNeeded.toArray(new String[0]),
                            9999);
                }
            }
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                // Save the favicon and update task icon
                mFavicon = icon;
                mFaviconLoaded = true;
                updateTaskIcon();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            // Handle file input elements
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                Log.d("SecondaryWebView", "File chooser requested");

                // Cancel any previous callback, then store the new one
                if (mUploadCallback != null) {
                    mUploadCallback.onReceiveValue(null);
                }
                mUploadCallback = filePathCallback;

                try {
                    // Use FileChooserParams to get the intent
                    Intent intent = fileChooserParams.createIntent();

                    // Handle multiple file selection if supported
                    if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    // Add accept types
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();
                    if (acceptTypes != null && acceptTypes.length > 1) {
                        // Multiple types - use generic type
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
                    }

                    Intent chooser = Intent.createChooser(intent, "Select File");

                    if (fileChooserLauncher != null) {
                        fileChooserLauncher.launch(chooser);
                    }

                    return true;

                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Error opening file chooser", e);
                    mUploadCallback = null;
                    return false;
                }
            }
        });

        // Set initial task description (with simple icon)
        ActivityManager.TaskDescription initialTaskDescription = new ActivityManager.TaskDescription(
                getTitle().toString(),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),
                Color.WHITE);
        setTaskDescription(initialTaskDescription);

        // Load URL (with anti-caching)
        if (url != null && !url.isEmpty()) {
            int currentTaskId = getTaskId();

            // Check if this URL is already opened in another task
            if (SecondaryActivityLauncher.openedTasks.containsKey(url)) {
                Integer existingTaskId = SecondaryActivityLauncher.openedTasks.get(url);
                int existingId = existingTaskId != null ? existingTaskId : -1;

                // If the existing task is DIFFERENT from this one, bring that one to front and finish here
                // (If it's the SAME task, we proceed)
                if (existingId != currentTaskId) {
                    Log.d("SecondaryWebView", "Duplicate detected for URL: " + url + ", existing task: " + existingId + ", current task: " + currentTaskId);

                    // Bring the existing task to front
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    try {
                        am.moveTaskToFront(existingId, ActivityManager.MOVE_TASK_WITH_HOME);
                    } catch (Exception e) {
                        Log.e("SecondaryWebView", "Failed to bring task to front: " + e.getMessage());
                    }

                    // Finish this duplicate activity
                    finish();
                    return; // Stop initialization here to prevent registering duplicates
                }
            }

            String urlToLoad = url.contains("?")
                    ? url + "&" + System.currentTimeMillis()
                    : url + "?" + System.currentTimeMillis();
            Log.d("SecondaryWebView", "Loading URL: " + urlToLoad + " in task: " + currentTaskId);

            webView.loadUrl(urlToLoad);

            // Register the base URL, not urlToLoad
            SecondaryActivityLauncher.registerTask(url, currentTaskId);
        }else {
            handleError();
        }

        // Set up button click listeners
        ImageButton btnShortcut = findViewById(R.id.btnMenu);
        btnShortcut.setOnClickListener(v -> showShortcutMenu());

        btnMenu.setOnClickListener(v -> showShortcutMenu());
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Load client cert KeyStore: try AndroidOpenSSL PKCS12, then default PKCS12, then PEM fallback. */
    private KeyStore loadClientCertKeyStore() throws Exception {
        try (java.io.InputStream in = getResources().openRawResource(R.raw.app_client)) {
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12", "AndroidOpenSSL");
                ks.load(in, "<client-cert-password>".toCharArray());
                Log.d("SecondaryWebView", "Client cert KeyStore loaded (AndroidOpenSSL)");
                return ks;
            } catch (Exception e) {
                Log.d("SecondaryWebView", "AndroidOpenSSL PKCS12 failed, trying default: " + e.getMessage());
            }
        }
        try (java.io.InputStream in = getResources().openRawResource(R.raw.app_client)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "<client-cert-password>".toCharArray());
            Log.d("SecondaryWebView", "Client cert KeyStore loaded (default PKCS12)");
            return ks;
        } catch (Exception e) {
            Log.d("SecondaryWebView", "Default PKCS12 failed, trying PEM fallback: " + e.getMessage());
            KeyStore ks = loadClientCertFromPem();
            if (ks != null) return ks;
            throw new Exception("Could not load client cert. Use (1) P12 with -legacy, or (2) PEM: client_key_pk8.pem (PKCS#8) + client_cert.pem in res/raw/. See REGENERATE_MINIAPP_CERTS.md. Original: " + e.getMessage());
        }
    }

    /** Read PEM-encoded DER from stream: skip BEGIN/END, base64 decode, return raw DER bytes. */
    private static byte[] readPemObject(java.io.InputStream in) throws Exception {
        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        boolean inPem = false;
        while ((line = r.readLine()) != null) {
            if (line.contains("-----BEGIN")) {
                inPem = true;
                continue;
            }
            if (line.contains("-----END")) break;
            if (inPem) sb.append(line.trim());
        }
        if (sb.length() == 0) return null;
        return Base64.decode(sb.toString(), Base64.NO_WRAP);
    }

    /** Fallback: build KeyStore from PEM (PKCS#8 key in client_key_pk8 or client_key; client_cert) in res/raw/. */
    private KeyStore loadClientCertFromPem() {
        int keyRes = getResources().getIdentifier("client_key_pk8", "raw", getPackageName());
        if (keyRes == 0) keyRes = getResources().getIdentifier("client_key", "raw", getPackageName());
        int certRes = getResources().getIdentifier("client_cert", "raw", getPackageName());
        if (keyRes == 0 || certRes == 0) {
            Log.d("SecondaryWebView", "PEM fallback skipped: client_key_pk8.pem (or client_key.pem) and/or client_cert.pem not in res/raw/");
            return null;
        }
        try {
            PrivateKey key;
            try (java.io.InputStream keyIn = getResources().openRawResource(keyRes)) {
                byte[] keyDer = readPemObject(keyIn);
                if (keyDer == null) return null;
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyDer);
                key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            }
            X509Certificate cert;
            try (java.io.InputStream certIn = getResources().openRawResource(certRes)) {
                byte[] certDer = readPemObject(certIn);
                if (certDer == null) return null;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                cert = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(certDer));
            }
            // Second certificate of the chain, from res/raw/miniapp_atlayo_cert.
            X509Certificate caCert;
            try (java.io.InputStream caIn = getResources().openRawResource(R.raw.miniapp_atlayo_cert)) {
                byte[] caDer = readPemObject(caIn);
                if (caDer == null) return null;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                caCert = (X509Certificate) cf.generateCertificate(new java.io.ByteArrayInputStream(caDer));
            }
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setKeyEntry("client", key, "<client-cert-password>".toCharArray(), new java.security.cert.Certificate[]{cert, caCert});
            Log.d("SecondaryWebView", "Client cert KeyStore loaded (PEM fallback)");
            return ks;
        } catch (Exception e) {
            Log.e("SecondaryWebView", "PEM fallback failed", e);
            return null;
        }
    }

    private synchronized SSLContext getClientCertSSLContext() throws Exception {
        if (clientCertSslContext != null) return clientCertSslContext;
        KeyStore ks = loadClientCertKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "<client-cert-password>".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        clientCertSslContext = ctx;
        return clientCertSslContext;
    }

    /**
     * Fetch HTTPS requests to the miniapp or storage host with the client cert
     * and return the response for the WebView; other URLs give null.
     */
    private WebResourceResponse fetchWithClientCert(String url, String method, java.util.Map<String, String> requestHeaders) {
        try {
            URL u = new URL(url);
            if (!"https".equals(u.getProtocol())) return null;
            String host = u.getHost();
            if (host == null || (!host.contains("miniapp.appvendor.example") && !host.contains("storage.appvendor.example"))) return null;

            HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
            conn.setSSLSocketFactory(getClientCertSSLContext().getSocketFactory());
            MiniappSslHelper.applyMiniappHostnameVerifier(conn, host);
            conn.setRequestMethod(method != null ? method : "GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (requestHeaders != null) {
                for (java.util.Map.Entry<String, String> e : requestHeaders.entrySet()) {
                    String key = e.getKey();
                    if (key == null || key.equalsIgnoreCase("Host") || key.equalsIgnoreCase("Content-Length")) continue;
                    conn.setRequestProperty(key, e.getValue());
                }
            }
            conn.connect();

            int code = conn.getResponseCode();
            if (code == 400) {
                Log.e("SecondaryWebView", "Miniapp server returned 400 (No required SSL certificate was sent). Ensure nginx ssl_client_certificate uses the SAME ca.crt that signed app_client.p12, and client-cert directives are in the server block for miniapp.appvendor.example. See REGENERATE_MINIAPP_CERTS.md §11.");
            }
            String contentType = conn.getContentType();
            String encoding = conn.getContentEncoding();
            boolean isMediaType = contentType != null &&
                    (contentType.startsWith("video/") || contentType.startsWith("audio/"));
            if (encoding == null) {
                // Video and audio get no default encoding; everything else defaults to UTF-8.
                encoding = isMediaType ? null : "UTF-8";
            }
            java.io.InputStream stream = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (stream == null) stream = conn.getInputStream();
            if (contentType == null || contentType.isEmpty()) {
                String path = u.getPath();
                if (path.endsWith(".js")) contentType = "application/javascript";
                else if (path.endsWith(".css")) contentType = "text/css";
                else if (path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".ogg")) contentType = "video/mp4";
                else contentType = "text/html";
            }
            // Strip parameters such as "; charset=..." from the MIME type.
            String mimeType = contentType.split(";")[0].trim();

            java.util.Map<String, String> responseHeaders = new java.util.HashMap<>();
            for (int i = 0; ; i++) {
                String key = conn.getHeaderFieldKey(i);
                String value = conn.getHeaderField(i);
                if (key == null && value == null) break;
                if (key != null && value != null) {
                    String k = key.trim();
                    if (!k.equalsIgnoreCase("Transfer-Encoding") && !k.equalsIgnoreCase("Connection")) {
                        responseHeaders.put(k, value.trim());
                    }
                }
            }
            String reasonPhrase = conn.getResponseMessage();
            if (reasonPhrase == null) {
                reasonPhrase = (code == 206) ? "Partial Content" : "OK";
            }
            return new WebResourceResponse(mimeType, encoding, code, reasonPhrase, responseHeaders, stream);
        } catch (Exception e) {
            Log.e("SecondaryWebView", "fetchWithClientCert failed: " + url, e);
            return null;
        }
    }

    /**
     * For HTTPS URLs, performs a HEAD request to the host root with the client cert on a background thread,
     * then loads the URL in the WebView and registers the task, whether or not the request succeeded.
     */
    private void warmUpSslThenLoadUrl(final String url, final int taskId) {
        new Thread(() -> {
            try {
                URL u = new URL(url);
                if (!"https".equals(u.getProtocol())) {
                    runOnUiThread(() -> {
                        webView.loadUrl(url);
                        SecondaryActivityLauncher.registerTask(url, taskId);
                    });
                    return;
                }
                String base = u.getProtocol() + "://" + u.getHost() + "/";
                URL warmUpUrl = new URL(base);
                HttpURLConnection conn = (HttpURLConnection) warmUpUrl.openConnection();
                if (conn instanceof HttpsURLConnection) {
                    HttpsURLConnection https = (HttpsURLConnection) conn;
                    MiniappSslHelper.applyMiniappHostnameVerifier(https, u.getHost());
                    KeyStore ks = loadClientCertKeyStore();
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(ks, "<client-cert-password>".toCharArray());
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(kmf.getKeyManagers(), null, null);
                    https.setSSLSocketFactory(ctx.getSocketFactory());
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(4000);
                    conn.setRequestMethod("HEAD");
                    conn.connect();
                    conn.getResponseCode();
                    conn.disconnect();
                }
            } catch (Throwable t) {
                Log.w("SecondaryWebView", "SSL warm-up request failed (will try WebView anyway): " + t.getMessage());
            }
            runOnUiThread(() -> {
                webView.loadUrl(url);
                SecondaryActivityLauncher.registerTask(url, taskId);
            });
        }).start();
    }

    /**
     * Handles file chooser result: passes selected URIs to WebView's ValueCallback, or null if cancelled.
     * Falls back to parsing ClipData and the single URI from the intent.
     */
    private void handleFileChooserResult(int resultCode, Intent data) {
        if (mUploadCallback == null) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            if (results == null || results.length == 0) {
                results = parseFileChooserUris(data);
            }
            Log.d("SecondaryWebView", "File chooser result count: " + (results != null ? results.length : 0));
        }
        mUploadCallback.onReceiveValue(results);
        mUploadCallback = null;
    }

    /** Parses URIs from the file chooser result intent (ClipData or single data URI). */
    private Uri[] parseFileChooserUris(Intent data) {
        if (data == null) return null;
        List<Uri> list = new ArrayList<>();
        Uri single = data.getData();
        if (single != null) list.add(single);
        android.content.ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null && !list.contains(u)) list.add(u);
            }
        }
        if (list.isEmpty()) {
            String dataString = data.getDataString();
            if (dataString != null) list.add(Uri.parse(dataString));
        }
        return list.isEmpty() ? null : list.toArray(new Uri[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // WebView permission request
        if (requestCode == 9999 && mPendingPermissionRequest != null) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {
                mPendingPermissionRequest.grant(mPendingPermissionRequest.getResources());
            } else {
                mPendingPermissionRequest.deny();
            }
            mPendingPermissionRequest = null;
            return;
        }

        // Bluetooth permissions; an empty result counts as denied
        if (requestCode == MINIAPP_BLUETOOTH_PERMISSION_REQ) {
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted && currentBluetoothCallback != null) {
                try {
                    JSONObject errObj = new JSONObject();
                    errObj.put("error", "Bluetooth permission denied");
                    String js = String.format(Locale.getDefault(), "if(typeof window.%s === 'function'){ window.%s(%s); }", 
                        currentBluetoothCallback, currentBluetoothCallback, errObj.toString());
                    runOnUiThread(() -> webView.evaluateJavascript(js, null));
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
                return;
            }
        } else if (requestCode == MINIAPP_CAMERA_PERMISSION_REQ) {
            // Camera permission for barcode scanning; an empty result counts as denied
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                try {
                    JSONObject err = new JSONObject();
                    err.put("action", "scanBarcode");
                    err.put("error", "camera_permission_denied");
                    String callback = (pendingScanCallback != null && !pendingScanCallback.isEmpty()) ? pendingScanCallback : "onScanResult";
                    String js = String.format(Locale.getDefault(),
                            "if(typeof window.%1$s === 'function'){ window.%1$s(%2$s); } else if(window.onScanResult){ window.onScanResult(%2$s); }",
                            callback, err.toString());
                    runOnUiThread(() -> webView.evaluateJavascript(js, null));
                } catch (JSONException e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
                pendingScanCallback = null;
                pendingScanOptions = null;
                return;
            }
            if (pendingScanOptions == null) pendingScanOptions = new JSONObject();
            startCaptureIntent(pendingScanOptions);
            return;
        }
    }

    /**
     * Runs the page's barcode scanner (loading the injected scanner script if needed)
     * and sends its result to the pending scan callback.
     */
    private void startCaptureIntent(JSONObject opts) {
        try {
            String callback = (pendingScanCallback != null && !pendingScanCallback.isEmpty()) ? pendingScanCallback : "onScanResult";
            String script = "(function() {\n" +
                "  function doScan() {\n" +
                "    if (!window.Atlayo || typeof window.Atlayo.openBarcodeScanner !== 'function') {\n" +
                "      var err = { action: 'scanBarcode', error: 'Scanner not loaded' };\n" +
                "      if(typeof window." + callback + " === 'function') window." + callback + "(err);\n" +
                "      else if(window.onScanResult) window.onScanResult(err);\n" +
                "      return;\n" +
                "    }\n" +
                "    window.Atlayo.openBarcodeScanner(" + (opts != null ? opts.toString() : "{}") + ", function(res) {\n" +
                "      var out = { action: 'scanBarcode', success: res.success, cancelled: res.cancelled, text: res.text, format: res.format, error: res.error };\n" +
                "      if(typeof window." + callback + " === 'function') window." + callback + "(out);\n" +
                "      else if(window.onScanResult) window.onScanResult(out);\n" +
                "    });\n" +
                "  }\n" +
                "  if (window.Atlayo && window.Atlayo.barcodeScannerInjected) {\n" +
                "    doScan();\n" +
                "  } else {\n" +
                "    var s = document.createElement('script');\n" +
                "    s.src = 'https://local.appvendor.example/__injected__/barcode-scanner-api.js';\n" +
                "    s.onload = doScan;\n" +
                "    s.onerror = function() {\n" +
                "      var err = { action: 'scanBarcode', error: 'Failed to load scanner' };\n" +
                "      if(typeof window." + callback + " === 'function') window." + callback + "(err);\n" +
                "      else if(window.onScanResult) window.onScanResult(err);\n" +
                "    };\n" +
                "    document.head.appendChild(s);\n" +
                "  }\n" +
                "})();";
            runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(script, null); });
            pendingScanCallback = null;
            pendingScanOptions = null;
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Exception occurred", e);
            try {
                JSONObject err = new JSONObject();
                err.put("action", "scanBarcode");
                err.put("error", e.getMessage());
                String callback = (pendingScanCallback != null && !pendingScanCallback.isEmpty()) ? pendingScanCallback : "onScanResult";
                String js = String.format("if(typeof window.%1$s === 'function'){ window.%1$s(%2$s); } else if(window.onScanResult){ window.onScanResult(%2$s); }", callback, err.toString());
                runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(js, null); });
            } catch (JSONException ex) {
                Log.e("SecondaryWebView", "Exception occurred", ex);
            }
            pendingScanCallback = null;
            pendingScanOptions = null;
        }
    }

    /** Fire pendingContactCallback (or onContactResult) in the WebView with the given result object. */
    private void deliverContactPickerResult(JSONObject resultItem) {
        String callback = (pendingContactCallback != null && !pendingContactCallback.isEmpty())
                ? pendingContactCallback : "onContactResult";
        String jsonStr = resultItem.toString();
        String js = String.format(
                "if(typeof window.%1$s === 'function'){ window.%1$s(%2$s); } else if(window.onContactResult){ window.onContactResult(%2$s); }",
                callback, jsonStr);
        runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(js, null); });
        pendingContactCallback = null;
    }

    /** Stable key for selection map: name + phone. */
    private String contactPickerItemKey(JSONObject item) {
        return item.optString("displayName", "") + "\u0000" + item.optString("phone", "");
    }

    /** Toggle the Done button visibility and update its label with selection count. */
    private void updateContactPickerDoneBtn() {
        if (contactPickerDoneBtn == null) return;
        int n = contactPickerSelected.size();
        if (n == 0) {
            contactPickerDoneBtn.setVisibility(android.view.View.GONE);
        } else {
            contactPickerDoneBtn.setVisibility(android.view.View.VISIBLE);
            String base = getString(R.string.browser_done);
            contactPickerDoneBtn.setText(n > 1 ? base + " (" + n + ")" : base);
        }
    }

    // ── Deprecated API helpers ──────────────────────────────────────────

    private void getDisplayMetrics(Display display, DisplayMetrics outMetrics) {
        if (display != null) display.getMetrics(outMetrics);
    }

    private void setWindowStatusBarColor(Window window, int color) {
        if (window != null) window.setStatusBarColor(color);
    }

    /** Tint the avatar pill background: dark green when selected, primary green when not. */
    private void applyContactPickerAvatarSelected(TextView avatar, boolean selected) {
        if (avatar == null || avatar.getBackground() == null) return;
        int color = android.graphics.Color.parseColor(selected ? "#059048" : "#07C160");
        setDrawableColorFilter(avatar.getBackground(), color, PorterDuff.Mode.SRC_IN);
    }

    /** Toggle item selection: highlight avatar dark green when selected, primary green when not. */
    private void toggleContactPickerSelection(TextView avatar, JSONObject contact) {
        String key = contactPickerItemKey(contact);
        if (contactPickerSelected.containsKey(key)) {
            contactPickerSelected.remove(key);
            applyContactPickerAvatarSelected(avatar, false);
        } else {
            contactPickerSelected.put(key, contact);
            applyContactPickerAvatarSelected(avatar, true);
        }
        updateContactPickerDoneBtn();
    }

    private void deliverContactPickerMultiSelection() {
        // With nothing selected there is nothing to send, and no result at all is delivered.
        if (contactPickerSelected.isEmpty()) {
            return;
        }
        try {
            JSONArray arr = new JSONArray();
            // LinkedHashMap keeps insertion order, so the contacts array follows the order in
            // which rows were selected.
            for (JSONObject merged : contactPickerSelected.values()) {
                arr.put(buildContactJsonFromCloudItem(merged));
            }
            JSONObject result = new JSONObject();
            result.put("action", "selectContact");
            result.put("success", true);
            result.put("contacts", arr);
            // Callers that read only one contact get the first selected one, as the single-tap
            // path does.
            result.put("contact", arr.getJSONObject(0));
            // The dialog is dismissed before the result goes out.
            if (activeContactPickerDialog != null) {
                activeContactPickerDialog.dismiss();
            }
            deliverContactPickerResult(result);
        } catch (JSONException e) {
            Log.e("SecondaryWebView", "Error delivering multi contact selection", e);
            try {
                JSONObject err = new JSONObject();
                err.put("action", "selectContact");
                err.put("success", false);
                err.put("error", e.getMessage());
                deliverContactPickerResult(err);
            } catch (JSONException ignored) {}
        }
    }

    void fetchCloudContactsAndShowDialog(String requestId) {
        pendingContactCallback = requestId;
        // The lookup below blocks for up to 22 seconds, so it runs on a plain thread; the dialog
        // is then built on the UI thread with whatever list came back, which may be empty.
        new Thread(() -> {
            JSONArray contacts = fetchCloudContactsFromMainApp();
            runOnUiThread(() -> showContactSelectionDialog(requestId, contacts));
        }).start();
    }

    private JSONArray getCachedContactsFromPrefs() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("UserData", MODE_PRIVATE);
            // A missing key reads as an empty array; any read or parse error also yields an empty
            // list.
            String json = prefs.getString("contacts_json", "[]");
            return normalizeCloudContactsForPicker(new JSONArray(json));
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Error reading cached contacts from prefs", e);
            return new JSONArray();
        }
    }

    private JSONArray fetchCloudContactsFromMainApp() {
        MainActivity main = MainActivity.getInstance();
        if (main == null) {
            Log.w("SecondaryWebView", "MainActivity not available for cloud contacts");
            return getCachedContactsFromPrefs();
        }

        WebView mainWeb = main.getMainWebView();
        if (mainWeb == null) {
            Log.w("SecondaryWebView", "Main WebView not available for cloud contacts");
            return getCachedContactsFromPrefs();
        }

        // Starts as an empty array, so a timeout or an interrupt leaves it empty and falls through
        // to the cached contacts at the end.
        final AtomicReference<JSONArray> holder = new AtomicReference<>(new JSONArray());
        final CountDownLatch latch = new CountDownLatch(1);
        // nanoTime keeps ids from separate requests apart, so a late reply is not read as the
        // answer to a newer request.
        final String cbId = "cc_" + System.nanoTime();

        // countDown runs after both the parse and the parse-failure branch, so the waiting thread
        // is released even when the reply is not valid JSON.
        MainActivity.registerCloudContactsMiniAppCallback(cbId, resultJson -> {
            try {
                holder.set(normalizeCloudContactsForPicker(new JSONArray(resultJson)));
            } catch (JSONException e) {
                Log.e("SecondaryWebView", "Error parsing cloud contacts JSON", e);
                holder.set(new JSONArray());
            }
            latch.countDown();
        });

        runOnUiThread(() -> {
            try {
                // Backslashes must be escaped before quotes; the other order would double the
                // backslash just added in front of each quote. This keeps the id a valid
                // single-quoted JS string literal.
                String escQ = cbId.replace("\\", "\\\\").replace("'", "\\'");
                // If the page does not define fetchCloudContactsForMiniApp, the expression asks
                // the MainActivity bridge, when present, to deliver '[]' for this id, rather than
                // leaving the wait to run its full timeout.
                mainWeb.evaluateJavascript(
                        "typeof fetchCloudContactsForMiniApp==='function' ? fetchCloudContactsForMiniApp('" + escQ + "')" +
                                " : (window.MainActivity && MainActivity.deliverCloudContactsForMiniApp && MainActivity.deliverCloudContactsForMiniApp('" + escQ + "','[]'))",
                        null);
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error requesting cloud contacts from main app", e);
                // Reports an empty result under the same id when the script call itself throws.
                MainActivity.deliverCloudContactsMiniAppResult(cbId, "[]");
            }
        });

        try {
            if (!latch.await(22, TimeUnit.SECONDS)) {
                Log.w("SecondaryWebView", "Timeout waiting for cloud contacts");
                MainActivity.deliverCloudContactsMiniAppResult(cbId, "[]");
            }
        } catch (InterruptedException e) {
            Log.e("SecondaryWebView", "Interrupted while waiting for cloud contacts", e);
            // Restores the interrupt flag so code further up this thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }

        JSONArray result = holder.get();
        // An empty cloud reply is treated like a failure, so the cached list wins even when the
        // cloud list was empty.
        if (result == null || result.length() == 0) {
            return getCachedContactsFromPrefs();
        }
        return result;
    }

    private JSONObject formatPhoneEntryForPicker(String raw) throws JSONException {
        String trimmed = raw == null ? "" : raw.trim();
        JSONObject entry = new JSONObject();
        // A blank number still gets a full entry with empty value and normalized fields, so
        // consumers always see the same keys.
        if (trimmed.isEmpty()) {
            entry.put("value", "");
            entry.put("normalized", "");
            entry.put("type", "mobile");
            return entry;
        }
        String defaultCountryCode = PhoneUtils.getUserCountryCode(this);
        String canonical = PhoneUtils.canonicalizePhone(trimmed, defaultCountryCode);
        entry.put("value", PhoneUtils.formatPhoneForDisplay(this, trimmed));
        // Falls back to bare digits when canonicalization returns an empty string. Every entry is
        // typed "mobile" whatever its source.
        entry.put("normalized", !canonical.isEmpty() ? canonical : PhoneUtils.normalizePhoneDigits(trimmed));
        entry.put("type", "mobile");
        return entry;
    }

    private JSONArray normalizeCloudContactsForPicker(JSONArray source) throws JSONException {
        JSONArray out = new JSONArray();
        if (source == null) {
            return out;
        }
        for (int i = 0; i < source.length(); i++) {
            // A non-object element throws here, which ends the whole conversion, not just this
            // contact.
            JSONObject obj = source.getJSONObject(i);
            String name = obj.optString("displayName", "").trim();
            // Contacts without a display name are dropped from the picker.
            if (name.isEmpty()) {
                continue;
            }
            JSONArray phones = obj.optJSONArray("phoneNumbers");
            JSONArray phoneNumbers = new JSONArray();
            String primaryPhone = "";
            if (phones != null) {
                for (int j = 0; j < phones.length(); j++) {
                    String raw = "";
                    Object phoneEntry = phones.get(j);
                    // Numbers may come as plain strings or as objects; for objects the normalized
                    // form is preferred over the display value.
                    if (phoneEntry instanceof String) {
                        raw = ((String) phoneEntry).trim();
                    } else if (phoneEntry instanceof JSONObject) {
                        JSONObject phoneObj = (JSONObject) phoneEntry;
                        raw = phoneObj.optString("normalized", "").trim();
                        if (raw.isEmpty()) {
                            raw = phoneObj.optString("value", "").trim();
                        }
                    }
                    if (raw.isEmpty()) {
                        continue;
                    }
                    JSONObject p = formatPhoneEntryForPicker(raw);
                    // The row's "phone" is the display form of the first non-blank number.
                    if (primaryPhone.isEmpty()) {
                        primaryPhone = p.optString("value", "");
                    }
                    phoneNumbers.put(p);
                }
            }
            JSONObject row = new JSONObject();
            row.put("displayName", name);
            row.put("phone", primaryPhone);
            row.put("phoneNumbers", phoneNumbers);
            // Without a sortKey, the upper-cased name is used, e.g. "anna" sorts as "ANNA".
            row.put("sortKey", obj.optString("sortKey", name.toUpperCase(Locale.getDefault())));
            out.put(row);
        }
        return out;
    }

    private JSONObject buildContactJsonFromCloudItem(JSONObject item) throws JSONException {
        JSONObject contact = new JSONObject();
        // The item is a row produced by normalizeCloudContactsForPicker, so each number is
        // formatted again from its normalized value.
        String name = item.optString("displayName", getString(R.string.contact_no_name));
        contact.put("displayName", name);

        JSONObject nameObj = new JSONObject();
        nameObj.put("formatted", name);
        contact.put("name", nameObj);

        JSONArray phoneNumbers = item.optJSONArray("phoneNumbers");
        JSONArray phones = new JSONArray();
        if (phoneNumbers != null) {
            for (int i = 0; i < phoneNumbers.length(); i++) {
                JSONObject src = phoneNumbers.getJSONObject(i);
                String raw = src.optString("normalized", "").trim();
                if (raw.isEmpty()) {
                    raw = src.optString("value", "").trim();
                }
                // Unlike the picker conversion, a blank number is kept here as an empty entry.
                phones.put(formatPhoneEntryForPicker(raw));
            }
        }
        contact.put("phoneNumbers", phones);
        // Empty fields for data the picker does not hold, so the result has the same shape as a
        // full contact.
        contact.put("emails", new JSONArray());
        contact.put("addresses", new JSONArray());
        contact.put("organizations", new JSONArray());
        contact.put("note", "");
        return contact;
    }

    private boolean contactPickerItemMatchesQuery(JSONObject item, String q) throws JSONException {
        // q must already be trimmed and lower-cased, as renderContactPickerList does; an empty
        // query matches every contact.
        if (q == null || q.isEmpty()) {
            return true;
        }
        if (item.optString("displayName", "").toLowerCase(Locale.getDefault()).contains(q)) {
            return true;
        }
        if (item.optString("phone", "").toLowerCase(Locale.getDefault()).contains(q)) {
            return true;
        }
        JSONArray pn = item.optJSONArray("phoneNumbers");
        if (pn != null) {
            for (int i = 0; i < pn.length(); i++) {
                if (pn.getJSONObject(i).optString("value", "").toLowerCase(Locale.getDefault()).contains(q)) {
                    return true;
                }
            }
        }
        return false;
    }

    private LinearLayout createWeuiSearchBar(boolean isDark, Runnable onQueryChanged) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int padH = dpToPx(10);
        int padV = dpToPx(7);
        wrap.setPadding(padH, padV, padH, padV);
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapLp.setMargins(0, 0, 0, dpToPx(12));
        wrap.setLayoutParams(wrapLp);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(6));
        bg.setColor(Color.parseColor(isDark ? "#2C2C2C" : "#EDEDED"));
        wrap.setBackground(bg);

        ImageView mag = new ImageView(this);
        mag.setImageResource(android.R.drawable.ic_menu_search);
        int secColor = ContextCompat.getColor(this,
                isDark ? R.color.dialog_text_dark : R.color.dialog_text);
        mag.setColorFilter(secColor, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams magLp = new LinearLayout.LayoutParams(dpToPx(18), dpToPx(18));
        magLp.setMarginEnd(dpToPx(8));
        mag.setLayoutParams(magLp);
        wrap.addView(mag);

        EditText search = new EditText(this);
        search.setHint(getString(R.string.search_contacts_placeholder));
        search.setHintTextColor(ContextCompat.getColor(this,
                isDark ? R.color.dialog_text_secondary_dark : R.color.dialog_text_secondary));
        search.setTextColor(ContextCompat.getColor(this,
                isDark ? R.color.dialog_title_dark : R.color.dialog_title));
        search.setBackground(null);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setPadding(0, 0, 0, 0);
        search.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        wrap.addView(search);

        ImageButton clear = new ImageButton(this);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setColorFilter(secColor, PorterDuff.Mode.SRC_IN);
        clear.setBackground(null);
        clear.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        clear.setVisibility(View.GONE);
        clear.setContentDescription(getString(R.string.payment_dialog_cancel));
        clear.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28)));
        clear.setOnClickListener(v -> {
            search.setText("");
            search.requestFocus();
        });
        wrap.addView(clear);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while there is text; onQueryChanged fires on every
                // edit, clearing included.
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (onQueryChanged != null) {
                    onQueryChanged.run();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The search input is kept in the bar's tag for getSearchInputFromBar
        wrap.setTag(search);
        return wrap;
    }

    private EditText getSearchInputFromBar(LinearLayout wrap) {
        Object tag = wrap.getTag();
        return tag instanceof EditText ? (EditText) tag : null;
    }

    private void addContactPickerRow(LinearLayout listContent, JSONObject contact, boolean isDark,
                                     boolean topMarginIfNotFirst) throws JSONException {
        final String name = contact.optString("displayName", getString(R.string.contact_no_name));
        final String phone = contact.optString("phone", "");
        // The row keeps its own copy built by reparsing the JSON text, so later changes to the
        // source array do not reach its click handlers.
        final JSONObject cloudItem = new JSONObject(contact.toString());

        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(android.view.Gravity.CENTER_VERTICAL);
        item.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        item.setBackgroundResource(isDark
                ? R.drawable.rounded_toggle_background_dark
                : R.drawable.rounded_toggle_background);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (topMarginIfNotFirst) {
            itemLp.setMargins(0, dpToPx(8), 0, 0);
        }
        item.setLayoutParams(itemLp);
        item.setClickable(true);
        item.setFocusable(true);

        TextView initial = new TextView(this);
        initial.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.getDefault()));
        initial.setGravity(android.view.Gravity.CENTER);
        initial.setTextColor(Color.WHITE);
        initial.setTextSize(16);
        initial.setBackgroundResource(R.drawable.rounded_toggle_background);
        Drawable avatarBg = initial.getBackground();
        if (avatarBg != null) {
            setDrawableColorFilter(avatarBg, Color.parseColor("#07C160"), PorterDuff.Mode.SRC_IN);
        }
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dpToPx(35), dpToPx(35));
        avatarLp.setMarginEnd(dpToPx(8));
        initial.setLayoutParams(avatarLp);
        initial.setClickable(true);
        initial.setFocusable(true);
        // Redrawn rows show their selected state from contactPickerSelected, so a selection
        // survives re-filtering.
        applyContactPickerAvatarSelected(initial,
                contactPickerSelected.containsKey(contactPickerItemKey(cloudItem)));
        item.addView(initial);

        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView nameTv = new TextView(this);
        nameTv.setText(name);
        nameTv.setTextSize(16);
        nameTv.setTextColor(ContextCompat.getColor(this,
                isDark ? R.color.dialog_title_dark : R.color.dialog_title));
        textCol.addView(nameTv);

        if (!phone.isEmpty()) {
            TextView phoneTv = new TextView(this);
            phoneTv.setText(phone);
            phoneTv.setTextSize(13);
            phoneTv.setTextColor(ContextCompat.getColor(this,
                    isDark ? R.color.dialog_text_dark : R.color.dialog_text));
            textCol.addView(phoneTv);
        }
        item.addView(textCol);

        initial.setOnClickListener(v -> toggleContactPickerSelection(initial, cloudItem));
        // A long press or an avatar tap toggles selection; this is how a multi-selection starts.
        item.setOnLongClickListener(v -> {
            toggleContactPickerSelection(initial, cloudItem);
            return true;
        });
        item.setOnClickListener(v -> {
            // While a multi-selection is in progress, taps toggle instead of picking
            if (!contactPickerSelected.isEmpty()) {
                toggleContactPickerSelection(initial, cloudItem);
                return;
            }
            try {
                JSONObject contactStruct = buildContactJsonFromCloudItem(cloudItem);
                JSONObject result = new JSONObject();
                result.put("action", "selectContact");
                result.put("success", true);
                result.put("contact", contactStruct);
                JSONArray one = new JSONArray();
                one.put(contactStruct);
                result.put("contacts", one);
                // Single pick: the same contact goes in both "contact" and a one-element
                // "contacts", matching the multi-select result.
                if (activeContactPickerDialog != null) {
                    activeContactPickerDialog.dismiss();
                }
                deliverContactPickerResult(result);
            } catch (JSONException e) {
                Log.e("SecondaryWebView", "Error building selected contact", e);
                try {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("action", "selectContact");
                    errorJson.put("success", false);
                    errorJson.put("error", e.getMessage());
                    deliverContactPickerResult(errorJson);
                } catch (JSONException ignored) {}
            }
        });

        listContent.addView(item);
    }

    private void renderContactPickerList(LinearLayout listContent, JSONArray filtered,
                                         String searchQuery, boolean isDark) {
        // The list is rebuilt from scratch on every query change.
        listContent.removeAllViews();
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.getDefault());
        int added = 0;
        for (int i = 0; i < filtered.length(); i++) {
            try {
                JSONObject c = filtered.getJSONObject(i);
                if (!contactPickerItemMatchesQuery(c, q)) {
                    continue;
                }
                // added counts only rows actually shown, so the first visible row gets no top
                // margin even when earlier contacts were filtered out.
                addContactPickerRow(listContent, c, isDark, added > 0);
                added++;
            } catch (JSONException e) {
                // A malformed contact is skipped and logged; the remaining rows still render.
                Log.e("SecondaryWebView", "Error rendering contact row", e);
            }
        }
        if (added == 0) {
            TextView empty = new TextView(this);
            // Different messages for "no contacts at all" and "nothing matches the query".
            empty.setText(q.isEmpty()
                    ? getString(R.string.miniapp_no_contacts_found)
                    : getString(R.string.miniapp_no_contacts_match));
            empty.setTextColor(ContextCompat.getColor(this,
                    isDark ? R.color.dialog_text_dark : R.color.dialog_text));
            empty.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(8));
            listContent.addView(empty);
        }
    }

    /**
     * Runs on the UI thread whatever thread calls it. A null contacts array is shown as an empty
     * list. If anything fails while building, a result with success false and the exception
     * message is delivered instead of showing the dialog.
     */
    void showContactSelectionDialog(String callbackFunction, JSONArray contacts) {
        runOnUiThread(() -> {
            try {
                pendingContactCallback = callbackFunction;

                // dismiss() does not trigger the old dialog's cancel listener, so no cancel result
                // is sent for a picker that is replaced here.
                if (activeContactPickerDialog != null && activeContactPickerDialog.isShowing()) {
                    activeContactPickerDialog.dismiss();
                }
                contactPickerSelected.clear();
                // Cleared so a Done button from an earlier picker is never reached through this
                // field.
                contactPickerDoneBtn = null;

                // The intent extra wins, then the stored preference, then "light"; any value other
                // than "dark" is treated as light.
                String themeColor = getIntent().getStringExtra("theme_color");
                if (themeColor == null || themeColor.isEmpty()) {
                    SharedPreferences prefs = getSharedPreferences("UserData", Context.MODE_PRIVATE);
                    themeColor = prefs.getString("theme_color", "light");
                }
                final boolean isDarkMode = "dark".equals(themeColor);
                final JSONArray contactList = contacts != null ? contacts : new JSONArray();

                LinearLayout contentLayout = new LinearLayout(this);
                contentLayout.setOrientation(LinearLayout.VERTICAL);
                contentLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
                contentLayout.setBackgroundResource(isDarkMode ? R.drawable.dialog_background_dark : R.drawable.dialog_background);

                TextView titleText = new TextView(this);
                titleText.setText(getString(R.string.select_contact));
                titleText.setTextSize(18);
                titleText.setTextColor(ContextCompat.getColor(this, isDarkMode ? R.color.dialog_title_dark : R.color.dialog_title));
                // Zero width with weight 1 gives the title all space left over by the Done button,
                // which keeps the button at the right edge.
                titleText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView doneBtn = new TextView(this);
                doneBtn.setText(getString(R.string.browser_done));
                doneBtn.setTextSize(16);
                doneBtn.setTextColor(android.graphics.Color.parseColor("#07C160"));
                doneBtn.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
                // Starts hidden; it stays reachable through contactPickerDoneBtn so it can be
                // shown later.
                doneBtn.setVisibility(View.GONE);
                doneBtn.setClickable(true);
                doneBtn.setFocusable(true);
                doneBtn.setOnClickListener(v -> deliverContactPickerMultiSelection());
                contactPickerDoneBtn = doneBtn;

                LinearLayout titleRow = new LinearLayout(this);
                titleRow.setOrientation(LinearLayout.HORIZONTAL);
                titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
                titleRow.setPadding(0, 0, 0, dpToPx(12));
                titleRow.addView(titleText);
                titleRow.addView(doneBtn);
                contentLayout.addView(titleRow);

                LinearLayout listContainer = new LinearLayout(this);
                listContainer.setOrientation(LinearLayout.VERTICAL);
                ScrollView scrollView = new ScrollView(this);
                // The fixed 380dp height makes a long list scroll inside the dialog instead of
                // stretching it.
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(380)));
                scrollView.addView(listContainer);
                // A one-element array lets the search callback read the bar even though the bar is
                // only assigned after createWeuiSearchBar returns. A lambda cannot capture a local
                // variable that is assigned later.
                final LinearLayout[] searchBarHolder = new LinearLayout[1];
                LinearLayout sBar = createWeuiSearchBar(isDarkMode, () -> {
                    EditText sq = getSearchInputFromBar(searchBarHolder[0]);
                    renderContactPickerList(listContainer, contactList,
                            sq != null ? sq.getText().toString() : "", isDarkMode);
                });
                searchBarHolder[0] = sBar;
                contentLayout.addView(sBar);
                contentLayout.addView(scrollView);
                // First render uses an empty query string.
                renderContactPickerList(listContainer, contactList, "", isDarkMode);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(contentLayout);
                AlertDialog dialog = builder.create();
                activeContactPickerDialog = dialog;

                // Only a cancel, such as back or a touch outside, reaches this listener and
                // reports cancelled true. A plain dismiss() sends nothing from here.
                dialog.setOnCancelListener(d -> {
                    try {
                        JSONObject resultData = new JSONObject();
                        resultData.put("action", "selectContact");
                        resultData.put("success", false);
                        resultData.put("cancelled", true);
                        deliverContactPickerResult(resultData);
                    } catch (JSONException e) {
                        Log.e("SecondaryWebView", "Error delivering contact cancel result", e);
                    }
                });

                // The transparent window background lets the layout's own drawable show. Full
                // width plus bottom gravity places the dialog as a sheet at the bottom of the
                // screen.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.gravity = android.view.Gravity.BOTTOM;
                    params.windowAnimations = R.style.DialogAnimation;
                    window.setAttributes(params);
                }
                dialog.show();
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error showing contact picker", e);
                try {
                    JSONObject resultData = new JSONObject();
                    resultData.put("action", "selectContact");
                    resultData.put("success", false);
                    resultData.put("error", e.getMessage());
                    deliverContactPickerResult(resultData);
                } catch (JSONException ignored) {}
            }
        });
    }

    /**
     * Returns a fixed label for "bluetooth". Otherwise it looks up a string resource named
     * "permission_" plus the name at runtime. For example, "camera" uses permission_camera if that
     * resource exists and "camera" if not. A null context returns the name unchanged, and a null
     * name returns "".
     */
    private static String getPermissionDisplayLabel(Context context, String permission) {
        if (context != null && permission != null && !permission.isEmpty()) {
            if ("bluetooth".equals(permission)) {
                return "Bluetooth (Nearby devices)";
            }
            String resName = "permission_" + permission;
            int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            return resId != 0 ? context.getString(resId) : permission;
        }
        return permission != null ? permission : "";
    }
    // Dialog and payment methods
    private void showPaymentDialog(double amount, String currency, String description, String recipient, 
                                    String appTitle, double currentBalance, String walletCurrency, 
                                    int walletId, String callbackFunction, String appId, String apiKey) {
        // Any theme value other than "dark" or "light" becomes light. If resolving the theme
        // throws, the dialog is still shown in light mode rather than failing the payment request.
        try {
            // Get theme color from intent or SharedPreferences
            String themeColor = getIntent().getStringExtra("theme_color");
            if (themeColor == null || themeColor.isEmpty()) {
                android.content.SharedPreferences prefs = getSharedPreferences("UserData", Context.MODE_PRIVATE);
                themeColor = prefs.getString("theme_color", "light");
            }
            final String finalThemeColor = (themeColor.equals("dark") || themeColor.equals("light")) ? themeColor : "light";

            final boolean isDarkMode = "dark".equals(finalThemeColor);
            Log.d("PaymentDialog", "Theme: " + finalThemeColor + ", isDarkMode: " + isDarkMode);
            
            // All UI operations must be on UI thread
            showPaymentDialogWithTheme(amount, currency, description, recipient, appTitle, currentBalance,
                                       walletCurrency, walletId, callbackFunction, appId, apiKey, isDarkMode);
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Exception occurred", e);
            // Fallback to light theme on error
            showPaymentDialogWithTheme(amount, currency, description, recipient, appTitle, currentBalance, 
                                       walletCurrency, walletId, callbackFunction, appId, apiKey, false);
        }
    }
    
    /**
     * Builds the dialog on the UI thread. Cancel reports an error to the page. Confirm dismisses
     * the dialog and moves on to biometric authentication. Any failure while building reports
     * "Error showing payment dialog".
     */
    private void showPaymentDialogWithTheme(double amount, String currency, String description, String recipient, 
                                             String appTitle, double currentBalance, String walletCurrency, 
                                             int walletId, String callbackFunction, String appId, String apiKey,
                                             boolean isDarkMode) {
        runOnUiThread(() -> {
            try {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_payment, null);
                
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setView(dialogView);
                
                // Bind views
                ImageView paymentIcon = dialogView.findViewById(R.id.payment_icon);
                TextView paymentMiniTitle = dialogView.findViewById(R.id.payment_mini_title);
                TextView paymentMessage = dialogView.findViewById(R.id.payment_message);
                TextView paymentAmount = dialogView.findViewById(R.id.payment_amount);
                TextView paymentDescription = dialogView.findViewById(R.id.payment_description);
                LinearLayout descriptionContainer = dialogView.findViewById(R.id.payment_description_container);
                TextView paymentRecipient = dialogView.findViewById(R.id.payment_recipient);
                LinearLayout recipientContainer = dialogView.findViewById(R.id.payment_recipient_container);
                TextView currentBalanceText = dialogView.findViewById(R.id.payment_current_balance);
                TextView afterBalanceText = dialogView.findViewById(R.id.payment_after_balance);
                TextView insufficientWarning = dialogView.findViewById(R.id.payment_insufficient_warning);
                Button btnCancelPayment = dialogView.findViewById(R.id.btnCancelPayment);
                Button btnConfirmPayment = dialogView.findViewById(R.id.btnConfirmPayment);
                LinearLayout buttonContainer = dialogView.findViewById(R.id.payment_button_container);
                
                // Set texts
                paymentMiniTitle.setText(appTitle);
                paymentMessage.setText(getString(R.string.payment_dialog_message));
                
                // Format amount
                String displayCurrency = (currency != null && !currency.isEmpty()) ? currency : (walletCurrency != null ? walletCurrency : "EUR");
                paymentAmount.setText(formatCurrency(amount, displayCurrency));
                
                // Show description if provided
                if (description != null && !description.isEmpty()) {
                    paymentDescription.setText(description);
                    descriptionContainer.setVisibility(View.VISIBLE);
                }
                
                // Show recipient if provided
                if (recipient != null && !recipient.isEmpty()) {
                    paymentRecipient.setText(recipient);
                    recipientContainer.setVisibility(View.VISIBLE);
                }
                
                // Set balance information
                String walletCur = walletCurrency != null ? walletCurrency : "EUR";
                currentBalanceText.setText(formatCurrency(currentBalance, walletCur));
                // No conversion is applied: the amount is subtracted as is from the wallet
                // balance. For example, a balance of 20.00 and an amount of 7.50 show 12.50.
                double afterBalance = currentBalance - amount;
                afterBalanceText.setText(formatCurrency(afterBalance, walletCur));
                
                // Check if balance is sufficient
                boolean sufficientBalance = currentBalance >= amount;
                if (!sufficientBalance) {
                    insufficientWarning.setVisibility(View.VISIBLE);
                    btnConfirmPayment.setEnabled(false);
                    btnConfirmPayment.setAlpha(0.5f);
                }
                
                // Apply theme styling after inflate but before create
                if (isDarkMode) {
                    dialogView.setBackgroundResource(R.drawable.dialog_background_dark);
                    paymentMiniTitle.setTextColor(ContextCompat.getColor(this, R.color.dialog_title_dark));
                    paymentMessage.setTextColor(ContextCompat.getColor(this, R.color.dialog_text_dark));
                    // Apply dark divider to button container
                    if (buttonContainer != null) {
                        buttonContainer.setDividerDrawable(ContextCompat.getDrawable(this, R.drawable.divider_vertical_dark));
                    }
                } else {
                    dialogView.setBackgroundResource(R.drawable.dialog_background);
                    paymentMiniTitle.setTextColor(ContextCompat.getColor(this, R.color.dialog_title));
                    paymentMessage.setTextColor(ContextCompat.getColor(this, R.color.dialog_text));
                    // Apply light divider to button container
                    if (buttonContainer != null) {
                        buttonContainer.setDividerDrawable(ContextCompat.getDrawable(this, R.drawable.divider_vertical));
                    }
                }
                
                // Load favicon, or fall back to the app launcher icon
                if (mFavicon == null && !mFaviconLoaded) {
                    // Try again in a moment if favicon is still loading
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (mFavicon != null) {
                            paymentIcon.setImageBitmap(scaleFavicon(mFavicon));
                        } else {
                            paymentIcon.setImageResource(R.mipmap.ic_launcher);
                        }
                    }, 300);
                } else if (mFavicon != null) {
                    paymentIcon.setImageBitmap(scaleFavicon(mFavicon));
                } else {
                    paymentIcon.setImageResource(R.mipmap.ic_launcher);
                }
                
                // Create dialog after theme styling
                android.app.AlertDialog dialog = builder.create();
                
                // Apply background and animation to window
                android.view.Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    setWindowStatusBarColor(window, Color.TRANSPARENT);
                    
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.gravity = android.view.Gravity.BOTTOM;
                    params.windowAnimations = R.style.DialogAnimation;
                    window.setAttributes(params);
                    
                    // Ensure dialog_background is applied
                    if (isDarkMode) {
                        dialogView.setBackgroundResource(R.drawable.dialog_background_dark);
                    } else {
                        dialogView.setBackgroundResource(R.drawable.dialog_background);
                    }
                }
                
                // Set height to 85% after dialog is shown
                dialog.setOnShowListener(dialogInterface -> {
                    // Re-apply background after show to ensure it's not overridden
                    if (isDarkMode) {
                        dialogView.setBackgroundResource(R.drawable.dialog_background_dark);
                    } else {
                        dialogView.setBackgroundResource(R.drawable.dialog_background);
                    }
                    
                    // The dialog view's parent is resized to 85% of the display height; for
                    // example, 2400 px gives 2040 px, with the fraction dropped. The parent is
                    // given FrameLayout params.
                    View dialogLayout = (View) dialogView.getParent();
                    android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
                    android.view.Display display = getWindowManager().getDefaultDisplay();
                    getDisplayMetrics(display, displayMetrics);
                    int screenHeight = displayMetrics.heightPixels;
                    int dialogHeight = (int) (screenHeight * 0.85);
                    
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dialogHeight);
                    dialogLayout.setLayoutParams(layoutParams);
                });
                
                // Button listeners
                btnCancelPayment.setOnClickListener(v -> {
                    dialog.dismiss();
                    sendPaymentErrorToWebView(callbackFunction, "Payment cancelled by user");
                });
                
                // The click handler checks the balance again as well as relying on the disabled
                // state, so a click that still arrives cannot go on to authentication.
                btnConfirmPayment.setOnClickListener(v -> {
                    if (!sufficientBalance) {
                        Toast.makeText(SecondaryWebViewActivity.this, "Insufficient balance", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    // Dismiss dialog and require biometric authentication
                    dialog.dismiss();
                    authenticateAndProcessPayment(amount, currency, description, recipient, appTitle, currentBalance,
                                                 walletCurrency != null ? walletCurrency : "EUR", walletId,
                                                 callbackFunction, appId, apiKey);
                });
                
                dialog.show();
            } catch (Exception e) {
                Log.e("PaymentDialog", "Error showing payment dialog", e);
                Log.e("SecondaryWebView", "Exception occurred", e);
                sendPaymentErrorToWebView(callbackFunction, "Error showing payment dialog");
            }
        });
    }
    
    /**
     * Case-insensitive match for four codes. Any other code is returned exactly as passed, and
     * null is treated as EUR.
     */
    private String getCurrencySymbol(String currency) {
        if (currency == null) currency = "EUR";
        String code = currency.toUpperCase(Locale.getDefault());
        switch (code) {
            case "EUR": return "€";
            case "USD": return "$";
            case "GBP": return "£";
            case "CZK": return "Kč";
            default: return currency;
        }
    }
    
    /**
     * The symbol comes straight before the amount, with two decimals in the device locale. For
     * example, 12.5 in USD gives "$12.50", or "$12,50" where the locale uses a decimal comma. An
     * unknown "CHF" gives "CHF12.50", and -3 in EUR gives "€-3.00".
     */
    private String formatCurrency(double amount, String currency) {
        String symbol = getCurrencySymbol(currency);
        return String.format(Locale.getDefault(), "%s%.2f", symbol, amount);
    }
    
    /**
     * Requires strong biometrics; without them it reports an error and stops. Callbacks run on the
     * main executor, and the payment goes ahead only from onAuthenticationSucceeded.
     */
    private void authenticateAndProcessPayment(double amount, String currency, String description, String recipient,
                                              String appTitle, double currentBalance, String walletCurrency,
                                              int walletId, String callbackFunction, String appId, String apiKey) {
        BiometricManager biometricManager = BiometricManager.from(this);
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) 
                != BiometricManager.BIOMETRIC_SUCCESS) {
            runOnUiThread(() -> {
                Toast.makeText(this, "Biometric authentication not available", Toast.LENGTH_SHORT).show();
                sendPaymentErrorToWebView(callbackFunction, "Biometric authentication not available");
            });
            return;
        }
        
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        Log.d("PaymentAuth", "Authentication error: " + errString);
                        sendPaymentErrorToWebView(callbackFunction, "Authentication failed: " + errString);
                    }
                    
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Log.d("PaymentAuth", "Authentication succeeded");
                        
                        // Now process the payment
                        processPayment(amount, currency, description, recipient, appTitle, currentBalance,
                                      walletCurrency, walletId, callbackFunction, appId, apiKey);
                    }
                    
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Log.d("PaymentAuth", "Authentication failed");
                        Toast.makeText(SecondaryWebViewActivity.this, "Authentication failed", Toast.LENGTH_SHORT).show();
                    }
                });
        
        String displayCurrency = (currency != null && !currency.isEmpty()) ? currency : (walletCurrency != null ? walletCurrency : "EUR");
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Payment Verification")
                .setSubtitle("Confirm payment of " + formatCurrency(amount, displayCurrency))
                .setDescription("Authenticate to complete payment from " + appTitle)
                .setNegativeButtonText("Cancel")
                .build();
        
        runOnUiThread(() -> biometricPrompt.authenticate(promptInfo));
    }
    
    /**
     * A non-empty apiKey sends the payment to the server. Otherwise the local path is used, which
     * takes neither currency nor wallet fields.
     */
    private void processPayment(double amount, String currency, String description, String recipient,
                               String appTitle, double currentBalance, String walletCurrency,
                               int walletId, String callbackFunction, String appId, String apiKey) {
        if (apiKey != null && !apiKey.isEmpty()) {
            // Process payment via API
            processPaymentWithAPI(amount, currency, description, recipient, appTitle, currentBalance,
                                 walletCurrency, walletId, callbackFunction, appId, apiKey);
        } else {
            // Fallback: process locally
            processPaymentLocal(amount, description, recipient, appTitle, currentBalance, callbackFunction, appId);
        }
    }
    
    /**
     * Blocks the caller for up to 500 ms while waiting on a UI-thread callback, so it must run off
     * the UI thread. Called on the UI thread, the callback could not run until the wait ended, and
     * the method would return null after the timeout. It also returns null when the main activity
     * or its WebView is missing, or when no value is stored.
     */
    private String getSubFromMainApp() {
        // Get sub from the main WebView's localStorage
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.w("SecondaryWebView", "MainActivity not available, cannot get sub");
            return null;
        }
        
        WebView mainWebView = mainActivity.getMainWebView();
        if (mainWebView == null) {
            Log.w("SecondaryWebView", "Main WebView not available, cannot get sub");
            return null;
        }
        
        // Use AtomicReference to get value from async JavaScript call
        java.util.concurrent.atomic.AtomicReference<String> subRef = 
            new java.util.concurrent.atomic.AtomicReference<>(null);
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        
        runOnUiThread(() -> {
            try {
                String script = "(function() { " +
                               "try { " +
                               "  var sub = localStorage.getItem('sub'); " +
                               "  return sub ? sub : null; " +
                               "} catch(e) { " +
                               "  return null; " +
                               "} " +
                               "})()";
                
                mainWebView.evaluateJavascript(script, value -> {
                    // evaluateJavascript hands back the result JSON-encoded: a string arrives in
                    // double quotes and a JS null arrives as the text "null".
                    if (value != null && !value.equals("null") && !value.isEmpty()) {
                        // Remove quotes if present (JavaScript returns string with quotes)
                        String cleaned = value.trim().replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
                        if (!cleaned.isEmpty() && !cleaned.equals("null")) {
                            subRef.set(cleaned);
                        }
                    }
                    latch.countDown();
                });
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error reading sub from WebView", e);
                latch.countDown();
            }
        });
        
        try {
            // Wait up to 500ms for the callback
            if (!latch.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                Log.w("SecondaryWebView", "Timeout waiting for sub from WebView");
            }
        } catch (InterruptedException e) {
            Log.e("SecondaryWebView", "Interrupted while waiting for sub", e);
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
        
        String sub = subRef.get();
        // Only the first 10 characters are logged.
        Log.d("SecondaryWebView", "getSubFromMainApp returning: " + (sub != null ? sub.substring(0, Math.min(10, sub.length())) + "..." : "null"));
        return sub;
    }
    
    /**
     * Network work runs on a new thread, and every result is delivered on the UI thread. With no
     * sub, no request is made.
     */
    private void processPaymentWithAPI(double amount, String currency, String description, String recipient,
                                      String appTitle, double currentBalance, String walletCurrency,
                                      int walletId, String callbackFunction, String appId, String apiKey) {
        new Thread(() -> {
            try {
                // Get sub from main app's localStorage
                String sub = getSubFromMainApp();
                
                if (sub == null || sub.isEmpty()) {
                    runOnUiThread(() -> {
                        sendPaymentErrorToWebView(callbackFunction, "User not authenticated. Please make sure you are logged in.");
                    });
                    return;
                }
                
                // Prepare request data
                JSONObject requestData = new JSONObject();
                requestData.put("api_key", apiKey);
                requestData.put("amount", amount);
                // A null description is dropped from the JSON, since org.json removes keys with
                // null values.
                requestData.put("description", description);
                requestData.put("sub", sub);
                if (walletCurrency != null && !walletCurrency.isEmpty()) {
                    requestData.put("wallet_currency", walletCurrency);
                }
                // wallet_id is sent only when it is positive, so 0 or a negative value leaves it
                // out.
                if (walletId > 0) {
                    requestData.put("wallet_id", walletId);
                }
                if (currency != null && !currency.isEmpty()) {
                    requestData.put("currency", currency.toUpperCase());
                }
                
                // Make API call
                String apiUrl = "https://app.example/api/payments/process.php";
                java.net.URL url = new java.net.URL(apiUrl);
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                
                // Write request
                java.io.OutputStream os = connection.getOutputStream();
                byte[] input = requestData.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
                os.close();
                
                // Read response
                int responseCode = connection.getResponseCode();
                java.io.BufferedReader br;
                if (responseCode >= 200 && responseCode < 300) {
                    br = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream()));
                } else {
                    // getErrorStream() can return null when an error status carries no body; the
                    // exception that follows lands in the outer catch and is reported with its
                    // message.
                    br = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getErrorStream()));
                }
                
                StringBuilder response = new StringBuilder();
                String responseLine;
                // readLine strips line breaks, which does not change how the JSON body parses.
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine);
                }
                br.close();
                
                final String responseBody = response.toString();
                
                runOnUiThread(() -> {
                    try {
                        JSONObject responseJson = new JSONObject(responseBody);
                        
                        // Success needs both a 2xx status and "success": true in the body. A body
                        // that is not JSON is reported as "Error processing payment response".
                        if (responseCode >= 200 && responseCode < 300 && responseJson.optBoolean("success", false)) {
                            // Payment successful
                            String transactionId = responseJson.optString("transaction_id", "");
                            String displayCurrency = (currency != null && !currency.isEmpty()) ? currency : (walletCurrency != null ? walletCurrency : "EUR");
                            Toast.makeText(SecondaryWebViewActivity.this, 
                                "Payment successful: " + formatCurrency(amount, displayCurrency), 
                                Toast.LENGTH_SHORT).show();
                            
                            // Send success to WebView
                            sendPaymentSuccessToWebView(callbackFunction, transactionId, amount);
                        } else {
                            // Payment failed
                            String errorMessage = responseJson.optString("error", "Payment failed");
                            sendPaymentErrorToWebView(callbackFunction, errorMessage);
                        }
                    } catch (JSONException e) {
                        Log.e("PaymentAPI", "Error parsing response", e);
                        sendPaymentErrorToWebView(callbackFunction, "Error processing payment response");
                    }
                });
                
            } catch (Exception e) {
                Log.e("PaymentAPI", "Error processing payment via API", e);
                runOnUiThread(() -> {
                    sendPaymentErrorToWebView(callbackFunction, "Error processing payment: " + e.getMessage());
                });
            }
        }).start();
    }

    // ── 支付本地处理（可操作本地 SharedPreferences） ──

    /**
     * 本地处理支付：更新余额 + 发送成功回调
     */
    private void processPaymentLocal(double amount, String description, String recipient,
            String appTitle, double currentBalance, String callback, String appId) {
        runOnUiThread(() -> {
            try {
                double newBalance = currentBalance - amount;
                SharedPreferences prefs = getSharedPreferences("UserData", MODE_PRIVATE);
                prefs.edit().putString("balance", String.format(Locale.US, "%.2f", newBalance)).apply();

                String txnId = "txn_" + appId + "_" + System.currentTimeMillis();
                Log.d("PaymentProcessed", "Payment successful - Amount: " + amount +
                    ", New Balance: " + newBalance + ", Transaction ID: " + txnId);

                // 同步更新主界面 WebView 的余额
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    WebView mainWebView = mainActivity.getMainWebView();
                    if (mainWebView != null) {
                        mainWebView.post(() -> {
                            // 更新 JavaScript 中的余额显示（使用 '.' 作为小数点，保证是合法的 JS 数字）
                            String updateScript = String.format(Locale.US,
                                "if(typeof updateWalletBalance === 'function'){ updateWalletBalance(%.2f); }",
                                newBalance);
                            mainWebView.evaluateJavascript(updateScript, null);

                            // 更新 localStorage 中的余额
                            String storageScript = String.format(Locale.US,
                                "localStorage.setItem('balance', '%.2f');",
                                newBalance);
                            mainWebView.evaluateJavascript(storageScript, null);
                        });
                    }
                }

                // 显示成功消息
                Toast.makeText(SecondaryWebViewActivity.this,
                    "Payment successful: €" + String.format(Locale.getDefault(), "%.2f", amount),
                    Toast.LENGTH_SHORT).show();

                sendPaymentSuccessToWebView(callback, txnId, amount);

            } catch (Exception e) {
                Log.e("PaymentProcessing", "Error processing payment", e);
                sendPaymentErrorToWebView(callback, "Error processing payment: " + e.getMessage());
            }
        });
    }

    // ── WebView 事件回调 ──

    private void sendPaymentErrorToWebView(String callbackFunction, String error) {
        try {
            org.json.JSONObject response = new org.json.JSONObject();
            response.put("success", false);
            response.put("error", error);

            String callbackName = org.json.JSONObject.quote(callbackFunction);
            String jsCode = String.format(Locale.getDefault(),
                "if(typeof window[%s] === 'function'){ window[%s](%s); }",
                callbackName, callbackName, response.toString());

            runOnUiThread(() -> webView.evaluateJavascript(jsCode, null));

        } catch (org.json.JSONException e) {
            Log.e("MiniAppPayment", "Error sending payment error", e);
        }
    }

    private void sendPaymentSuccessToWebView(String callbackFunction, String transactionId, double amount) {
        try {
            org.json.JSONObject response = new org.json.JSONObject();
            response.put("success", true);
            response.put("transactionId", transactionId);
            response.put("amount", amount);
            response.put("timestamp", System.currentTimeMillis());

            String callbackName = org.json.JSONObject.quote(callbackFunction);
            String jsCode = String.format(Locale.getDefault(),
                "if(typeof window[%s] === 'function'){ window[%s](%s); }",
                callbackName, callbackName, response.toString());

            runOnUiThread(() -> webView.evaluateJavascript(jsCode, null));

        } catch (org.json.JSONException e) {
            Log.e("MiniAppPayment", "Error sending payment success", e);
        }
    }

    private void updateTaskIcon() {
        if (mFavicon == null) return;

        try {
            // Scale the favicon to 48dp
            Bitmap scaledIcon = scaleFavicon(mFavicon);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(
                    getTitle().toString(),
                    scaledIcon,
                    Color.WHITE
            );
            setTaskDescription(taskDesc);
        } catch (Exception e) {
            // Fallback to default icon
            Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(
                    getTitle().toString(),
                    defaultIcon,
                    Color.WHITE
            );
            setTaskDescription(taskDesc);
        }
    }

    /**
     * Scales the favicon to 48dp for use as a task icon.
     *
     * @param original The original favicon bitmap
     * @return The scaled bitmap, or the original if it already has the target size
     */
    private Bitmap scaleFavicon(Bitmap original) {
        if (original == null) return null;

        // Convert 48dp to pixels
        final float density = getResources().getDisplayMetrics().density;
        final int targetSize = (int) (density * 48.0F);

        // Check if scaling is needed
        if (original.getWidth() == targetSize && original.getHeight() == targetSize) {
            return original;
        }

        return Bitmap.createScaledBitmap(original, targetSize, targetSize, true);
    }

    // ── Share Token URL helpers ──

    /**
     * XORs the app id with a fixed key and encodes it as URL-safe Base64 without padding.
     */
    private String encryptAppId(String miniAppId) {
        String encrypted = "";
        if (miniAppId != null && !miniAppId.isEmpty()) {
            String key = "SHARE_KEY_PLACEHOLDER";
            byte[] bytes = new byte[miniAppId.length()];
            for (int i = 0; i < miniAppId.length(); i++) {
                bytes[i] = (byte) (key.charAt(i % key.length()) ^ miniAppId.charAt(i));
            }
            encrypted = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    .replace("+", "-").replace("/", "_").replace("=", "");
        }
        return encrypted;
    }

    /**
     * Derives the mini-app id from the "url" extra: the first path segment (with "_dev" appended
     * for dev paths), otherwise the "appId" query parameter, otherwise "unknown".
     */
    private String getMiniAppIdFromIntent() {
        String url = getIntent().getStringExtra("url");
        if (url != null && !url.isEmpty()) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path != null && !path.isEmpty()) {
                Matcher firstSegmentMatcher = Pattern.compile("^/([^/]+)").matcher(path);
                if (firstSegmentMatcher.find()) {
                    String appId = firstSegmentMatcher.group(1);
                    if (path.contains("/dev/")) {
                        appId = appId + "_dev";
                    }
                    if (appId != null) {
                        return appId.replaceAll("[^a-zA-Z0-9._-]", "_");
                    }
                    return "";
                }
                Matcher lastSegmentMatcher = Pattern.compile("/([^/]+?)(?:/index\\.html)?/?$").matcher(path);
                if (lastSegmentMatcher.find()) {
                    String appId = lastSegmentMatcher.group(1);
                    if ("index.html".equals(appId)) {
                        String appIdParam = uri.getQueryParameter("appId");
                        if (appIdParam != null) {
                            return appIdParam;
                        }
                        return "unknown";
                    }
                    if (path.contains("/dev/")) {
                        appId = appId + "_dev";
                    }
                    if (appId != null) {
                        return appId.replaceAll("[^a-zA-Z0-9._-]", "_");
                    }
                    return "";
                }
                String appIdParam = uri.getQueryParameter("appId");
                if (appIdParam != null && !appIdParam.isEmpty()) {
                    return appIdParam;
                }
                return "unknown";
            }
            String appIdParam = uri.getQueryParameter("appId");
            if (appIdParam != null && !appIdParam.isEmpty()) {
                return appIdParam;
            }
        }
        return "unknown";
    }

    // ── Shortcut Menu ──

    private void showShortcutMenu() {
        // Create WeChat-style dialog
        LayoutInflater inflater = LayoutInflater.from(this);
        View menuView = inflater.inflate(R.layout.dialog_shortcut_menu, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.WeChatDialog);
        builder.setView(menuView);
        AlertDialog dialog = builder.create();

        // Set window attributes for bottom positioning
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.DialogAnimation);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Apply theme based on app's theme setting
        boolean isDark = isAppDarkMode();
        applyShortcutMenuTheme(menuView, isDark);

        // Set mini-app title from intent
        TextView titleView = menuView.findViewById(R.id.miniapp_name);
        String title = getIntent().getStringExtra("title");
        titleView.setText(title);

        // Set mini-app icon from favicon
        ImageView iconView = menuView.findViewById(R.id.miniapp_icon);
        if (mFavicon != null) {
            Bitmap scaledFavicon = scaleFavicon(mFavicon);
            iconView.setImageBitmap(scaledFavicon);
            // Use theme-appropriate icon background
            iconView.setBackgroundResource(isDark ? R.drawable.iab_menu_icon_box_dark : R.drawable.iab_menu_icon_box);
        } else {
            iconView.setImageResource(R.mipmap.ic_launcher);
        }

        // Handle "Add to Shortcut" button
        menuView.findViewById(R.id.action_add_shortcut).setOnClickListener(v -> {
            createDesktopShortcut();
            dialog.dismiss();
        });

        // Build Report URL
        String miniAppId = getMiniAppIdFromIntent();
        String reportUrl = "https://vendor.example/developer_portal/report.php?"
                + "app_id=" + Uri.encode(miniAppId)
                + "&timestamp=" + System.currentTimeMillis();
        menuView.findViewById(R.id.action_report).setOnClickListener(v -> {
            dialog.dismiss();
            Intent reportIntent = new Intent(SecondaryWebViewActivity.this, SimpleWebViewActivity.class);
            reportIntent.putExtra("url", reportUrl);
            reportIntent.putExtra("title", getString(R.string.report_web_title));
            startActivity(reportIntent);
        });

        // Handle "Share" button
        menuView.findViewById(R.id.action_share).setOnClickListener(v -> {
            dialog.dismiss();
            // Generate encrypted short code and shareable URL
            // Format: https://app.vendor.example/{encrypted}
            String miniAppTitle = getIntent().getStringExtra("title");
            String encryptedId = encryptAppId(miniAppId);
            String shareUrl = "https://app.vendor.example/" + encryptedId;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, miniAppTitle != null ? miniAppTitle : "Mini-App");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.shortcut_menu_share)));
        });

        // Handle cancel button
        View cancelBtn = menuView.findViewById(R.id.menu_cancel_button);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }

    /**
     * Checks if the current app is in dark mode.
     * Uses Intent extra (passed at startup) with SharedPreferences fallback.
     */
    private boolean isAppDarkMode() {
        // Try to get theme from Intent first
        String themeFromIntent = getIntent().getStringExtra("theme_color");
        String theme;

        if (themeFromIntent != null && !themeFromIntent.isEmpty()) {
            // Use theme from Intent (passed when launching the activity)
            theme = themeFromIntent;
        } else {
            // Fallback to SharedPreferences
            SharedPreferences userData = getSharedPreferences("UserData", MODE_PRIVATE);
            theme = userData.getString("theme_color", "light"); // Default to light
        }

        // Validate theme value
        if (!"dark".equals(theme) && !"light".equals(theme)) {
            theme = "light"; // Default to light for invalid values
        }

        return "dark".equals(theme);
    }

    /**
     * Applies dark/light theme to the shortcut menu (WeChat-style).
     * Sets backgrounds, colors, and icon backgrounds based on current theme.
     */
    private void applyShortcutMenuTheme(View menuView, boolean isDark) {
        if (!(menuView instanceof android.widget.LinearLayout)) {
            return;
        }

        // Main dialog background
        menuView.setBackgroundResource(isDark ? R.drawable.dialog_background_dark : R.drawable.dialog_background);

        // Title text color
        TextView titleView = menuView.findViewById(R.id.miniapp_name);
        if (titleView != null) {
            titleView.setTextColor(ContextCompat.getColor(this,
                    isDark ? R.color.dialog_text_secondary_dark : R.color.dialog_text_secondary));
        }

        // Divider color
        View divider = menuView.findViewById(R.id.menu_divider);
        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(this,
                    isDark ? R.color.dialog_divider_dark : R.color.dialog_divider));
        }

        // Cancel button color
        TextView cancelBtn = menuView.findViewById(R.id.menu_cancel_button);
        if (cancelBtn != null) {
            cancelBtn.setTextColor(ContextCompat.getColor(this,
                    isDark ? R.color.dialog_title_dark : R.color.dialog_title));
        }

        // Icon boxes background
        int[] iconBoxIds = {
            R.id.menu_icon_box_add_shortcut,
            R.id.menu_icon_box_report,
            R.id.menu_icon_box_share
        };
        // Action buttons
        int[] actionButtonIds = {
            R.id.action_add_shortcut,
            R.id.action_report,
            R.id.action_share
        };

        // Apply icon box background to direct icon boxes
        for (int id : iconBoxIds) {
            View iconBox = menuView.findViewById(id);
            if (iconBox != null) {
                iconBox.setBackgroundResource(isDark ? R.drawable.iab_menu_icon_box_dark : R.drawable.iab_menu_icon_box);
            }
        }

        // Apply text and icon colors inside action buttons
        for (int actionId : actionButtonIds) {
            View actionBtn = menuView.findViewById(actionId);
            if (actionBtn instanceof LinearLayout) {
                LinearLayout actionLayout = (LinearLayout) actionBtn;
                for (int i = 0; i < actionLayout.getChildCount(); i++) {
                    View child = actionLayout.getChildAt(i);
                    // Update text color in action buttons
                    if (child instanceof TextView) {
                        TextView textView = (TextView) child;
                        textView.setTextColor(ContextCompat.getColor(this,
                                isDark ? R.color.dialog_title_dark : R.color.dialog_title));
                    }
                    // Update icon color
                    else if (child instanceof android.widget.FrameLayout) {
                        android.widget.FrameLayout frameLayout = (android.widget.FrameLayout) child;
                        for (int j = 0; j < frameLayout.getChildCount(); j++) {
                            View frameChild = frameLayout.getChildAt(j);
                            if (frameChild instanceof ImageView) {
                                ImageView iconView = (ImageView) frameChild;
                                if (isDark) {
                                    iconView.setColorFilter(android.graphics.Color.parseColor("#E0E0E0"));
                                } else {
                                    iconView.clearColorFilter();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Desktop Shortcuts ──

    private boolean shortcutExists(String shortcutId) {
        android.content.SharedPreferences prefs = getSharedPreferences("shortcuts", MODE_PRIVATE);
        return prefs.contains(shortcutId);
    }

    private static int getViewBackgroundColor(View view) {
        if (view == null) return 0;
        Drawable bg = view.getBackground();
        if (bg instanceof ColorDrawable) return ((ColorDrawable) bg).getColor();
        return 0;
    }

    private static boolean isStatusBarColorLight(int color) {
        double luminance = (Color.red(color) / 255.0 * 0.299)
                + (Color.green(color) / 255.0 * 0.587)
                + (Color.blue(color) / 255.0 * 0.114);
        return luminance > 0.5;
    }

    private void applySystemBarInsets(Insets insets) {
        View webView = findViewById(R.id.secondary_webview);
        if (webView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
            int topInset = statusBarOverlaysWebView ? 0 : insets.top;
            int bottomInset = statusBarOverlaysWebView ? 0 : insets.bottom;
            params.setMargins(insets.left, topInset, insets.right, bottomInset);
            webView.setLayoutParams(params);
        }

        View topHeaders = findViewById(R.id.top_headers);
        if (topHeaders != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topHeaders.getLayoutParams();
            params.setMargins(insets.left, insets.top, insets.right, 0);
            topHeaders.setLayoutParams(params);
        }

        if (statusBarOverlayView != null) {
            FrameLayout.LayoutParams statusBarParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    insets.top,
                    Gravity.TOP
            );
            statusBarOverlayView.setLayoutParams(statusBarParams);
        }

        if (navigationBarOverlayView != null) {
            FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    insets.bottom,
                    Gravity.BOTTOM
            );
            navigationBarOverlayView.setLayoutParams(navParams);
        }
    }

    private void saveStatusBarSnapshot() {
        Window window = getWindow();
        if (window == null) return;

        statusBarSnapshot = new StatusBarSnapshot();
        statusBarSnapshot.windowStatusBarColor = window.getStatusBarColor();
        statusBarSnapshot.windowNavigationBarColor = window.getNavigationBarColor();
        statusBarSnapshot.statusBarViewColor = getViewBackgroundColor(statusBarOverlayView);
        statusBarSnapshot.navigationBarViewColor = getViewBackgroundColor(navigationBarOverlayView);
        statusBarSnapshot.statusBarOverlays = statusBarOverlaysWebView;
    }

    private void applyTransparentStatusBarOverlay() {
        statusBarOverlaysWebView = true;
        Window window = getWindow();
        if (window == null) return;

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if (statusBarOverlayView != null) {
            statusBarOverlayView.setBackgroundColor(Color.TRANSPARENT);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(false);

        if (rootFrameLayout != null) {
            ViewCompat.requestApplyInsets(rootFrameLayout);
        }
    }

    private void restoreStatusBarSnapshot() {
        if (statusBarSnapshot == null) return;

        statusBarOverlaysWebView = statusBarSnapshot.statusBarOverlays;
        Window window = getWindow();
        if (window == null) {
            statusBarSnapshot = null;
            return;
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarSnapshot.windowStatusBarColor);
        window.setNavigationBarColor(statusBarSnapshot.windowNavigationBarColor);
        if (statusBarOverlayView != null) {
            statusBarOverlayView.setBackgroundColor(statusBarSnapshot.statusBarViewColor);
        }
        if (navigationBarOverlayView != null) {
            navigationBarOverlayView.setBackgroundColor(statusBarSnapshot.navigationBarViewColor);
        }

        int statusColor = statusBarSnapshot.statusBarViewColor != 0
                ? statusBarSnapshot.statusBarViewColor
                : statusBarSnapshot.windowStatusBarColor;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(isStatusBarColorLight(statusColor));
        controller.setAppearanceLightNavigationBars(isStatusBarColorLight(
                statusBarSnapshot.navigationBarViewColor != 0
                        ? statusBarSnapshot.navigationBarViewColor
                        : statusBarSnapshot.windowNavigationBarColor));
        statusBarSnapshot = null;

        if (rootFrameLayout != null) {
            ViewCompat.requestApplyInsets(rootFrameLayout);
        }
    }

    void enterStatusBarTransparentMode() {
        if (statusBarTransparentDepth == 0) {
            saveStatusBarSnapshot();
            applyTransparentStatusBarOverlay();
        }
        statusBarTransparentDepth++;
    }

    void exitStatusBarTransparentMode() {
        if (statusBarTransparentDepth <= 0) return;

        statusBarTransparentDepth--;
        if (statusBarTransparentDepth == 0) {
            restoreStatusBarSnapshot();
        }
    }

    public void startFingerprintAuthentication(JSONObject options) {
        String callback = jsCallbackName(pendingFingerprintCallback);

        // While a prompt is showing, a second request is answered at once with error_code -2. It
        // returns before the pending callback fields are cleared, so the running prompt keeps
        // them.
        if (isBiometricInProgress) {
            try {
                JSONObject resultJson = new JSONObject();
                resultJson.put("action", "authenticateBiometric");
                resultJson.put("success", false);
                resultJson.put("error_code", -2);
                resultJson.put("error", "Authentication already in progress");
                final String js = String.format(
                    Locale.getDefault(),
                    "if(window.%1$s){ window.%1$s(%2$s); } else if(window.onFingerprintResult){ window.onFingerprintResult(%2$s); }",
                    callback,
                    resultJson.toString()
                );
                runOnUiThread(() -> webView.evaluateJavascript(js, null));
            } catch (JSONException e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
            return;
        }

        isBiometricInProgress = true;

        String title = "Authenticate";
        String subtitle = "";
        String description = "";
        String negativeText = "Cancel";
        boolean allowDeviceCredential = false;
        try {
            if (options != null) {
                title = options.optString("title", "Authenticate");
                subtitle = options.optString("subtitle", "");
                description = options.optString("description", "");
                negativeText = options.optString("negativeText", "Cancel");
                allowDeviceCredential = options.optBoolean("allowDeviceCredential", false);
            }

            int authenticators = allowDeviceCredential
                    ? (BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    : BiometricManager.Authenticators.BIOMETRIC_WEAK;

            BiometricManager bm = BiometricManager.from(this);
            int canAuth = bm.canAuthenticate(authenticators);
            // Any result other than BIOMETRIC_SUCCESS is passed to the page unchanged as
            // error_code.
            if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
                sendFailureFingerprint(callback, canAuth, "Biometric unavailable or not enrolled");
                isBiometricInProgress = false;
                return;
            }

            BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title);
            if (!subtitle.isEmpty()) builder.setSubtitle(subtitle);
            if (!description.isEmpty()) builder.setDescription(description);
            builder.setAllowedAuthenticators(authenticators);

            // BiometricPrompt requires negative button text when only biometrics are allowed, and
            // rejects it when device credential is allowed. The text is therefore set only in the
            // biometric-only case.
            if (!allowDeviceCredential) {
                builder.setNegativeButtonText(negativeText);
            }

            BiometricPrompt.PromptInfo promptInfo = builder.build();

            // The callbacks run on the main thread, so the in-progress flag is only changed from
            // that thread here.
            Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        sendResult(false, errorCode, errString.toString(), callback);
                        isBiometricInProgress = false;
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        sendResult(true, 0, null, callback);
                        isBiometricInProgress = false;
                    }

                    // A rejected finger is not final. The prompt stays open for another try, so no
                    // result is sent and the in-progress flag stays set.
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // Do not resolve yet; allow retry when allowed
                    }

                    // Both success and error clear the pending callback and options, so each
                    // request receives exactly one final result.
                    private void sendResult(boolean success, int errorCode, String errText, String callback) {
                        try {
                            JSONObject resultJson = new JSONObject();
                            resultJson.put("action", "authenticateBiometric");
                            resultJson.put("success", success);
                            if (!success) {
                                resultJson.put("error_code", errorCode);
                                resultJson.put("error", errText);
                            } else {
                                resultJson.put("authenticator", "biometric");
                            }
                            final String js = String.format(
                                Locale.getDefault(),
                                "if(window.%1$s){ window.%1$s(%2$s); } else if(window.onFingerprintResult){ window.onFingerprintResult(%2$s); }",
                                callback,
                                resultJson.toString()
                            );
                            runOnUiThread(() -> webView.evaluateJavascript(js, null));
                        } catch (JSONException e) {
                            Log.e("SecondaryWebView", "Exception occurred", e);
                        }
                        pendingFingerprintCallback = null;
                        pendingFingerprintOptions = null;
                    }
                }
            );
            biometricPrompt.authenticate(promptInfo);
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Exception occurred", e);
            sendFailureFingerprint(callback, -1, e.getMessage());
            isBiometricInProgress = false;
        }
    }

    private static String jsCallbackName(String name) {
        // Only a plain or dotted JavaScript identifier such as "app.onAuth" is accepted, because
        // the name is spliced unquoted into evaluated script. Anything else, including null, falls
        // back to the global onFingerprintResult handler.
        if (name != null && name.matches("^[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*$")) {
            return name;
        }
        return "onFingerprintResult";
    }

    private void sendFailureFingerprint(String callback, int code, String message) {
        callback = jsCallbackName(callback);
        try {
            JSONObject resultJson = new JSONObject();
            resultJson.put("action", "authenticateBiometric");
            resultJson.put("success", false);
            resultJson.put("error_code", code);
            resultJson.put("error", message);
            final String js = String.format(
                "if(window.%1$s){ window.%1$s(%2$s); } else if(window.onFingerprintResult){ window.onFingerprintResult(%2$s); }",
                callback,
                resultJson.toString()
            );
            runOnUiThread(() -> webView.evaluateJavascript(js, null));
        } catch (JSONException e) {
            Log.e("SecondaryWebView", "Exception occurred", e);
        }
        pendingFingerprintCallback = null;
        pendingFingerprintOptions = null;
    }

    private void setDrawableColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        if (drawable != null) {
            drawable.setColorFilter(color, mode);
        }
    }

    private void setTopBarForegroundColor(String colorString) {
        try {
            // parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name. Any other
            // string throws, and the current tint is left unchanged.
            int color = Color.parseColor(colorString);
            if (progressBar != null) {
                progressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(color));
                progressBar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(color));
            }
            tintImageButton(btnMenu, color);
            tintImageButton(btnClose, color);
        } catch (IllegalArgumentException e) {
            Log.d("setTopBarForegroundColor", "Invalid color for top bar foreground: " + colorString);
        } catch (Exception e) {
            Log.d("setTopBarForegroundColor", "Error setting top bar foreground color: " + e.getMessage());
        }
    }

    private void tintImageButton(ImageButton button, int color) {
        if (button == null) return;
        try {
            button.setImageTintList(android.content.res.ColorStateList.valueOf(color));
        } catch (Exception e) {
            Log.d("tintImageButton", "Failed to tint imagebutton: " + e.getMessage());
        }
    }

    private void createDesktopShortcut() {
        String url = getIntent().getStringExtra("url");
        String title = getTitle().toString();
        String showbar = getIntent().getStringExtra("showbar");
        if (showbar == null || showbar.isEmpty()) {
            showbar = "show";
        }
        // The same URL always gives the same id, so pinning it again reuses one shortcut id. The
        // hash can be negative, for example "-12345".
        final String id = url != null ? Integer.toString(url.hashCode()) : "";
        
        // Pinned ids are recorded in this preference file as true once a shortcut request has been
        // made.
        SharedPreferences prefs = getSharedPreferences("shortcuts", MODE_PRIVATE);
        if (prefs.getBoolean(id, false)) {
           Toast.makeText(this, "Shortcut already exists I tried to create it anyway lol", Toast.LENGTH_SHORT).show();
        }

        Intent shortcutIntent = new Intent(this, SecondaryWebViewActivity.class);
        shortcutIntent.putExtra("url", url)
                     .putExtra("title", title)
                     .putExtra("showbar", showbar)
                     .setAction(Intent.ACTION_VIEW)
                     .setData(android.net.Uri.parse("miniapp://" + (url != null ? url.hashCode() : 0)))
                     .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                             Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        Bitmap iconBitmap = null;
        if (mFavicon != null) {
            iconBitmap = scaleFaviconForShortcut(mFavicon);
        } else {
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(this, id)
                    .setShortLabel(title)
                    .setIcon(Icon.createWithBitmap(iconBitmap))
                    .setIntent(shortcutIntent)
                    .build();
                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
            }
        } else {
            // Legacy shortcut creation for older Android versions
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(addIntent);
        }

        prefs.edit().putBoolean(id, true).apply();
        Toast.makeText(this, "Shortcut created", Toast.LENGTH_SHORT).show();
    }

    private Bitmap scaleFaviconForShortcut(Bitmap favicon) {
        // The favicon is scaled to a fixed 512 x 512 square whatever its original aspect ratio.
        int desiredSize = 512;
        return Bitmap.createScaledBitmap(favicon, desiredSize, desiredSize, true);
    }

    private void handleError() {
        progressBar.setVisibility(View.GONE);
        // Loading about:blank replaces the failed page with an empty one.
        webView.loadUrl("about:blank");
        Toast.makeText(this, "Failed to load page", Toast.LENGTH_SHORT).show();
    }

    private void injectWeUILibraries(WebView webView) {
        try {
            runOnUiThread(() -> {
                // The bootstrap runs 100 ms after being posted to the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The ready and injecting flags make repeated calls no-ops on the same page.
                    // loadScript always calls its callback, even on a load error, so finish still
                    // runs. The order is weui, then camera-api, then finish, which moves
                    // window.weui to Atlayo.UI and signals readiness.
                    String injectJS = "(function() {"
                    + "  if (window.__atlayoWeuiReady || window.__atlayoWeuiInjecting) return;"
                    + "  window.__atlayoWeuiInjecting = true;"
                    + "  var base = 'https://atlayo.local/__injected__/';"
                    + "  function setupAlertOverride() {"
                    + "    if (window.__atlayoAlertOverride) return;"
                    + "    window.__atlayoAlertOverride = true;"
                    + "    var originalAlert = window.alert;"
                    + "    window.alert = function(message) {"
                    + "      if (window.Atlayo && window.Atlayo.UI && typeof window.Atlayo.UI.alert === 'function') {"
                    + "        window.Atlayo.UI.alert(message, {title: '', buttons: [{label: 'OK', type: 'primary'}]});"
                    + "      } else {"
                    + "        originalAlert.call(window, message);"
                    + "      }"
                    + "    };"
                    + "  }"
                    + "  function finish() {"
                    + "    window.Atlayo = window.Atlayo || {};"
                    + "    if (window.weui) {"
                    + "      window.Atlayo.UI = window.weui;"
                    + "      try { delete window.weui; } catch (e) { window.weui = undefined; }"
                    + "    } else {"
                    + "      window.Atlayo.UI = window.Atlayo.UI || {};"
                    + "    }"
                    + "    setupAlertOverride();"
                    + "    window.__atlayoWeuiReady = true;"
                    + "    window.__atlayoWeuiInjecting = false;"
                    + "    if (typeof window.__onAtlayoUIReady === 'function') {"
                    + "      try { window.__onAtlayoUIReady(window.Atlayo.UI); } catch (e) { console.error('[Atlayo] __onAtlayoUIReady error', e); }"
                    + "    }"
                    + "    try {"
                    + "      document.dispatchEvent(new CustomEvent('atlayo-ui-ready', { detail: { UI: window.Atlayo.UI } }));"
                    + "    } catch (e) {}"
                    + "  }"
                    + "  function loadScript(src, cb) {"
                    + "    if (document.querySelector('script[src=\"' + src + '\"]')) { cb(); return; }"
                    + "    var s = document.createElement('script');"
                    + "    s.src = src;"
                    + "    s.onload = function() { cb(); };"
                    + "    s.onerror = function() { console.error('[Atlayo] failed to load', src); cb(); };"
                    + "    (document.head || document.documentElement).appendChild(s);"
                    + "  }"
                    + "  if (!document.getElementById('weui-injected-css')) {"
                    + "    var link = document.createElement('link');"
                    + "    link.id = 'weui-injected-css';"
                    + "    link.rel = 'stylesheet';"
                    + "    link.type = 'text/css';"
                    + "    link.href = base + 'weui.css';"
                    + "    (document.head || document.documentElement).appendChild(link);"
                    + "  }"
                    + "  loadScript(base + 'weui.min.js', function() {"
                    + "    loadScript(base + 'camera-api.js', finish);"
                    + "  });"
                    + "})();";
                    webView.evaluateJavascript(injectJS, (result) -> {
                        Log.d("SecondaryWebView", "WeUI injection bootstrap executed");
                    });
                }, 100);
            });
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Failed to inject WeUI libraries", e);
        }
    }

    private String readAssetFile(String fileName) {
        try {
            InputStream inputStream = getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder content = new StringBuilder();
            String line;
            // Every line, including the last, gets a trailing newline. The method returns null on
            // any read failure.
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();
            inputStream.close();
            return content.toString();
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Failed to read asset file: " + fileName, e);
            return null;
        }
    }

    private WebResourceResponse serveAssetFile(String fileName, String mimeType) {
        try {
            InputStream inputStream = getAssets().open(fileName);
            // The open stream is handed to the response and is not closed here. On failure it
            // returns null.
            return new WebResourceResponse(mimeType, "UTF-8", inputStream);
        } catch (Exception e) {
            Log.e("SecondaryWebView", "Failed to serve asset file: " + fileName, e);
            return null;
        }
    }

    private String escapeForJavaScript(String input) {
        if (input == null) return "";
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled. For example, a'b becomes a\'b. Closing script and style tags are broken so the
        // text can sit inside an inline block. Null becomes an empty string.
        return input.replace("\\", "\\\\")
                   .replace("'", "\\'")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t")
                   .replace("</script>", "<\\/script>")
                   .replace("</style>", "<\\/style>");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (sensorManager != null && motionListener != null) {
            sensorManager.unregisterListener(motionListener);
            motionListener = null;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            for (LocationListener l : pendingLocationListeners) locationManager.removeUpdates(l);
        }
        pendingLocationListeners.clear();

        if (bluetoothLeScanner != null && scanCallback != null) {
            try {
                bluetoothLeScanner.stopScan(scanCallback);
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
            scanCallback = null;
        }
        synchronized (activeGattConnections) {
            for (BluetoothGatt gatt : activeGattConnections.values()) {
                try {
                    if (gatt != null) gatt.close();
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            }
            activeGattConnections.clear();
        }
        
        // WebView expects the file chooser callback to be answered exactly once. Passing null
        // cancels a pending upload before the activity goes away.
        if (mUploadCallback != null) {
            mUploadCallback.onReceiveValue(null);
            mUploadCallback = null;
        }
        
        if (nfcAdapter != null) {
            // A failure here is only logged, so the NFC, emulation and task cleanup below still
            // runs.
            try {
                nfcAdapter.disableReaderMode(this);
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }
        currentDiscoveredTag = null;
        currentNfcA = null;
        currentMifareClassic = null;
        currentIsoDep = null;
        
        MiniAppHceService.stopEmulation();
        if (nfcEmulationReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(nfcEmulationReceiver);
        mFavicon = null;
        mFaviconLoaded = false;
        String url = getIntent().getStringExtra("url");
        // Only this screen's own entry goes: a duplicate that handed over leaves the live one registered.
        SecondaryActivityLauncher.unregisterTask(url, getTaskId());
    }

    private void handleScanResult(int resultCode, Intent data) {
    }

    private void setTopBarBackgroundColor(String colorString) {
        try {
            findViewById(R.id.top_headers).setBackgroundColor(Color.parseColor(colorString));
        } catch (IllegalArgumentException e) {
            Log.d("setTopBarBackgroundColor", "Invalid color for top bar background: " + colorString);
        } catch (Exception e) {
            Log.d("setTopBarBackgroundColor", "Error setting top bar background color: " + e.getMessage());
        }
    }

    /**
     * JavaScript Interface for WebApp communication with security validation
     */
    /**
     * JavaScript bridge for a mini app. Permission records live in the "MiniAppPermissions"
     * preferences under the miniAppId key, either as a JSON object or, in older records, as a bare
     * JSON array of names.
     */
    public class WebAppInterface {
        private final SecondaryWebViewActivity activity;
        private String miniAppId;
        
        public WebAppInterface(SecondaryWebViewActivity activity) {
            this.activity = activity;
            
            Intent intent = activity.getIntent();
            String webAppUrl = intent.getStringExtra("url");
            
            Uri uri = Uri.parse(webAppUrl != null ? webAppUrl : "");
            String path = uri.getPath();
            
            miniAppId = null;
            
            if (path != null && !path.isEmpty()) {

                // Any path that starts with a slash followed by at least one other character
                // matches here, so the first segment wins. For "/myapp/dev/index.html" the id is
                // "myapp", and the suffix step below turns it into "myapp_dev".
                Pattern patternStartSlash = Pattern.compile("^/([^/]+)");
                Matcher matcherStartSlash = patternStartSlash.matcher(path);
                if (matcherStartSlash.find()) {
                    miniAppId = matcherStartSlash.group(1);
                    Log.d("SecondaryWebView", "Extracted miniAppId from miniapp path: " + miniAppId);
                } else {
                    Pattern patternEndSlash = Pattern.compile("/([^/]+?)(?:/index\\.html)?/?$");
                    Matcher matcherEndSlash = patternEndSlash.matcher(path);
                    if (matcherEndSlash.find()) {
                        String potentialMiniAppId = matcherEndSlash.group(1);
                        if (!"index.html".equals(potentialMiniAppId)) {
                            miniAppId = potentialMiniAppId;
                            Log.d("SecondaryWebView", "Extracted miniAppId from path fallback: " + miniAppId);
                        }
                    }
                }
                if (miniAppId == null) {
                    // Used only when neither pattern produced an id. Slashes at either end are
                    // stripped, inner slashes become dots and other characters become underscores,
                    // so "/a/b c/" becomes "a.b_c".
                    miniAppId = path.replaceAll("^/|/$", "").replace("/", ".").replaceAll("[^a-zA-Z0-9.-]", "_");
                    Log.d("SecondaryWebView", "Using full path normalization for miniAppId: " + miniAppId);
                }
            }
            
            if (miniAppId == null || miniAppId.isEmpty()) {
                String appIdParam = uri.getQueryParameter("appId");
                if (appIdParam != null && !appIdParam.isEmpty()) {
                    miniAppId = appIdParam;
                    Log.d("SecondaryWebView", "Using appId from query parameter: " + miniAppId);
                } else {
                    miniAppId = "default_app";
                    Log.w("SecondaryWebView", "Could not extract miniAppId, using default_app");
                }
            }
            
            // Check if path contains "/dev/" and append "_dev" suffix to miniAppId
            if (path != null && path.contains("/dev/")) {
                miniAppId = miniAppId + "_dev";
                Log.d("SecondaryWebView", "Detected developer app, appending _dev suffix: " + miniAppId);
            }
            
            // The query parameter and "_dev" paths bypass the earlier normalization, so every
            // character outside letters, digits, dot, underscore and hyphen is replaced here,
            // before the length check.
            miniAppId = miniAppId.replaceAll("[^a-zA-Z0-9._-]", "_");
            
            // The id must be 3 to 50 characters long. Anything outside that range throws from the
            // constructor, so the interface cannot be built for such a URL.
            if (!isValidMiniAppId(miniAppId)) {
                Log.e("SecondaryWebView", "Invalid miniAppId format: " + miniAppId);
                throw new SecurityException("Invalid mini-app ID format: " + miniAppId);
            }
            
            Log.d("SecondaryWebView", "Final miniAppId: " + miniAppId + " for URL: " + uri.toString());
        }
        
        private boolean isValidMiniAppId(String appId) {
            return appId.matches("^[a-zA-Z0-9._-]{3,50}$");
        }

        /**
         * Get hardware availability and enabled status
         */
        @JavascriptInterface
        public void getHardwareStatus(String hardware) {
            try {
                boolean supported = true;
                boolean enabled = false;
                // Location counts as enabled if either the GPS or the network provider is on. An
                // unrecognized hardware name reports supported false and enabled false.
                if ("gps".equalsIgnoreCase(hardware) || "location".equalsIgnoreCase(hardware)) {
                    LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    if (lm == null) {
                        supported = false;
                    } else {
                        enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    }
                } else if ("bluetooth".equalsIgnoreCase(hardware)) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null) {
                        supported = false;
                    } else {
                        enabled = adapter.isEnabled();
                    }
                } else if ("nfc".equalsIgnoreCase(hardware)) {
                    NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
                    if (nfc == null) {
                        supported = false;
                    } else {
                        enabled = nfc.isEnabled();
                    }
                } else {
                    supported = false;
                }

                JSONObject status = new JSONObject();
                status.put("hardware", hardware);
                status.put("supported", supported);
                status.put("enabled", enabled);

                final String js = String.format("if(window.onHardwareStatus){window.onHardwareStatus(%s);}", status.toString());
                // JavascriptInterface methods are called off the UI thread, so the result is
                // posted to the UI thread before calling evaluateJavascript.
                activity.runOnUiThread(() -> activity.webView.evaluateJavascript(js, null));
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error getting hardware status", e);
            }
        }

        @JavascriptInterface
        public void checkPermissions(String permissionsJsonString) {
            try {
                JSONArray requestedPermissions = new JSONArray(permissionsJsonString);
                JSONObject result = new JSONObject();
                SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                String storedPermissionsJson = prefs.getString(miniAppId, null);
                
                // No stored record means every requested permission reports false.
                if (storedPermissionsJson != null) {
                    JSONObject storedData = new JSONObject(storedPermissionsJson);
                    JSONObject enabled = storedData.optJSONObject("enabled");
                    boolean dataEnabled = storedData.optBoolean("dataEnabled", true);
                    
                    for (int i = 0; i < requestedPermissions.length(); i++) {
                        String perm = requestedPermissions.getString(i);
                        boolean isEnabled = false;
                        
                        // When an "enabled" map exists it alone decides, and a permission missing
                        // from it is false. The plain "permissions" list is consulted only for
                        // records without that map and with dataEnabled not false.
                        if (enabled != null) {
                            isEnabled = enabled.optBoolean(perm, false);
                        } else if (dataEnabled) {
                            JSONArray oldFormat = storedData.optJSONArray("permissions");
                            if (oldFormat != null) {
                                for (int j = 0; j < oldFormat.length(); j++) {
                                    if (perm.equals(oldFormat.getString(j))) {
                                        isEnabled = true;
                                        break;
                                    }
                                }
                            }
                        }
                        result.put(perm, isEnabled);
                    }
                } else {
                    for (int i = 0; i < requestedPermissions.length(); i++) {
                        String perm = requestedPermissions.getString(i);
                        result.put(perm, false);
                    }
                }
                
                // The JSON text is inserted as a JavaScript object literal. The call is guarded so
                // pages without onPermissionsChecked do not throw.
                final String jsCallback = String.format("if(window.onPermissionsChecked){window.onPermissionsChecked(%s);}", result.toString());
                // Bridge methods run off the UI thread, and the WebView must be driven on the UI
                // thread.
                activity.runOnUiThread(() -> {
                    activity.webView.evaluateJavascript(jsCallback, null);
                });
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error checking permissions", e);
                // On any failure the page still gets its callback, with an empty object.
                final String jsCallback = "if(window.onPermissionsChecked){window.onPermissionsChecked({});}";
                activity.runOnUiThread(() -> {
                    activity.webView.evaluateJavascript(jsCallback, null);
                });
            }
        }

        @JavascriptInterface
        public void requestPermissions(String permissionsJsonString) {
            try {
                JSONArray requestedPermissions = new JSONArray(permissionsJsonString);
                final SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                Log.d("SecondaryWebView", "requestPermissions called for miniAppId: " + miniAppId);
                Log.d("SecondaryWebView", "Requested permissions: " + permissionsJsonString);
                
                String savedPermissionsJson = prefs.getString(miniAppId, null);
                
                // Try alternative IDs if not found
                if (savedPermissionsJson == null) {
                    // Example: miniAppId "foo" is also looked up as "3rd.foo.index.html".
                    String altId = "3rd." + miniAppId + ".index.html";
                    savedPermissionsJson = prefs.getString(altId, null);
                    if (savedPermissionsJson != null) {
                        Log.d("SecondaryWebView", "Found permissions with alternative ID: " + altId);
                        // Moves the record to the plain miniAppId key and deletes the old key.
                        // Later lookups, including checkPermissions and
                        // requestAdditionalPermissions, read only miniAppId.
                        prefs.edit().putString(miniAppId, savedPermissionsJson).remove(altId).apply();
                    }
                }
                if (savedPermissionsJson == null && miniAppId.startsWith("3rd.")) {
                    // Example: "3rd.foo.index.html" becomes "foo". Each pattern is anchored, so
                    // only a leading "3rd." and a trailing ".index.html" are stripped.
                    String cleanId = miniAppId.replaceFirst("^3rd\\.", "").replaceFirst("\\.index\\.html$", "");
                    savedPermissionsJson = prefs.getString(cleanId, null);
                    if (savedPermissionsJson != null) {
                        Log.d("SecondaryWebView", "Found permissions with alternative ID: " + cleanId);
                        prefs.edit().putString(miniAppId, savedPermissionsJson).remove(cleanId).apply();
                    }
                }
                
                Log.d("SecondaryWebView", "Stored permissions found: " + (savedPermissionsJson != null ? "yes" : "no"));
                
                if (savedPermissionsJson == null) {
                    Log.d("SecondaryWebView", "No stored permissions found - showing permission dialog");
                    // No record under any of the tried keys means the user has never answered for
                    // this mini app, so the dialog is shown. Nothing is sent to the page until
                    // Allow or Deny is pressed.
                    activity.runOnUiThread(() -> showPermissionDialog(requestedPermissions));
                    return;
                }

                try {
                    JSONObject savedData = new JSONObject(savedPermissionsJson);
                    
                    if (savedData.has("permissions")) {
                        // Get all saved permissions
                        JSONArray savedPermissions = savedData.getJSONArray("permissions");
                        JSONArray finalAllowedPermissions;
                        if (savedData.has("enabled")) {
                            JSONObject enabled = savedData.getJSONObject("enabled");
                            // Build enabledPermissions from enabled object
                            finalAllowedPermissions = new JSONArray();
                            // Only add permissions that are enabled to the result
                            for (int i = 0; i < savedPermissions.length(); i++) {
                                String perm = savedPermissions.getString(i);
                                // A permission listed in "permissions" but missing from "enabled"
                                // counts as enabled here. checkPermissions treats the same case as
                                // disabled.
                                boolean isEnabled = enabled.optBoolean(perm, true); // default to true for permissions missing from enabled
                                Log.d("SecondaryWebView", "Permission " + perm + " is " + (isEnabled ? "enabled" : "disabled"));
                                if (isEnabled) {
                                    finalAllowedPermissions.put(perm);
                                }
                            }
                        } else {
                            // Old format without enabled - treat all permissions as enabled (backwards compatibility)
                            finalAllowedPermissions = savedPermissions;
                            Log.d("SecondaryWebView", "Using old format - all permissions enabled");
                        }
                        
                        // Check if data permission is enabled
                        boolean dataEnabled = savedData.optBoolean("dataEnabled", true); // Default to true for backwards compatibility
                        Log.d("SecondaryWebView", "dataEnabled: " + dataEnabled + ", enabledPermissions count: " + finalAllowedPermissions.length());
                        
                        // dataEnabled false overrides every per-permission state and sends an
                        // empty list. The stored record is left as it is.
                        if (!dataEnabled) {
                            // User disabled data permission - send empty data
                            Log.d("SecondaryWebView", "Data permission is disabled - sending empty data");
                            finalAllowedPermissions = new JSONArray();
                            sendAllowedData(finalAllowedPermissions);
                            return;
                        }
                        
                        // Data permission is enabled - send the enabled permissions
                        sendAllowedData(finalAllowedPermissions);
                        return;
                    }
                    
                    // A record with "dataEnabled" but no "permissions" array grants nothing,
                    // whatever the flag's value.
                    if (savedData.has("dataEnabled")) {
                        Log.d("SecondaryWebView", "Very old format - dataEnabled: " + savedData.getBoolean("dataEnabled"));
                        sendAllowedData(new JSONArray());
                        return;
                    }
                    
                    Log.d("SecondaryWebView", "Old format - permissions array as string");
                    sendAllowedData(new JSONArray(savedPermissionsJson));
                } catch (JSONException jsonEx) {
                    // If JSON parsing fails, try old format (array only) - backwards compatibility
                    try {
                        Log.d("SecondaryWebView", "JSON parse error, using old format fallback");
                        // Stored values written as a bare array (see savePermissions) make new
                        // JSONObject throw, so they are read here instead.
                        JSONArray oldPermissions = new JSONArray(savedPermissionsJson);
                        sendAllowedData(oldPermissions);
                    } catch (JSONException fallbackEx) {
                        Log.e("SecondaryWebView", "Error in requestPermissions", fallbackEx);
                        Log.e("SecondaryWebView", "Exception occurred", fallbackEx);
                    }
                }
            } catch (JSONException e) {
                Log.e("SecondaryWebView", "Error in requestPermissions", e);
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        /**
         * Used when there are no saved states to show, so every switch starts ON.
         */
        private void showPermissionDialog(JSONArray requestedPermissions) {
            showPermissionDialog(requestedPermissions, null); // null = no existing permissions to pre-check
        }

        /**
         * The theme comes from the "theme_color" intent extra, or from "UserData" preferences when
         * the extra is missing or empty. Any failure there falls back to the light dialog.
         */
        private void showPermissionDialog(JSONArray requestedPermissions, JSONObject existingPermissions) {
            try {
                // Determine theme mode
                String themeColor = activity.getIntent().getStringExtra("theme_color");
                if (themeColor == null || themeColor.isEmpty()) {
                    SharedPreferences prefs = activity.getSharedPreferences("UserData", MODE_PRIVATE);
                    themeColor = prefs.getString("theme_color", "light");
                }
                // Any stored value other than "dark" or "light" falls back to light.
                String themeMode = (themeColor.equals("dark") || themeColor.equals("light")) ? themeColor : "light";
                boolean isDarkMode = "dark".equals(themeMode);

                Log.d("PermissionDialog", "Theme: " + themeMode + ", isDarkMode: " + isDarkMode);
                showDialogWithTheme(requestedPermissions, isDarkMode, existingPermissions);

            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
                // Fallback - use light theme
                showDialogWithTheme(requestedPermissions, false, existingPermissions);
            }
        }

        private void showDialogWithTheme(JSONArray requestedPermissions, boolean isDarkMode, JSONObject existingPermissions) {
            activity.runOnUiThread(() -> {
                try {
                    // Create layout for dialog content
                    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_permission, null);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                    builder.setView(dialogView);
                    
                    ImageView icon = dialogView.findViewById(R.id.icon);
                    LinearLayout container = dialogView.findViewById(R.id.permissions_list);
                    Button allowButton = dialogView.findViewById(R.id.btnAllow);
                    Button denyButton = dialogView.findViewById(R.id.btnDeny);
                    TextView miniTitle = dialogView.findViewById(R.id.mini_title);
                    TextView messageText = dialogView.findViewById(R.id.message);
                    
                    LinearLayout buttonContainer = dialogView.findViewById(R.id.button_container);
                    
                    // Set title - app name
                    String appName = SecondaryWebViewActivity.this.getIntent().getStringExtra("title");
                    miniTitle.setText(appName);
                    
                    // Apply light or dark theme
                    
                    if (isDarkMode) {
                        // The dialog background is set here, again after create, and again on
                        // show. All three places must change together when theme drawables change.
                        dialogView.setBackgroundResource(R.drawable.dialog_background_dark);
                        
                        // Apply background to the root view as well
                        View rootView = dialogView.getRootView();
                        if (rootView != null) {
                            rootView.setBackgroundResource(R.drawable.dialog_background_dark);
                        }
                        
                        miniTitle.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_title_dark));
                        messageText.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_text_dark));
                        
                        if (buttonContainer != null) {
                            buttonContainer.setDividerDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.divider_vertical_dark));
                        }
                    } else {
                        
                        dialogView.setBackgroundResource(R.drawable.dialog_background);
                        
                        // Apply background to the root view as well
                        View rootView = dialogView.getRootView();
                        if (rootView != null) {
                            rootView.setBackgroundResource(R.drawable.dialog_background);
                        }
                        
                        miniTitle.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_title));
                        messageText.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_text));
                        
                        if (buttonContainer != null) {
                            buttonContainer.setDividerDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.divider_vertical));
                        }
                    }
                    
                    // Icon - set favicon or default icon
                    if (activity.mFavicon == null && !activity.mFaviconLoaded) {
                        // Wait for favicon to load
                        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                        // The favicon gets one 300 ms wait. If it is still missing then, the
                        // launcher icon is used and there is no second try.
                        handler.postDelayed(() -> {
                            if (activity.mFavicon != null) {
                                icon.setImageBitmap(activity.scaleFavicon(activity.mFavicon));
                            } else {
                                icon.setImageResource(R.mipmap.ic_launcher);
                            }
                        }, 300);
                    } else {
                        // Set icon synchronously
                        if (activity.mFavicon != null) {
                            icon.setImageBitmap(activity.scaleFavicon(activity.mFavicon));
                        } else {
                            icon.setImageResource(R.mipmap.ic_launcher);
                        }
                    }
                    
                    // Add requested permissions with switches
                    container.removeAllViews();
                    // switches and permissionNames are filled in the same loop, so index i in one
                    // always belongs to index i in the other. The Allow handler depends on this
                    // pairing.
                    List<Switch> switches = new ArrayList<>();
                    List<String> permissionNames = new ArrayList<>();
                    
                    for (int i = 0; i < requestedPermissions.length(); i++) {
                        String permission = requestedPermissions.getString(i);
                        permissionNames.add(permission);
                        
                        // Create horizontal layout for each permission
                        LinearLayout permItem = new LinearLayout(activity);
                        permItem.setOrientation(LinearLayout.HORIZONTAL);
                        permItem.setGravity(android.view.Gravity.CENTER_VERTICAL);
                        
                        // Set padding and rounded background before adding children
                        int padding = dpToPx(12);
                        permItem.setPadding(padding, dpToPx(10), padding, dpToPx(10));
                        permItem.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ));
                        if (isDarkMode) {
                            permItem.setBackgroundResource(R.drawable.rounded_toggle_background_dark);
                        } else {
                            permItem.setBackgroundResource(R.drawable.rounded_toggle_background);
                        }
                        
                        // Add margin between items
                        if (i > 0) {
                            // The cast holds because LinearLayout params were set on permItem just
                            // above. The first item gets no top margin.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) permItem.getLayoutParams();
                            params.topMargin = dpToPx(8);
                            permItem.setLayoutParams(params);
                        }
                        
                        // Permission label (TextView)
                        TextView label = new TextView(activity);
                        label.setText(getPermissionDisplayLabel(activity, permission));
                        label.setTextSize(14);
                        label.setLayoutParams(new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
                        ));
                        if (isDarkMode) {
                            label.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_text_dark));
                        } else {
                            label.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.dialog_text));
                        }
                        
                        // Permission switch
                        Switch permSwitch = new Switch(activity);
                        // If existing permissions exist, use their saved state; otherwise default to ON
                        boolean defaultChecked = true;
                        // The saved state is used only when the permission has a key in
                        // existingPermissions. Newly added permissions, and every permission on a
                        // first request, start switched ON.
                        if (existingPermissions != null && existingPermissions.has(permission)) {
                            // existingPermissions.optBoolean will return the actual saved state (true/false)
                            defaultChecked = existingPermissions.optBoolean(permission, true);
                        }
                        permSwitch.setChecked(defaultChecked);
                        switches.add(permSwitch);
                        
                        permItem.addView(label);
                        permItem.addView(permSwitch);
                        container.addView(permItem);
                    }
                    
                    // The window exists only after create(), so the sizing below must follow this
                    // call.
                    AlertDialog dialog = builder.create();
                    
                    // Transparent window background
                    Window dialogWindow = dialog.getWindow();
                    if (dialogWindow != null) {
                        // A transparent window background leaves only the view's own drawable
                        // visible.
                        dialogWindow.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                        
                        // Full width, flush with bottom
                        dialogWindow.setStatusBarColor(Color.TRANSPARENT);
                        android.view.WindowManager.LayoutParams params = dialogWindow.getAttributes();
                        params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                        params.gravity = Gravity.BOTTOM;  // Flush with bottom
                        params.windowAnimations = R.style.DialogAnimation;
                        dialogWindow.setAttributes(params);
                        
                        // Apply background to the dialog content
                        if (isDarkMode) {
                            dialogView.setBackgroundResource(R.drawable.dialog_background_dark);
                        } else {
                            dialogView.setBackgroundResource(R.drawable.dialog_background);
                        }
                    }
                    
                    // Set dialog height to 70% of the screen
                    dialog.setOnShowListener(dialogInterface -> {
                        // Apply background again after dialog is shown
                        if (isDarkMode) {
                            dialogView.setBackgroundResource(R.drawable.dialog_background_dark);
                        } else {
                            dialogView.setBackgroundResource(R.drawable.dialog_background);
                        }
                        
                        View parent = (View) dialogView.getParent();
                        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        // Example: a 2400 px tall display gives a 1680 px dialog.
                        int heightPx = (int) (metrics.heightPixels * 0.7);
                        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
                        parent.setLayoutParams(params);
                    });
                    
                    allowButton.setOnClickListener(v -> {
                        try{
                        // Save allowed permissions with enabled state
                        JSONArray savedPermissions = new JSONArray();
                        JSONArray allowedPermissions = new JSONArray();
                        JSONObject enabledStates = new JSONObject();
                        
                        for (int i = 0; i < permissionNames.size(); i++) {
                            String permission = permissionNames.get(i);
                            // Ensure permission is not null or empty
                            if (permission == null || permission.isEmpty()) {
                                continue;
                            }
                            // Empty names are skipped above, but both lists still hold an entry
                            // for them, so switches.get(i) stays paired with
                            // permissionNames.get(i).
                            boolean enabled = switches.get(i).isChecked();
                            
                            // Always save all permissions (whether enabled or disabled)
                            savedPermissions.put(permission);
                            enabledStates.put(permission, enabled);
                            
                            // Only add to allowedPermissions if enabled
                            if (enabled) {
                                allowedPermissions.put(permission);
                            }
                        }
                        
                        // The selection is saved before it is sent, and the dialog closes only
                        // after both. savePermissionsWithEnabledState handles its own
                        // JSONException, so the fallback below runs only for other failures.
                        savePermissionsWithEnabledState(savedPermissions, enabledStates);
                        sendAllowedData(allowedPermissions);
                        dialog.dismiss();
                        } catch (Exception e) {
                            Log.e("SecondaryWebView", "Error saving permissions", e);
                            Log.e("SecondaryWebView", "Exception occurred", e);
                            // Fallback: just save without enabled state
                            try {
                                // The fallback keeps only the switched-on permissions, and
                                // savePermissions marks each of them enabled, so switched-off ones
                                // are not stored at all.
                                JSONArray allowedPermissions = new JSONArray();
                                for (int i = 0; i < permissionNames.size(); i++) {
                                    String permission = permissionNames.get(i);
                                    if (permission != null && !permission.isEmpty() && switches.get(i).isChecked()) {
                                        allowedPermissions.put(permission);
                                    }
                                }
                                savePermissions(allowedPermissions);
                                sendAllowedData(allowedPermissions);
                            } catch (Exception ex) {
                                Log.e("SecondaryWebView", "Error in fallback save", ex);
                            }
                            dialog.dismiss();
                        }
                    });
                    
                    // Deny stores nothing, so the next requestPermissions call finds no record and
                    // shows the dialog again.
                    denyButton.setOnClickListener(v -> {
                        // Send empty array on deny
                        sendAllowedData(new JSONArray());
                        dialog.dismiss();
                    });
                    
                    dialog.show();
                } catch (JSONException e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            });
        }
        
        /**
         * Every permission passed in is stored as enabled. If building the enabled map fails, the
         * bare array is written instead, which requestPermissions reads through its parse
         * fallback.
         */
        private void savePermissions(JSONArray permissions) {
            // Save with all given permissions enabled
            try {
                JSONObject enabledStates = new JSONObject();
                for (int i = 0; i < permissions.length(); i++) {
                    enabledStates.put(permissions.getString(i), true);
                }
                savePermissionsWithEnabledState(permissions, enabledStates);
            } catch (JSONException e) {
                // Fallback to old format
                SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(miniAppId, permissions.toString());
                editor.apply();
            }
        }
        
        /**
         * Writes the full record under miniAppId: appId, permissions (all shown, on or off),
         * enabled (per-permission state), dataEnabled, appName and timestamp. checkPermissions,
         * requestPermissions and requestAdditionalPermissions all read this shape.
         */
        private void savePermissionsWithEnabledState(JSONArray permissions, JSONObject enabledStates) {
            SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            try {
                JSONObject permissionsData = new JSONObject();
                permissionsData.put("appId", miniAppId);
                permissionsData.put("permissions", permissions);
                permissionsData.put("enabled", enabledStates);
                // Pressing Allow always turns the data flag back on, even if the stored record had
                // it off.
                permissionsData.put("dataEnabled", true); // Data permission enabled when user allows
                permissionsData.put("appName", activity.getIntent().getStringExtra("title"));
                permissionsData.put("timestamp", System.currentTimeMillis());
                
                String permissionsJson = permissionsData.toString();
                editor.putString(miniAppId, permissionsJson);
                
                // Trigger cloud sync
                triggerCloudSync(permissionsJson);
            } catch (JSONException e) {
                // Fallback to old format
                editor.putString(miniAppId, permissions.toString());
            }
            editor.apply();
        }
        
        private void triggerCloudSync(String permissionsJson) {
            try {
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    WebView mainWebView = mainActivity.getMainWebView();
                    if (mainWebView != null) {
                        // Escape the JSON string for JavaScript
                        String escapedJson = JSONObject.quote(permissionsJson);
                        final String jsCallback = "if(typeof syncMiniAppPermissionsToCloud === 'function'){ syncMiniAppPermissionsToCloud(" + escapedJson + "); }";
                        // The main web view is driven on its own thread via post. Nothing happens
                        // when there is no main instance or it has no web view.
                        mainWebView.post(() -> {
                            mainWebView.evaluateJavascript(jsCallback, null);
                            // Reload mini app permissions after a short delay
                            mainWebView.evaluateJavascript("if(typeof loadMiniAppPermissions === 'function'){ setTimeout(function(){ loadMiniAppPermissions(); }, 200); }", null);
                        });
                    }
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error triggering cloud sync", e);
            }
        }

        @JavascriptInterface
        public void requestAdditionalPermissions(String newPermissionsJsonString) {
            try {
                JSONArray newPermissionsToAdd = new JSONArray(newPermissionsJsonString);
                SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
                String currentPermissionsJson = prefs.getString(miniAppId, null);
                
                // Combine current permissions with new ones
                JSONArray combinedPermissions = new JSONArray();
                JSONObject existingEnabledStates = new JSONObject();
                
                // Existing permissions and their states are carried over, so the dialog re-shows
                // earlier choices. Old records without an "enabled" map have every listed
                // permission marked on, unless dataEnabled is false.
                if (currentPermissionsJson != null) {
                    JSONObject currentData = new JSONObject(currentPermissionsJson);
                    
                    // Get existing permissions
                    JSONArray existingPerms = currentData.optJSONArray("permissions");
                    if (existingPerms != null) {
                        for (int i = 0; i < existingPerms.length(); i++) {
                            combinedPermissions.put(existingPerms.getString(i));
                        }
                    }
                    
                    // Get existing enabled states
                    JSONObject enabled = currentData.optJSONObject("enabled");
                    if (enabled != null) {
                        java.util.Iterator<String> keys = enabled.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            existingEnabledStates.put(key, enabled.getBoolean(key));
                        }
                    } else if (currentData.optBoolean("dataEnabled", true)) {
                        // Old format - assume all permissions are enabled
                        JSONArray oldPerms = currentData.optJSONArray("permissions");
                        if (oldPerms != null) {
                            for (int i = 0; i < oldPerms.length(); i++) {
                                existingEnabledStates.put(oldPerms.getString(i), true);
                            }
                        }
                    }
                }
                
                // Add new permissions that don't already exist
                boolean hasNewPermissions = false;
                for (int i = 0; i < newPermissionsToAdd.length(); i++) {
                    String newPerm = newPermissionsToAdd.getString(i);
                    boolean alreadyExists = false;
                    for (int j = 0; j < combinedPermissions.length(); j++) {
                        if (combinedPermissions.getString(j).equals(newPerm)) {
                            alreadyExists = true;
                            // If already exists but disabled, we still need to show dialog to allow re-enabling
                            if (!existingEnabledStates.optBoolean(newPerm, false)) {
                                hasNewPermissions = true; // Need to show dialog
                            }
                            break;
                        }
                    }
                    // New names are appended after the existing ones, so each permission appears
                    // at most once in the dialog.
                    if (!alreadyExists) {
                        combinedPermissions.put(newPerm);
                        hasNewPermissions = true; // This is a new permission not yet granted
                    }
                }
                
                // If no new permissions to request and we have existing ones, just return them
                if (!hasNewPermissions && currentPermissionsJson != null) {
                    Log.d("SecondaryWebView", "No new permissions to request, returning existing");
                    // Just return existing permissions
                    requestPermissions(combinedPermissions.toString());
                    return;
                }
                
                // Show dialog with combined permissions and existing enabled states
                Log.d("SecondaryWebView", "Showing dialog for additional permissions");
                // Reached when a permission is new or disabled, or when no record exists yet; in
                // that last case every switch starts ON.
                activity.runOnUiThread(() -> {
                    showPermissionDialog(combinedPermissions, existingEnabledStates);
                });
                
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error requesting additional permissions", e);
            }
        }
        
        @JavascriptInterface
        public void enableHardware(String hardwareType) {
            try {
                Intent intent = null;
                // Matching ignores case. Unknown types do nothing, and a match only opens the
                // system settings screen.
                if ("gps".equalsIgnoreCase(hardwareType) || "location".equalsIgnoreCase(hardwareType)) {
                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                } else if ("bluetooth".equalsIgnoreCase(hardwareType)) {
                    intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                } else if ("nfc".equalsIgnoreCase(hardwareType)) {
                    intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                }
                
                if (intent != null) {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Error enabling hardware", e);
            }
        }

        /**
         * Each requested name is used as a key both in "UserData" and in the payload. Unset keys
         * are sent as "", so the page cannot tell unset from empty.
         */
        private void sendAllowedData(JSONArray allowedPermissions) {
            try {
                Log.d("SecondaryWebViewActivity.java", "sendAllowedData triggered!");
                SharedPreferences prefs = activity.getSharedPreferences("UserData", MODE_PRIVATE);
                JSONObject allowedData = new JSONObject();

                for (int i = 0; i < allowedPermissions.length(); i++) {
                    String permission = allowedPermissions.getString(i);
                    String value = prefs.getString(permission, "");
                    allowedData.put(permission, value);
                }

                String data = allowedData.toString();
                Log.d("SecondaryWebView", "Sending permissions data: " + data);
                String jsCallback = "if(typeof window.onPermissionsGranted === 'function') { " +
                        "try { window.onPermissionsGranted(" + data + "); } " +
                        "catch(e) { console.error('Error in onPermissionsGranted:', e); } " +
                        "} else { " +
                        "console.warn('onPermissionsGranted callback not defined'); " +
                        "}";

                // evaluateJavascript must run on the UI thread, while bridge calls arrive on
                // another thread.
                activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsCallback, null));

            } catch (JSONException e) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "Data error: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show());
            }
        }

        /**
         * The first character must be a letter, _ or $, and later ones may also be digits or dots.
         * So "app.onDone" passes, while "", "1cb" and "cb()" do not.
         */
        private boolean isValidCallbackName(String name) {
            return name != null && name.matches("^[a-zA-Z_$][a-zA-Z0-9_$.]*$");
        }

        @JavascriptInterface
        public void setStorage(String jsonData) {
            try {
                JSONObject data = new JSONObject(jsonData);
                // getString throws JSONException when "key" is missing, and the catch below
                // reports that to the page.
                String key = data.getString("key");
                Object valueObj = data.opt("data");

                String value;

                // opt returns null when "data" is absent and JSONObject.NULL when it is an
                // explicit JSON null. Both are stored as "", so a later getStorage reports
                // found:true with data "" rather than found:false.
                if (valueObj == null || JSONObject.NULL.equals(valueObj)) {
                    value = "";
                } else {
                    // Non-string values are stored as their text form, so a number 3 comes back
                    // from getStorage as the string "3". An object comes back as its serialized
                    // JSON string.
                    value = valueObj.toString();
                }

                String callbackName = data.optString("callback", "");

                // Each mini app reads and writes its own preferences file named from its id, so id
                // "abc" uses "MiniAppStorage_abc". A null id gives "MiniAppStorage_null".
                SharedPreferences prefs = activity.getSharedPreferences("MiniAppStorage_" + miniAppId, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, value);
                // apply writes to disk asynchronously, but the in-memory preferences change at
                // once. A following getStorage therefore already sees the value.
                editor.apply();

                JSONObject result = new JSONObject();
                result.put("action", "setStorage");
                result.put("key", key);
                result.put("success", true);

                // Only a name that passes isValidCallbackName is placed into script text.
                // Otherwise "___invalid_cb" fills the slot, so the typeof test fails and the
                // onStorageResponse branch runs. The result object is inlined as a JavaScript
                // object literal.
                String jsCode = String.format(Locale.getDefault(),
                        "if(typeof window.%s === 'function'){ window.%s(%s); } else if(window.onStorageResponse){ window.onStorageResponse(%s); }",
                        isValidCallbackName(callbackName) ? callbackName : "___invalid_cb",
                        isValidCallbackName(callbackName) ? callbackName : "___invalid_cb",
                        result.toString(), result.toString());

                    activity.runOnUiThread(() -> {
                        // For an invalid name this branch calls window.onStorageResponse directly
                        // instead of the prepared jsCode.
                        if (isValidCallbackName(callbackName)) {
                            activity.webView.evaluateJavascript(jsCode, null);
                        } else {
                            String fallback = String.format(Locale.getDefault(),
                                    "window.onStorageResponse(%s)", result.toString());
                            activity.webView.evaluateJavascript(fallback, null);
                        }
                    });

            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
                JSONObject error = new JSONObject();
                try {
                    // getMessage can be null, and org.json put with a null value stores nothing,
                    // so the page may receive {}.
                    error.put("error", e.getMessage());
                } catch (JSONException ex) {
                    // ignore
                }

                String jsCode = String.format(Locale.getDefault(),
                        "if(window.onStorageError){window.onStorageError(%s);}else{console.error(%s);}",
                        error.toString(), error.toString());

                activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsCode, null));
            }
        }

        @JavascriptInterface
        public void getStorage(String jsonData) {
            try {
                JSONObject data = new JSONObject(jsonData);
                String key = data.getString("key");
                String callbackName = data.optString("callback", "");

                SharedPreferences prefs = activity.getSharedPreferences("MiniAppStorage_" + miniAppId, MODE_PRIVATE);
                // A null default is used here so that a stored "" can be told apart from an absent
                // key through the found flag.
                String value = prefs.getString(key, null);

                JSONObject result = new JSONObject();
                result.put("action", "getStorage");
                result.put("key", key);
                result.put("found", value != null);
                // JSONObject.NULL serializes as null, so the page receives data: null for a
                // missing key.
                result.put("data", value == null ? JSONObject.NULL : value);

                String jsCode = String.format(Locale.getDefault(),
                        "if(typeof window.%s === 'function'){ window.%s(%s); } else if(window.onStorageResponse){ window.onStorageResponse(%s); }",
                        isValidCallbackName(callbackName) ? callbackName : "___invalid_cb",
                        isValidCallbackName(callbackName) ? callbackName : "___invalid_cb",
                        result.toString(), result.toString());

                    activity.runOnUiThread(() -> {
                        if (isValidCallbackName(callbackName)) {
                            activity.webView.evaluateJavascript(jsCode, null);
                        } else {
                            String fallback = String.format(Locale.getDefault(),
                                    "window.onStorageResponse(%s)", result.toString());
                            activity.webView.evaluateJavascript(fallback, null);
                        }
                    });

            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
                JSONObject error = new JSONObject();
                try {
                    error.put("error", e.getMessage());
                } catch (JSONException ex) {
                    // ignore
                }

                String jsCode = String.format(Locale.getDefault(),
                        "if(window.onStorageError){window.onStorageError(%s);}else{console.error(%s);}",
                        error.toString(), error.toString());

                activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsCode, null));
            }
        }

        @JavascriptInterface
        public void removeStorage(String jsonData) {
            try {
                JSONObject data = new JSONObject(jsonData);
                String key = data.getString("key");
                String callbackName = data.optString("callback", "");

                SharedPreferences prefs = activity.getSharedPreferences("MiniAppStorage_" + miniAppId, MODE_PRIVATE);
                // The key is checked before removal so the result can report whether anything was
                // removed. Removing an absent key still succeeds with removed:false.
                boolean existed = prefs.contains(key);
                prefs.edit().remove(key).apply();

                JSONObject result = new JSONObject();
                result.put("action", "removeStorage");
                result.put("key", key);
                result.put("removed", existed);

                String jsCode = String.format(Locale.getDefault(),
                        "if(typeof window.%s === 'function'){ window.%s(%s); } else if(window.onStorageResponse){ window.onStorageResponse(%s); }",
                        isValidCallbackName(callbackName) ? callbackName : "___invalid_cb",
                        isValidCallbackName(callbackName) ? callbackName : "___invalid_cb",
                        result.toString(), result.toString());

                    activity.runOnUiThread(() -> {
                        if (isValidCallbackName(callbackName)) {
                            activity.webView.evaluateJavascript(jsCode, null);
                        } else {
                            String fallback = String.format(Locale.getDefault(),
                                    "window.onStorageResponse(%s)", result.toString());
                            activity.webView.evaluateJavascript(fallback, null);
                        }
                    });

            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
                JSONObject error = new JSONObject();
                try {
                    error.put("error", e.getMessage());
                } catch (JSONException ex) {
                    // ignore
                }

                String jsCode = String.format(Locale.getDefault(),
                        "if(window.onStorageError){window.onStorageError(%s);}else{console.error(%s);}",
                        error.toString(), error.toString());

                activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsCode, null));
            }
        }

        private boolean hasPermission(String permission) {
            SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
            String permJsonString = prefs.getString(miniAppId, null);

            if (permJsonString != null) {
                try {
                    JSONObject permJson = new JSONObject(permJsonString);

                    // When an "enabled" object exists its answer is final. A permission missing
                    // from it is false, and the "permissions" array is not consulted. Unparseable
                    // JSON or no entry for miniAppId also yields false.
                    if (permJson.has("enabled")) {
                        JSONObject enabled = permJson.getJSONObject("enabled");
                        return enabled.optBoolean(permission, false);
                    }

                    if (permJson.has("permissions")) {
                        JSONArray perms = permJson.getJSONArray("permissions");
                        for (int i = 0; i < perms.length(); i++) {
                            if (permission.equals(perms.getString(i))) {
                                return true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // invalid permission format
                }
            }

            return false;
        }

        @JavascriptInterface
        public void getLocation(String options) {
            try {
                // A null options string is treated as {}, and the callback then defaults to
                // "onLocationResult".
                JSONObject opts = new JSONObject(options == null ? "{}" : options);
                String callbackName = opts.optString("callback", "onLocationResult");

                // A grant stored under either "gps" or "location" is enough.
                if (!hasPermission("gps") && !hasPermission("location")) {
                    sendLocationError(callbackName, "GPS permission not granted by user");
                    return;
                }

                // Either fine or coarse location satisfies this check, but the request below asks
                // only for fine. Its result arrives under request code 1001, and the page gets an
                // error now and must call again after the user answers.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1001);
                    sendLocationError(callbackName, "Android location permission not granted, requesting...");
                    return;
                }

                // JavascriptInterface methods run off the main thread, and requestLocationUpdates
                // without a Looper argument needs a thread with a Looper. So all LocationManager
                // work is posted to the UI thread.
                activity.runOnUiThread(() -> {
                    try {
                        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager == null) {
                            sendLocationError(callbackName, "Location service not available");
                            return;
                        }

                        // A cached fix answers at once and may be old. GPS is tried before
                        // network, and the timestamp lets the page judge its age.
                        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastLocation == null) {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }

                        if (lastLocation != null) {
                            JSONObject result = new JSONObject();
                            result.put("latitude", lastLocation.getLatitude());
                            result.put("longitude", lastLocation.getLongitude());
                            result.put("accuracy", lastLocation.getAccuracy());
                            result.put("altitude", lastLocation.getAltitude());
                            result.put("timestamp", lastLocation.getTime());

                            String jsCall = String.format(Locale.getDefault(),
                                    "if(typeof window.%s === 'function'){ window.%s(%s); }",
                                    (isValidCallbackName(callbackName) ? callbackName : "___invalid_cb"),
                                    (isValidCallbackName(callbackName) ? callbackName : "___invalid_cb"),
                                    result.toString());
                            activity.webView.evaluateJavascript(jsCall, null);
                            return;
                        }

                        // One listener instance serves both providers. Whichever delivers first
                        // answers the page, and removeUpdates(this) then drops it from both.
                        LocationListener listener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                    try {
                                        JSONObject result = new JSONObject();
                                        result.put("latitude", location.getLatitude());
                                        result.put("longitude", location.getLongitude());
                                        result.put("accuracy", location.getAccuracy());
                                        result.put("altitude", location.getAltitude());
                                        result.put("timestamp", location.getTime());

                                        String jsCall = String.format(Locale.getDefault(),
                                                "if(typeof window.%s === 'function'){ window.%s(%s); }",
                                                (isValidCallbackName(callbackName) ? callbackName : "___invalid_cb"),
                                                (isValidCallbackName(callbackName) ? callbackName : "___invalid_cb"),
                                                result.toString());
                                        activity.webView.evaluateJavascript(jsCall, null);
                                    } catch (Exception e) {
                                    Log.e("SecondaryWebView", "Exception occurred", e);
                                }
                                // This sits outside the try so the listener is removed even when
                                // building or sending the result fails.
                                locationManager.removeUpdates(this);
                                activity.pendingLocationListeners.remove(this);
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {}

                            @Override
                            public void onProviderEnabled(String provider) {}

                            @Override
                            public void onProviderDisabled(String provider) {}
                        };

                        // Zero minimum time and distance ask for the first fix as soon as
                        // possible. The listener stays registered until some fix arrives or the
                        // activity is destroyed.
                        activity.pendingLocationListeners.add(listener);
                        try {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                        } catch (RuntimeException re) {
                            locationManager.removeUpdates(listener);
                            activity.pendingLocationListeners.remove(listener);
                            throw re;
                        }

                    } catch (Exception e) {
                        // A failure here, such as a provider missing on the device, goes to the
                        // page's callback. If the GPS registration throws, the network
                        // registration is never made.
                        sendLocationError(callbackName, e.getMessage());
                    }
                });

            } catch (Exception e) {
                // Only malformed options reach this catch, and the page receives no reply.
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        /**
         * Errors take the shape {"error": message} with no success field, unlike the storage
         * replies.
         */
        private void sendLocationError(String callbackName, String errorMsg) {
            activity.runOnUiThread(() -> {
                try {
                    JSONObject error = new JSONObject();
                    error.put("error", errorMsg);

                    String jsCall = String.format(Locale.getDefault(),
                            "if(typeof window.%s === 'function'){ window.%s(%s); }",
                            (isValidCallbackName(callbackName) ? callbackName : "___invalid_cb"),
                            (!isValidCallbackName(callbackName) ? "___invalid_cb" : callbackName),
                            error.toString());
                    activity.webView.evaluateJavascript(jsCall, null);
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            });
        }

        @JavascriptInterface
        public void startMotionSensor(String options) {
            try {
                JSONObject opts = new JSONObject(options == null ? "{}" : options);
                String callbackName = opts.optString("callback", "onMotionSensorData");

                activity.runOnUiThread(() -> {
                    if (activity.sensorManager == null) {
                        activity.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                    }

                    if (activity.gyroscopeSensor == null) {
                        activity.gyroscopeSensor = activity.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    }
                    if (activity.accelerometerSensor == null) {
                        activity.accelerometerSensor = activity.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    }

                    // The error is sent only when neither sensor exists. With just one present,
                    // data is streamed for that one alone.
                    if (activity.gyroscopeSensor == null && activity.accelerometerSensor == null) {
                        try {
                            JSONObject error = new JSONObject();
                            error.put("action", "motionSensorData");
                            error.put("success", false);
                            error.put("error", "Motion sensors not supported on this device");

                            String jsCall = String.format(Locale.getDefault(),
                                    "if(typeof window.%s === 'function'){ window.%s(%s); }",
                                    (isValidCallbackName(callbackName) ? callbackName : "___invalid_cb"),
                                    (isValidCallbackName(callbackName) ? callbackName : "___invalid_cb"),
                                    error.toString());
                            activity.webView.evaluateJavascript(jsCall, null);
                        } catch (Exception e) {
                            Log.e("SecondaryWebView", "Exception occurred", e);
                        }
                        return;
                    }

                    // The stored name is already validated or replaced, so it is put into script
                    // text below without another check.
                    activity.motionCallback = isValidCallbackName(callbackName) ? callbackName : "___invalid_cb";

                    // The listener is created and registered only once. Calling start again while
                    // it runs only replaces motionCallback, and no second registration is made.
                    if (activity.motionListener == null) {
                        activity.motionListener = new SensorEventListener() {
                            @Override
                            public void onSensorChanged(SensorEvent event) {
                                boolean updated = false;

                                // One listener receives both sensors and tells them apart by type.
                                // Each payload holds the latest reading of every sensor seen so
                                // far, so early payloads may contain only one of them.
                                if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                                    activity.lastGyro[0] = event.values[0];
                                    activity.lastGyro[1] = event.values[1];
                                    activity.lastGyro[2] = event.values[2];
                                    activity.hasGyro = true;
                                    updated = true;
                                } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                                    activity.lastAccel[0] = event.values[0];
                                    activity.lastAccel[1] = event.values[1];
                                    activity.lastAccel[2] = event.values[2];
                                    activity.hasAccel = true;
                                    updated = true;
                                }

                                // Throttle updates to the page to one every 50 ms
                                long now = System.currentTimeMillis();
                                // The gap must be strictly over 50 ms, so at most about 20 posts a
                                // second reach the page. Since lastMotionUpdate starts at 0, the
                                // first event always passes. With events at t, t+30 and t+60 ms,
                                // the first and third are posted. The t+30 reading still updates
                                // the arrays, and the next post carries it only if a later event
                                // arrives.
                                if (updated && (now - activity.lastMotionUpdate) > 50L) {
                                    // The slot is claimed before the payload is built, so a failed
                                    // build still suppresses posts for the next 50 ms.
                                    activity.lastMotionUpdate = now;

                                    try {
                                        JSONObject result = new JSONObject();

                                        if (activity.hasGyro) {
                                            JSONObject gyro = new JSONObject();
                                            gyro.put("x", activity.lastGyro[0]);
                                            gyro.put("y", activity.lastGyro[1]);
                                            gyro.put("z", activity.lastGyro[2]);
                                            result.put("gyroscope", gyro);
                                        }

                                        if (activity.hasAccel) {
                                            JSONObject accel = new JSONObject();
                                            accel.put("x", activity.lastAccel[0]);
                                            accel.put("y", activity.lastAccel[1]);
                                            accel.put("z", activity.lastAccel[2]);
                                            result.put("accelerometer", accel);
                                        }

                                        JSONObject response = new JSONObject();
                                        response.put("action", "motionSensorData");
                                        response.put("data", result);
                                        response.put("success", true);

                                        String jsCall = String.format(Locale.getDefault(),
                                                "if(typeof window.%s === 'function'){ window.%s(%s); }",
                                                activity.motionCallback, activity.motionCallback, response.toString());
                                        activity.webView.evaluateJavascript(jsCall, null);

                                    } catch (Exception e) {
                                        Log.e("SecondaryWebView", "Exception occurred", e);
                                    }
                                }
                            }

                            @Override
                            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
                        };

                        if (activity.gyroscopeSensor != null) {
                            // SENSOR_DELAY_UI is the input rate. The 50 ms throttle decides how
                            // often the page actually hears about it.
                            activity.sensorManager.registerListener(activity.motionListener, activity.gyroscopeSensor, SensorManager.SENSOR_DELAY_UI);
                        }
                        if (activity.accelerometerSensor != null) {
                            activity.sensorManager.registerListener(activity.motionListener, activity.accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                        }
                    }
                });

            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void stopMotionSensor(String options) {
            // Posting to the UI thread keeps stop ordered after a start that was posted earlier.
            activity.runOnUiThread(() -> {
                if (activity.sensorManager != null && activity.motionListener != null) {
                    activity.sensorManager.unregisterListener(activity.motionListener);
                    // Clearing the listener lets the next start register a fresh one. lastGyro,
                    // lastAccel, hasGyro and hasAccel are kept, so the first payload after a
                    // restart can carry readings from the earlier session.
                    activity.motionListener = null;
                }
            });
        }

        /**
         * Each byte becomes two uppercase hex digits, including negative bytes, so {0x0A,
         * (byte)0xFF} gives "0AFF". A null array gives "".
         */
        private String bytesToHex(byte[] bytes) {
            if (bytes == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        }

        /**
         * The input is expected to be an even-length string of hex digits in either case. "0aff"
         * gives {0x0A, (byte)0xFF}, and null or "" gives an empty array.
         */
        private byte[] hexToBytes(String hex) {
            if (hex == null || hex.isEmpty()) return new byte[0];
            int len = hex.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                        + Character.digit(hex.charAt(i + 1), 16));
            }
            return data;
        }

        public void sendErrorToJs(String callback, String message) {
            activity.runOnUiThread(() -> {
                try {
                    JSONObject error = new JSONObject();
                    error.put("error", message);

                    String jsCall = String.format(Locale.getDefault(),
                            "if(typeof window.%s === 'function'){ window.%s(%s); }",
                            (isValidCallbackName(callback) ? callback : "___invalid_cb"),
                            (!isValidCallbackName(callback) ? "___invalid_cb" : callback),
                            error.toString());
                    activity.webView.evaluateJavascript(jsCall, null);
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            });
        }

        private void sendSuccessToJs(String callback, String message) {
            activity.runOnUiThread(() -> {
                try {
                    JSONObject success = new JSONObject();
                    success.put("success", true);
                    success.put("message", message);

                    // Only %s is used, so leaving out the Locale argument does not change the
                    // output.
                    String jsCall = String.format(
                            "if(typeof window.%s === 'function'){ window.%s(%s); }",
                            (isValidCallbackName(callback) ? callback : "___invalid_cb"),
                            (!isValidCallbackName(callback) ? "___invalid_cb" : callback),
                            success.toString());
                    activity.webView.evaluateJavascript(jsCall, null);
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            });
        }

        /**
         * From API level S both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required. Below it either
         * location permission counts, since scanning there is gated by location.
         */
        private boolean checkBluetoothPermissions() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                       ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            } else {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                       ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
        }

        private void requestBluetoothPermissions() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Both branches use request code 1007, so the permission result is told apart by
                // the permissions it lists, not by the code.
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        },
                        MINIAPP_BLUETOOTH_PERMISSION_REQ);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        MINIAPP_BLUETOOTH_PERMISSION_REQ);
            }
        }

        /**
         * This follows the same precedence as hasPermission for "bluetooth", but any exception is
         * logged and treated as not granted.
         */
        private boolean hasMiniAppBluetoothPermission() {
            SharedPreferences prefs = activity.getSharedPreferences("MiniAppPermissions", MODE_PRIVATE);
            String permJsonString = prefs.getString(miniAppId, null);

            if (permJsonString != null) {
                try {
                    JSONObject permJson = new JSONObject(permJsonString);

                    if (permJson.has("enabled")) {
                        JSONObject enabled = permJson.getJSONObject("enabled");
                        return enabled.optBoolean("bluetooth", false);
                    }

                    if (permJson.has("permissions")) {
                        JSONArray permissions = permJson.getJSONArray("permissions");
                        for (int i = 0; i < permissions.length(); i++) {
                            if ("bluetooth".equals(permissions.getString(i))) {
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            }

            return false;
        }

        @JavascriptInterface
        public void openBluetoothAdapter(String argsJson) {
            try {
                JSONObject desc = new JSONObject(argsJson == null ? "{}" : argsJson);
                String callback = desc.optString("callback", "onBluetoothAdapterOpened");
                activity.currentBluetoothCallback = callback;
                if (!hasMiniAppBluetoothPermission()) {
                    sendErrorToJs(callback, "Missing Mini-App Bluetooth permission (request it first)");
                    return;
                }
                if (!checkBluetoothPermissions()) {
                    requestBluetoothPermissions();
                    sendErrorToJs(callback, "Requesting OS permissions. Please retry after granted.");
                    return;
                }
                executeOpenBluetoothAdapter(callback);
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        private void executeOpenBluetoothAdapter(String callback) {
            BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                activity.bluetoothAdapter = bluetoothManager.getAdapter();
            }

            if (activity.bluetoothAdapter == null || !activity.bluetoothAdapter.isEnabled()) {
                sendErrorToJs(callback, "Bluetooth is not available or not enabled");
                return;
            }
            sendSuccessToJs(callback, "Bluetooth adapter initialized");
        }

        @JavascriptInterface
        public void startBluetoothDevicesDiscovery(String argsJson) {
            try {
                JSONObject desc = new JSONObject(argsJson == null ? "{}" : argsJson);
                String callback = desc.optString("callback", "onBluetoothDeviceFound");
                activity.currentBluetoothCallback = callback;
                
                if (!hasMiniAppBluetoothPermission()) {
                    sendErrorToJs(callback, "Missing Mini-App Bluetooth permission (request it first)");
                    return;
                }
                if (!checkBluetoothPermissions()) {
                    sendErrorToJs(callback, "Missing OS Bluetooth permissions");
                    return;
                }

                if (activity.bluetoothAdapter == null) {
                    BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bm != null) activity.bluetoothAdapter = bm.getAdapter();
                }

                if (activity.bluetoothAdapter == null || !activity.bluetoothAdapter.isEnabled()) {
                    sendErrorToJs(callback, "Bluetooth is not available or not enabled");
                    return;
                }

                activity.bluetoothLeScanner = activity.bluetoothAdapter.getBluetoothLeScanner();
                if (activity.bluetoothLeScanner == null) {
                    sendErrorToJs(callback, "BLE Scanner not available");
                    return;
                }

                if (activity.scanCallback != null) {
                    sendSuccessToJs(callback, "Already scanning");
                    return;
                }

                activity.scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        BluetoothDevice device = result.getDevice();
                        try {
                            JSONObject deviceJson = new JSONObject();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                    deviceJson.put("name", device.getName() != null ? device.getName() : "Unknown Device");
                                } else {
                                    deviceJson.put("name", "Unknown Device");
                                }
                            } else {
                                deviceJson.put("name", device.getName() != null ? device.getName() : "Unknown Device");
                            }
                            deviceJson.put("deviceId", device.getAddress());
                            deviceJson.put("address", device.getAddress());
                            deviceJson.put("rssi", result.getRssi());

                            JSONObject payload = new JSONObject();
                            payload.put("device", deviceJson);

                            String callbackName = isValidCallbackName(callback) ? callback : "___invalid_cb";
                            String js = String.format(Locale.getDefault(),
                                    "if(typeof window.%s === 'function'){ window.%s(%s); }",
                                    callbackName, callbackName, payload.toString());
                            activity.runOnUiThread(() -> activity.webView.evaluateJavascript(js, null));
                        } catch (Exception e) {
                            Log.e("SecondaryWebView", "Exception occurred", e);
                        }
                    }
                };

                // Parse services filter
                List<ScanFilter> filters = null;
                JSONArray services = desc.optJSONArray("services");
                if (services != null && services.length() > 0) {
                    filters = new ArrayList<>();
                    for (int i = 0; i < services.length(); i++) {
                        String uuidStr = services.getString(i);
                        try {
                            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(uuidStr))).build();
                            filters.add(filter);
                        } catch (Exception e) {
                            Log.e("SecondaryWebView", "Exception occurred", e);
                        }
                    }
                }

                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                activity.bluetoothLeScanner.startScan(filters, settings, activity.scanCallback);

            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void stopBluetoothDevicesDiscovery(String argsJson) {
            try {
                JSONObject desc = new JSONObject(argsJson == null ? "{}" : argsJson);
                String callback = desc.optString("callback", "onBluetoothDiscoveryStopped");
                
                if (activity.bluetoothLeScanner != null && activity.scanCallback != null) {
                    if (checkBluetoothPermissions()) {
                        activity.bluetoothLeScanner.stopScan(activity.scanCallback);
                    }
                    activity.scanCallback = null;
                }
                sendSuccessToJs(callback, "Discovery stopped");
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void createBLEConnection(String argsJson) {
            try {
                JSONObject desc = new JSONObject(argsJson == null ? "{}" : argsJson);
                String callback = desc.optString("callback", "onBLEConnectionStateChange");
                String deviceId = desc.getString("deviceId");
                
                if (!hasMiniAppBluetoothPermission()) {
                    sendErrorToJs(callback, "Missing Mini-App Bluetooth permission (request it first)");
                    return;
                }
                if (!checkBluetoothPermissions()) {
                    sendErrorToJs(callback, "Missing OS Bluetooth permissions");
                    return;
                }

                if (activity.bluetoothAdapter == null) {
                    sendErrorToJs(callback, "Bluetooth adapter not initialized");
                    return;
                }

                BluetoothDevice device = activity.bluetoothAdapter.getRemoteDevice(deviceId);
                if (device == null) {
                    sendErrorToJs(callback, "Device not found");
                    return;
                }

                if (activity.activeGattConnections.containsKey(deviceId)) {
                    BluetoothGatt existing = activity.activeGattConnections.get(deviceId);
                    if (existing != null) existing.close();
                    activity.activeGattConnections.remove(deviceId);
                }

                BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("deviceId", deviceId);
                            payload.put("connected", newState == BluetoothProfile.STATE_CONNECTED);
                            payload.put("status", status);
                            
                            String callbackName = isValidCallbackName(callback) ? callback : "___invalid_cb";
                            String js = String.format("if(typeof window.%s === 'function'){ window.%s(%s); }",
                                    callbackName, callbackName, payload.toString());
                            activity.runOnUiThread(() -> activity.webView.evaluateJavascript(js, null));

                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                gatt.discoverServices();
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                gatt.close();
                                activity.activeGattConnections.remove(deviceId);
                            }
                        } catch (Exception e) {
                            Log.e("SecondaryWebView", "Exception occurred", e);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.d("BLE", "Services discovered for " + deviceId);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);
                        try {
                            String serviceId = characteristic.getService().getUuid().toString();
                            String characteristicId = characteristic.getUuid().toString();
                            byte[] value = characteristic.getValue();
                            String base64Value = Base64.encodeToString(value, Base64.NO_WRAP);

                            JSONObject payload = new JSONObject();
                            payload.put("deviceId", deviceId);
                            payload.put("serviceId", serviceId);
                            payload.put("characteristicId", characteristicId);
                            payload.put("value", base64Value);

                            String js = String.format(Locale.getDefault(),
                                    "if(typeof window.%s === 'function'){ window.%s(%s); }",
                                    "onBLECharacteristicValueChange", "onBLECharacteristicValueChange", payload.toString());
                            activity.runOnUiThread(() -> activity.webView.evaluateJavascript(js, null));
                        } catch (Exception e) {
                            Log.e("SecondaryWebView", "Exception occurred", e);
                        }
                    }
                };

                BluetoothGatt gatt = device.connectGatt(activity, false, gattCallback);
                activity.activeGattConnections.put(deviceId, gatt);
                sendSuccessToJs(desc.optString("successCallback", ""), "Connecting...");
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void closeBLEConnection(String argsJson) {
            try {
                JSONObject desc = new JSONObject(argsJson == null ? "{}" : argsJson);
                String callback = desc.optString("callback", "onBLEConnectionStateChange");
                String deviceId = desc.getString("deviceId");

                BluetoothGatt gatt = activity.activeGattConnections.remove(deviceId);
                if (gatt != null) {
                    gatt.disconnect();
                    sendSuccessToJs(callback, "Disconnecting...");
                } else {
                    sendErrorToJs(callback, "Not connected");
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void writeBLECharacteristicValue(String argsJson) {
            try {
                JSONObject desc = new JSONObject(argsJson == null ? "{}" : argsJson);
                String callback = desc.optString("callback", "");
                String deviceId = desc.getString("deviceId");
                String serviceId = desc.getString("serviceId");
                String characteristicId = desc.getString("characteristicId");
                String base64Value = desc.getString("value");

                if (!hasMiniAppBluetoothPermission()) {
                    sendErrorToJs(callback, "Missing Mini-App Bluetooth permission (request it first)");
                    return;
                }

                BluetoothGatt gatt = activity.activeGattConnections.get(deviceId);
                if (gatt == null) {
                    sendErrorToJs(callback, "Not connected");
                    return;
                }

                BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
                if (service == null) {
                    sendErrorToJs(callback, "Service not found");
                    return;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicId));
                if (characteristic == null) {
                    sendErrorToJs(callback, "Characteristic not found");
                    return;
                }

                byte[] data = Base64.decode(base64Value, Base64.DEFAULT);
                characteristic.setValue(data);
                boolean success = gatt.writeCharacteristic(characteristic);
                
                if (success) {
                    sendSuccessToJs(callback, "Write initiated");
                } else {
                    sendErrorToJs(callback, "Failed to initiate write");
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void startNfcDiscovery(String argsJson) {
            activity.runOnUiThread(() -> {
                try {
                    JSONObject desc = new JSONObject(argsJson == null ? "{}" : argsJson);
                    String callback = desc.optString("callback", "onNfcDiscovered");

                    activity.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
                    if (activity.nfcAdapter == null) {
                        sendErrorToJs(callback, "NFC not supported on this device");
                        return;
                    }
                    Bundle options = new Bundle();
                    // Set presence check delay to 250ms
                    options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                    activity.nfcAdapter.enableReaderMode(activity, tag -> {
                        activity.currentDiscoveredTag = tag;
                        String tagId = bytesToHex(tag.getId());

                        // Send the tag's list of technologies to the JS side
                        JSONArray techListArray = new JSONArray(Arrays.asList(tag.getTechList()));

                        try {
                            JSONObject detail = new JSONObject();
                            detail.put("id", tagId);
                            detail.put("techs", techListArray);

                            String callbackName = isValidCallbackName(callback) ? callback : "___invalid_cb";
                            String js = String.format(Locale.getDefault(),
                                    "if(typeof window.%s === 'function'){ window.%s(%s); }",
                                    callbackName, callbackName, detail.toString());
                            activity.runOnUiThread(() -> activity.webView.evaluateJavascript(js, null));
                        } catch (Exception e) {
                            Log.e("SecondaryWebView", "Exception occurred", e);
                        }
                    }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            });
        }

        @JavascriptInterface
        public void connectNfcA(String argsJson) {
            try {
                JSONObject desc = new JSONObject(argsJson == null ? "{}" : argsJson);
                String callback = desc.optString("callback", "onNfcConnected");

                if (activity.currentDiscoveredTag == null) {
                    sendErrorToJs(callback, "No tag discovered");
                    return;
                }
                activity.currentNfcA = NfcA.get(activity.currentDiscoveredTag);
                if (activity.currentNfcA != null) {
                    try {
                        if (!activity.currentNfcA.isConnected()) {
                            activity.currentNfcA.connect();
                        }
                        sendSuccessToJs(callback, "Connected to NfcA");
                    } catch (Exception e) {
                        Log.e("SecondaryWebView", "Exception occurred", e);
                        sendErrorToJs(callback, "Failed to connect to NfcA: " + e.getMessage());
                    }
                } else {
                    sendErrorToJs(callback, "NfcA not supported on this tag");
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void transceiveNfcA(String argsJson) {
            new Thread(() -> {
                try {
                    JSONObject desc = new JSONObject(argsJson);
                    String callback = desc.optString("callback", "onNfcTransceiveResult");
                    String hexData = desc.getString("data");

                    if (activity.currentNfcA == null) {
                        sendErrorToJs(callback, "NfcA is not connected");
                        return;
                    }

                    byte[] dataToSend = hexToBytes(hexData);
                    byte[] response;
                    try {
                        if (!activity.currentNfcA.isConnected()) {
                            activity.currentNfcA.connect();
                        }
                        // Set timeout for command execution (5 seconds max)
                        activity.currentNfcA.setTimeout(5000);
                        response = activity.currentNfcA.transceive(dataToSend);
                    } catch (Exception e) {
                        Log.e("SecondaryWebView", "Exception occurred", e);
                        // If initial transceive fails, try reconnecting
                        try {
                            activity.currentNfcA.close();
                            activity.currentNfcA.connect();
                            activity.currentNfcA.setTimeout(5000);
                            response = activity.currentNfcA.transceive(dataToSend);
                        } catch (Exception e2) {
                            Log.e("SecondaryWebView", "Exception occurred", e2);
                            sendErrorToJs(callback, "Transceive failed: " + e2.getMessage());
                            return;
                        }
                    }

                    JSONObject detail = new JSONObject();
                    detail.put("response", bytesToHex(response));

                    String callbackName = isValidCallbackName(callback) ? callback : "___invalid_cb";
                    String js = String.format(Locale.getDefault(),
                            "if(typeof window.%s === 'function'){ window.%s(%s); }",
                            callbackName, callbackName, detail.toString());
                    activity.runOnUiThread(() -> activity.webView.evaluateJavascript(js, null));
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            }).start();
        }

        @JavascriptInterface
        public void closeNfcA() {
            try {
                if (activity.currentNfcA != null) {
                    activity.currentNfcA.close();
                    activity.currentNfcA = null;
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void connectMifareClassic(String argsJson) {
            try {
                JSONObject desc = new JSONObject(argsJson == null ? "{}" : argsJson);
                String callback = desc.optString("callback", "onMifareConnected");

                if (activity.currentDiscoveredTag == null) {
                    sendErrorToJs(callback, "No tag discovered");
                    return;
                }
                activity.currentMifareClassic = MifareClassic.get(activity.currentDiscoveredTag);
                if (activity.currentMifareClassic != null) {
                    try {
                        if (!activity.currentMifareClassic.isConnected()) {
                            activity.currentMifareClassic.connect();
                        }
                        sendSuccessToJs(callback, "Connected to MifareClassic");
                    } catch (Exception e) {
                        Log.e("SecondaryWebView", "Exception occurred", e);
                        sendErrorToJs(callback, "Failed to connect to MifareClassic: " + e.getMessage());
                    }
                } else {
                    sendErrorToJs(callback, "MifareClassic not supported on this tag");
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void authenticateSectorWithKeyA(String argsJson) {
            new Thread(() -> {
                try {
                    JSONObject args = new JSONObject(argsJson);
                    String callback = args.optString("callback", "onMifareAuthResult");
                    int sector = args.optInt("sector", 0);
                    String keyHex = args.optString("key", "FFFFFFFFFFFF");

                    if (activity.currentMifareClassic == null) {
                        sendErrorToJs(callback, "MifareClassic is not connected");
                        return;
                    }

                    byte[] key = hexToBytes(keyHex);
                    if (key.length != 6) {
                        sendErrorToJs(callback, "Invalid key length. Must be 6 bytes (12 hex characters).");
                        return;
                    }

                    boolean success;
                    try {
                        if (!activity.currentMifareClassic.isConnected()) {
                            activity.currentMifareClassic.connect();
                        }
                        success = activity.currentMifareClassic.authenticateSectorWithKeyA(sector, key);
                    } catch (Exception e) {
                        Log.e("SecondaryWebView", "Exception occurred", e);
                        sendErrorToJs(callback, "Authentication failed: " + e.getMessage());
                        return;
                    }

                    JSONObject result = new JSONObject();
                    result.put("success", success);
                    if (!success) {
                        result.put("error", "Authentication failed (wrong key)");
                    }

                    String callbackName = isValidCallbackName(callback) ? callback : "___invalid_cb";
                    String js = String.format(Locale.getDefault(),
                            "if(typeof window.%s === 'function'){ window.%s(%s); }",
                            callbackName, callbackName, result.toString());
                    activity.runOnUiThread(() -> activity.webView.evaluateJavascript(js, null));
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                }
            }).start();
        }

        @JavascriptInterface
        public void readBlockMifareClassic(String optionsJson) {
            new Thread(() -> {
                try {
                    JSONObject options = new JSONObject(optionsJson);
                    String callback = options.optString("callback", "onMifareReadResult");
                    int blockIndex = options.optInt("block", 0);
                    if (activity.currentMifareClassic == null) {
                        sendErrorToJs(callback, "MifareClassic is not connected");
                        return;
                    }
                    byte[] readData;
                    try {
                        if (!activity.currentMifareClassic.isConnected()) {
                            activity.currentMifareClassic.connect();
                        }
                        readData = activity.currentMifareClassic.readBlock(blockIndex);
                    } catch (Exception e) {
                        Log.e("SecondaryWebView", "Exception occurred", e);
                        sendErrorToJs(callback, "Read block failed: " + e.getMessage());
                        return;
                    }
                    JSONObject result = new JSONObject();
                    result.put("data", bytesToHex(readData));
                    String safeCallback = isValidCallbackName(callback) ? callback : "___invalid_cb";
                    String jsCode = String.format(Locale.getDefault(), "if(typeof window.%s === 'function'){ window.%s(%s); }", safeCallback, safeCallback, result.toString());
                    activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsCode, null));
                } catch (Exception e) { Log.e("SecondaryWebView", "Exception occurred", e); }
            }).start();
        }

        @JavascriptInterface
        public void writeBlockMifareClassic(String optionsJson) {
            new Thread(() -> {
                try {
                    JSONObject options = new JSONObject(optionsJson);
                    String callback = options.optString("callback", "onMifareWriteResult");
                    int blockIndex = options.optInt("block", 1);
                    String dataHex = options.optString("data", "");
                    if (activity.currentMifareClassic == null) {
                        sendErrorToJs(callback, "MifareClassic is not connected");
                        return;
                    }
                    byte[] data = hexToBytes(dataHex);
                    if (data.length != 16) {
                        sendErrorToJs(callback, "Invalid data length. Must be exactly 16 bytes (32 hex characters).");
                        return;
                    }
                    try {
                        if (!activity.currentMifareClassic.isConnected()) {
                            activity.currentMifareClassic.connect();
                        }
                        activity.currentMifareClassic.writeBlock(blockIndex, data);
                    } catch (Exception e) {
                        Log.e("SecondaryWebView", "Exception occurred", e);
                        sendErrorToJs(callback, "Write block failed: " + e.getMessage());
                        return;
                    }
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    String safeCallback = isValidCallbackName(callback) ? callback : "___invalid_cb";
                    String jsCode = String.format(Locale.getDefault(), "if(typeof window.%s === 'function'){ window.%s(%s); }", safeCallback, safeCallback, result.toString());
                    activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsCode, null));
                } catch (Exception e) { Log.e("SecondaryWebView", "Exception occurred", e); }
            }).start();
        }

        @JavascriptInterface
        public void closeMifareClassic() {
            try {
                if (activity.currentMifareClassic != null) {
                    activity.currentMifareClassic.close();
                    activity.currentMifareClassic = null;
                }
            } catch (Exception e) { Log.e("SecondaryWebView", "Exception occurred", e); }
        }

        @JavascriptInterface
        public void connectIsoDep(String optionsJson) {
            try {
                JSONObject options = new JSONObject(optionsJson != null ? optionsJson : "{}");
                String callback = options.optString("callback", "onIsoDepConnected");
                if (activity.currentDiscoveredTag == null) {
                    sendErrorToJs(callback, "No tag discovered");
                    return;
                }
                activity.currentIsoDep = IsoDep.get(activity.currentDiscoveredTag);
                if (activity.currentIsoDep == null) {
                    sendErrorToJs(callback, "IsoDep not supported on this tag");
                    return;
                }
                try {
                    if (!activity.currentIsoDep.isConnected()) {
                        activity.currentIsoDep.connect();
                    }
                    sendSuccessToJs(callback, "Connected to IsoDep");
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                    sendErrorToJs(callback, "Failed to connect to IsoDep: " + e.getMessage());
                }
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void transceiveIsoDep(String optionsJson) {
            new Thread(() -> {
                try {
                    JSONObject options = new JSONObject(optionsJson);
                    String callback = options.optString("callback", "");
                    String dataHex = options.getString("data");
                    if (activity.currentIsoDep == null) {
                        sendErrorToJs(callback, "IsoDep is not connected");
                        return;
                    }
                    byte[] cmd = hexToBytes(dataHex);
                    byte[] result;
                    try {
                        if (!activity.currentIsoDep.isConnected()) {
                            activity.currentIsoDep.connect();
                        }
                        activity.currentIsoDep.setTimeout(5000);
                        result = activity.currentIsoDep.transceive(cmd);
                    } catch (Exception e) {
                        Log.e("SecondaryWebView", "Exception occurred", e);
                        // Reconnect once and retry the command
                        try {
                            activity.currentIsoDep.close();
                            activity.currentIsoDep.connect();
                            activity.currentIsoDep.setTimeout(5000);
                            result = activity.currentIsoDep.transceive(cmd);
                        } catch (Exception retryException) {
                            Log.e("SecondaryWebView", "Exception occurred", retryException);
                            sendErrorToJs(callback, "Transceive failed: " + retryException.getMessage());
                            return;
                        }
                    }
                    JSONObject res = new JSONObject();
                    res.put("response", bytesToHex(result));
                    String safeCallback = isValidCallbackName(callback) ? callback : "___invalid_cb";
                    String jsCode = String.format(Locale.getDefault(), "if(typeof window.%s === 'function'){ window.%s(%s); }", safeCallback, safeCallback, res.toString());
                    activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsCode, null));
                } catch (Exception e) { Log.e("SecondaryWebView", "Exception occurred", e); }
            }).start();
        }

        @JavascriptInterface
        public void closeIsoDep() {
            try {
                if (activity.currentIsoDep != null) {
                    activity.currentIsoDep.close();
                    activity.currentIsoDep = null;
                }
            } catch (Exception e) { Log.e("SecondaryWebView", "Exception occurred", e); }
        }

        @JavascriptInterface
        public void readIsoDepAids(String optionsJson) {
            new Thread(() -> {
                try {
                    JSONObject options = new JSONObject(optionsJson != null ? optionsJson : "{}");
                    String callback = options.optString("callback", "onIsoDepAidsResult");
                    if (activity.currentIsoDep == null) {
                        sendErrorToJs(callback, "IsoDep not connected");
                        return;
                    }
                    if (!activity.currentIsoDep.isConnected()) {
                        activity.currentIsoDep.connect();
                    }
                    // SELECT command for the PPSE directory
                    byte[] ppseName = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
                    byte[] selectPpse = new byte[5 + ppseName.length];
                    selectPpse[0] = 0x00;
                    selectPpse[1] = (byte) 0xA4;
                    selectPpse[2] = 0x04;
                    selectPpse[3] = 0x00;
                    selectPpse[4] = (byte) ppseName.length;
                    System.arraycopy(ppseName, 0, selectPpse, 5, ppseName.length);
                    byte[] response = activity.currentIsoDep.transceive(selectPpse);
                    if (response == null || response.length < 2) {
                        sendErrorToJs(callback, "Invalid response from card");
                        return;
                    }
                    int sw1 = response[response.length - 2] & 0xFF;
                    int sw2 = response[response.length - 1] & 0xFF;
                    if (sw1 != 0x90 || sw2 != 0x00) {
                        sendErrorToJs(callback, "PPSE not found or card rejected command");
                        return;
                    }
                    JSONArray aids = new JSONArray();
                    extractAidsFromTlv(response, 0, response.length - 2, aids);
                    JSONObject res = new JSONObject();
                    res.put("success", true);
                    res.put("aids", aids);
                    String safeCallback = isValidCallbackName(callback) ? callback : "___invalid_cb";
                    String jsCode = String.format(Locale.getDefault(), "if(typeof window.%s === 'function'){ window.%s(%s); }", safeCallback, safeCallback, res.toString());
                    activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsCode, null));
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Exception occurred", e);
                    try {
                        JSONObject options = new JSONObject(optionsJson != null ? optionsJson : "{}");
                        String callback = options.optString("callback", "onIsoDepAidsResult");
                        sendErrorToJs(callback, e.getMessage());
                    } catch (Exception innerEx) { Log.e("SecondaryWebView", "Exception occurred", innerEx); }
                }
            }).start();
        }

        private void extractAidsFromTlv(byte[] data, int offset, int length, JSONArray aids) {
            int i = offset;
            while (i < offset + length && i < data.length) {
                int tag = data[i++] & 0xFF;
                if ((tag & 0x1F) == 0x1F) {
                    if (i >= data.length) break;
                    tag = (tag << 8) | (data[i++] & 0xFF);
                }
                if (i >= data.length) break;

                int len = data[i++] & 0xFF;
                if ((len & 0x80) != 0) {
                    int numLenBytes = len & 0x7F;
                    len = 0;
                    for (int j = 0; j < numLenBytes && i < data.length; j++) {
                        len = (len << 8) | (data[i++] & 0xFF);
                    }
                }

                if (i + len > data.length) break;

                if (tag == 0x4F) {
                    byte[] aidBytes = new byte[len];
                    System.arraycopy(data, i, aidBytes, 0, len);
                    aids.put(bytesToHex(aidBytes));
                } else if (tag == 0x6F || tag == 0xA5 || tag == 0x61 || tag == 0xBF0C) {
                    extractAidsFromTlv(data, i, len, aids);
                }
                i += len;
            }
        }

        @JavascriptInterface
        public void stopNfcDiscovery() {
            activity.runOnUiThread(() -> {
                if (activity.nfcAdapter != null) {
                    activity.nfcAdapter.disableReaderMode(activity);
                }
                activity.currentDiscoveredTag = null;
                activity.currentNfcA = null;
                activity.currentMifareClassic = null;
                activity.currentIsoDep = null;
            });
        }

        @JavascriptInterface
        public void emulateNfcCard(String optionsJson) {
            try {
                JSONObject options = new JSONObject(optionsJson != null ? optionsJson : "{}");
                String callback = options.optString("callback", "onNfcEmulationResult");
                String dataToEmulate = options.optString("data", "");
                if (dataToEmulate.isEmpty()) {
                    sendErrorToJs(callback, "Data to emulate cannot be empty");
                    return;
                }
                MiniAppHceService.setEmulationData(dataToEmulate);
                activity.runOnUiThread(() -> {
                    if (activity.nfcEmulationReceiver != null) LocalBroadcastManager.getInstance(activity).unregisterReceiver(activity.nfcEmulationReceiver);
                    LocalBroadcastManager.getInstance(activity).registerReceiver(activity.nfcEmulationReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            try {
                                JSONObject response = new JSONObject();
                                response.put("action", "cardRead");
                                String safeCall = isValidCallbackName(callback) ? callback : "___invalid_cb";
                                String js = String.format(Locale.getDefault(), "if(typeof window.%s === 'function'){ window.%s(%s); }", safeCall, safeCall, response.toString());
                                activity.webView.evaluateJavascript(js, null);
                            } catch (Exception e) {
                                Log.e("SecondaryWebView", "Exception occurred", e);
                            }
                        }
                    }, new IntentFilter("com.fenrevel.hello.NFC_EMULATION_READ"));
                });
                sendSuccessToJs(callback, "Emulation started. Tap phone to reader.");
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
            }
        }

        @JavascriptInterface
        public void stopNfcEmulation() {
            MiniAppHceService.stopEmulation();
        }

        @JavascriptInterface
        public void setStatusBarColor(String colorString) {
            activity.runOnUiThread(() -> {
                try {
                    Window window = activity.getWindow();
                    int color = Color.parseColor(colorString);

                    // Clear translucent flag and add drawsSystemBarBackgrounds
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);


                    View statusBarView = window.getDecorView().findViewWithTag("statusBarView");
                    if (statusBarView != null) {
                        statusBarView.setBackgroundColor(color);
                    } else {
                        // Fallback for safety
                        window.setStatusBarColor(color);
                    }
                } catch (IllegalArgumentException e) {
                    Log.d("StatusBar", "Invalid color string: " + colorString);
                }
            });
        }

        @JavascriptInterface
        public void setStatusBarTransparent(boolean transparent) {
            activity.runOnUiThread(() -> {
                if (transparent) {
                    activity.enterStatusBarTransparentMode();
                } else {
                    activity.exitStatusBarTransparentMode();
                }
            });
        }

        @JavascriptInterface
        public void setTopBarBackgroundColor(String colorString) {
            activity.runOnUiThread(() -> activity.setTopBarBackgroundColor(colorString));
        }

        @JavascriptInterface
        public void setTopBarForegroundColor(String colorString) {
            activity.runOnUiThread(() -> activity.setTopBarForegroundColor(colorString));
        }

        @JavascriptInterface
        public void setNavigationBarColor(final String colorString, final boolean navBarIconsBlack) {
            runOnUiThread(() -> {
                try {
                    Window window = SecondaryWebViewActivity.this.getWindow();
                    int color = Color.parseColor(colorString);

                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setNavigationBarColor(Color.TRANSPARENT);

                    View navigationBarView = window.getDecorView().findViewWithTag("navigationBarView");
                    if (navigationBarView != null) {
                        navigationBarView.setBackgroundColor(color);
                    } else {
                        window.setNavigationBarColor(color);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
                        insetsController.setAppearanceLightNavigationBars(navBarIconsBlack);
                    }
                } catch (IllegalArgumentException e) {
                    Log.d("NavigationBar", "Invalid color string: " + colorString);
                } catch (Exception e) {
                    Log.w("NavigationBar", "Failed to set navigation bar color", e);
                }
            });
        }

        @JavascriptInterface
        public void clearStorage(String optionsJson) {
            try {
                JSONObject optionsObj = new JSONObject(optionsJson != null ? optionsJson : "{}");
                String callback = optionsObj.optString("callback", "");

                // Clear all values stored for this mini app
                SharedPreferences prefs = activity.getSharedPreferences("MiniAppStorage_" + miniAppId, Context.MODE_PRIVATE);
                prefs.edit().clear().apply();

                JSONObject response = new JSONObject();
                response.put("action", "clearStorage");
                response.put("cleared", true);

                String safeCallback = isValidCallbackName(callback) ? callback : "___invalid_cb";
                final String jsCode = String.format(Locale.getDefault(),
                        "if(typeof window.%s === 'function'){ window.%s(%s); } else if(window.onStorageResponse){ window.onStorageResponse(%s); }",
                        safeCallback, safeCallback, response.toString(), response.toString());

                activity.runOnUiThread(() -> {
                    if (isValidCallbackName(callback)) {
                        activity.webView.evaluateJavascript(jsCode, null);
                    } else {
                        String fallbackCode = String.format(Locale.getDefault(), "window.onStorageResponse(%s)", response.toString());
                        activity.webView.evaluateJavascript(fallbackCode, null);
                    }
                });
            } catch (Exception e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
                JSONObject errorObj = new JSONObject();
                try { errorObj.put("error", e.getMessage()); } catch (JSONException ignored) {}
                final String jsErr = String.format(Locale.getDefault(), "if(window.onStorageError){window.onStorageError(%s);}else{console.error(%s);}", errorObj.toString(), errorObj.toString());
                activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsErr, null));
            }
        }

        @JavascriptInterface
        public void scanBarcode(String optionsJson) {
            try {
                JSONObject options = new JSONObject(optionsJson != null ? optionsJson : "{}");
                activity.pendingScanCallback = options.optString("callback", "");

                activity.pendingScanOptions = options; // Store options while waiting for permission result

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MINIAPP_CAMERA_PERMISSION_REQ);
                } else {
                    activity.startCaptureIntent(options);
                }
            } catch (JSONException e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
                try {
                    JSONObject errorObj = new JSONObject(); errorObj.put("action", "scanBarcode"); errorObj.put("error", e.getMessage());
                    final String jsErr = String.format(Locale.getDefault(), "if(window.onScanResult){ window.onScanResult(%s); }", errorObj.toString());
                    activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsErr, null));
                } catch (JSONException ignored) { Log.e("SecondaryWebView", "Exception occurred", ignored); }
            }
        }

        @JavascriptInterface
        public void selectContact(String optionsJson) {
            try {
                JSONObject options = new JSONObject(optionsJson != null ? optionsJson : "{}");
                String callback = options.optString("callback", "");
                activity.fetchCloudContactsAndShowDialog(callback);
            } catch (JSONException e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
                try {
                    JSONObject errorObj = new JSONObject(); errorObj.put("action", "selectContact"); errorObj.put("success", false); errorObj.put("error", e.getMessage());
                    final String jsErr = String.format(Locale.getDefault(), "if(window.onContactResult){ window.onContactResult(%s); }", errorObj.toString());
                    activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsErr, null));
                } catch (JSONException ignored) { Log.e("SecondaryWebView", "Exception occurred", ignored); }
            }
        }

        @JavascriptInterface
        public void authenticateBiometric(String optionsJson) {
            try {
                JSONObject options = new JSONObject(optionsJson != null ? optionsJson : "{}");
                String callback = options.optString("callback", "");

                if (activity.isBiometricInProgress) {
                    try {
                        JSONObject errorObj = new JSONObject(); errorObj.put("action", "authenticateBiometric"); errorObj.put("success", false); errorObj.put("error_code", -2); errorObj.put("error", "Authentication already in progress");
                        final String jsErr = String.format(Locale.getDefault(), "if(window.%1$s){ window.%1$s(%2$s); } else if(window.onFingerprintResult){ window.onFingerprintResult(%2$s); }", ((callback.isEmpty() || !isValidCallbackName(callback)) ? "onFingerprintResult" : callback), errorObj.toString());
                        activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsErr, null));
                    } catch (JSONException e) { Log.e("SecondaryWebView", "Exception occurred", e); }
                    return;
                }

                activity.pendingFingerprintCallback = callback;
                activity.pendingFingerprintOptions = options;
                activity.runOnUiThread(() -> activity.startFingerprintAuthentication(options));

            } catch (JSONException e) {
                Log.e("SecondaryWebView", "Exception occurred", e);
                try {
                    JSONObject errorObj = new JSONObject();
                    errorObj.put("action", "authenticateBiometric");
                    errorObj.put("success", false);
                    errorObj.put("error", e.getMessage());
                    final String jsErr = String.format(Locale.getDefault(), "if(window.onFingerprintResult){ window.onFingerprintResult(%s); }", errorObj.toString());
                    activity.runOnUiThread(() -> activity.webView.evaluateJavascript(jsErr, null));
                } catch (JSONException ignored) { Log.e("SecondaryWebView", "Exception occurred", ignored); }
            }
        }

        /**
         * Set speaker mode (true for speaker/haut-parleur, false for earpiece/écouteur)
         */
        @JavascriptInterface
        public void setSpeakerMode(boolean useSpeaker) {
            activity.runOnUiThread(() -> {
                try {
                    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(useSpeaker);
                        Log.d("AudioRouting", "Speaker mode set to: " + useSpeaker);
                    }
                } catch (Exception e) {
                    Log.e("AudioRouting", "Error setting speaker mode", e);
                }
            });
        }

        /**
         * Set earpiece mode (écouteur) - convenience method
         */
        @JavascriptInterface
        public void setEarpieceMode() {
            activity.runOnUiThread(() -> {
                try {
                    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(false);
                        Log.d("AudioRouting", "Earpiece mode enabled");
                    }
                } catch (Exception e) {
                    Log.e("AudioRouting", "Error setting earpiece mode", e);
                }
            });
        }

        /**
         * Get saved language from SharedPreferences, falling back to MainActivity,
         * the Intent and finally the system locale
         */
        private String getSavedLangFromWebView() {
            SharedPreferences prefs = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE);
            String savedLang = prefs.getString("lang", null);

            if (savedLang != null && !savedLang.isEmpty()) {
                Log.d("SystemInfo", "Language from SharedPreferences: " + savedLang);
                return savedLang;
            }

            // Fallback: Try to get from MainActivity
            try {
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    String mainAppLang = mainActivity.getLanguageFromMainApp();
                    if (mainAppLang != null && !mainAppLang.isEmpty()) {
                        Log.d("SystemInfo", "Language from MainActivity: " + mainAppLang);
                        return mainAppLang;
                    }
                }
            } catch (Exception e) {
                Log.e("SystemInfo", "Error getting language from MainActivity", e);
            }

            // Fallback: Try to get from Intent
            String intentLang = activity.getIntent().getStringExtra("language");
            if (intentLang != null && !intentLang.isEmpty()) {
                Log.d("SystemInfo", "Language from Intent: " + intentLang);
                return intentLang;
            }

            // Last fallback: use system locale
            Log.w("SystemInfo", "Language not available, using system locale");
            String systemLocale = activity.getResources().getConfiguration().locale.getLanguage();
            return systemLocale.isEmpty() ? "en" : systemLocale;
        }

        /**
         * Get dark mode from WebView's theme_color in SharedPreferences, falling back
         * to MainActivity, the Intent and finally light theme
         */
        private boolean getDarkModeFromWebView() {
            SharedPreferences prefs = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE);
            String themeColor = prefs.getString("theme_color", null);

            if (themeColor != null && !themeColor.isEmpty()) {
                // themeColor can be "light" or "dark"
                if (themeColor.equals("dark") || themeColor.equals("light")) {
                    boolean isDarkMode = "dark".equals(themeColor);
                    Log.d("SystemInfo", "Theme from SharedPreferences: " + themeColor + ", isDarkMode: " + isDarkMode);
                    return isDarkMode;
                }
            }

            // Fallback: Try to get from MainActivity
            try {
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    String mainAppTheme = mainActivity.getThemeColorFromMainApp();
                    if (mainAppTheme != null && !mainAppTheme.isEmpty() &&
                            (mainAppTheme.equals("dark") || mainAppTheme.equals("light"))) {
                        boolean isDarkMode = "dark".equals(mainAppTheme);
                        Log.d("SystemInfo", "Theme from MainActivity: " + mainAppTheme + ", isDarkMode: " + isDarkMode);
                        return isDarkMode;
                    }
                }
            } catch (Exception e) {
                Log.e("SystemInfo", "Error getting theme from MainActivity", e);
            }

            // Fallback: Try to get from Intent
            String intentTheme = activity.getIntent().getStringExtra("theme_color");
            if (intentTheme != null && !intentTheme.isEmpty() &&
                    (intentTheme.equals("dark") || intentTheme.equals("light"))) {
                boolean isDarkMode = "dark".equals(intentTheme);
                Log.d("SystemInfo", "Theme from Intent: " + intentTheme + ", isDarkMode: " + isDarkMode);
                return isDarkMode;
            }

            // Default: use light theme (false for darkMode)
            Log.w("SystemInfo", "Theme not available, using default: light");
            boolean finalValue = false;
            Log.d("SystemInfo", "Final darkMode value: " + finalValue + " (theme was: light)");
            return finalValue;
        }

        /**
         * Set screen orientation to lock it to a specific orientation or auto-rotate
         * 
         * @param orientation "portrait" for portrait mode, "landscape" for landscape mode,
         *                    "auto" or "sensor" to enable auto-rotation, "locked" to lock current
         *                    orientation
         */
        @JavascriptInterface
        public void setOrientation(String orientation) {
            activity.runOnUiThread(() -> {
                try {
                    if ("portrait".equalsIgnoreCase(orientation)) {
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if ("landscape".equalsIgnoreCase(orientation)) {
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if ("auto".equalsIgnoreCase(orientation) || "sensor".equalsIgnoreCase(orientation)) {
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    } else if ("locked".equalsIgnoreCase(orientation)) {
                        // Lock to current orientation
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else {
                        // Default to portrait
                        activity.setRequestedOrientation(
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } catch (Exception e) {
                    Log.e("SecondaryWebView", "Error setting orientation: " + e.getMessage());
                }
            });
        }

        @JavascriptInterface
        public String getSystemInfo() {
            try {
                JSONObject systemInfo = new JSONObject();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // === Device Info ===
                float pixelRatio = displayMetrics.density;
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                int windowWidth = activity.getWindow().getDecorView().getWidth();
                int windowHeight = activity.getWindow().getDecorView().getHeight();
                if (windowWidth == 0)
                    windowWidth = screenWidth;
                if (windowHeight == 0)
                    windowHeight = screenHeight;

                systemInfo.put("brand", Build.BRAND);
                systemInfo.put("model", Build.MODEL);
                systemInfo.put("pixelRatio", pixelRatio);
                systemInfo.put("screenWidth", screenWidth);
                systemInfo.put("screenHeight", screenHeight);
                systemInfo.put("windowWidth", windowWidth);
                systemInfo.put("windowHeight", windowHeight);

                // === Status Bar Height ===
                int statusBarHeight = 0;
                int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (statusBarId > 0) {
                    statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarId);
                }
                systemInfo.put("statusBarHeight", statusBarHeight);

                // === Language ===
                String lang = getSavedLangFromWebView();
                systemInfo.put("language", lang);

                // === App Version ===
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    String version = (pInfo.versionName != null) ? pInfo.versionName
                            : String.valueOf(pInfo.versionCode);
                    systemInfo.put("version", version);
                } catch (PackageManager.NameNotFoundException e) {
                    systemInfo.put("version", "unknown");
                }

                // === System (OS Version) ===
                systemInfo.put("system", "Android " + Build.VERSION.RELEASE);

                // === Platform ===
                systemInfo.put("platform", "android");

                // === Font Size Setting ===
                int fontSizeSetting = (int) (activity.getResources().getConfiguration().fontScale * 16);
                systemInfo.put("fontSizeSetting", fontSizeSetting);

                // === SDK Version ===
                systemInfo.put("SDKVersion", String.valueOf(Build.VERSION.SDK_INT));

                // === Dark Mode - Get from WebView's theme_color ===
                boolean darkMode = getDarkModeFromWebView();
                systemInfo.put("darkMode", darkMode);

                // === Permissions ===
                boolean albumAuth = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);

                boolean cameraAuth = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                boolean locationAuth = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                boolean micAuth = ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

                boolean notifAuth = true;

                systemInfo.put("albumAuthorized", albumAuth);
                systemInfo.put("cameraAuthorized", cameraAuth);
                systemInfo.put("locationAuthorized", locationAuth);
                systemInfo.put("microphoneAuthorized", micAuth);
                systemInfo.put("notificationAuthorized", notifAuth);
                systemInfo.put("notificationAlertAuthorized", true);
                systemInfo.put("notificationBadgeAuthorized", true);
                systemInfo.put("notificationSoundAuthorized", true);

                // === Bluetooth ===
                boolean btEnabled = false;
                try {
                    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                    btEnabled = bt != null && bt.isEnabled();
                } catch (Exception e) { /* ignore */ }
                systemInfo.put("bluetoothEnabled", btEnabled);

                // === Location Enabled ===
                boolean locationEnabled = false;
                try {
                    LocationManager lm = (LocationManager) activity
                            .getSystemService(Context.LOCATION_SERVICE);
                    locationEnabled = lm != null &&
                            lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) { /* ignore */ }
                systemInfo.put("locationEnabled", locationEnabled);

                // === WiFi ===
                boolean wifiEnabled = false;
                try {
                    ConnectivityManager cm = (ConnectivityManager) activity
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        Network network = cm.getActiveNetwork();
                        if (network != null) {
                            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                            wifiEnabled = caps != null &&
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        }
                    }
                } catch (Exception e) { /* ignore */ }
                systemInfo.put("wifiEnabled", wifiEnabled);

                // === Safe Area ===
                JSONObject safeArea = new JSONObject();
                int navBarHeight = 0;
                int navBarId = activity.getResources().getIdentifier(
                        "navigation_bar_height", "dimen", "android");
                if (navBarId > 0) {
                    navBarHeight = activity.getResources().getDimensionPixelSize(navBarId);
                }
                safeArea.put("left", 0);
                safeArea.put("right", screenWidth);
                safeArea.put("top", statusBarHeight);
                safeArea.put("bottom", screenHeight - navBarHeight);
                safeArea.put("width", screenWidth);
                safeArea.put("height", screenHeight - statusBarHeight - navBarHeight);
                systemInfo.put("safeArea", safeArea);

                // === Token - Get from SharedPreferences ===
                String token = "";
                SharedPreferences prefs = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE);
                token = prefs.getString("token", "");
                systemInfo.put("token", token);
                return systemInfo.toString();

            } catch (JSONException e) {
                Log.e("SystemInfo", "Error building system info", e);
                try {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("error", e.getMessage());
                    return errorJson.toString();
                } catch (JSONException ex) {
                    return "{\"error\":\"Failed to get system info\"}";
                }
            }
        }

        /**
         * Extract app_id from URL (e.g., "music" from "https://miniapp.platform.example/music/
         * ..." or full URL)
         */
        private String extractAppIdFromUrl(String url) {
            if (url == null)
                return null;
            if (url.contains("miniapp.platform.example/")) {
                String[] parts = url.split("miniapp.platform.example/");
                if (parts.length > 1) {
                    String appPart = parts[1];
                    if (appPart.contains("/")) {
                        return appPart.split("/")[0];
                    }
                    return appPart;
                }
            }
            return null;
        }

        /**
         * Request notification from mini-app
         * 
         * This method allows mini-apps to request notifications via the mini-app SDK
         */
        @JavascriptInterface
        public void requestNotification(String notificationJson) {
            try {
                JSONObject notifRequest = new JSONObject(notificationJson);

                // Get app info from intent
                String appUrl = activity.getIntent().getStringExtra("url");
                String appTitle = activity.getIntent().getStringExtra("title");
                String appId = extractAppIdFromUrl(appUrl);

                // Build the notification payload
                JSONObject notificationJsonObj = new JSONObject();
                notificationJsonObj.put("app_id", appId != null ? appId : "unknown");
                notificationJsonObj.put("app_name", appTitle != null ? appTitle : "Mini-App");
                notificationJsonObj.put("app_url", appUrl != null ? appUrl : "");
                notificationJsonObj.put("title", notifRequest.optString("title", "Notification"));
                notificationJsonObj.put("body", notifRequest.optString("body", ""));
                notificationJsonObj.put("app_icon", notifRequest.optString("icon", ""));
                if (notifRequest.has("data")) {
                    notificationJsonObj.put("data", notifRequest.optJSONObject("data"));
                }
                notificationJsonObj.put("sound", notifRequest.optBoolean("sound", true));
                notificationJsonObj.put("vibrate", notifRequest.optBoolean("vibrate", true));
                notificationJsonObj.put("id", (int) System.currentTimeMillis());

                // Show notification through MainActivity's notification interface or its WebView
                activity.runOnUiThread(() -> {
                    try {
                        MainActivity mainActivity = MainActivity.getInstance();
                        if (mainActivity != null && mainActivity.getNotificationInterface() != null) {
                            mainActivity.getNotificationInterface().showNotification(notificationJsonObj.toString());
                            Log.d("SecondaryWebViewActivity", "Notification sent via NotificationInterface");
                        } else {
                            WebView mainWebView = mainActivity != null ? mainActivity.getMainWebView() : null;
                            if (mainWebView != null) {
                                // Fallback to direct JavaScript call
                                String js = String.format(
                                        "if (typeof window.handleMiniAppNotification === 'function') {" +
                                                "   window.handleMiniAppNotification(%s); " +
                                                "} else {" +
                                                "   console.warn('handleMiniAppNotification not available'); " +
                                                "}",
                                        notificationJsonObj.toString());
                                mainWebView.evaluateJavascript(js, null);
                                Log.d("SecondaryWebViewActivity", "Notification sent via JavaScript fallback");
                            } else {
                                Log.e("SecondaryWebViewActivity", "MainActivity or NotificationInterface not available");
                                Toast.makeText(activity, "Notification service not available.", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SecondaryWebViewActivity", "Error sending notification request", e);
                        Toast.makeText(activity, "Error sending notification.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (JSONException e) {
                Log.e("MiniAppNotification", "Error parsing notification JSON", e);
            }
        }

        /**
         * Request payment from mini-app
         * 
         * This method allows mini-apps to request payments via the mini-app SDK
         * It fetches the app_id from the mini-app URL and shows a payment
         * confirmation dialog
         */
        @JavascriptInterface
        public void requestPayment(String paymentJsonString) {
            try {
                JSONObject paymentRequest = new JSONObject(paymentJsonString);

                // Get app info from intent
                String appUrl = activity.getIntent().getStringExtra("url");
                String appTitle = activity.getIntent().getStringExtra("title");
                String appId = extractAppIdFromUrl(appUrl);

                // Extract payment details from request
                double amount = paymentRequest.optDouble("amount", 0);
                String currency = paymentRequest.optString("currency", "");
                String description = paymentRequest.optString("description", "");
                String recipient = paymentRequest.optString("recipient", "");
                String callbackFunction = paymentRequest.optString("callback", "onPaymentResult");
                String appApiKey = paymentRequest.optString("api_key", "");

                String finalAppTitle = appTitle != null ? appTitle : "Mini-App";
                String finalAppId = appId != null ? appId : "unknown";

                Log.d("SecondaryWebView", "Payment request from " + finalAppTitle + " - Amount: " + amount +
                        (currency.isEmpty() ? "" : " " + currency));

                // Validate payment request
                if (amount <= 0) {
                    sendPaymentError(callbackFunction, "Invalid payment amount");
                    return;
                }

                // Fetch user balance from API
                fetchBalanceFromAPI(amount, currency, description, recipient, finalAppTitle,
                        callbackFunction, finalAppId, appApiKey);

            } catch (JSONException e) {
                Log.e("MiniAppPayment", "Error parsing payment JSON", e);
                sendPaymentError("onPaymentResult", "Invalid payment request format");
            }
        }

        /**
         * Fetch user balance from API to display in payment dialog
         * Gets user's wallets and retrieves the default wallet's balance
         */
        private void fetchBalanceFromAPI(double amount, String currency, String description,
                String recipient, String miniAppName,
                String callbackFunction, String miniAppId, String apiKey) {
            new Thread(() -> {
                try {
                    // Get user's sub for API authentication
                    String sub = activity.getSubFromMainApp();
                    if (sub == null || sub.isEmpty()) {
                        activity.runOnUiThread(() -> {
                            sendPaymentError(callbackFunction, "User not authenticated. Please make sure you are logged in.");
                        });
                        return;
                    }

                    String apiUrl = "https://platform.example/api/wallets/list_wallets.php?sub=" +
                            Uri.encode(sub) + "&_time=" + System.currentTimeMillis();

                    URL urlObj = new URL(apiUrl);
                    HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json");

                    int responseCode = conn.getResponseCode();
                    BufferedReader reader = (responseCode >= 200 && responseCode < 300)
                            ? new BufferedReader(new InputStreamReader(conn.getInputStream()))
                            : new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String jsonResponse = response.toString();

                    activity.runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(jsonResponse);

                            // Check API response
                            if (responseCode < 200 || responseCode >= 300 || !json.optBoolean("success", false)) {
                                Log.w("PaymentBalance", "Failed to fetch wallets: " +
                                        json.optString("error", "Failed to fetch wallets"));
                                showPaymentDialog(amount, currency, description, recipient,
                                        miniAppName, 0.0, "EUR", 0, callbackFunction, miniAppId, apiKey);
                                return;
                            }

                            JSONArray wallets = json.optJSONArray("wallets");
                            JSONObject defaultWallet = null;

                            if (wallets != null && wallets.length() > 0) {
                                // Find default wallet or use first wallet
                                for (int i = 0; i < wallets.length(); i++) {
                                    JSONObject wallet = wallets.getJSONObject(i);
                                    if (wallet.optBoolean("default_wallet", false)) {
                                        defaultWallet = wallet;
                                        break;
                                    }
                                }
                                if (defaultWallet == null) {
                                    defaultWallet = wallets.getJSONObject(0);
                                }

                                if (defaultWallet != null) {
                                    final double finalBalance = defaultWallet.optDouble("balance", 0.0);
                                    String walletCurrency = defaultWallet.optString("currency", "EUR");
                                    int walletId = defaultWallet.optInt("id", 0);

                                    Log.d("PaymentBalance", "Balance fetched from wallet: " +
                                            defaultWallet.optString("name", "Unknown") +
                                            " (ID: " + walletId + ") - " + formatCurrency(finalBalance, walletCurrency));

                                    // Show payment dialog with actual wallet balance
                                    showPaymentDialog(amount, currency, description, recipient,
                                            miniAppName, finalBalance, walletCurrency, walletId,
                                            callbackFunction, miniAppId, apiKey);
                                    return;
                                }
                            } else {
                                Log.w("PaymentBalance", "No wallets found for user");
                            }

                            // No wallet found, show payment dialog with 0 balance
                            showPaymentDialog(amount, currency, description, recipient,
                                    miniAppName, 0.0, "EUR", 0, callbackFunction, miniAppId, apiKey);

                        } catch (JSONException e) {
                            Log.e("PaymentBalance", "Error parsing wallets response", e);
                            showPaymentDialog(amount, currency, description, recipient,
                                    miniAppName, 0.0, "EUR", 0, callbackFunction, miniAppId, apiKey);
                        }
                    });

                } catch (Exception e) {
                    Log.e("PaymentBalance", "Error fetching wallets from API", e);
                    activity.runOnUiThread(() -> {
                        // Fallback to showing dialog with 0 balance
                        showPaymentDialog(amount, currency, description, recipient,
                                miniAppName, 0.0, "EUR", 0, callbackFunction, miniAppId, apiKey);
                    });
                }
            }).start();
        }

        /**
         * Send payment error back to JavaScript
         */
        private void sendPaymentError(String callbackFunction, String error) {
            try {
                JSONObject result = new JSONObject();
                result.put("success", false);
                result.put("error", error);

                String js = String.format(Locale.getDefault(),
                        "if(typeof window.%s === 'function'){ window.%s(%s); }",
                        callbackFunction, callbackFunction, result.toString());

                activity.runOnUiThread(() -> {
                    activity.webView.evaluateJavascript(js, null);
                });
            } catch (JSONException e) {
                Log.e("MiniAppPayment", "Error sending payment error", e);
            }
        }

        /**
         * Send payment success back to JavaScript
         */
        private void sendPaymentSuccess(String callbackFunction, String transactionId, double amount) {
            try {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("transactionId", transactionId);
                result.put("amount", amount);
                result.put("timestamp", System.currentTimeMillis());

                String js = String.format(Locale.getDefault(),
                        "if(typeof window.%s === 'function'){ window.%s(%s); }",
                        callbackFunction, callbackFunction, result.toString());

                activity.runOnUiThread(() -> {
                    activity.webView.evaluateJavascript(js, null);
                });
            } catch (JSONException e) {
                Log.e("MiniAppPayment", "Error sending payment success", e);
            }
        }
    }
}
