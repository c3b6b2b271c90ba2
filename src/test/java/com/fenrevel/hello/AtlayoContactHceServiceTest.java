/*
 * Drives AtlayoContactHceService with raw command APDUs, as an NFC reader would. One test checks
 * that selects succeed only while a share payload is set, and that files can be read only after
 * the app is selected. The other test plays a full reader: it reads the capability container, then
 * reads the NDEF file in chunks and parses it into one MIME record. The share payload is set
 * through static calls, so tearDown clears it after each test.
 */
package com.fenrevel.hello;

import static com.fenrevel.hello.MiniAppHceServiceTest.hex;
import static org.junit.Assert.*;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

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
public class AtlayoContactHceServiceTest {
    private static final byte[] SELECT_APP = hex("00A4040007D276000085010100");
    private static final byte[] SELECT_CC = hex("00A4000C02E103");
    private static final byte[] SELECT_NDEF = hex("00A4000C02E104");
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private AtlayoContactHceService svc;

    @Before
    public void setUp() {
        svc = Robolectric.buildService(AtlayoContactHceService.class).create().get();
    }

    @After
    public void tearDown() {
        AtlayoContactHceService.clearSharePayload();
    }

    private byte[] apdu(byte[] cmd) {
        return svc.processCommandApdu(cmd, null);
    }

    /** READ BINARY of len bytes at offset; asserts 9000 and returns the data. */
    private byte[] read(int offset, int len) {
        // The offset is split big-endian into the two parameter bytes, so offset 0x0102 sends 01
        // then 02, and len goes in the last byte.
        byte[] r = apdu(new byte[] {0, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) len});
        assertArrayEquals(OK, Arrays.copyOfRange(r, r.length - 2, r.length));
        return Arrays.copyOf(r, r.length - 2);
    }

    @Test
    public void selectsTheNdefAppOnlyWhileSharing() {
        assertArrayEquals("nothing shared", hex("6A82"), apdu(SELECT_APP));
        assertArrayEquals("file before app", hex("6A82"), apdu(SELECT_CC));
        AtlayoContactHceService.setSharePayload("{\"n\":1}");
        assertArrayEquals(hex("6A82"), apdu(hex("00A4040008F04D494E4941505000")));
        assertArrayEquals(hex("6A82"), apdu(SELECT_CC)); // wrong AID deselected the app
        assertArrayEquals(OK, apdu(SELECT_APP));
        assertArrayEquals(hex("6A82"), apdu(hex("00A4000C02E105")));
        assertArrayEquals(hex("6986"), apdu(hex("00B0000002"))); // no file selected
        assertArrayEquals(hex("6D00"), apdu(hex("00D6000001FF"))); // UPDATE BINARY
        AtlayoContactHceService.setSharePayload("");
        assertArrayEquals(hex("6A82"), apdu(SELECT_APP));
    }

    @Test
    public void readerReadsTheContactAsAType4Tag() throws Exception {
        // The accented name checks that the payload comes back as UTF-8. Padding to 600 characters
        // makes a file long enough to be read in several chunks when the read limit is smaller.
        StringBuilder sb = new StringBuilder("{\"name\":\"Zoë Nováková\",\"note\":\"");
        while (sb.length() < 600) sb.append("x");
        String payload = sb.append("\"}").toString();
        AtlayoContactHceService.setSharePayload(payload);

        assertArrayEquals(OK, apdu(SELECT_APP));
        assertArrayEquals(OK, apdu(SELECT_CC));
        byte[] cc = read(0, 15);
        assertArrayEquals(hex("000F20"), Arrays.copyOf(cc, 3));
        // Bytes 3 and 4 of the container give the most one read may return; the loop below uses
        // this to size each chunk.
        int mle = ((cc[3] & 0xFF) << 8) | (cc[4] & 0xFF);
        assertArrayEquals(hex("0406E104"), Arrays.copyOfRange(cc, 7, 11));
        // Bytes 11 and 12 give the NDEF file size, which must equal the two length bytes plus the
        // message.
        int maxSize = ((cc[11] & 0xFF) << 8) | (cc[12] & 0xFF);
        assertEquals("read access free", 0, cc[13]);

        assertArrayEquals(OK, apdu(SELECT_NDEF));
        byte[] nlen = read(0, 2);
        int len = ((nlen[0] & 0xFF) << 8) | (nlen[1] & 0xFF);
        assertEquals(maxSize, len + 2);
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // Each read starts after the bytes already collected and asks for at most mle of them. For
        // example, with len 700 and mle 250 the reads start at offsets 2, 252 and 502 and ask for
        // 250, 250 and 200 bytes.
        while (msg.size() < len) {
            byte[] chunk = read(2 + msg.size(), Math.min(mle, len - msg.size()));
            assertTrue(chunk.length > 0);
            msg.write(chunk);
        }
        NdefRecord[] records = new NdefMessage(msg.toByteArray()).getRecords();
        assertEquals(1, records.length);
        assertEquals(NdefRecord.TNF_MIME_MEDIA, records[0].getTnf());
        assertEquals("application/vnd.atlayo.contact+json",
                new String(records[0].getType(), StandardCharsets.US_ASCII));
        assertEquals(payload, new String(records[0].getPayload(), StandardCharsets.UTF_8));

        // The file is len + 2 bytes long, so offset len + 3 lies past its end and the read is
        // refused with a status of its own.
        assertArrayEquals(hex("6B00"), apdu(new byte[] {0, (byte) 0xB0, (byte) ((len + 3) >> 8), (byte) (len + 3), 1}));
        // Deactivation drops the selection, so the read fails again as though no file had been
        // selected.
        svc.onDeactivated(0);
        assertArrayEquals(hex("6986"), apdu(hex("00B0000002")));
    }
}
