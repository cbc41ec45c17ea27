/*
 * Model for a form built at runtime: a submit URL plus one FormMetaData entry per field, both
 * stored as passed.
 */
package com.vmware.vidm.common.ui.model;

import java.util.List;

public class DynamicFormData {

    private String submitUrl;

    private List<FormMetaData> formMetaData;

    public DynamicFormData(final String submitUrl, final List<FormMetaData> formMetaData) {
        this.submitUrl = submitUrl;
        this.formMetaData = formMetaData;
    }

    public List<FormMetaData> getFormMetaData() {
        return formMetaData;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }
}
