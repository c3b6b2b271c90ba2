/*
 * Drives MiniAppHceService under Robolectric by passing command APDUs straight to
 * processCommandApdu and comparing the response bytes. The emulation data is static: each test
 * sets it with setEmulationData, and tearDown clears it with stopEmulation. A local broadcast
 * receiver counts NFC_EMULATION_READ broadcasts in reads, so the tests can check when the service
 * reports a finished read. Together the tests fix the selection rules: GET DATA and READ BINARY
 * answer only after a successful SELECT, and a failed SELECT or a deactivation ends the selection.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniAppHceServiceTest {
    /**
     * A SELECT-by-AID command (CLA 00, INS A4, P1 04, then a length byte of 08 and the AID). The
     * AID bytes are compared as given.
     */
    private static final byte[] SELECT = hex("00A4040008F04D494E4941505000");
    /**
     * The status word the service appends to every successful response.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};
    /**
     * The non-ASCII characters make the UTF-8 byte count larger than the char count. This shows
     * that the service encodes as UTF-8 and that READ BINARY offsets count bytes, not chars.
     */
    private static final String DATA = "héllo wörld ✓ mini app";

    private MiniAppHceService svc;
    /**
     * Broadcasts seen so far. JUnit makes a new instance for each test, so this starts at zero
     * every time.
     */
    private int reads;

    @Before
    public void setUp() {
        // create() runs onCreate, so the instance is in the state the system would hand to a
        // reader.
        svc = Robolectric.buildService(MiniAppHceService.class).create().get();
        LocalBroadcastManager.getInstance(svc).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                reads++;
            }
        }, new IntentFilter("com.fenrevel.hello.NFC_EMULATION_READ"));
    }

    @After
    public void tearDown() {
        // The emulation data lives in static state. Without this, a later test would start with
        // data already set, and its first SELECT would succeed.
        MiniAppHceService.stopEmulation();
    }

    private byte[] apdu(byte[] cmd) {
        byte[] r = svc.processCommandApdu(cmd, null);
        // LocalBroadcastManager delivers through the main looper. Idling it here makes reads
        // current before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    @Test
    public void selectAnswersOnlyTheMiniAppAidWhileEmulating() {
        // With no emulation data, even the mini-app AID is refused with 6A82.
        assertArrayEquals("no data", hex("6A82"), apdu(SELECT));
        MiniAppHceService.setEmulationData(DATA);
        assertArrayEquals(OK, apdu(SELECT));
        // A SELECT for some other AID fails, and the next line shows that the failure also drops
        // the earlier selection.
        assertArrayEquals(hex("6A82"), apdu(hex("00A4040007D276000085010100")));
        assertArrayEquals(hex("6985"), apdu(hex("00CA000000"))); // a failed select deselects
        assertArrayEquals(OK, apdu(SELECT));
        // While selected, an unhandled instruction gets 6D00. A two-byte command, too short to be
        // a SELECT, gets 6700.
        assertArrayEquals(hex("6D00"), apdu(hex("00B2000000")));
        assertArrayEquals(hex("6700"), apdu(hex("00A4")));
    }

    @Test
    public void getDataReturnsTheUtf8DataAndSignalsTheRead() {
        MiniAppHceService.setEmulationData(DATA);
        // Setting data alone does not select the application.
        assertArrayEquals(hex("6985"), apdu(hex("00CA000000"))); // not selected yet
        apdu(SELECT);
        // The response is the UTF-8 bytes with 9000 appended, and the full read sends exactly one
        // broadcast.
        assertArrayEquals(concat(DATA.getBytes(StandardCharsets.UTF_8), OK), apdu(hex("00CA000000")));
        assertEquals(1, reads);
    }

    @Test
    public void readBinaryInChunksSignalsOnlyOnTheLastOne() {
        MiniAppHceService.setEmulationData(DATA);
        byte[] want = DATA.getBytes(StandardCharsets.UTF_8);
        apdu(SELECT);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        int offset = 0;
        while (offset < want.length) {
            // READ BINARY with the offset split big-endian over P1 and P2 and Le 5. For example,
            // offset 260 gives P1 0x01 and P2 0x04. The loop advances by however many data bytes
            // come back, minus the two status bytes.
            byte[] r = apdu(new byte[] {0, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, 5});
            assertArrayEquals(OK, Arrays.copyOfRange(r, r.length - 2, r.length));
            got.write(r, 0, r.length - 2);
            offset += r.length - 2;
            // reads stays 0 for every chunk except the one that reaches the end of the data.
            assertEquals(offset == want.length ? 1 : 0, reads);
        }
        assertArrayEquals(want, got.toByteArray());
        // An offset one past the end, with Le 0, gets 6B00 and no data.
        assertArrayEquals(hex("6B00"), apdu(new byte[] {0, (byte) 0xB0, 0, (byte) (want.length + 1), 0}));
    }

    @Test
    public void oneSelectionServesOneValueUntilDeactivated() {
        MiniAppHceService.setEmulationData("first");
        apdu(SELECT);
        // New data set after the SELECT is not served until the next SELECT, so one selection
        // keeps returning the value it started with.
        MiniAppHceService.setEmulationData("second");
        assertArrayEquals(concat("first".getBytes(StandardCharsets.UTF_8), OK), apdu(hex("00CA000000")));
        apdu(SELECT);
        assertArrayEquals(concat("second".getBytes(StandardCharsets.UTF_8), OK), apdu(hex("00CA000000")));
        // Deactivation ends the selection just as a failed SELECT does. GET DATA is refused until
        // the card is selected again.
        svc.onDeactivated(0);
        assertArrayEquals(hex("6985"), apdu(hex("00CA000000")));
    }

    /**
     * Reads each pair of hex digits as one byte. For example, "FF" parses to 255 and is cast to
     * -1. An odd trailing digit is dropped because the length is halved with integer division.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Copies a and widens it to the full length, then copies b in after it. For example, the data
     * followed by 9000.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
