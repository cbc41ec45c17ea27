/*
 * Formattable exception for an OAuth2 template that already exists; the private constructor leaves
 * the two factories as the only way to build one.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class OAuth2TemplateAlreadyExistsException extends FormattableRuntimeException {
    public static final String KEY_OAUTH2_TEMPLATE_EXISTS= "oauth2.template.already.exists";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_ID = "id";
    private static final long serialVersionUID = 7434304860354423245L;

    private OAuth2TemplateAlreadyExistsException(String key) {
        super(key);
    }    

    public static OAuth2TemplateAlreadyExistsException withName(String name) {
        return new OAuth2TemplateAlreadyExistsException(KEY_OAUTH2_TEMPLATE_EXISTS)
                .addParameter(PARAM_NAME, name);
    }

    /**
     * Shares withName's key and differs only in attaching the id under PARAM_ID instead of a name
     * under PARAM_NAME.
     */
    public static OAuth2TemplateAlreadyExistsException withId(UUID id) {
        return new OAuth2TemplateAlreadyExistsException(KEY_OAUTH2_TEMPLATE_EXISTS)
                .addParameter(PARAM_ID, id);
    }
}
