/*
 * Submitted username and chosen domain, serialized to JSON on demand.
 */
package com.vmware.vidm.common.ui.model;

import io.vertx.core.json.Json;

public class UserNameDomainFormSubmitData extends FormSubmitData {

    private String username;
    private String selectedDomain;

    public UserNameDomainFormSubmitData(String submitUrl, String contextId, String username,
            String selectedDomain) {
        super(submitUrl, contextId);
        this.username = username;
        this.selectedDomain = selectedDomain;
    }

    /**
     * Json.encode works from the getters, so the output holds username, selectedDomain and the
     * inherited submitUrl and contextId.
     */
    public String toJSONString() {
        return Json.encode(this);
    }

    public String getUsername() {
        return username;
    }

    public String getSelectedDomain() {
        return selectedDomain;
    }
}
