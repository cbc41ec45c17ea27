/*
 * Formattable exception for creating an OAuth2 client whose client id or display name is already
 * taken; each factory pairs its own key with one parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OAuth2ClientAlreadyExistsException extends FormattableRuntimeException {

    public static final String KEY_CLIENT_ID_ALREADY_EXISTS = "oauth2.client.with.client.id.already.exists";
    public static final String KEY_CLIENT_DISPLAY_NAME_ALREADY_EXISTS = "oauth2.client.with.display.name.already.exists";
    public static final String PARAM_CLIENT_ID = "oauth2_client_id";
    public static final String PARAM_CLIENT_DISPLAY_NAME = "oauth2_client_display_name";

    public OAuth2ClientAlreadyExistsException(String key) {
        super(key);
    }

    public static OAuth2ClientAlreadyExistsException forClientId(String clientId) {
        return new OAuth2ClientAlreadyExistsException(KEY_CLIENT_ID_ALREADY_EXISTS)
            .addParameter(PARAM_CLIENT_ID, clientId);
    }

    /**
     * Uses a separate key and parameter name from forClientId, so the two conflicts stay
     * distinguishable even when the clashing value is the same string.
     */
    public static OAuth2ClientAlreadyExistsException forClientDisplayName(String name) {
        return new OAuth2ClientAlreadyExistsException(KEY_CLIENT_DISPLAY_NAME_ALREADY_EXISTS)
            .addParameter(PARAM_CLIENT_DISPLAY_NAME, name);
    }
}
