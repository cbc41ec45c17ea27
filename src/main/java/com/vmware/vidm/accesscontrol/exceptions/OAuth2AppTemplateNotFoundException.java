/*
 * Formattable exception for an OAuth2 app template lookup that found nothing; the constructor is
 * private, so instances come only from the two factories, one per lookup key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class OAuth2AppTemplateNotFoundException extends FormattableRuntimeException {

    public static final String KEY_BY_ID = "oauth2.apptemplate.with.uuid.not.found";
    public static final String KEY_BY_APP_PROUDCT_ID = "oauth2.apptemplate.with.app.product.id.not.found";
    public static final String PARAM_ID = "uuid";
    public static final String PARAM_NAME = "appProductId";

    private static final long serialVersionUID = -8291497118079616038L;

    private OAuth2AppTemplateNotFoundException(String key) {
        super(key);
    }

    public static OAuth2AppTemplateNotFoundException withUuid(UUID uuid) {
        // The UUID is stored as its string form, so a null uuid throws NullPointerException here
        // before any exception is returned.
        return new OAuth2AppTemplateNotFoundException(KEY_BY_ID).addParameter(PARAM_ID, uuid.toString());
    }

    public static OAuth2AppTemplateNotFoundException withAppProductId(String appProductId) {
        return new OAuth2AppTemplateNotFoundException(KEY_BY_APP_PROUDCT_ID).addParameter(PARAM_NAME, appProductId);
    }
}
