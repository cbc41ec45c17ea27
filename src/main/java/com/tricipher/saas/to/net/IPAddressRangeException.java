package com.tricipher.saas.to.net;

/**
 * An address range that is incomplete or whose start lies after its end.
 */
public class IPAddressRangeException extends Exception {

    public IPAddressRangeException(String message) {
        super(message);
    }
}
