/*
 * Tests SidConverter.decodeSid, which turns a binary Windows security identifier into its
 * S-prefixed text form.
 */
package com.vmware.vidm.dirsynclib.datastore.utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.Test;

public class SidConverterTest {

    /**
     * Takes ints so tests can write unsigned byte values such as 0xff; the cast keeps the low
     * eight bits.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void decodesAuthorityBigEndianAndSubAuthoritiesLittleEndianUnsigned() {
        // Revision 1, a count of 3, a six-byte big-endian authority of 5, then three little-endian
        // words. Here 0x15 is 21, dc f4 dc 3b is 0x3bdcf4dc = 1004336348, and ff ff ff ff is
        // 4294967295 rather than -1.
        byte[] sid = bytes(1, 3, 0, 0, 0, 0, 0, 5,
                0x15, 0, 0, 0,
                0xdc, 0xf4, 0xdc, 0x3b,
                0xff, 0xff, 0xff, 0xff);

        assertEquals(SidConverter.decodeSid(sid), "S-1-5-21-1004336348-4294967295");
    }

    @Test
    public void nullGivesNullAndTruncatedSidsAreRefused() {
        assertNull(SidConverter.decodeSid(null));
        // Seven bytes are shorter than the eight-byte header.
        expectThrows(IllegalArgumentException.class, () -> SidConverter.decodeSid(bytes(1, 0, 0, 0, 0, 0, 5)));
        // The header claims two sub-authorities, but only one four-byte word follows.
        expectThrows(IllegalArgumentException.class,
                () -> SidConverter.decodeSid(bytes(1, 2, 0, 0, 0, 0, 0, 5, 0x20, 0, 0, 0)));
    }
}
