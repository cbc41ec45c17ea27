/*
 * Wraps OAuth2 client secret rotation validation failures as parameterless exceptions, with one
 * factory per message key. Each factory just passes its key to the public constructor.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SecretRotationException extends FormattableRuntimeException {

  public static final String KEY_OAUTH2_CLIENT_ROTATE_SECRET_FLAG_REQUIRED = "oauth2.client.rotate.secret.flag.required";
  public static final String KEY_OAUTH2_CLIENT_SECONDARY_SECRET_NOT_EMPTY = "oauth2.client.secondary.secret.not.empty";
  public static final String KEY_OAUTH2_CLIENT_PRIMARY_SECRET_AUTO_RETIRE_DURATION_INVALID = "oauth2.client.primary.secret.auto.retire.duration.invalid";

  /**
   * The constructor is public, so any key string can be used, not only the three declared here.
   */
  public SecretRotationException(String key) {
    super(key);
  }

  public static SecretRotationException forRotateSecretFlagRequired() {
    return new SecretRotationException(KEY_OAUTH2_CLIENT_ROTATE_SECRET_FLAG_REQUIRED);
  }

  public static SecretRotationException forSecondarySecretNotEmpty() {
    return new SecretRotationException(KEY_OAUTH2_CLIENT_SECONDARY_SECRET_NOT_EMPTY);
  }

  public static SecretRotationException forInvalidPrimarySecretAutoRetireDuration() {
    return new SecretRotationException(KEY_OAUTH2_CLIENT_PRIMARY_SECRET_AUTO_RETIRE_DURATION_INVALID);
  }
}
