package com.fenrevel.hello;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity 
{
	  private void fetchTopbarAndLaunchMiniApp(final String appId, final String appUrl, final String appName) {
		  // Network calls must run off the main thread. The launch is posted back to it
		  // afterwards.
		  new Thread(() -> {
			  String displayMode = "show"; // Default to show
			  boolean apiSuccess = false;
			  
			  try {
				  // Fetch app details from database (bypass cache with cache busting)
				  String encodedAppId = URLEncoder.encode(appId, StandardCharsets.UTF_8.name());
				  String apiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + encodedAppId + "&public=1&_time=" + System.currentTimeMillis();
				  URL url = new URL(apiUrl);
				  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				  conn.setRequestMethod("GET");
				  conn.setConnectTimeout(3000); // 3 seconds timeout
				  conn.setReadTimeout(3000);
				  
				  int responseCode = conn.getResponseCode();
				  if (responseCode == 200) {
					  BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					  StringBuilder response = new StringBuilder();
					  String line;
					  while ((line = reader.readLine()) != null) {
						  response.append(line);
					  }
					  reader.close();
					  
					  String jsonResponse = response.toString();
					  // This is matched as raw text, so only the compact form with no space after
					  // the colon counts as success.
					  if (jsonResponse.contains("\"success\":true")) {
						  // Extract display_mode from response
						  if (jsonResponse.contains("\"display_mode\"")) {
							  // indexOf gives -1 when the key is missing, so start becomes 15; the
							  // start > 15 test is what detects absence. 16 is the length of the
							  // "display_mode":" prefix, quotes and colon included.
							  int start = jsonResponse.indexOf("\"display_mode\":\"") + 16;
							  // The value ends at the next quote after start. An empty value makes
							  // end equal start and fails the check, leaving the "show" default.
							  int end = jsonResponse.indexOf("\"", start);
							  if (start > 15 && end > start) {
								  String rawDisplayMode = jsonResponse.substring(start, end);
								  // Normalize display mode value
								  String normalized = rawDisplayMode.trim();
								  // Convert "hide" or "no" to "hide", everything else to "show"
								  if (normalized.equalsIgnoreCase("hide") || normalized.equalsIgnoreCase("no")) {
									  displayMode = "hide";
								  } else {
									  displayMode = "show";
								  }
								  Log.d("MainActivity", "Fetched display_mode from database: " + rawDisplayMode + " -> normalized to: " + displayMode);
								  // Success is only set once display_mode parses. A 200 reply with
								  // success but no display_mode still triggers the fallback
								  // request.
								  apiSuccess = true;
							  }
						  }
					  }
				  }
				  conn.disconnect();
				  
				  // If API call failed, try without public=1 as fallback (for developer portal apps)
				  if (!apiSuccess) {
					  Log.d("MainActivity", "First API call failed, trying without public=1 for developer app");
					  // The fallback drops public=1 and gets a fresh timestamp. On failure,
					  // displayMode stays at "show".
					  String fallbackApiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + encodedAppId + "&_time=" + System.currentTimeMillis();
					  URL fallbackUrl = new URL(fallbackApiUrl);
					  HttpURLConnection fallbackConn = (HttpURLConnection) fallbackUrl.openConnection();
					  fallbackConn.setRequestMethod("GET");
					  fallbackConn.setConnectTimeout(3000);
					  fallbackConn.setReadTimeout(3000);
					  
					  int fallbackResponseCode = fallbackConn.getResponseCode();
					  if (fallbackResponseCode == 200) {
						  BufferedReader fallbackReader = new BufferedReader(new InputStreamReader(fallbackConn.getInputStream()));
						  StringBuilder fallbackResponse = new StringBuilder();
						  String fallbackLine;
						  while ((fallbackLine = fallbackReader.readLine()) != null) {
							  fallbackResponse.append(fallbackLine);
						  }
						  fallbackReader.close();
						  
						  String fallbackJsonResponse = fallbackResponse.toString();
						  if (fallbackJsonResponse.contains("\"success\":true")) {
							  // Extract display_mode from response
							  if (fallbackJsonResponse.contains("\"display_mode\"")) {
								  int start = fallbackJsonResponse.indexOf("\"display_mode\":\"") + 16;
								  int end = fallbackJsonResponse.indexOf("\"", start);
								  if (start > 15 && end > start) {
									  String rawDisplayMode = fallbackJsonResponse.substring(start, end);
									  String normalized = rawDisplayMode.trim();
									  if (normalized.equalsIgnoreCase("hide") || normalized.equalsIgnoreCase("no")) {
										  displayMode = "hide";
									  } else {
										  displayMode = "show";
									  }
									  Log.d("MainActivity", "Fetched display_mode from database (developer app): " + rawDisplayMode + " -> normalized to: " + displayMode);
								  }
							  }
						  }
					  }
					  fallbackConn.disconnect();
				  }
			  } catch (Exception e) {
				  // If API call fails (no internet, timeout, etc.), use default "show"
				  Log.d("MainActivity", "Could not fetch topbar from database, using default 'show': " + e.getMessage());
			  }
			  
			  // Final topbar value to use
			  final String finalTopbar = displayMode;
			  
			  // Warm up SSL in background before opening the mini-app
			  warmUpSslForMiniappThenRun(appUrl, () -> {
				  Log.d("MainActivity", "Opening mini-app from FCM notification: " + appId + ", topbar: " + finalTopbar);
				  // Shorter delay when the main WebView already exists
				  final int delay = (getMainWebView() != null) ? 100 : 500;
				  Log.d("MainActivity", "Launching mini-app with delay: " + delay + "ms");
				  new Handler(Looper.getMainLooper()).postDelayed(() -> {
					  launchMiniAppFromUrl(appUrl, appName, finalTopbar);
				  }, delay);
			  });
		  }).start();
	  }
	  
	  /**
	   * For mini-app URLs, does an async HTTPS HEAD to the mini-app host before running onReady
	   * on the main thread. Non-mini-app URLs run onReady right away; failures are logged and
	   * onReady still runs.
	   */
	  private void warmUpSslForMiniappThenRun(String appUrl, Runnable onReady) {
		  // This is a substring test, so any URL containing the mini-app host qualifies. Other
		  // URLs still get onReady posted to the main thread, never run inline.
		  if (appUrl == null || !appUrl.contains("miniapp.vendor.example")) {
			  new Handler(Looper.getMainLooper()).post(onReady);
			  return;
		  }
		  new Thread(() -> {
			  try {
				  URL parsed = new URL(appUrl);
				  // Non-https URLs skip the warm-up and go straight to onReady.
				  if ("https".equals(parsed.getProtocol())) {
					  String host = parsed.getHost();
					  // Only the host root is requested. The TLS handshake with the host is what
					  // matters, not the app page.
					  String baseUrl = parsed.getProtocol() + "://" + host + "/";
					  HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl).openConnection();
					  if (conn instanceof HttpsURLConnection) {
						  HttpsURLConnection https = (HttpsURLConnection) conn;
						  // The hostname verifier must be set before connect() starts the
						  // handshake.
						  MiniappSslHelper.applyMiniappHostnameVerifier(https, host);
						  https.setConnectTimeout(8000);
						  conn.setReadTimeout(4000);
						  conn.setRequestMethod("HEAD");
						  conn.connect();
						  // getResponseCode forces the HEAD request to complete. The code itself
						  // is ignored.
						  conn.getResponseCode();
						  conn.disconnect();
					  }
				  }
			  } catch (Throwable t) {
				  Log.w("MainActivity", "SSL warm-up for miniapp failed (will try WebView anyway): " + t.getMessage());
			  }
			  // onReady runs whether the warm-up succeeded or threw, because Throwable is caught
			  // above.
			  new Handler(Looper.getMainLooper()).post(onReady);
		  }).start();
	  }
	  
	  private void launchMiniAppFromUrl(String appUrl, String appName, String topbarValue) {
		  try {
			  // Get language and theme from main app
			  String language = getLanguageFromMainApp();
			  String theme = getThemeColorFromMainApp();
			  
			  // If we got default values (en/light) and there is no main WebView, read from SharedPreferences directly
			  if (language.equals("en") && getMainWebView() == null) {
				  SharedPreferences prefs = getSharedPreferences("UserData", MODE_PRIVATE);
				  String savedLanguage = prefs.getString("lang", "en");
				  if (!savedLanguage.isEmpty()) {
					  language = savedLanguage;
					  Log.d("MainActivity", "Using language from SharedPreferences: " + language);
				  }
			  }
			  
			  if (theme.equals("light") && getMainWebView() == null) {
				  SharedPreferences prefs = getSharedPreferences("UserData", MODE_PRIVATE);
				  String savedTheme = prefs.getString("theme_color", "light");
				  if (!savedTheme.isEmpty()) {
					  theme = savedTheme;
					  Log.d("MainActivity", "Using theme_color from SharedPreferences: " + theme);
				  }
			  }
			  
			  // Normalize showbar value - ensure it's either "show" or "hide"
			  String showbarValue = (topbarValue != null && !topbarValue.isEmpty()) ? topbarValue : "show";
			  if ("hide".equalsIgnoreCase(showbarValue) || "no".equalsIgnoreCase(showbarValue)) {
				  showbarValue = "hide";
			  } else {
				  showbarValue = "show";
			  }
			  
			  // Launch in SecondaryWebViewActivity
			  Intent miniAppIntent = new Intent(this, SecondaryWebViewActivity.class);
			  miniAppIntent.putExtra("url", appUrl);
			  miniAppIntent.putExtra("title", appName != null ? appName : "Mini-App");
			  miniAppIntent.putExtra("showbar", showbarValue);
			  miniAppIntent.putExtra("language", language);
			  miniAppIntent.putExtra("theme_color", theme);
			  miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			  miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			  // Distinct data keeps intents for different URLs from being treated as equal. Equal
			  // URLs give equal hashes.
			  miniAppIntent.setData(android.net.Uri.parse("miniapp://" + appUrl.hashCode())); // Unique data for each app
			  Log.d("MainActivity", "About to launch mini-app: " + appName + ", showbar: " + showbarValue + ", language: " + language + ", theme: " + theme);
			  Log.d("MainActivity", "Intent URL: " + appUrl);
			  startActivity(miniAppIntent);
			  Log.d("MainActivity", "Mini-app launched successfully from notification: " + appName);
		  } catch (Exception e) {
			  Log.e("MainActivity", "Error launching mini-app from notification", e);
			  // Show error toast to user
			  try {
				  // The toast is guarded separately so a failure here cannot escape the outer
				  // catch.
				  Toast.makeText(this, "Failed to open mini-app: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			  } catch (Exception toastError) {
				  Log.e("MainActivity", "Failed to show error toast", toastError);
			  }
		  }
	  }
	  
	  /**
	   * Handles deep links from https://app.vendor.example/* and vendorapp://* to open mini-apps
	   * @param intent The intent containing the deep link data
	   * @return true if deep link was handled, false otherwise
	   */
	  private boolean handleDeepLink(Intent intent) {
		  if (intent == null) return false;
		  
		  // Handle deep links from Intent data - check both https and custom schemes
		  Uri data = intent.getData();
		  if (data != null) {
			  String scheme = data.getScheme();
			  String host = data.getHost();
			  String path = data.getPath();
			  Log.d("MainActivity", "Deep link detected - scheme: " + scheme + ", host: " + host + ", path: " + path);
			  
			  // Handle https://app.vendor.example/* links
			  if ("https".equals(scheme) && "app.vendor.example".equals(host)) {
				  // Format: https://app.vendor.example/{token}
				  if (path != null && path.length() > 1) {
					  // getPath is already decoded, so an encoded ? or # in the path shows up here
					  // as a literal char and is cut off below. Later slashes stay, so "/a/b"
					  // gives "a/b".
					  String token = path.substring(1); // Remove leading /
					  
					  // Strip query and fragment parts
					  if (token.contains("?")) {
						  token = token.split("\\?")[0];
					  }
					  if (token.contains("#")) {
						  token = token.split("#")[0];
					  }
					  
					  // Check if token is valid (not empty)
					  if (token != null && !token.isEmpty()) {
						  Log.d("MainActivity", "Processing HTTPS encrypted token: " + token);
						  String appId = decryptAppId(token);
						  if (appId != null && !appId.isEmpty()) {
							  Log.d("MainActivity", "Successfully decrypted app_id from HTTPS: " + appId);
							  launchMiniApp(appId);
							  return true;
						  } else {
							  Log.e("MainActivity", "Failed to decrypt app_id from HTTPS token: " + token);
						  }
					  }
				  } else {
					  Log.w("MainActivity", "Empty or invalid path for https://app.vendor.example/ - path: " + path);
				  }
				  // A link on this host that is not handled still returns false, so it is never
				  // checked against the custom scheme.
				  return false;
			  }
			  
			  // Handle vendorapp:// deep links
			  if ("vendorapp".equals(scheme)) {
				  if ("app".equals(host)) {
					  // Format: vendorapp://app/{token}
					  if (path != null && path.length() > 1) {
						  String token = path.substring(1); // Remove leading /
						  
						  // Strip query and fragment parts
						  if (token.contains("?")) {
							  token = token.split("\\?")[0];
						  }
						  if (token.contains("#")) {
							  token = token.split("#")[0];
						  }
						  
						  // Check if token is valid (not empty)
						  if (token != null && !token.isEmpty()) {
							  Log.d("MainActivity", "Processing encrypted token: " + token);
							  String appId = decryptAppId(token);
							  if (appId != null && !appId.isEmpty()) {
								  Log.d("MainActivity", "Successfully decrypted app_id: " + appId);
								  launchMiniApp(appId);
								  return true;
							  } else {
								  Log.e("MainActivity", "Failed to decrypt app_id from token: " + token);
							  }
						  }
					  } else {
						  Log.w("MainActivity", "Empty or invalid path for vendorapp://app/ - path: " + path);
					  }
				  } else if ("miniapp".equals(host)) {
					  // Legacy format: vendorapp://miniapp/{app_id}
					  if (path != null && path.length() > 1) {
						  // The legacy form passes the id through without decryption.
						  String appId = path.substring(1); // Remove leading /
						  if (appId.contains("?")) {
							  appId = appId.split("\\?")[0];
						  }
						  if (appId.contains("#")) {
							  appId = appId.split("#")[0];
						  }
						  if (appId != null && !appId.isEmpty()) {
							  Log.d("MainActivity", "Legacy format detected, app_id: " + appId);
							  launchMiniApp(appId);
							  return true;
						  }
					  } else {
						  Log.w("MainActivity", "Empty or invalid path for vendorapp://miniapp/ - path: " + path);
					  }
				  } else {
					  Log.w("MainActivity", "Unknown host in deep link: " + host);
				  }
			  }
		  }
		  
		  return false;
	  }
	  
	  /**
	   * Decrypts the encrypted token to get the app_id
	   * Uses Base64URL decode followed by XOR with secret key
	   * @param encrypted The encrypted token (Base64URL encoded)
	   * @return The decrypted app_id, or null if decryption fails
	   */
	  private String decryptAppId(String encrypted) {
		  try {
			  // Base64URL to Base64
			  String base64 = encrypted.replace("-", "+").replace("_", "/");
			  
			  // Add padding if needed
			  int padding = (4 - base64.length() % 4) % 4;
			  if (padding > 0) {
				  StringBuilder paddedBase64 = new StringBuilder(base64);
				  for (int i = 0; i < padding; i++) {
					  paddedBase64.append("=");
				  }
				  base64 = paddedBase64.toString();
			  }
			  
			  // Decode Base64
			  byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
			  // The bytes become UTF-8 text before the XOR, so each UTF-16 char is XORed, not each
			  // byte. Malformed byte sequences turn into replacement characters first.
			  String dataString = new String(decoded, StandardCharsets.UTF_8);
			  
			  // Secret key for XOR
			  String secretKey = "MINIAPP_XOR_KEY_PLACEHOLDER";
			  
			  // XOR decrypt
			  StringBuilder decrypted = new StringBuilder();
			  for (int i = 0; i < dataString.length(); i++) {
				  char c = dataString.charAt(i);
				  // The key repeats cyclically: char i uses key char i % key length.
				  char k = secretKey.charAt(i % secretKey.length());
				  decrypted.append((char)(c ^ k));
			  }
			  
			  // Any decoded text is returned without checks. Callers only reject null or empty
			  // results.
			  return decrypted.toString();
		  } catch (Exception e) {
			  Log.e("MainActivity", "Error decrypting app_id: " + e.getMessage(), e);
			  return null;
		  }
	  }
	  
	  private void launchMiniApp(String appId) {
		  // Uri.encode leaves dots unencoded, so these two ids would act as relative path segments
		  // in the mini-app URL built later.
		  if (".".equals(appId) || "..".equals(appId)) {
			  Log.w("MainActivity", "Invalid app_id in deep link: " + appId);
			  return;
		  }
		  // Try to fetch app info, but if it fails, use defaults
		  fetchAppNameAndLaunch(appId);
	  }
	  
	  /**
	   * Decode Unicode escape sequences (\\uXXXX) in a string
	   */
	  public static String decodeUnicodeEscapes(String input) {
		  if (input == null) return null;
		  
		  StringBuilder result = new StringBuilder();
		  int i = 0;
		  while (i < input.length()) {
			  if (i + 5 < input.length() && input.charAt(i) == '\\' && input.charAt(i + 1) == 'u') {
				  // Found \\u sequence, decode it
				  try {
					  String hexCode = input.substring(i + 2, i + 6);
					  int codePoint = Integer.parseInt(hexCode, 16);
					  result.append((char) codePoint);
					  i += 6; // Skip past the \\uXXXX
				  } catch (NumberFormatException e) {
					  // Not a valid Unicode escape, just append the character
					  result.append(input.charAt(i));
					  i++;
				  }
			  } else {
				  result.append(input.charAt(i));
				  i++;
			  }
		  }
		  return result.toString();
	  }
	  
	  /**
	   * Fetches app name/display_mode from API and launches the app
	   * Catches all errors and always launches the app (even if API fails)
	   */
	  private void fetchAppNameAndLaunch(String appId) {
		  new Thread(() -> {
			  // If every lookup fails, the title shown is the app id itself.
			  String appName = appId; // Default to app_id
			  String displayMode = "show"; // Default to show
			  
			  try {
				  // Try to fetch app info from API (bypass cache with cache busting)
				  String encodedAppId = URLEncoder.encode(appId, StandardCharsets.UTF_8.name());
				  String apiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + encodedAppId + "&public=1&_time=" + System.currentTimeMillis();
				  URL url = new URL(apiUrl);
				  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				  conn.setRequestMethod("GET");
				  conn.setConnectTimeout(3000); // 3 seconds timeout
				  conn.setReadTimeout(3000);
				  
				  int responseCode = conn.getResponseCode();
				  // Here either app_name or display_mode counts as success, so the fallback runs
				  // only when neither parsed.
				  boolean apiSuccess = false;
				  if (responseCode == 200) {
					  BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					  StringBuilder response = new StringBuilder();
					  String line;
					  while ((line = reader.readLine()) != null) {
						  response.append(line);
					  }
					  reader.close();
					  
					  String jsonResponse = response.toString();
					  if (jsonResponse.contains("\"success\":true")) {
						  // Extract app_name from JSON response
						  if (jsonResponse.contains("\"app_name\"")) {
							  // 12 is the length of the "app_name":" prefix. A missing key gives
							  // -1 + 12 = 11, which the start > 11 test rejects.
							  int start = jsonResponse.indexOf("\"app_name\":\"") + 12;
							  int end = jsonResponse.indexOf("\"", start);
							  if (start > 11 && end > start) {
								  appName = decodeUnicodeEscapes(jsonResponse.substring(start, end));
								  Log.d("MainActivity", "Fetched app name: " + appName);
								  apiSuccess = true;
							  }
						  }
						  
						  // Extract display_mode from JSON response
						  if (jsonResponse.contains("\"display_mode\"")) {
							  int start = jsonResponse.indexOf("\"display_mode\":\"") + 16;
							  int end = jsonResponse.indexOf("\"", start);
							  if (start > 15 && end > start) {
								  // The raw value is passed on as "showbar" with no hide/no
								  // mapping.
								  displayMode = jsonResponse.substring(start, end);
								  Log.d("MainActivity", "Fetched display_mode: " + displayMode);
								  apiSuccess = true;
							  }
						  }
					  }
				  }
				  conn.disconnect();
				  
				  // If API call failed, try without public=1 as fallback (for developer portal apps)
				  if (!apiSuccess) {
					  Log.d("MainActivity", "First API call failed, trying without public=1 for developer app");
					  String fallbackApiUrl = "https://vendor.example/developer_portal/api/apps/get.php?app_id=" + encodedAppId + "&_time=" + System.currentTimeMillis();
					  URL fallbackUrl = new URL(fallbackApiUrl);
					  HttpURLConnection fallbackConn = (HttpURLConnection) fallbackUrl.openConnection();
					  fallbackConn.setRequestMethod("GET");
					  fallbackConn.setConnectTimeout(3000);
					  fallbackConn.setReadTimeout(3000);
					  
					  int fallbackResponseCode = fallbackConn.getResponseCode();
					  if (fallbackResponseCode == 200) {
						  BufferedReader fallbackReader = new BufferedReader(new InputStreamReader(fallbackConn.getInputStream()));
						  StringBuilder fallbackResponse = new StringBuilder();
						  String fallbackLine;
						  while ((fallbackLine = fallbackReader.readLine()) != null) {
							  fallbackResponse.append(fallbackLine);
						  }
						  fallbackReader.close();
						  
						  String fallbackJsonResponse = fallbackResponse.toString();
						  if (fallbackJsonResponse.contains("\"success\":true")) {
							  // Extract app_name from JSON response
							  if (fallbackJsonResponse.contains("\"app_name\"")) {
								  int start = fallbackJsonResponse.indexOf("\"app_name\":\"") + 12;
								  int end = fallbackJsonResponse.indexOf("\"", start);
								  if (start > 11 && end > start) {
									  appName = decodeUnicodeEscapes(fallbackJsonResponse.substring(start, end));
									  Log.d("MainActivity", "Fetched app name (developer app): " + appName);
								  }
							  }
							  
							  // Extract display_mode from JSON response
							  if (fallbackJsonResponse.contains("\"display_mode\"")) {
								  int start = fallbackJsonResponse.indexOf("\"display_mode\":\"") + 16;
								  int end = fallbackJsonResponse.indexOf("\"", start);
								  if (start > 15 && end > start) {
									  displayMode = fallbackJsonResponse.substring(start, end);
									  Log.d("MainActivity", "Fetched display_mode (developer app): " + displayMode);
								  }
							  }
						  }
					  }
					  fallbackConn.disconnect();
				  }
			  } catch (Exception e) {
				  // If API call fails (no internet, timeout, etc.), use defaults
				  Log.d("MainActivity", "Could not fetch app info, using defaults: " + e.getMessage());
			  }
			  
			  // Launch app on UI thread (ALWAYS happens, even if API failed)
			  final String finalAppName = appName;
			  final String finalDisplayMode = displayMode;
			  new Handler(Looper.getMainLooper()).post(() -> {
				  try {
					  // Get language and theme from main app
					  String language = getLanguageFromMainApp();
					  String theme = getThemeColorFromMainApp();
					  
					  // The millisecond query string makes each launch URL, and therefore its hash
					  // in the intent data, differ.
					  String appUrl = "https://miniapp.vendor.example/" + Uri.encode(appId) + "/index.html?" + System.currentTimeMillis();
					  Log.d("MainActivity", "Launching mini-app: " + appId + " (" + finalAppName + ") with display_mode: " + finalDisplayMode);
					  Log.d("MainActivity", "Language: " + language + ", Theme: " + theme);
					  
					  // Launch in SecondaryWebViewActivity
					  Intent miniAppIntent = new Intent(MainActivity.this, SecondaryWebViewActivity.class);
					  miniAppIntent.putExtra("url", appUrl);
					  miniAppIntent.putExtra("title", finalAppName);
					  miniAppIntent.putExtra("showbar", finalDisplayMode);
					  miniAppIntent.putExtra("language", language);
					  miniAppIntent.putExtra("theme_color", theme);
					  miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					  miniAppIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					  miniAppIntent.setData(android.net.Uri.parse("miniapp://" + appUrl.hashCode())); // Unique data for each app
					  startActivity(miniAppIntent);
					  Log.d("MainActivity", "Mini-app launched successfully");
				  } catch (Exception e) {
					  Log.e("MainActivity", "Error launching mini-app: " + appId, e);
				  }
			  });
		  }).start();
	  }

	  /** Called by native Java when mobile file access stops. */
	  public static void notifyMobileFileAccessStopped(Context context, String sessionId) {
		  // When called with this activity, the JS is injected directly on the UI thread. Any
		  // other context relaunches the activity with extras instead.
		  if (context instanceof MainActivity) {
			  final MainActivity activity = (MainActivity) context;
			  final String sid = sessionId;
			  activity.runOnUiThread(() -> activity.injectMobileFileAccessStoppedJs(sid));
		  } else {
			  Intent intent = new Intent(context, MainActivity.class);
			  // A null session id is sent as an empty string.
			  intent.putExtra("session_id", sessionId != null ? sessionId : "");
			  intent.putExtra("mobile_file_access_stopped", "true");
			  // NEW_TASK is required when starting an activity from a non-activity context.
			  // CLEAR_TOP reuses an existing MainActivity.
			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			  context.startActivity(intent);
		  }
	  }

	  private void injectMobileFileAccessStoppedJs(String sessionId) {
		  // The view may not exist yet. In that case the notification is dropped silently.
		  if (appView == null || appView.getView() == null) return;
		  WebView webView = (WebView) appView.getView();
		  if (webView == null) return;
		  // Backslashes are escaped before quotes so the added backslashes are not doubled. For
		  // example, a'b becomes a\'b inside the single-quoted JS string.
		  String escaped = sessionId != null ? sessionId.replace("\\", "\\\\").replace("'", "\\'") : "";
		  // The typeof guard makes this a no-op when the page has not defined the handler.
		  String js = "if(typeof window.handleMobileFileAccessStopFromNative==='function'){window.handleMobileFileAccessStopFromNative('" + escaped + "');}";
		  webView.evaluateJavascript(js, null);
	  }

	  /** Asks the WebView to open the pending mobile file access popup from a notification, if any. */
	  private void openMobileFileAccessFromNotificationIfReady() {
		  runOnUiThread(() -> {
			  WebView webView = getMainWebView();
			  if (webView == null) return;
			  // The pending intent JSON is parsed only when non-empty. Any JS error is caught and
			  // logged to the console.
			  String js = "try{if(window.MainActivity&&typeof window.MainActivity.getPendingMobileFileAccessIntent==='function'&&typeof handlePendingMobileFileAccessFromNotification==='function'){var j=window.MainActivity.getPendingMobileFileAccessIntent();if(j&&j.length>0)handlePendingMobileFileAccessFromNotification(JSON.parse(j));}}catch(e){console.warn('openMobileFileAccessFromNotification',e);}";
			  webView.evaluateJavascript(js, null);
			  Log.d("MainActivity", "Injected openMobileFileAccessFromNotification JS");
		  });
	  }
  }
