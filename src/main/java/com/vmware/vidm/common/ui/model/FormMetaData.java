/*
 * Describes one field of a dynamic form: label, attribute name, value, type, element type and the
 * required and readonly flags. All values are fixed at construction and exposed only through
 * getters. The value passes through HtmlUtil.sanitize only when the type is "error"; every other
 * value is stored exactly as given.
 */
package com.vmware.vidm.common.ui.model;

import com.vmware.vidm.common.utils.HtmlUtil;

public class FormMetaData {
    /**
     * Type string that triggers sanitizing of the value. The comparison is exact and
     * case-sensitive.
     */
    private static final String ERROR_TYPE = "error";
    private String label;
    private String attributeName;
    private String value;
    private String type;
    private String elementType;
    private Boolean required;
    private Boolean readonly;

    public FormMetaData(final String label, final String attributeName, final String value, final String type, final String elementType, final Boolean required, final Boolean readonly) {
        this.label = label;
        this.attributeName = attributeName;
        // ERROR_TYPE.equals(type) also handles a null type, which simply skips sanitizing. For
        // example, type "error" stores the sanitized value, while "Error" or null stores the raw
        // one.
        this.value = ERROR_TYPE.equals(type) ? HtmlUtil.sanitize(value) : value;
        this.type = type;
        this.elementType = elementType;
        this.required = required;
        this.readonly = readonly;
    }

    public String getLabel() {
        return label;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getElementType() {
        return elementType;
    }

    public Boolean getRequired() {
        return required;
    }

    public Boolean getReadonly() {
        return readonly;
    }
}
