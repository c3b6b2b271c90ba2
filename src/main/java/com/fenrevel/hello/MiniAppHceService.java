package com.fenrevel.hello;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Card emulation for mini apps (emulateNfcCard in SecondaryWebViewActivity). A reader selects the
 * proprietary AID F04D494E49415050 ("MINIAPP" after the F0 prefix) and then reads the UTF-8 data
 * with GET DATA (the whole data) or READ BINARY (offset in P1-P2, length in Le). The response
 * that carries the last byte of the data sends {@link #ACTION_EMULATION_READ}.
 */
public class MiniAppHceService extends HostApduService {

    private static final String TAG = "MiniAppHceService";
    public static final String ACTION_EMULATION_READ = "com.fenrevel.hello.NFC_EMULATION_READ";

    private static final byte[] AID = {
            (byte) 0xF0, 0x4D, 0x49, 0x4E, 0x49, 0x41, 0x50, 0x50
    };
    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte INS_READ_BINARY = (byte) 0xB0;
    private static final byte INS_GET_DATA = (byte) 0xCA;

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_WRONG_LENGTH = {0x67, 0x00};
    private static final byte[] SW_CONDITIONS_NOT_SATISFIED = {0x69, (byte) 0x85};
    private static final byte[] SW_FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_WRONG_P1P2 = {0x6B, 0x00};
    private static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};

    /** Data served to readers, or null while no emulation runs. */
    private static volatile byte[] emulationData = null;

    /** Data as it was when the reader selected the AID, so one read sees one value. */
    private byte[] selectedData = null;

    public static void setEmulationData(String data) {
        emulationData = data != null ? data.getBytes(StandardCharsets.UTF_8) : null;
    }

    public static void stopEmulation() {
        emulationData = null;
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        if (commandApdu == null || commandApdu.length < 4) {
            return SW_WRONG_LENGTH;
        }
        byte ins = commandApdu[1];
        if (ins == INS_SELECT) {
            selectedData = null;
            if (commandApdu[2] != 0x04 || commandApdu.length < 5) {
                return SW_FILE_NOT_FOUND;
            }
            int lc = commandApdu[4] & 0xFF;
            if (commandApdu.length < 5 + lc) {
                return SW_WRONG_LENGTH;
            }
            byte[] data = emulationData;
            if (data == null || !Arrays.equals(AID, Arrays.copyOfRange(commandApdu, 5, 5 + lc))) {
                return SW_FILE_NOT_FOUND;
            }
            selectedData = data;
            return SW_OK;
        }
        if (ins != INS_GET_DATA && ins != INS_READ_BINARY) {
            return SW_INS_NOT_SUPPORTED;
        }
        byte[] data = selectedData;
        if (data == null) {
            return SW_CONDITIONS_NOT_SATISFIED;
        }
        int offset = 0;
        int length = data.length;
        if (ins == INS_READ_BINARY) {
            offset = ((commandApdu[2] & 0x7F) << 8) | (commandApdu[3] & 0xFF);
            if ((commandApdu[2] & 0x80) != 0 || offset > data.length) {
                return SW_WRONG_P1P2;
            }
            // Le 00 (or no Le) asks for up to 256 bytes.
            int le = commandApdu.length >= 5 && commandApdu[4] != 0 ? commandApdu[4] & 0xFF : 256;
            length = Math.min(le, data.length - offset);
        }
        byte[] response = new byte[length + 2];
        System.arraycopy(data, offset, response, 0, length);
        System.arraycopy(SW_OK, 0, response, length, 2);
        if (offset + length == data.length) {
            Log.d(TAG, "Emulation data read, len=" + data.length);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_EMULATION_READ));
        }
        return response;
    }

    @Override
    public void onDeactivated(int reason) {
        selectedData = null;
    }
}
