/*
 * Reports a fingerprint mismatch as an OAuth2 access_denied error, but under a client-side
 * low-volume metric category instead of the user-side one that AccessDeniedException uses.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

public class InvalidFingerprintException extends OAuth2Exception {

  public static final String INVALID_FINGEPRINT = "oauth2.invalid.fingerprint";

  private InvalidFingerprintException(String localizationMessageKey) {
    super(OAuth2ErrorType.ACCESS_DENIED, ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME, localizationMessageKey);
  }

  public static InvalidFingerprintException invalidFingeprint() {
    return new InvalidFingerprintException(INVALID_FINGEPRINT);
  }

}
