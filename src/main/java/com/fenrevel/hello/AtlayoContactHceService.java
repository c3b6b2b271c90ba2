package com.fenrevel.hello;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * While a contact is shared (AtlayoNfcPlugin), serves it as a read-only NFC Forum Type 4 Tag: NDEF
 * application D2760000850101, capability container file E103, NDEF file E104 holding one MIME
 * record application/vnd.atlayo.contact+json. Nothing is selectable while nothing is shared.
 */
public class AtlayoContactHceService extends HostApduService {

  private static final String TAG = "AtlayoContactHce";
  private static final String MIME_ATLAYO_CONTACT = "application/vnd.atlayo.contact+json";

  private static final byte[] NDEF_APP_AID = {
      (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01
  };
  private static final int CC_FILE_ID = 0xE103;
  private static final int NDEF_FILE_ID = 0xE104;
  /** Largest READ BINARY answer (MLe) and command (MLc) announced in the CC file. */
  private static final int MAX_APDU_DATA = 0xFF;

  private static final byte INS_SELECT = (byte) 0xA4;
  private static final byte INS_READ_BINARY = (byte) 0xB0;

  private static final byte[] SW_OK = { (byte) 0x90, 0x00 };
  private static final byte[] SW_WRONG_LENGTH = { 0x67, 0x00 };
  private static final byte[] SW_NO_CURRENT_EF = { 0x69, (byte) 0x86 };
  private static final byte[] SW_FILE_NOT_FOUND = { 0x6A, (byte) 0x82 };
  private static final byte[] SW_WRONG_P1P2 = { 0x6B, 0x00 };
  private static final byte[] SW_INS_NOT_SUPPORTED = { 0x6D, 0x00 };

  /** The NDEF file (2-byte NLEN, then the message), or null while nothing is shared. */
  private static volatile byte[] ndefFile = null;

  /** NDEF file as it was when the reader selected the application. */
  private byte[] appNdefFile = null;
  private byte[] currentFile = null;

  public static void setSharePayload(String payload) {
    if (payload == null || payload.isEmpty()) {
      clearSharePayload();
      return;
    }
    NdefRecord record = NdefRecord.createMime(MIME_ATLAYO_CONTACT,
        payload.getBytes(StandardCharsets.UTF_8));
    byte[] message = new NdefMessage(new NdefRecord[] { record }).toByteArray();
    if (message.length + 2 > 0xFFFE) {
      Log.w(TAG, "Payload too large for a Type 4 Tag: " + message.length);
      clearSharePayload();
      return;
    }
    byte[] file = new byte[message.length + 2];
    file[0] = (byte) (message.length >> 8);
    file[1] = (byte) message.length;
    System.arraycopy(message, 0, file, 2, message.length);
    ndefFile = file;
  }

  public static void clearSharePayload() {
    ndefFile = null;
  }

  @Override
  public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
    if (commandApdu == null || commandApdu.length < 4) {
      return SW_WRONG_LENGTH;
    }
    byte ins = commandApdu[1];
    if (ins == INS_SELECT) {
      return select(commandApdu);
    }
    if (ins == INS_READ_BINARY) {
      return readBinary(commandApdu);
    }
    return SW_INS_NOT_SUPPORTED;
  }

  private byte[] select(byte[] apdu) {
    currentFile = null;
    if (apdu.length < 5) {
      return SW_WRONG_LENGTH;
    }
    int lc = apdu[4] & 0xFF;
    if (apdu.length < 5 + lc) {
      return SW_WRONG_LENGTH;
    }
    byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
    if (apdu[2] == 0x04) {
      // SELECT by name: the NDEF application.
      byte[] file = ndefFile;
      appNdefFile = file != null && Arrays.equals(NDEF_APP_AID, data) ? file : null;
      return appNdefFile != null ? SW_OK : SW_FILE_NOT_FOUND;
    }
    if (apdu[2] != 0x00 || lc != 2 || appNdefFile == null) {
      return SW_FILE_NOT_FOUND;
    }
    // SELECT by file identifier: the CC file or the NDEF file.
    int fileId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    if (fileId == CC_FILE_ID) {
      currentFile = buildCapabilityContainer(appNdefFile.length);
    } else if (fileId == NDEF_FILE_ID) {
      currentFile = appNdefFile;
    } else {
      return SW_FILE_NOT_FOUND;
    }
    return SW_OK;
  }

  private byte[] readBinary(byte[] apdu) {
    byte[] file = currentFile;
    if (file == null) {
      return SW_NO_CURRENT_EF;
    }
    int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
    if ((apdu[2] & 0x80) != 0 || offset > file.length) {
      return SW_WRONG_P1P2;
    }
    // Le 00 (or no Le) asks for up to 256 bytes.
    int le = apdu.length >= 5 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
    int length = Math.min(le, file.length - offset);
    byte[] response = new byte[length + 2];
    System.arraycopy(file, offset, response, 0, length);
    System.arraycopy(SW_OK, 0, response, length, 2);
    return response;
  }

  /** Type 4 Tag mapping 2.0 CC: one NDEF file E104, free read access, no write access. */
  private static byte[] buildCapabilityContainer(int ndefFileSize) {
    return new byte[] {
        0x00, 0x0F,                                   // CCLEN
        0x20,                                         // mapping version 2.0
        0x00, (byte) MAX_APDU_DATA,                   // MLe
        0x00, (byte) MAX_APDU_DATA,                   // MLc
        0x04, 0x06,                                   // NDEF File Control TLV
        (byte) (NDEF_FILE_ID >> 8), (byte) NDEF_FILE_ID,
        (byte) (ndefFileSize >> 8), (byte) ndefFileSize,
        0x00,                                         // read access: granted
        (byte) 0xFF                                   // write access: none
    };
  }

  @Override
  public void onDeactivated(int reason) {
    appNdefFile = null;
    currentFile = null;
  }
}
