/*
 * Declares the stored shape of an OAuth2 client secret record, keyed by client and tenant, with a
 * primary and a secondary secret and version data from Versioned. Each with* default calls the
 * matching setter and returns the same instance, so an implementation can be filled by chained
 * calls.
 */
package com.vmware.vidm.accesscontrol.model;

public interface OAuth2EncryptedClientSecret extends Versioned {

  /**
   * The id has no fluent helper, so it is set through setId.
   */
  Integer getId();
  void setId(Integer id);

  String getClientId();
  void setClientId(String clientId);

  String getTenantId();
  void setTenantId(String tenantId);

  String getSecret();
  void setSecret(String secret);

  String getSecondarysecret();
  void setSecondarysecret(String secondarysecret);


  default OAuth2EncryptedClientSecret withClientId(String clientId) {
    setClientId(clientId);
    return this;
  }

  default OAuth2EncryptedClientSecret withTenantId(String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  default OAuth2EncryptedClientSecret withSecret(String secret) {
    setSecret(secret);
    return this;
  }

  default OAuth2EncryptedClientSecret withSecondarysecret(String secondarySecret) {
    setSecondarysecret(secondarySecret);
    return this;
  }

}
