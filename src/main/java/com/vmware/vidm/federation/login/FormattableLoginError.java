package com.vmware.vidm.federation.login;

public interface FormattableLoginError {
    /**
     * Get the error key.
     */
    String getKey();
}
