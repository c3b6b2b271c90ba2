package com.fenrevel.hello;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {
    private WebView webView;
    private Tag currentDiscoveredTag;
    private IsoDep currentIsoDep;
    private JSONObject pendingScanOptions = null;

    public class WebAppInterface {
        private String miniAppId;
        private final SecondaryWebViewActivity activity;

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
                } else if (tag == 0x6F || tag == 0xA5 || tag == 0x61) {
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
                    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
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
                String callback = options.optString("callback", "");

                activity.pendingScanOptions = options; // Store options while waiting for permission result

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 49374);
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
    }
}
