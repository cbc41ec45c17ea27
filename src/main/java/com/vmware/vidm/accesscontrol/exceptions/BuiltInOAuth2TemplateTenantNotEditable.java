package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception that is thrown when attempting to add or edit a OAuth2 template
 * corresponding to a built-in client type within a tenant.
 * Built-in client type templates cannot be added or edited within a tenant.
 *
 */
public class BuiltInOAuth2TemplateTenantNotEditable extends FormattableRuntimeException {

    public static final String KEY_NAME = "oauth2.buildin.template.not.editable";
    /**
     * A fixed serialVersionUID keeps the serialized form stable. It has the same value as in
     * BuiltInRuleSetNotEditable.
     */
    private static final long serialVersionUID = 1010889219937779174L;

    public BuiltInOAuth2TemplateTenantNotEditable() {
        super(KEY_NAME);
    }
}
