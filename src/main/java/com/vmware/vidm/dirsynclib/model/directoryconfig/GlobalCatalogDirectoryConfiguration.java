/*
 * Describes a directory reached through a fixed primary controller host and port, with an optional
 * secondary pair. It extends AbstractDirectoryConfiguration directly and keeps its own bind
 * account, credential, search attribute, UUID attribute and base DN. It has no change-password
 * flag. Validation requires the primary host, an in-range primary port, a non-blank bind account
 * and credential, and a search attribute. The base DN and the secondary pair carry no required
 * checks. Its with* methods return this concrete type, except the inherited ones, which return the
 * base type.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig;

import com.vmware.vidm.dirsynclib.model.DirectorySearchAttribute;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class GlobalCatalogDirectoryConfiguration extends AbstractDirectoryConfiguration {
    /**
     * Kept separate from the constant in AbstractActiveDirectoryConfiguration because this class
     * does not extend it, even though the two hold the same value.
     */
    public static final String DEFAULT_UUID_ATTRIBUTE = "objectGUID";

    @NotNull(message = "dirsynclib.ad.config.host.invalid")
    private String domainControllerHost;
    /**
     * Null uses a key specific to this class, while out-of-range values such as 0 or 65536 share
     * the general port.invalid key.
     */
    @NotNull(message = "dirsynclib.gc.config.port.required")
    @Min(value = 1, message = "dirsynclib.config.port.invalid")
    @Max(value = 65535, message = "dirsynclib.config.port.invalid")
    private Integer domainControllerPort;

    private String domainControllerSecondaryHost;
    /**
     * Null is allowed, but a value that is set must lie between 1 and 65535.
     */
    @Min(value = 1, message = "dirsynclib.config.port.invalid")
    @Max(value = 65535, message = "dirsynclib.config.port.invalid")
    private Integer domainControllerSecondaryPort;

    /**
     * The bind account reports its own key, while the credential below reuses the Active Directory
     * key.
     */
    @NotBlank(message = "dirsynclib.gc.config.bindAccount.required")
    private String bindAccount;

    @NotBlank(message = "dirsynclib.ad.config.bindAccountCredential.required")
    private String bindAccountCredential;

    /**
     * The message key is written out literally but matches
     * AbstractActiveDirectoryConfiguration.MSG_AD_DIR_SEARCH_ATTR_REQUIRED.
     */
    @NotNull(message = "dirsynclib.ad.config.dirSearchAttribute.required")
    protected DirectorySearchAttribute directorySearchAttribute;

    private String objectUuidAttribute = DEFAULT_UUID_ATTRIBUTE;

    private String baseDn;

    @Override
    public String getDomainControllerHost() {
        return this.domainControllerHost;
    }

    public void setDomainControllerHost(String domainControllerHost) {
        this.domainControllerHost = domainControllerHost;
    }

    @Override
    public Integer getDomainControllerPort() {
        return this.domainControllerPort;
    }

    public void setDomainControllerPort(Integer domainControllerPort) {
        this.domainControllerPort = domainControllerPort;
    }

    @Override
    public String getDomainControllerSecondaryHost() {
        return this.domainControllerSecondaryHost;
    }

    public void setDomainControllerSecondaryHost(String domainControllerSecondaryHost) {
        this.domainControllerSecondaryHost = domainControllerSecondaryHost;
    }

    @Override
    public Integer getDomainControllerSecondaryPort() {
        return this.domainControllerSecondaryPort;
    }

    public void setDomainControllerSecondaryPort(Integer domainControllerSecondaryPort) {
        this.domainControllerSecondaryPort = domainControllerSecondaryPort;
    }

    @Override
    public String getBindAccount() {
        return this.bindAccount;
    }

    public void setBindAccount(String bindAccount) {
        this.bindAccount = bindAccount;
    }

    @Override
    public String getBindAccountCredential() {
        return this.bindAccountCredential;
    }

    @Override
    public String getBaseDn() {
        return this.baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    /**
     * Returns the enum constant's name. Throws NullPointerException if the search attribute is
     * null, because validation does not block this call.
     */
    @Override
    public String getUserSearchAttribute() {
        return this.directorySearchAttribute.name();
    }

    public void setBindAccountCredential(String bindAccountCredential) {
        this.bindAccountCredential = bindAccountCredential;
    }

    public DirectorySearchAttribute getDirectorySearchAttribute() {
        return directorySearchAttribute;
    }

    public void setDirectorySearchAttribute(DirectorySearchAttribute directorySearchAttribute) {
        this.directorySearchAttribute = directorySearchAttribute;
    }

    public String getObjectUuidAttribute() {
        return objectUuidAttribute;
    }

    public void setObjectUuidAttribute(String objectUuidAttribute) {
        this.objectUuidAttribute = objectUuidAttribute;
    }

    /**
     * Each with* method here delegates to its setter and returns this object, so a chain keeps the
     * concrete type while it uses only this class's own with* methods.
     */
    public GlobalCatalogDirectoryConfiguration withDomainControllerHost(final String domainControllerHost) {
        this.setDomainControllerHost(domainControllerHost);
        return this;
    }

    public GlobalCatalogDirectoryConfiguration withDomainControllerPort(final Integer domainControllerPort) {
        this.setDomainControllerPort(domainControllerPort);
        return this;
    }

    public GlobalCatalogDirectoryConfiguration withDomainControllerSecondaryHost(
            final String domainControllerSecondaryHost) {
        this.setDomainControllerSecondaryHost(domainControllerSecondaryHost);
        return this;
    }

    public GlobalCatalogDirectoryConfiguration withDomainControllerSecondaryPort(
            final Integer domainControllerSecondaryPort) {
        this.setDomainControllerSecondaryPort(domainControllerSecondaryPort);
        return this;
    }

    public GlobalCatalogDirectoryConfiguration withBindAccount(final String bindAccount) {
        this.setBindAccount(bindAccount);
        return this;
    }

    public GlobalCatalogDirectoryConfiguration withBindAccountCredential(final String bindAccountCredential) {
        this.setBindAccountCredential(bindAccountCredential);
        return this;
    }

    public GlobalCatalogDirectoryConfiguration withObjectUuidAttribute(final String objectUuidAttribute) {
        this.setObjectUuidAttribute(objectUuidAttribute);
        return this;
    }

    public GlobalCatalogDirectoryConfiguration withDirectorySearchAttribute(
            final DirectorySearchAttribute directorySearchAttribute) {
        this.setDirectorySearchAttribute(directorySearchAttribute);
        return this;
    }

    public GlobalCatalogDirectoryConfiguration withBaseDn(final String baseDn) {
        this.setBaseDn(baseDn);
        return this;
    }

}
