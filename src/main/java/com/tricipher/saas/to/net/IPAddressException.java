package com.tricipher.saas.to.net;

/**
 * Text that is not a valid IPv4 address.
 */
public class IPAddressException extends Exception {

    public IPAddressException(String message) {
        super(message);
    }

    public IPAddressException(String message, Throwable cause) {
        super(message, cause);
    }
}
