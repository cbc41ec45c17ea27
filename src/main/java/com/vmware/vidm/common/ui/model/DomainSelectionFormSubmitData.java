/*
 * Submitted domain choice plus the remember flag, serialized to JSON on demand.
 */
package com.vmware.vidm.common.ui.model;

import io.vertx.core.json.Json;

public class DomainSelectionFormSubmitData extends FormSubmitData {

    private String selectedDomain;
    /**
     * This is a boxed Boolean, so it may be null; unboxing it without a check would throw.
     */
    private Boolean remember;

    public DomainSelectionFormSubmitData(String submitUrl, String contextId,
                                         String selectedDomain, Boolean remember) {
        super(submitUrl, contextId);
        this.selectedDomain = selectedDomain;
        this.remember = remember;
    }

    /**
     * Json.encode serializes through the public getters, so the output also includes submitUrl and
     * contextId from the parent class.
     */
    public String toJSONString() {
        return Json.encode(this);
    }

    public String getSelectedDomain() {
        return selectedDomain;
    }

    public Boolean getRemember() {
        return remember;
    }
}
