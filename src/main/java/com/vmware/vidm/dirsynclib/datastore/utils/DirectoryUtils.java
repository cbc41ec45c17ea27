/*
 * Converts identifiers between raw bytes, hex text and the hyphenated UUID form.
 * byteArrayToHexString produces lowercase hex, while dehyphenateUuidString and hyphenateUuidString
 * move between the 36- and 32-character forms. reverseWindowsNativeIntegerEndianness swaps the
 * byte order in the first three UUID fields of a 32-character string. The distinguishedName
 * arguments appear only in the Guava precondition messages, which throw NullPointerException or
 * IllegalArgumentException on bad input.
 */
package com.vmware.vidm.dirsynclib.datastore.utils;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DirectoryUtils {
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
    private static final String DASH = "-";
    /**
     * Guava fills the two %s placeholders with the distinguished name and the index where the
     * hyphen was expected.
     */
    private static final String LOG_MISSING_HYPHEN = "For %s, hyphen expected but not found at index %s";

    private DirectoryUtils() {
        //hiding the implicit public constructor
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xF0 before the shift keeps a negative byte from sign-extending, so
            // byte -1 (0xFF) yields "f" then "f". The input {0x0A, 0x1B} gives "0a1b", and an
            // empty array gives "".
            chars[i * 2]     = HEX_CHARS[(bytes[i] & 0xF0) >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[(bytes[i] & 0x0F)];
        }

        return new String(chars);
    }

    public static String dehyphenateUuidString(@NonNull String s, String distinguishedName) {
        checkNotNull(s, "For %s, The parameter must not be null. Current value is %s", distinguishedName, s);
        // The length is checked first so that the fixed substring indices below stay in range.
        checkArgument((s.length() == 36), "For %s, The parameter must be of length 36. Current value is %s", distinguishedName, s);

        // Hyphens are expected between the five blocks of the textual UUID
        checkArgument(DASH.equals(s.substring(8, 9)), LOG_MISSING_HYPHEN, distinguishedName, 8);
        checkArgument(DASH.equals(s.substring(13, 14)), LOG_MISSING_HYPHEN, distinguishedName, 13);
        checkArgument(DASH.equals(s.substring(18, 19)), LOG_MISSING_HYPHEN, distinguishedName, 18);
        checkArgument(DASH.equals(s.substring(23, 24)), LOG_MISSING_HYPHEN, distinguishedName, 23);
        // Only the hyphen positions are checked, not whether the other characters are hex; a valid
        // input always gives 32 characters.
        return s.replace(DASH, "");
    }

    /*
        Reverses the byte order of the first three integer blocks (4, 2 and 2 bytes)
        of the passed in 32 character hex string; the last 8 bytes are kept as they are.
     */
    public static String reverseWindowsNativeIntegerEndianness(@NonNull String s, @Nonnull String distinguishedName) {
        checkArgument((s.length() == 32), "For %s, The parameter must be of length 32. Current value is %s", distinguishedName, s);
        checkArgument(!(s.contains(DASH)), "For %s, The parameter must not contain hyphens. Current value is %s", distinguishedName, s);

        StringBuilder sb = new StringBuilder();
        sb.append(s, 6, 8);
        sb.append(s, 4, 6);
        sb.append(s, 2, 4);
        sb.append(s, 0, 2);
        sb.append(s, 10, 12);
        sb.append(s, 8, 10);
        sb.append(s, 14, 16);
        sb.append(s, 12, 14);
        // For example, "00112233445566778899aabbccddeeff" becomes "33221100" + "5544" + "7766" +
        // "8899aabbccddeeff". Applying the method twice restores the input.
        sb.append(s, 16, 32);

        return sb.toString();
    }

    public static String hyphenateUuidString(@NonNull String s, @Nonnull String distinguishedName) {
        checkNotNull(s, "For %s, The parameter must not be null. Current value is %s", distinguishedName, s);
        checkArgument((s.length() == 32), "For %s, The parameter must be of length 32. Current value is %s", distinguishedName, s);
        checkArgument(!(s.contains(DASH)), "For %s, The parameter must not contain hyphens. Current value is %s", distinguishedName, s);

        // Splits the string into 8-4-4-4-12 blocks, the inverse of dehyphenateUuidString;
        // "00112233445566778899aabbccddeeff" gives "00112233-4455-6677-8899-aabbccddeeff".
        return String.join(DASH,
                s.substring(0, 8),
                s.substring(8, 12),
                s.substring(12, 16),
                s.substring(16, 20),
                s.substring(20, 32)
        );
    }
}
