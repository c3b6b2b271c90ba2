package com.fenrevel.hello;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the contact picker and the payment confirmation flow; each reports its outcome back
 * through the callback name passed in by the caller.
 */
public class SecondaryWebViewActivity extends AppCompatActivity {
    
    /**
     * State for the single contact picker that can be open at a time; it is reset each time a new
     * picker is shown.
     */
    private String pendingContactCallback = null;
    private android.app.AlertDialog activeContactPickerDialog = null;
    /**
     * A LinkedHashMap keeps the selected entries in the order they were added.
     */
    private final java.util.LinkedHashMap<String, JSONObject> contactPickerSelected = new java.util.LinkedHashMap<>();
    private TextView contactPickerDoneBtn = null;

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
    
    /**
     * Read by the payment dialog. A null favicon while mFaviconLoaded is false is taken to mean
     * loading may still finish.
     */
    private Bitmap mFavicon;
    private boolean mFaviconLoaded = false;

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
                final android.app.AlertDialog finalDialog = dialog;
                final boolean finalSufficientBalance = sufficientBalance;
                btnConfirmPayment.setOnClickListener(v -> {
                    if (!finalSufficientBalance) {
                        Toast.makeText(SecondaryWebViewActivity.this, "Insufficient balance", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    // Dismiss dialog and require biometric authentication
                    finalDialog.dismiss();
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
                final int finalResponseCode = responseCode;
                
                runOnUiThread(() -> {
                    try {
                        JSONObject responseJson = new JSONObject(responseBody);
                        
                        // Success needs both a 2xx status and "success": true in the body. A body
                        // that is not JSON is reported as "Error processing payment response".
                        if (finalResponseCode >= 200 && finalResponseCode < 300 && responseJson.optBoolean("success", false)) {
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

}
