/*
 * Collects the client, identity provider, directory and token ids that belong to a tenant, and
 * converts them to and from a string-keyed map such as task details. Setters copy the given set,
 * but getters hand back the live internal set, so changes made through a getter's result alter
 * this object.
 */
package com.vmware.vidm.usergroup.model;

import static java.util.Objects.isNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TenantResources {

    private Set<String> clientIds = new HashSet<>();
    private Set<String> idpIds = new HashSet<>();
    private Set<String> directoryIds = new HashSet<>();
    private Set<String> tokenIds = new HashSet<>();

    public Set<String> getClientIds() {
        return clientIds;
    }

    public void setClientIds(Set<String> clientIds) {
        // A null argument does not replace the field but empties the current set in place, so a
        // set obtained earlier from getClientIds also becomes empty. A non-null argument is copied
        // into a fresh set. The other three setters follow the same rule.
        if (!isNull(clientIds)) {
            this.clientIds = new HashSet<>(clientIds);
        } else {
            this.clientIds.clear();
        }
    }

    public Set<String> getIdpIds() {
        return idpIds;
    }

    public void setIdpIds(Set<String> idpIds) {
        if (!isNull(idpIds)) {
            this.idpIds = new HashSet<>(idpIds);
        } else {
            this.idpIds.clear();
        }
    }

    public Set<String> getDirectoryIds() {
        return directoryIds;
    }

    public void setDirectoryIds(Set<String> directoryIds) {
        if (!isNull(directoryIds)) {
            this.directoryIds = new HashSet<>(directoryIds);
        } else {
            this.directoryIds.clear();
        }
    }

    public Set<String> getTokenIds() {
        return tokenIds;
    }

    public void setTokenIds(Set<String> tokenIds) {
        if (!isNull(tokenIds)) {
            this.tokenIds = new HashSet<>(tokenIds);
        } else {
            this.tokenIds.clear();
        }
    }

    public TenantResources withClientIds(Set<String> clientIds) {
        setClientIds(clientIds);
        return this;
    }

    public TenantResources withIdpIds(Set<String> idpIds) {
        setIdpIds(idpIds);
        return this;
    }

    public TenantResources withDirectoryIds(Set<String> directoryIds) {
        setDirectoryIds(directoryIds);
        return this;
    }

    public TenantResources withTokenIds(Set<String> tokenIds) {
        setTokenIds(tokenIds);
        return this;
    }

    /**
     * Map.of builds an unmodifiable map and rejects null values, which the fields never hold
     * because every setter keeps a set. The values are the live fields, not copies, and the keys
     * match those read by fromMap.
     */
    public Map<String, Object> toMap() {
        return Map.of("directories", directoryIds,
                "client_ids", clientIds,
                "token_ids", tokenIds,
                "idp_ids", idpIds);
    }

    /**
     * A null map is treated as empty and gives four empty sets, and a missing key also yields an
     * empty set. A value that is not a Collection fails with ClassCastException. For example,
     * client_ids mapped to the list [a, a, b] gives clientIds {a, b}.
     */
    public static TenantResources fromMap(Map<String, Object> taskDetails) {
        if (isNull(taskDetails)) {
            taskDetails = new HashMap<>();
        }
        return new TenantResources()
            .withClientIds(setOf((Collection<String>) taskDetails.get("client_ids")))
            .withTokenIds(setOf((Collection<String>) taskDetails.get("token_ids")))
            .withIdpIds(setOf((Collection<String>) taskDetails.get("idp_ids")))
            .withDirectoryIds(setOf((Collection<String>) taskDetails.get("directories")));
    }

    private static Set<String> setOf(final Collection<String> possiblyNullCollection) {
        return possiblyNullCollection == null
                ? new HashSet<>()
                : new HashSet<>(possiblyNullCollection);
    }

    @Override
    public String toString() {
        return "TenantResources{" +
                "clientIds=" + clientIds +
                ", idpIds=" + idpIds +
                ", directoryIds=" + directoryIds +
                ", tokenIds=" + tokenIds +
                '}';
    }
}
