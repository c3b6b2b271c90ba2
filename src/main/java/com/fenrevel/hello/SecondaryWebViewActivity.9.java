package com.fenrevel.hello;
import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {

    private SensorManager sensorManager;
    private Sensor gyroscopeSensor;
    private Sensor accelerometerSensor;
    private SensorEventListener motionListener;
    private WebView webView;
    private final float[] lastGyro = new float[3];
    private final float[] lastAccel = new float[3];
    private boolean hasGyro = false;
    private boolean hasAccel = false;
    /**
     * Starting at 0 guarantees the first sensor event passes the throttle.
     */
    private long lastMotionUpdate = 0;
    private String motionCallback;

    public class WebAppInterface {
        private final SecondaryWebViewActivity activity;
        private String miniAppId;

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
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {}

                            @Override
                            public void onProviderEnabled(String provider) {}

                            @Override
                            public void onProviderDisabled(String provider) {}
                        };

                        // Zero minimum time and distance ask for the first fix as soon as
                        // possible. The listener stays registered until some fix arrives.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);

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
                        1007);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        1007);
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

    }

}
