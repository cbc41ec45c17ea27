/*
 * Turns dotted IPv4 text into its unsigned 32-bit value held in a long, and rejects anything other
 * than exactly four decimal octets from 0 to 255.
 */
package com.tricipher.saas.to.net;

/**
 * IPv4 addresses as unsigned 32-bit numbers held in a long, so that ranges compare numerically.
 */
public final class IPAddress {

    private static final int OCTETS = 4;
    private static final int MAX_OCTET = 255;

    private IPAddress() {
    }

    /**
     * The numeric value of a dotted IPv4 address: "10.0.0.1" gives 167772161.
     */
    public static long parseLong(String address) throws IPAddressException {
        if (address == null) {
            throw new IPAddressException("No IP address given");
        }
        // Limit -1 keeps empty parts, so "1.2.3." counts four parts and then fails on its empty
        // octet.
        String[] octets = address.trim().split("\\.", -1);
        if (octets.length != OCTETS) {
            throw new IPAddressException("Not an IPv4 address: " + address);
        }
        long value = 0L;
        for (String octet : octets) {
            int number;
            try {
                number = Integer.parseInt(octet);
            } catch (NumberFormatException e) {
                throw new IPAddressException("Not an IPv4 address: " + address, e);
            }
            // Integer.parseInt accepts a leading sign, so the digit check is what rejects "+1" or
            // "-1".
            if (octet.isEmpty() || number > MAX_OCTET || !octet.chars().allMatch(c -> c >= '0' && c <= '9')) {
                throw new IPAddressException("Not an IPv4 address: " + address);
            }
            value = (value << 8) | number;
        }
        return value;
    }
}
