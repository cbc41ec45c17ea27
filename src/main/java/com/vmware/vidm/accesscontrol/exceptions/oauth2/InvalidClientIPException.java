/*
 * Reports a rejected client IP as an OAuth2 invalid_request error under a low-volume client metric
 * category; the single factory is the only way to build one.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

public class InvalidClientIPException extends OAuth2Exception {

  public static final String INVALID_CLIENT_IP = "oauth2.invalid.clientIP";

  private InvalidClientIPException(String localizationMessageKey) {
    super(OAuth2ErrorType.INVALID_REQUEST, ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME, localizationMessageKey);
  }

  public static InvalidClientIPException invalidIpException() {
    return new InvalidClientIPException(INVALID_CLIENT_IP);
  }

}
