package com.fenrevel.hello;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileFileLanHelperTest {

    @Test
    public void hintThatIsNotJsonMeansNoDesktopAddress() {
        List<String> base = MobileFileLanHelper.getLanHostCandidates(null);
        assertEquals(base.size(), new HashSet<>(base).size()); // no duplicates
        assertEquals(!base.isEmpty(), MobileFileLanHelper.shouldStartLanServer());
        String own = base.isEmpty() ? "10.0.0.1" : base.get(base.size() - 1);
        String[] hints = {"[" + own, "[\"" + own + "\"", "{\"ip\":\"" + own + "\"}", "not json", "", null};
        for (String hint : hints) {
            assertEquals(hint, base, MobileFileLanHelper.getLanHostCandidates(hint));
            assertFalse(hint, MobileFileLanHelper.isSameLocalNetwork(hint));
            assertEquals(hint, base.isEmpty() ? null : base.get(0), MobileFileLanHelper.getPreferredLanHost(hint));
        }
    }

    @Test
    public void hostsInTheDesktopsSubnetComeFirst() {
        List<MobileFileLanHelper.LocalAddress> locals = Arrays.asList(
                new MobileFileLanHelper.LocalAddress("10.9.0.5", 16),
                new MobileFileLanHelper.LocalAddress("192.168.7.2", 24),
                new MobileFileLanHelper.LocalAddress("192.168.7.2", 24),
                new MobileFileLanHelper.LocalAddress("172.16.3.4", 24));
        for (String hint : new String[] {"[\"192.168.7.40\"]", "[\"bad\", 7, \"192.168.7.40\"]", "x; 192.168.7.40"}) {
            assertEquals(hint, Arrays.asList("192.168.7.2", "10.9.0.5", "172.16.3.4"),
                    MobileFileLanHelper.candidates(locals, hint));
            assertTrue(hint, MobileFileLanHelper.sameLocalNetwork(locals, hint));
        }
        // Each interface's own prefix decides: 10.9.200.1 is inside the /16, 172.16.4.1 outside the /24.
        assertEquals("172.16.3.4", MobileFileLanHelper.candidates(locals, "172.16.3.99").get(0));
        assertTrue(MobileFileLanHelper.sameLocalNetwork(locals, "10.9.200.1"));
        assertFalse(MobileFileLanHelper.sameLocalNetwork(locals, "[\"172.16.4.1\", \"192.168.8.1\"]"));
    }
}
