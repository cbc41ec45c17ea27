/*
 * Tests that IPAddress.parseLong turns dotted IPv4 text into an unsigned 32-bit value and rejects
 * malformed text. It also tests that IPAddressRanges, built from a JSON array found under a given
 * key, checks membership with both bounds inclusive and rejects incomplete or reversed ranges.
 */
package com.tricipher.saas.to.net;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class IPAddressRangesTest {

    /**
     * The second range holds a single address, its start equal to its end.
     */
    private static final String RANGES = "{\"ranges\":["
            + "{\"startAddress\":\"10.0.0.1\",\"endAddress\":\"10.0.0.254\"},"
            + "{\"startAddress\":\"192.168.1.7\",\"endAddress\":\"192.168.1.7\"}]}";

    @Test
    public void dottedAddressIsItsUnsigned32BitValue() throws Exception {
        // 10 times 2 to the 24th is 167772160, plus 1 for the last octet.
        assertEquals(IPAddress.parseLong("10.0.0.1"), 167772161L);
        assertEquals(IPAddress.parseLong(" 0.0.0.0 "), 0L);
        // The top address is 2^32 - 1, which is beyond int, hence the long result.
        assertEquals(IPAddress.parseLong("255.255.255.255"), 4294967295L);
    }

    @DataProvider
    public Object[][] invalidAddresses() {
        // Covers null, empty, too few and too many parts, an empty part, out-of-range octets,
        // signs, a non-ASCII digit, letters and an IPv6 literal.
        return new Object[][] {
                {null}, {""}, {"10.0.0"}, {"10.0.0.1.2"}, {"10.0..1"}, {"10.0.0.256"}, {"10.0.0.-1"},
                {"10.+1.0.1"}, {"10.-0.0.1"}, {"10.\u0661.0.1"}, {"a.b.c.d"}, {"::1"},
        };
    }

    @Test(dataProvider = "invalidAddresses")
    public void invalidAddressRaisesIPAddressException(String address) {
        expectThrows(IPAddressException.class, () -> IPAddress.parseLong(address));
    }

    @Test
    public void addressIsInRangeWithBothBoundsIncluded() throws Exception {
        IPAddressRanges ranges = new IPAddressRanges(RANGES, "ranges");

        assertTrue(ranges.isInRange(IPAddress.parseLong("10.0.0.1")));
        assertTrue(ranges.isInRange(IPAddress.parseLong("10.0.0.100")));
        assertTrue(ranges.isInRange(IPAddress.parseLong("10.0.0.254")));
        assertTrue(ranges.isInRange(IPAddress.parseLong("192.168.1.7")));
        // One step outside each bound must not match.
        assertFalse(ranges.isInRange(IPAddress.parseLong("10.0.0.0")));
        assertFalse(ranges.isInRange(IPAddress.parseLong("10.0.0.255")));
        assertFalse(ranges.isInRange(IPAddress.parseLong("192.168.1.8")));
    }

    @Test
    public void noRangesContainNothing() throws Exception {
        assertFalse(new IPAddressRanges("{\"ranges\":[]}", "ranges").isInRange(IPAddress.parseLong("10.0.0.1")));
    }

    @Test
    public void incompleteOrReversedRangeRaisesRangeException() {
        expectThrows(IPAddressRangeException.class,
                () -> new IPAddressRanges("{\"r\":[{\"startAddress\":\"10.0.0.1\"}]}", "r"));
        expectThrows(IPAddressRangeException.class, () -> new IPAddressRanges(
                "{\"r\":[{\"startAddress\":\"10.0.0.9\",\"endAddress\":\"10.0.0.1\"}]}", "r"));
    }

    @Test
    public void invalidAddressInRangeRaisesIPAddressException() {
        // An octet error inside a range surfaces as the address exception, not the range one.
        expectThrows(IPAddressException.class, () -> new IPAddressRanges(
                "{\"r\":[{\"startAddress\":\"10.0.0.1\",\"endAddress\":\"10.0.0.300\"}]}", "r"));
    }
}
