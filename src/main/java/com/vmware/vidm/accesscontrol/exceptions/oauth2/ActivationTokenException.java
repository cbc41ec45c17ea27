/*
 * Signals failed activation-code handling through four factories, one for each message key. Unlike
 * the other classes in this package, it extends FormattableRuntimeException instead of
 * OAuth2Exception, so it carries only a message key and has no OAuth2 error type or metric
 * category.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * OAuth2 Activation Code validation failed
 * <ul>
 *   <li>Invalid Activation Code
 *   <li>Client Already Activated
 *   <li>Activation error
 *   <li>Activation generation error
 * </ul>
 */
public class ActivationTokenException extends FormattableRuntimeException {
  public static final String CLIENT_ALREADY_ACTIVATED = "oauth2.client.already.activated";
  public static final String INVALID_ACTIVATION_CODE = "oauth2.invalid.activation.code";
  public static final String ACTIVATION_ERROR = "oauth2.activation.error";
  public static final String ACTIVATION_GENERATION_ERROR = "oauth2.activation.generation.error";

  /**
   * The constructor is private, so the four constants are the only keys a caller can produce. Each
   * factory builds a new instance on every call rather than sharing one.
   */
  private ActivationTokenException(String localizedMessageKey) {
    super(localizedMessageKey);
  }

  public static ActivationTokenException forInvalidActivationCode() {
    return new ActivationTokenException(INVALID_ACTIVATION_CODE);
  }

  public static ActivationTokenException forActivatedClient() {
    return new ActivationTokenException(CLIENT_ALREADY_ACTIVATED);
  }

  public static ActivationTokenException forActivationError() {
    return new ActivationTokenException(ACTIVATION_ERROR);
  }

  public static ActivationTokenException forActivationGenerationError() {
    return new ActivationTokenException(ACTIVATION_GENERATION_ERROR);
  }
}
