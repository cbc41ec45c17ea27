/*
 * Lists key container kinds, each holding a format string; SYSTEM's format has no leading colon,
 * unlike the others.
 */
package com.vmware.vidm.crypto;

public enum KeyContainerType {
    JWT(":JWT"), SAML(":SAML"), SAMLENC(":SAMLENC"), SYSTEM("SYSTEM"), JWTEXT(":JWTEXT"); //NOPMD

    private String format;
    private KeyContainerType(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
