/*
 * Replaces the static MobileFileLanHelper.addresses supplier with a fixed list for each test and
 * restores the original afterwards. The tests then check how a desktop hint is parsed and how
 * local hosts are ranked against it. A well-formed hint that names an address moves the local host
 * whose subnet, taken from that interface's own prefix length, holds the address to the front. A
 * hint that yields no usable address leaves interface order unchanged, and the first candidate is
 * always the preferred host. Duplicate interface addresses appear only once.
 */
package com.fenrevel.hello;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's interfaces are stood in for: a /16, one address twice, and a /24. */
@RunWith(RobolectricTestRunner.class)
public class MobileFileLanHelperTest {
    /**
     * Kept so restoreInterfaces can put back the real supplier, which other tests rely on.
     */
    private final Supplier<List<MobileFileLanHelper.LocalAddress>> interfaces = MobileFileLanHelper.addresses;

    @Before
    public void fakeInterfaces() {
        List<MobileFileLanHelper.LocalAddress> locals = Arrays.asList(
                new MobileFileLanHelper.LocalAddress("10.9.0.5", 16),
                new MobileFileLanHelper.LocalAddress("192.168.7.2", 24),
                new MobileFileLanHelper.LocalAddress("192.168.7.2", 24),
                new MobileFileLanHelper.LocalAddress("172.16.3.4", 24));
        // The lambda returns the same list on every call, so every helper method sees the same
        // interfaces.
        MobileFileLanHelper.addresses = () -> locals;
    }

    @After
    public void restoreInterfaces() {
        MobileFileLanHelper.addresses = interfaces;
    }

    @Test
    public void hintThatIsNotJsonMeansNoDesktopAddress() {
        // Any local address is enough for the LAN server to start.
        assertTrue(MobileFileLanHelper.shouldStartLanServer());
        List<String> inOrder = Arrays.asList("10.9.0.5", "192.168.7.2", "172.16.3.4");
        for (String hint : new String[] {"[\"192.168.7.40\"", "{\"ip\":\"192.168.7.40\"}", "not json", "", null}) {
            assertEquals(hint, inOrder, MobileFileLanHelper.getLanHostCandidates(hint));
            assertFalse(hint, MobileFileLanHelper.isSameLocalNetwork(hint));
            // With no match, the preferred host is simply the first candidate.
            assertEquals(hint, "10.9.0.5", MobileFileLanHelper.getPreferredLanHost(hint));
        }
        // Arrays::asList called with no arguments gives an empty list, which stands for a phone
        // with no interfaces.
        MobileFileLanHelper.addresses = Arrays::asList;
        assertFalse(MobileFileLanHelper.shouldStartLanServer());
        assertNull(MobileFileLanHelper.getPreferredLanHost("[\"192.168.7.40\"]"));
    }

    @Test
    public void hostsInTheDesktopsSubnetComeFirst() {
        // A plain array, an array whose non-string and invalid entries are skipped, and
        // semicolon-separated text all yield 192.168.7.40.
        for (String hint : new String[] {"[\"192.168.7.40\"]", "[\"bad\", 7, \"192.168.7.40\"]", "x; 192.168.7.40"}) {
            // The matching host moves to the front, and the others keep their interface order.
            assertEquals(hint, Arrays.asList("192.168.7.2", "10.9.0.5", "172.16.3.4"),
                    MobileFileLanHelper.getLanHostCandidates(hint));
            assertTrue(hint, MobileFileLanHelper.isSameLocalNetwork(hint));
        }
        // Each interface's own prefix decides: 10.9.200.1 is inside the /16, 172.16.4.1 outside the /24.
        assertEquals("172.16.3.4", MobileFileLanHelper.getLanHostCandidates("172.16.3.99").get(0));
        assertTrue(MobileFileLanHelper.isSameLocalNetwork("10.9.200.1"));
        // Neither address falls inside any interface's subnet, so no entry in the array matches.
        assertFalse(MobileFileLanHelper.isSameLocalNetwork("[\"172.16.4.1\", \"192.168.8.1\"]"));
    }
}
