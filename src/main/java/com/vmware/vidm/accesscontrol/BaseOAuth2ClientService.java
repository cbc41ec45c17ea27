/*
 * Base class for OAuth2 client services, giving subclasses a maximum expiry constant of seven days
 * and a guard used during secret rotation.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.SecretRotationException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseOAuth2ClientService {

  public static final int MAX_EXPIRE_DURATION_IN_DAYS = 7;

  private static final Logger log = LoggerFactory.getLogger(BaseOAuth2ClientService.class);

  /**
   * Only a null, empty or whitespace-only secondary secret passes. Any other value logs the action
   * description and throws, so the existing secondary secret is never replaced silently.
   */
  protected void throwErrorIfSecondarySecretAlreadyExist(
      final OAuth2Client existingClient, final String actionDescription) {
    if (StringUtils.isNotBlank(existingClient.getSecondarySecret())) {
      log.error("Exception during {} due to a pre-existing secondary secret", actionDescription);
      throw SecretRotationException.forSecondarySecretNotEmpty();
    }
  }
}
