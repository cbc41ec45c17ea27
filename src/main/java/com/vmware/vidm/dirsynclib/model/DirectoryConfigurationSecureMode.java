/*
 * Connection security modes for a directory configuration, with a factory that turns two boolean
 * flags into one mode.
 */
package com.vmware.vidm.dirsynclib.model;

public enum DirectoryConfigurationSecureMode {
    SSL,
    START_TLS,
    UNSECURE;

    public static DirectoryConfigurationSecureMode toDirectoryConfigurationSecureMode(
            boolean useSsl, boolean useStartTls) {
        // SSL wins when both flags are true, and UNSECURE results only when both are false.
        if (useSsl) {
            return SSL;
        } else if (useStartTls) {
            return START_TLS;
        }
        return UNSECURE;
    }
}
