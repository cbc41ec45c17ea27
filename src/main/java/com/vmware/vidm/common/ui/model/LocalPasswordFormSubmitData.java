/*
 * Submitted local password credentials, serialized to JSON. Unlike most submit models it does not
 * extend FormSubmitData, and its serializer is spelled toJsonString.
 */
package com.vmware.vidm.common.ui.model;

import io.vertx.core.json.Json;

public class LocalPasswordFormSubmitData {

    private String submitUrl;
    private String username;
    private String password;
    private String numAttempted;
    private String loginContext;

    /**
     * The argument order (loginContext first, then submitUrl) differs from the field order, so
     * check positions when calling.
     */
    public LocalPasswordFormSubmitData(String loginContext, String submitUrl, String username,
                                       String password, String numAttempted) {
        this.loginContext = loginContext;
        this.username = username;
        this.password = password;
        this.numAttempted = numAttempted;
        this.submitUrl = submitUrl;
    }

    /**
     * Json.encode serializes through the public getters, so the returned string contains the
     * password as given. Treat the result with the same care as the password itself.
     */
    public String toJsonString()
    {
        return Json.encode(this);
    }

    public String getLoginContext() {
        return loginContext;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getNumAttempted() {
        return numAttempted;
    }
}
