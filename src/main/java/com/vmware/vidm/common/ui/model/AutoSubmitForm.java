/*
 * Holds the target URL and field map for a form that is submitted automatically.
 */
package com.vmware.vidm.common.ui.model;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;

public class AutoSubmitForm {
    private String submitUrl;
    private Map<String, String> formData;

    public AutoSubmitForm(@NonNull String submitUrl, Map<String, String> formData) {
        // isBlank rejects null, empty and whitespace-only URLs alike; for example, "  " throws
        // here.
        if (StringUtils.isBlank(submitUrl)) {
            throw new IllegalArgumentException("submitUrl is empty or null");
        }
        this.submitUrl = submitUrl;
        // The map is stored by reference and may be null, since no check is made on it.
        this.formData = formData;
    }

    public Map<String, String> getFormData() {
        return formData;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }
}
