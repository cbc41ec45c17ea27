/*
 * Formattable exception for an OAuth2 authorization code that could not be found; notFound()
 * builds it with that key and no parameters.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OAuth2AuthorizationCodeException extends FormattableRuntimeException {

    public static final String  AUTHORIZATION_CODE_NOT_FOUND = "oauth2.authorization.code.not.found";
    
    public OAuth2AuthorizationCodeException(String key) {
        super(key);
    }
    
    public static OAuth2AuthorizationCodeException notFound() {
        return new OAuth2AuthorizationCodeException(AUTHORIZATION_CODE_NOT_FOUND);
    }
}
