/*
 * Mutable model of a target system's client id, client secret and URI.
 */
package com.vmware.vidm.migration.datastore.model;

public interface MigrationSystemDetails {
    public String getClientId();
    public void setClientId(String clientId);
    public String getClientSecret();
    public void setClientSecret(String clientSecret);
    public String getUri();
    public void setUri(String uri);
}
