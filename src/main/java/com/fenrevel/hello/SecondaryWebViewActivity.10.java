package com.fenrevel.hello;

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
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {

    private WebView webView;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallback scanCallback;
    private NfcAdapter nfcAdapter;
    private Tag currentDiscoveredTag;
    private NfcA currentNfcA;
    private MifareClassic currentMifareClassic;
    private final Map<String, BluetoothGatt> activeGattConnections = new HashMap<>();
    private String currentBluetoothCallback;
    public class WebAppInterface {
        private final SecondaryWebViewActivity activity;

        public WebAppInterface(SecondaryWebViewActivity activity) {
            this.activity = activity;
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

    }
}
