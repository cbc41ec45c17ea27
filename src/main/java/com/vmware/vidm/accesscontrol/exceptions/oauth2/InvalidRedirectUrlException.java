/*
 * Reports a rejected redirect URL as an invalid_request error and attaches the client's redirect
 * URI as a message parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

import org.apache.commons.lang3.StringUtils;

public class InvalidRedirectUrlException extends OAuth2Exception{
  public static final String INVALID_REDIRECT_URL = "oauth2.request.invalid.redirecturl";
  private static final String PARAM_CLIENT_REDIRECT_URI = "clientRedirectUri";
  
  public InvalidRedirectUrlException(OAuth2ErrorType errorType, String localiztedMessageKey) {
    super(errorType, ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME, localiztedMessageKey);
  }

  public static InvalidRedirectUrlException invalidRedirectUrl(String clientRedirectUri) {
    // Blank input, including null or whitespace only, is replaced by an empty string, so "  " is
    // stored as "" and the parameter is never null. The cast relies on addParameter returning this
    // same object.
    return (InvalidRedirectUrlException) new InvalidRedirectUrlException(OAuth2ErrorType.INVALID_REQUEST,
        INVALID_REDIRECT_URL).addParameter(PARAM_CLIENT_REDIRECT_URI,
        StringUtils.isBlank(clientRedirectUri) ? StringUtils.EMPTY : clientRedirectUri);
  }
}
