package com.fenrevel.hello;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Secondary WebView Activity that sets its own task description in Recents.
 */
public class SecondaryWebViewActivity extends AppCompatActivity {
    private Bitmap mFavicon;
    private boolean mFaviconLoaded = false;
    private ImageButton btnClose;
    private ImageButton btnMenu;
    private ProgressBar progressBar;

    private WebView webView;

    private FrameLayout rootFrameLayout;

    private PermissionRequest mPendingPermissionRequest;
    private ValueCallback<Uri[]> mUploadCallback = null;

    private View statusBarOverlayView;
    private View navigationBarOverlayView;

    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private String mainFrameLoadingUrl = null;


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
        ImageButton btnMenu = findViewById(R.id.btnMenu);
        this.btnMenu = btnMenu;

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
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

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
                String notificationScript =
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
                view.evaluateJavascript(notificationScript, null);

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
                String host = error.getUrl();
                if (host != null && (host.contains("miniapp.app-host.example") || host.contains("storage.app-host.example"))) {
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
                0xFFFFFFFF);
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


}
