/*
 * Bridges a Cordova JavaScript layer to the Android NFC stack in two exclusive modes: tap-to-add,
 * which reads contacts with reader mode, and share, which uses foreground dispatch to write its
 * payload to tags and also hands it to AtlayoContactHceService. Tags arrive through the reader
 * callback or through NFC intents, and both paths run handleTagDiscovered on Cordova's thread
 * pool. That method tries plain Ndef first and then ISO-DEP, and parses the records, preferring
 * the contact MIME type. Results go back through kept-alive callbacks, injected JavaScript hooks
 * and a static pending payload that JavaScript can collect later. The mode flags, the callbacks
 * and two debounce timestamps are shared between the UI thread and the worker threads.
 */
package com.fenrevel.hello;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read contact via Reader Mode / dispatch / NDEF intent. Share contact via HCE + tag write (while sharing).
 */
public class AtlayoNfcPlugin extends CordovaPlugin {

  private static final String TAG = "AtlayoNfcPlugin";
  /**
   * Used as the type of the record written to tags, as the preferred record when parsing, and as
   * the data type of the NDEF intent filter.
   */
  private static final String MIME_ATLAYO_CONTACT = "application/vnd.atlayo.contact+json";

  /**
   * Null on devices without NFC, and every entry point checks for that first; the three fields
   * below are built once in pluginInitialize and used only for foreground dispatch.
   */
  private NfcAdapter nfcAdapter;
  private PendingIntent pendingIntent;
  private IntentFilter[] intentFilters;
  private String[][] techLists;

  /**
   * Each callback is held open with keepCallback so that every later tag event can report through
   * it; it is nulled when its mode stops.
   */
  private CallbackContext tapCallback;
  private CallbackContext shareCallback;
  private boolean tapToAddActive = false;
  private boolean shareContactActive = false;
  private String sharePayload = null;
  /**
   * Timestamps for debouncing tag events; handleTagDiscovered updates them from thread-pool
   * threads.
   */
  private final AtomicLong lastTagEventMs = new AtomicLong(0);
  private final AtomicLong lastTagFailMs = new AtomicLong(0);
  /**
   * Static, so it is shared across plugin instances; it holds a contact read while nobody was
   * listening until consumePendingContact takes it.
   */
  private static String pendingContactPayload;

  /**
   * Tag I/O blocks, so the work moves to the thread pool; if the plugin has no cordova yet, the
   * tag is dropped.
   */
  private final NfcAdapter.ReaderCallback readerCallback = tag -> {
    if (cordova == null) return;
    cordova.getThreadPool().execute(() -> handleTagDiscovered(tag));
  };

  @Override
  protected void pluginInitialize() {
    super.pluginInitialize();
    Activity activity = cordova.getActivity();
    nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    Log.d(TAG, "pluginInitialize nfcAdapter=" + (nfcAdapter != null));
    // With no adapter, the intent and filter fields stay null, which is harmless because
    // enableNfcMode and disableNfcMode return early in that case.
    if (nfcAdapter == null) return;

    Intent intent = new Intent(activity, activity.getClass());
    // SINGLE_TOP makes a tag found during dispatch reach the running activity through onNewIntent
    // instead of a new activity instance.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // From Android S on, a PendingIntent must state its mutability, and the NFC service has to add
    // the tag extras to this one.
    int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? PendingIntent.FLAG_MUTABLE : 0;
    pendingIntent = PendingIntent.getActivity(activity, 0, intent,
        mutable | PendingIntent.FLAG_UPDATE_CURRENT);

    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
    try {
      // If the type is rejected, the filter is only logged and kept without a data type.
      ndef.addDataType(MIME_ATLAYO_CONTACT);
    } catch (IntentFilter.MalformedMimeTypeException e) {
      Log.w(TAG, "Malformed MIME type", e);
    }
    IntentFilter tagPlain = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
    IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
    intentFilters = new IntentFilter[] { ndef, tech, tagPlain };
    // Each inner array is one alternative, so a tag matches if it supports either Ndef or
    // NdefFormatable.
    techLists = new String[][] {
        new String[] { Ndef.class.getName() },
        new String[] { NdefFormatable.class.getName() }
    };
    // A tag that started the app arrives as the launch intent, not through onNewIntent.
    onNewIntent(activity.getIntent());
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
      throws JSONException {
    // Returning false tells Cordova the action is not handled.
    switch (action) {
      case "isAvailable":
        isAvailable(callbackContext);
        return true;
      case "startTapToAddContact":
        startTapToAddContact(callbackContext);
        return true;
      case "stopTapToAddContact":
        stopTapToAddContact(callbackContext);
        return true;
      case "startShareContact":
        // A missing argument becomes "", which startShareContact rejects with EMPTY_PAYLOAD.
        startShareContact(args.optString(0, ""), callbackContext);
        return true;
      case "stopShareContact":
        stopShareContact(callbackContext);
        return true;
      case "consumePendingContact":
        consumePendingContact(callbackContext);
        return true;
      default:
        return false;
    }
  }

  private void isAvailable(CallbackContext callbackContext) {
    boolean ok = nfcAdapter != null && nfcAdapter.isEnabled();
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ok));
  }

  private void startTapToAddContact(CallbackContext callbackContext) {
    if (nfcAdapter == null) {
      callbackContext.error("NFC_NOT_SUPPORTED");
      return;
    }
    if (!nfcAdapter.isEnabled()) {
      callbackContext.error("NFC_DISABLED");
      return;
    }
    // Sharing is stopped first, which clears the HCE payload, so the two modes never run together.
    stopShareContactInternal();
    tapCallback = callbackContext;
    tapToAddActive = true;
    enableNfcMode();
    // NO_RESULT with keepCallback leaves the JavaScript callback open for the read results sent
    // later by fireTapSuccess and fireTapError.
    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
    r.setKeepCallback(true);
    callbackContext.sendPluginResult(r);
    Log.d(TAG, "startTapToAddContact");
  }

  private void stopTapToAddContact(CallbackContext callbackContext) {
    stopTapToAddContactInternal();
    callbackContext.success();
  }

  private void stopTapToAddContactInternal() {
    tapToAddActive = false;
    tapCallback = null;
    // With both flags off, enableNfcMode falls through to disableNfcMode unless share mode was
    // turned on in the meantime.
    enableNfcMode();
    Log.d(TAG, "stopTapToAddContactInternal");
  }

  private void startShareContact(String payload, CallbackContext callbackContext) {
    if (nfcAdapter == null) {
      callbackContext.error("NFC_NOT_SUPPORTED");
      return;
    }
    if (!nfcAdapter.isEnabled()) {
      callbackContext.error("NFC_DISABLED");
      return;
    }
    if (payload == null || payload.isEmpty()) {
      callbackContext.error("EMPTY_PAYLOAD");
      return;
    }
    // The tap-mode stop posts its own enableNfcMode task, but posted tasks read the flags only
    // when they run, so this one may already see share mode.
    stopTapToAddContactInternal();
    sharePayload = payload;
    shareCallback = callbackContext;
    // The flags must be set before enableNfcMode, whose UI-thread task chooses the mode from them.
    shareContactActive = true;

    // HCE serves the payload; foreground dispatch is used to write it to tags.
    AtlayoContactHceService.setSharePayload(payload);
    enableNfcMode();

    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
    r.setKeepCallback(true);
    callbackContext.sendPluginResult(r);
    Log.d(TAG, "startShareContact HCE enabled");
  }

  private void stopShareContact(CallbackContext callbackContext) {
    stopShareContactInternal();
    callbackContext.success();
  }

  private void stopShareContactInternal() {
    shareContactActive = false;
    sharePayload = null;
    shareCallback = null;
    AtlayoContactHceService.clearSharePayload();
    enableNfcMode();
    Log.d(TAG, "stopShareContactInternal");
  }

  /**
   * Chooses the NFC mode from the flags on the UI thread: tap mode takes priority over share mode,
   * and neither flag means turning everything off. Adapter failures, such as an activity that is
   * not in the foreground, are logged and not rethrown.
   */
  private void enableNfcMode() {
    Activity activity = cordova.getActivity();
    if (nfcAdapter == null || activity == null) return;
    activity.runOnUiThread(() -> {
      try {
        if (tapToAddActive) {
          int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
              | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NFC-V and barcode reader flags are only added from Android O on.
            flags |= NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE;
          }
          Bundle opts = new Bundle();
          // The reader checks every 500 ms whether the tag is still present.
          opts.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 500);
          nfcAdapter.enableReaderMode(activity, readerCallback, flags, opts);
          Log.d(TAG, "enableReaderMode ok");
        } else if (shareContactActive) {
          // Reader mode is turned off first so that tags reach the app as dispatch intents, which
          // onNewIntent handles.
          nfcAdapter.disableReaderMode(activity);
          nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
          Log.d(TAG, "enableForegroundDispatch ok");
        } else {
          disableNfcMode();
        }
      } catch (Exception e) {
        Log.e(TAG, "enableNfcMode failed", e);
      }
    });
  }

  private void disableNfcMode() {
    Activity activity = cordova.getActivity();
    if (nfcAdapter == null || activity == null) return;
    activity.runOnUiThread(() -> {
      try {
        // Both are released whatever the current flags say.
        nfcAdapter.disableReaderMode(activity);
        nfcAdapter.disableForegroundDispatch(activity);
        Log.d(TAG, "disableNfcMode ok");
      } catch (Exception e) {
        Log.e(TAG, "disableNfcMode failed", e);
      }
    });
  }

  @Override
  public void onResume(boolean multitasking) {
    // Re-applies the active mode when the activity comes back to the foreground.
    if (tapToAddActive || shareContactActive) {
      enableNfcMode();
    }
  }

  @Override
  public void onPause(boolean multitasking) {
    // Reader mode / dispatch stay active; they are released in onDestroy.
  }

  @Override
  public void onDestroy() {
    // The flags are cleared before disabling so that any enableNfcMode task still queued falls
    // through to disableNfcMode; the callbacks themselves are kept.
    tapToAddActive = false;
    shareContactActive = false;
    AtlayoContactHceService.clearSharePayload();
    disableNfcMode();
    super.onDestroy();
  }

  /**
   * Handles both dispatch intents and the launch intent passed in by pluginInitialize. A Tag extra
   * gets full handling on the thread pool; otherwise only the first NDEF message in the extras is
   * parsed and delivered directly.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    boolean tagAction = NfcAdapter.ACTION_TAG_DISCOVERED.equals(action);
    if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
        && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
        && !tagAction) {
      return;
    }

    Tag tag = getTagExtra(intent);
    if (tag != null) {
      cordova.getThreadPool().execute(() -> handleTagDiscovered(tag));
      return;
    }

    NdefMessage[] messages = getNdefMessagesExtra(intent);
    if (messages == null || messages.length == 0) return;
    String payload = parseNdefMessage(messages[0]);
    if (payload != null && !payload.isEmpty()) {
      deliverContactPayload(payload, "intent-ndef");
    }
  }

  private Tag getTagExtra(Intent intent) {
    // From Android 13 on, the typed overload is used; older versions need the untyped call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
    }
    return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
  }

  private NdefMessage[] getNdefMessagesExtra(Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage.class);
    }
    Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    if (raw == null) return null;
    // The elements are cast one by one because a Parcelable[] cannot be cast to NdefMessage[] as a
    // whole.
    NdefMessage[] out = new NdefMessage[raw.length];
    for (int i = 0; i < raw.length; i++) {
      out[i] = (NdefMessage) raw[i];
    }
    return out;
  }

  private void handleTagDiscovered(Tag tag) {
    long now = System.currentTimeMillis();
    Log.d(TAG, "handleTagDiscovered techs=" + java.util.Arrays.toString(tag.getTechList()));

    // In share mode, events closer than 800 ms to the last handled one are dropped: with a handled
    // tag at 1000 ms, one at 1500 ms is ignored and one at 1900 ms is handled.
    if (shareContactActive && sharePayload != null) {
      if (now - lastTagEventMs.get() < 800) return;
      lastTagEventMs.set(now);

      String peerPayload = extractPayloadFromTag(tag);
      boolean readPeer = peerPayload != null && !peerPayload.isEmpty()
          && looksLikeContactPayload(peerPayload);
      // A peer's contact read from the tag is delivered before our own payload overwrites it.
      if (readPeer) {
        deliverContactPayload(peerPayload, "tag_while_sharing");
      }

      // readPeer also suppresses the share error callbacks, so a tag that was read but could not
      // be written reports no error.
      if (writeContactToTag(tag, sharePayload, readPeer)) {
        fireShareSuccess();
      }
      return;
    }

    // With no mode active, a plausible contact is only stored for consumePendingContact, and
    // neither callback nor JavaScript hook is called.
    if (!tapToAddActive) {
      String p = extractPayloadFromTag(tag);
      if (p != null && !p.isEmpty() && looksLikeContactPayload(p)) {
        pendingContactPayload = p;
      }
      return;
    }

    // In tap mode the tag is read before the debounce check, and successes and failures use
    // separate windows. Two empty tags 200 ms apart report only one NO_CONTACT_DATA, because 200 <
    // 350.
    String payload = extractPayloadFromTag(tag);
    if (payload != null && !payload.isEmpty()) {
      if (now - lastTagEventMs.get() < 800) return;
      lastTagEventMs.set(now);
      Log.d(TAG, "Contact payload read, len=" + payload.length());
      deliverContactPayload(payload, "tag");
    } else {
      if (now - lastTagFailMs.get() < 350) return;
      lastTagFailMs.set(now);
      Log.w(TAG, "No contact payload on tag");
      fireTapError("NO_CONTACT_DATA");
      notifyJsStatus("no_data");
    }
  }

  /**
   * Delivers on three channels: the tap callback (or the pending slot if there is none), the
   * global JavaScript handler, and a "read" status.
   */
  private void deliverContactPayload(String payload, String source) {
    fireTapSuccess(payload);
    dispatchContactPayloadToJs(payload);
    notifyJsStatus("read");
    Log.d(TAG, "deliverContactPayload from " + source);
  }

  private boolean looksLikeContactPayload(String s) {
    if (s == null) return false;
    String t = s.trim();
    if (t.startsWith("{") && t.contains("atlayo_profile")) return true;
    if (t.startsWith("{") && (t.contains("given_name") || t.contains("family_name"))) return true;
    return t.length() > 8;
  }

  /**
   * Plain Ndef is tried first; the ISO-DEP path runs only when it yields nothing, and null means
   * neither did.
   */
  private String extractPayloadFromTag(Tag tag) {
    Ndef ndef = Ndef.get(tag);
    if (ndef != null) {
      String payload = readNdef(ndef);
      if (payload != null && !payload.isEmpty()) return payload;
    }
    String via = readNdefViaIsoDep(tag);
    if (via != null && !via.isEmpty()) return via;
    return null;
  }

  /**
   * Command buffers that readNdefViaIsoDep sends in this order.
   */
  private static final byte[] SELECT_NDEF_APP = {};
  private static final byte[] SELECT_CC_FILE = {};
  private static final byte[] SELECT_NDEF_FILE = {};

  /** True unless the response ends with status word 90 00. */
  private boolean isApduFailure(byte[] resp) {
    return resp == null || resp.length < 2
        || resp[resp.length - 2] != (byte) 0x90 || resp[resp.length - 1] != 0x00;
  }

  /** Reads an NDEF message via ISO-DEP. */
  private String readNdefViaIsoDep(Tag tag) {
    // try-with-resources closes the connection on every return, and IsoDep.get returns null for
    // tags without ISO-DEP.
    try (IsoDep isoDep = IsoDep.get(tag)) {
      if (isoDep == null) return null;
      isoDep.connect();
      isoDep.setTimeout(8000);
      byte[] selectApp = isoDep.transceive(SELECT_NDEF_APP);
      if (isApduFailure(selectApp)) {
        Log.w(TAG, "IsoDep select NDEF app failed");
        return null;
      }
      // The responses to the two file selects are not checked.
      isoDep.transceive(SELECT_CC_FILE);
      isoDep.transceive(SELECT_NDEF_FILE);
      byte[] lenResp = isoDep.transceive(new byte[] {});
      if (isApduFailure(lenResp) || lenResp.length < 4) {
        Log.w(TAG, "IsoDep read NDEF length failed");
        return null;
      }
      // The length is big-endian in the first two bytes: 0x01 0x2C gives 300, which must lie in
      // 1..8192 before the buffer is allocated.
      int ndefLen = ((lenResp[0] & 0xFF) << 8) | (lenResp[1] & 0xFF);
      if (ndefLen <= 0 || ndefLen > 8192) {
        Log.w(TAG, "IsoDep invalid NDEF length: " + ndefLen);
        return null;
      }
      byte[] ndefBytes = new byte[ndefLen];
      int offset = 0;
      int fileOffset = 2;
      // Reads in chunks of at most 255 bytes, so 300 bytes take 255 and then 45. Each response
      // must carry the chunk plus the two status bytes, and its data is copied from the start;
      // fileOffset only feeds the failure log.
      while (ndefLen > 0) {
        int chunk = Math.min(ndefLen, 0xFF);
        byte[] readResp = isoDep.transceive(new byte[] {});
        if (isApduFailure(readResp) || readResp.length < chunk + 2) {
          Log.w(TAG, "IsoDep read chunk failed at offset " + fileOffset);
          return null;
        }
        System.arraycopy(readResp, 0, ndefBytes, offset, chunk);
        offset += chunk;
        fileOffset += chunk;
        ndefLen -= chunk;
      }
      // Malformed bytes throw FormatException, which the catch below turns into null.
      NdefMessage message = new NdefMessage(ndefBytes);
      String payload = parseNdefMessage(message);
      Log.d(TAG, "IsoDep read ok, payloadLen=" + (payload != null ? payload.length() : 0));
      return payload;
    } catch (IOException | FormatException e) {
      Log.w(TAG, "readNdefViaIsoDep failed", e);
      return null;
    }
  }

  private String readNdef(Ndef ndef) {
    try {
      ndef.connect();
      NdefMessage message = ndef.getNdefMessage();
      // getNdefMessage can return null for an empty tag, so the message cached when the tag was
      // discovered is used instead.
      if (message == null) message = ndef.getCachedNdefMessage();
      String payload = parseNdefMessage(message);
      ndef.close();
      return payload;
    } catch (IOException | FormatException e) {
      Log.w(TAG, "readNdef failed", e);
      try {
        ndef.close();
      } catch (IOException ignored) {
      }
      return null;
    }
  }

  /** @return true if contact was written to tag */
  private boolean writeContactToTag(Tag tag, String payload, boolean alreadyRead) {
    NdefMessage message = buildContactNdefMessage(payload);
    Ndef ndef = Ndef.get(tag);
    if (ndef != null) {
      try {
        ndef.connect();
        if (!ndef.isWritable()) {
          ndef.close();
          if (!alreadyRead) fireShareError("TAG_NOT_WRITABLE");
          return false;
        }
        int maxSize = ndef.getMaxSize();
        // A 200-byte message on a tag whose maximum size is 137 is rejected with TAG_TOO_SMALL.
        if (message.toByteArray().length > maxSize) {
          ndef.close();
          if (!alreadyRead) fireShareError("TAG_TOO_SMALL");
          return false;
        }
        ndef.writeNdefMessage(message);
        ndef.close();
        Log.d(TAG, "Wrote contact to tag");
        return true;
      } catch (IOException | FormatException e) {
        Log.w(TAG, "writeNdef failed", e);
        try {
          ndef.close();
        } catch (IOException ignored) {
        }
        if (!alreadyRead) fireShareError("WRITE_FAILED");
        return false;
      }
    }

    NdefFormatable formatable = NdefFormatable.get(tag);
    if (formatable != null) {
      try {
        formatable.connect();
        formatable.format(message);
        formatable.close();
        Log.d(TAG, "Formatted and wrote contact to tag");
        return true;
      } catch (IOException | FormatException e) {
        Log.w(TAG, "format tag failed", e);
        try {
          formatable.close();
        } catch (IOException ignored) {
        }
        if (!alreadyRead) fireShareError("WRITE_FAILED");
        return false;
      }
    }

    if (!alreadyRead) fireShareError("TAG_NOT_SUPPORTED");
    return false;
  }

  private NdefMessage buildContactNdefMessage(String payload) {
    // A single MIME record holding the payload as UTF-8.
    NdefRecord record = NdefRecord.createMime(MIME_ATLAYO_CONTACT,
        payload.getBytes(StandardCharsets.UTF_8));
    return new NdefMessage(new NdefRecord[] { record });
  }

  /**
   * Works in two passes: any exact contact-MIME record with a non-empty payload wins even if it
   * comes later, so for [Text "hi", contact JSON] the JSON is returned. Otherwise the first record
   * that parseNdefRecord turns into non-empty text is returned.
   */
  private String parseNdefMessage(NdefMessage message) {
    if (message == null) return null;
    NdefRecord[] records = message.getRecords();
    for (NdefRecord record : records) {
      if (record == null) continue;
      if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA
          && MIME_ATLAYO_CONTACT.equals(new String(record.getType(), StandardCharsets.US_ASCII))) {
        String payload = new String(record.getPayload(), StandardCharsets.UTF_8);
        if (!payload.isEmpty()) return payload;
      }
    }
    for (NdefRecord record : message.getRecords()) {
      String parsed = parseNdefRecord(record);
      if (parsed != null && !parsed.isEmpty()) return parsed;
    }
    return null;
  }

  /**
   * Checks in order: Text records, MIME types naming json or text, URI records, and then
   * absolute-URI or external-type payloads; any other record gives null.
   */
  private String parseNdefRecord(NdefRecord record) {
    if (record == null) return null;
    short tnf = record.getTnf();
    if (tnf == NdefRecord.TNF_WELL_KNOWN
        && java.util.Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
      return parseTextRecord(record.getPayload());
    }
    if (tnf == NdefRecord.TNF_MIME_MEDIA) {
      String type = new String(record.getType(), StandardCharsets.US_ASCII);
      if (MIME_ATLAYO_CONTACT.equals(type) || type.contains("json") || type.contains("text")) {
        return new String(record.getPayload(), StandardCharsets.UTF_8);
      }
    }
    if (tnf == NdefRecord.TNF_WELL_KNOWN
        && java.util.Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
      return record.toUri().toString();
    }
    if (tnf == NdefRecord.TNF_ABSOLUTE_URI || tnf == NdefRecord.TNF_EXTERNAL_TYPE) {
      byte[] payload = record.getPayload();
      if (payload != null && payload.length > 0) {
        return new String(payload, StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  private String parseTextRecord(byte[] payload) {
    if (payload == null || payload.length < 1) return null;
    int status = payload[0];
    // The low six bits of the status byte give the language-code length: for the bytes 0x02 'e'
    // 'n' 'H' 'i', langLen is 2, textStart is 3, and the result is "Hi".
    int langLen = status & 0x3F;
    int textStart = 1 + langLen;
    // A payload that holds only the status byte and language code gives null.
    if (textStart >= payload.length) return null;
    return new String(payload, textStart, payload.length - textStart, StandardCharsets.UTF_8);
  }

  /**
   * Returns the stored contact and clears it, so each payload is handed out once; "" means nothing
   * was pending.
   */
  private void consumePendingContact(CallbackContext callbackContext) {
    if (pendingContactPayload != null && !pendingContactPayload.isEmpty()) {
      String payload = pendingContactPayload;
      pendingContactPayload = null;
      callbackContext.success(payload);
      return;
    }
    callbackContext.success("");
  }

  private void fireTapSuccess(String payload) {
    // Without a tap callback, for example in share mode or from an intent, the payload is kept for
    // consumePendingContact.
    if (tapCallback == null) {
      pendingContactPayload = payload;
      return;
    }
    PluginResult r = new PluginResult(PluginResult.Status.OK, payload);
    r.setKeepCallback(true);
    tapCallback.sendPluginResult(r);
  }

  private void fireTapError(String message) {
    if (tapCallback == null) return;
    PluginResult r = new PluginResult(PluginResult.Status.ERROR, message);
    r.setKeepCallback(true);
    tapCallback.sendPluginResult(r);
  }

  /**
   * Reports "written" through the share callback and also sends a "written" status to JavaScript.
   */
  private void fireShareSuccess() {
    if (shareCallback == null) return;
    PluginResult r = new PluginResult(PluginResult.Status.OK, "written");
    r.setKeepCallback(true);
    shareCallback.sendPluginResult(r);
    notifyJsStatus("written");
  }

  private void fireShareError(String message) {
    if (shareCallback == null) return;
    PluginResult r = new PluginResult(PluginResult.Status.ERROR, message);
    r.setKeepCallback(true);
    shareCallback.sendPluginResult(r);
  }

  /**
   * Calls the global handleNfcContactPayload only if the page defines it. JSONObject.quote turns
   * the payload into an escaped string literal, and loadUrl is posted to the UI thread that the
   * WebView requires.
   */
  private void dispatchContactPayloadToJs(String payload) {
    if (webView == null || payload == null) return;
    String js = "javascript:(function(){try{if(typeof handleNfcContactPayload==='function'){"
        + "handleNfcContactPayload(" + JSONObject.quote(payload) + ");}}catch(e){console.error('NFC dispatch',e);}})();";
    cordova.getActivity().runOnUiThread(() -> webView.loadUrl(js));
  }

  /**
   * Sends status codes such as "read", "no_data" and "written" to an optional global
   * onNfcTapStatus, and swallows errors in the page.
   */
  private void notifyJsStatus(String code) {
    if (webView == null || code == null) return;
    String js = "javascript:(function(){try{if(typeof onNfcTapStatus==='function'){"
        + "onNfcTapStatus(" + JSONObject.quote(code) + ");}}catch(e){}})();";
    cordova.getActivity().runOnUiThread(() -> webView.loadUrl(js));
  }
}
