/*
 * Reports a bulk retention period update that lacks directory ids. The "identityProviderId"
 * parameter names the identity provider involved.
 */
package com.vmware.vidm.usergroup.exceptions.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class RetentionPeriodBulkUpdateException extends FormattableRuntimeException {

  public static final String MISSING_DIRECTORY_IDS = "missing.directory.ids";
  public static final String IDENTITY_PROVIDER_ID_PARAM = "identityProviderId";

  /**
   * The constructor is public, so other keys can be used. In that case no identity provider
   * parameter is attached unless the caller adds one.
   */
  public RetentionPeriodBulkUpdateException(String message) {
    super(message);
  }

  public static RetentionPeriodBulkUpdateException withMissingDirectoryIds(
      final UUID identityProviderId) {
    return (RetentionPeriodBulkUpdateException) new RetentionPeriodBulkUpdateException(MISSING_DIRECTORY_IDS)
        .addParameter(IDENTITY_PROVIDER_ID_PARAM, identityProviderId);
  }
}
