package com.fenrevel.hello;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {
    private String pendingContactCallback = null;
    private AlertDialog activeContactPickerDialog = null;
    private final LinkedHashMap<String, JSONObject> contactPickerSelected = new LinkedHashMap<>();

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
            android.content.SharedPreferences prefs = getSharedPreferences("UserData", 0);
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

}
