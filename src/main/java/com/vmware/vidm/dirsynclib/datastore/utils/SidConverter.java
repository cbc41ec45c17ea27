package com.vmware.vidm.dirsynclib.datastore.utils;

/**
 * Turns a binary Windows security identifier (objectSid, securityIdentifier) into its string form,
 * e.g. "S-1-5-21-1004336348-1177238915-682003330-512".
 */
public class SidConverter {

    private SidConverter() {
        //hiding the implicit public constructor
    }

    /**
     * Byte 0 is the revision, byte 1 the number of sub-authorities, bytes 2 to 7 the identifier
     * authority (big-endian), then four bytes per sub-authority (little-endian). A null array gives
     * null; an array shorter than its sub-authority count says throws IllegalArgumentException.
     */
    public static String decodeSid(byte[] sid) {
        if (sid == null) {
            return null;
        }
        if (sid.length < 8) {
            throw new IllegalArgumentException("A binary SID needs at least 8 bytes, got " + sid.length);
        }
        int revision = sid[0] & 0xFF;
        int subAuthorityCount = sid[1] & 0xFF;
        if (sid.length < 8 + 4 * subAuthorityCount) {
            throw new IllegalArgumentException("A binary SID with " + subAuthorityCount
                    + " sub-authorities needs " + (8 + 4 * subAuthorityCount) + " bytes, got " + sid.length);
        }

        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (sid[i] & 0xFF);
        }

        StringBuilder result = new StringBuilder("S-").append(revision).append('-').append(authority);
        for (int i = 0; i < subAuthorityCount; i++) {
            int offset = 8 + 4 * i;
            long subAuthority = (sid[offset] & 0xFFL)
                    | (sid[offset + 1] & 0xFFL) << 8
                    | (sid[offset + 2] & 0xFFL) << 16
                    | (sid[offset + 3] & 0xFFL) << 24;
            result.append('-').append(subAuthority);
        }
        return result.toString();
    }
}
