/*
 * Model for the local password page: login context, sign-in URL and attempt count.
 */
package com.vmware.vidm.common.ui.model;

public class LocalPasswordFormData {

    private String loginContext;
    private String signInUrl;
    /**
     * The attempt count is a string, so it passes through without numeric parsing or range checks.
     */
    private String numAttempted;

    public LocalPasswordFormData(String loginContext, String signInUrl, String numAttempted) {
        this.loginContext = loginContext;
        this.signInUrl = signInUrl;
        this.numAttempted = numAttempted;
    }

    public String getLoginContext() {
        return loginContext;
    }

    public String getNumAttempted() {
        return numAttempted;
    }

    public String getSignInUrl() {
        return signInUrl;
    }
}
