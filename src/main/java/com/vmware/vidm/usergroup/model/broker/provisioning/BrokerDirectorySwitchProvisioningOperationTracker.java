/*
 * Records what a broker directory switch changed for one tenant: the directory before and after,
 * identity provider properties before and after, directory configuration ids created, domains
 * moved per directory and group ids updated. The track methods append to the current collections,
 * while the setters and with methods replace a whole collection by storing the caller's reference.
 * Because of that, mixing the two matters. A track call after a with call adds into the list or
 * map that was passed in, and a with call after track calls discards what was tracked. The nested
 * IdentityProviderProperties holds one provider's settings as a snapshot.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import com.vmware.vidm.usergroup.model.business.Directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BrokerDirectorySwitchProvisioningOperationTracker {
    private String tenantId;
    private Directory originalDirectory;
    private Directory updatedDirectory;
    /**
     * Both provider lists start empty rather than null, so getters return a usable list before any
     * setter runs.
     */
    private List<IdentityProviderProperties> originalIdentityProviders = new ArrayList<>();
    private List<IdentityProviderProperties> updatedIdentityProviders = new ArrayList<>();
    /**
     * Grows through trackCreatedDirectoryConfigIds; as a plain list it keeps duplicates and
     * insertion order.
     */
    private List<UUID> createdDirectoryConfigIds = new ArrayList<>();
    /**
     * Keyed by integer directory id; each value keeps its domains in tracking order, repeats
     * included, since a list is used rather than a set.
     */
    private Map<Integer, List<String>> movedDomains = new HashMap<>();
    /**
     * Filled by trackUpdatedGroups, or replaced wholesale by setGroupIds or
     * withProvisionedGroupsUpdated.
     */
    private List<Long> groupIds = new ArrayList<>();

    /**
     * Appends one id with no duplicate check; a null UUID is stored as is.
     */
    public void trackCreatedDirectoryConfigIds(UUID directoryConfigurationIds) {
        this.createdDirectoryConfigIds.add(directoryConfigurationIds);
    }

    /**
     * computeIfAbsent creates a key's list only on first use. For example, (5,"a") then (5,"b")
     * gives {5=[a, b]}, and a later (7,"a") adds a separate key 7=[a].
     */
    public void trackMovedDomains(Integer directoryId, String domain) {
        this.movedDomains.computeIfAbsent(directoryId, (k) -> new ArrayList<>()).add(domain);
    }

    /**
     * Appends every id in order; an empty list changes nothing, and a null list throws
     * NullPointerException from addAll.
     */
    public void trackUpdatedGroups(List<Long> ids) {
        this.groupIds.addAll(ids);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Directory getOriginalDirectory() {
        return originalDirectory;
    }

    public void setOriginalDirectory(Directory originalDirectory) {
        this.originalDirectory = originalDirectory;
    }

    public Directory getUpdatedDirectory() {
        return updatedDirectory;
    }

    public void setUpdatedDirectory(Directory updatedDirectory) {
        this.updatedDirectory = updatedDirectory;
    }

    public List<IdentityProviderProperties> getOriginalIdentityProviders() {
        return originalIdentityProviders;
    }

    public void setOriginalIdentityProviders(List<IdentityProviderProperties> originalIdentityProviders) {
        this.originalIdentityProviders = originalIdentityProviders;
    }

    public List<IdentityProviderProperties> getUpdatedIdentityProviders() {
        return updatedIdentityProviders;
    }

    public void setUpdatedIdentityProviders(List<IdentityProviderProperties> updatedIdentityProviders) {
        this.updatedIdentityProviders = updatedIdentityProviders;
    }

    public List<UUID> getCreatedDirectoryConfigIds() {
        return createdDirectoryConfigIds;
    }

    /**
     * Stores the given reference, not a copy. Later track calls add into the caller's list, so a
     * list that rejects add makes trackCreatedDirectoryConfigIds throw.
     */
    public void setCreatedDirectoryConfigIds(List<UUID> createdDirectoryConfigIds) {
        this.createdDirectoryConfigIds = createdDirectoryConfigIds;
    }

    public List<Long> getGroupIds() {
        return groupIds;
    }

    /**
     * Same reference rule as the other setters: trackUpdatedGroups will add into this list, and
     * null makes that call throw.
     */
    public void setGroupIds(List<Long> groupIds) {
        this.groupIds = groupIds;
    }

    public Map<Integer, List<String>> getMovedDomains() {
        return movedDomains;
    }

    /**
     * Replaces the map by reference; trackMovedDomains then mutates the caller's map, and a null
     * map makes that call throw.
     */
    public void setMovedDomains(Map<Integer, List<String>> movedDomains) {
        this.movedDomains = movedDomains;
    }

    public BrokerDirectorySwitchProvisioningOperationTracker withTenantId(String tenantId){
        this.setTenantId(tenantId);
        return this;
    }

    public BrokerDirectorySwitchProvisioningOperationTracker withOriginalDirectory(Directory originalDirectory) {
        this.setOriginalDirectory(originalDirectory);
        return this;
    }

    public BrokerDirectorySwitchProvisioningOperationTracker withUpdatedDirectory(Directory updatedDirectory) {
        this.setUpdatedDirectory(updatedDirectory);
        return this;
    }

    public BrokerDirectorySwitchProvisioningOperationTracker withOriginalIdentityProviders(List<IdentityProviderProperties> originalIdentityProviders){
        this.setOriginalIdentityProviders(originalIdentityProviders);
        return this;
    }

    public BrokerDirectorySwitchProvisioningOperationTracker withUpdatedIdentityProviders(List<IdentityProviderProperties> updatedIdentityProviders) {
        this.setUpdatedIdentityProviders(updatedIdentityProviders);
        return this;
    }

    public BrokerDirectorySwitchProvisioningOperationTracker withCreatedDirectoryConfigIds(List<UUID> createdDirectoryConfigIds) {
        this.setCreatedDirectoryConfigIds(createdDirectoryConfigIds);
        return this;
    }

    public BrokerDirectorySwitchProvisioningOperationTracker withMovedDomains(Map<Integer, List<String>> movedDomains) {
        this.setMovedDomains(movedDomains);
        return this;
    }

    /**
     * Replaces groupIds rather than appending, unlike trackUpdatedGroups, so ids tracked before
     * this call are dropped.
     */
    public BrokerDirectorySwitchProvisioningOperationTracker withProvisionedGroupsUpdated(List<Long> ids) {
        this.setGroupIds(ids);
        return this;
    }

    /**
     * Snapshot of one identity provider: its id, the JIT flag, the directory ids it serves and
     * optional SAML and OIDC profiles. Unlike the outer lists, directoryIds starts null until it
     * is set.
     */
    public static class IdentityProviderProperties {
        private UUID identityProviderId;
        /**
         * Primitive boolean, so it reads false until set and can never be null.
         */
        private boolean jitEnabled;
        private List<UUID> directoryIds;
        private SamlProfileTO samlProfileTO;
        private OidcProfileTO oidcProfileTO;

        public UUID getIdentityProviderId() {
            return identityProviderId;
        }

        public void setIdentityProviderId(UUID identityProviderId) {
            this.identityProviderId = identityProviderId;
        }

        public boolean isJitEnabled() {
            return jitEnabled;
        }

        public List<UUID> getDirectoryIds() {
            return directoryIds;
        }

        public void setDirectoryIds(List<UUID> directoryIds) {
            this.directoryIds = directoryIds;
        }

        public void setJitEnabled(boolean jitEnabled) {
            this.jitEnabled = jitEnabled;
        }

        public SamlProfileTO getSamlProfileTO() {
            return samlProfileTO;
        }

        public void setSamlProfileTO(SamlProfileTO samlProfileTO) {
            this.samlProfileTO = samlProfileTO;
        }

        public OidcProfileTO getOidcProfileTO() {
            return oidcProfileTO;
        }

        public void setOidcProfileTO(OidcProfileTO oidcProfileTO) {
            this.oidcProfileTO = oidcProfileTO;
        }

        public IdentityProviderProperties withIdentityProviderId(UUID identityProviderId) {
            this.setIdentityProviderId(identityProviderId);
            return this;
        }

        public IdentityProviderProperties withJitEnabled(boolean jitEnabled) {
            this.setJitEnabled(jitEnabled);
            return this;
        }

        /**
         * Stores the caller's list by reference; changes the caller makes later are visible here.
         */
        public IdentityProviderProperties withDirectoryIds(List<UUID> directoryIds) {
            this.setDirectoryIds(directoryIds);
            return this;
        }

        public IdentityProviderProperties withSamlProfileTO(SamlProfileTO samlProfileTO) {
            this.setSamlProfileTO(samlProfileTO);
            return this;
        }

        public IdentityProviderProperties withOidcProfileTO(OidcProfileTO oidcProfileTO) {
            this.setOidcProfileTO(oidcProfileTO);
            return this;
        }
    }
}
