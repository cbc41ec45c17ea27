/*
 * Provides one factory per failure around the embedded identity provider: creating it, fetching a
 * tenant's providers, associating a directory with one, and removing that association. Each
 * factory picks its own message key and stores its identifier under the same parameter name "id",
 * so message templates for all four keys read that one name.
 */
package com.vmware.vidm.usergroup.exceptions.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class EmbeddedIdpAssociationException extends FormattableRuntimeException {
  public static final String EMBEDDED_IDP_CREATION_FAILURE = "creation.of.embedded.idp.failure";
  public static final String FETCH_ALL_IDPS_FAILURE = "fetch.all.idps.failure";
  public static final String ASSOCIATION_OF_DIR_WITH_IDP_FAILURE = "association.of.dir.with.idp.failure";
  public static final String REMOVING_ASSOCIATION_OF_DIR_WITH_IDP_FAILURE = "removing.association.of.dir.with.idp.failure";

  private EmbeddedIdpAssociationException(final String key) {
    super(key);
  }

  public static EmbeddedIdpAssociationException forLdapDirConfigWithId(UUID id) {
    return (EmbeddedIdpAssociationException) new EmbeddedIdpAssociationException(EMBEDDED_IDP_CREATION_FAILURE)
        .addParameter("id", id);
  }

  /**
   * Unlike the other three factories, the "id" parameter here holds a tenant id string rather than
   * a UUID. The template for this key therefore receives a tenant identifier.
   */
  public static EmbeddedIdpAssociationException forFailureToRetrieveIdpsForTenant(String tenantId) {
    return (EmbeddedIdpAssociationException) new EmbeddedIdpAssociationException(FETCH_ALL_IDPS_FAILURE)
        .addParameter("id", tenantId);
  }

  public static EmbeddedIdpAssociationException forFailedAssociationWithIdp(UUID id) {
    return (EmbeddedIdpAssociationException) new EmbeddedIdpAssociationException(ASSOCIATION_OF_DIR_WITH_IDP_FAILURE)
        .addParameter("id", id);
  }

  public static EmbeddedIdpAssociationException forFailureToRemoveAssociationWithIdp(UUID id) {
    return (EmbeddedIdpAssociationException) new EmbeddedIdpAssociationException(REMOVING_ASSOCIATION_OF_DIR_WITH_IDP_FAILURE)
        .addParameter("id", id);
  }
}
