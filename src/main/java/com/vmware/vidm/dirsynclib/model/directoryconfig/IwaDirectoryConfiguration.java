/*
 * Describes an IWA directory that implements DnsLookupConfigurable and stores no controller host
 * or port. The base DN is not stored but is rebuilt from the bind account on every read. The bind
 * account must be non-blank and pass @ValidUPNName. The change-password flag and search attribute
 * are required and reuse the Active Directory message keys. It extends
 * AbstractDirectoryConfiguration directly, so it duplicates these fields instead of inheriting
 * them.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.model.DirectorySearchAttribute;
import com.vmware.vidm.dirsynclib.model.DnsLookupConfigurable;
import com.vmware.vidm.validators.ValidUPNName;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class IwaDirectoryConfiguration extends AbstractDirectoryConfiguration implements DnsLookupConfigurable {

    /**
     * Takes the name of the objectGUID constant from LdapObject.DefaultFields, so the default
     * follows that enum constant's name.
     */
    public static final String DEFAULT_UUID_ATTRIBUTE = LdapObject.DefaultFields.objectGUID.name();

    @NotNull(message = AbstractActiveDirectoryConfiguration.MSG_AD_CHANGE_PASSWORD_REQUIRED)
    protected Boolean enableChangePassword;

    @NotNull(message = AbstractActiveDirectoryConfiguration.MSG_AD_DIR_SEARCH_ATTR_REQUIRED)
    protected DirectorySearchAttribute directorySearchAttribute;

    /**
     * The bind account also feeds getBaseDn, so these two checks decide whether a usable base DN
     * can be derived.
     */
    @NotBlank(message = "dirsynclib.iwa.config.bindAccount.required")
    @ValidUPNName
    private String bindAccount;

    @NotBlank(message = "dirsynclib.ad.config.bindAccountCredential.required")
    private String bindAccountCredential;

    /**
     * Has no constraint, so a caller may overwrite the default with null.
     */
    private String objectUuidAttribute = DEFAULT_UUID_ATTRIBUTE;

    public Boolean getEnableChangePassword() {
        return this.enableChangePassword;
    }

    public void setEnableChangePassword(Boolean enableChangePassword) {
        this.enableChangePassword = enableChangePassword;
    }

    /**
     * The four controller getters return null, since this configuration has no fields for a host
     * or port.
     */
    @Override
    public String getDomainControllerHost() {
        return null;
    }

    @Override
    public Integer getDomainControllerPort() {
        return null;
    }

    @Override
    public String getDomainControllerSecondaryHost() {
        return null;
    }

    @Override
    public Integer getDomainControllerSecondaryPort() {
        return null;
    }

    @Override
    public String getBindAccount() {
        return bindAccount;
    }

    public void setBindAccount(String bindAccount) {
        this.bindAccount = bindAccount;
    }

    @Override
    public String getBindAccountCredential() {
        return bindAccountCredential;
    }

    public void setBindAccountCredential(String bindAccountCredential) {
        this.bindAccountCredential = bindAccountCredential;
    }

    /**
     * Passes the bind account to LdapUtils.getDomainNameFromUpn and its result to
     * LdapUtils.getDnFromDomain, on every call. There is no base DN field or setter, so changing
     * the bind account changes the base DN. A null or malformed account yields whatever those
     * helpers produce for it.
     */
    @Override
    public String getBaseDn() {
        return LdapUtils.getDnFromDomain(LdapUtils.getDomainNameFromUpn(getBindAccount()));    }

    public DirectorySearchAttribute getDirectorySearchAttribute() {
        return this.directorySearchAttribute;
    }

    public void setDirectorySearchAttribute(DirectorySearchAttribute directorySearchAttribute) {
        this.directorySearchAttribute = directorySearchAttribute;
    }

    /**
     * Returns the enum constant's name, or throws NullPointerException when the search attribute
     * has not been set.
     */
    @Override
    public String getUserSearchAttribute() {
        return this.directorySearchAttribute.name();
    }

    public String getObjectUuidAttribute() {
        return objectUuidAttribute;
    }

    public void setObjectUuidAttribute(String objectUuidAttribute) {
        this.objectUuidAttribute = objectUuidAttribute;
    }

    /**
     * No withBaseDn exists here because the base DN always comes from the bind account.
     */
    public IwaDirectoryConfiguration withBindAccount(final String bindAccount) {
        this.setBindAccount(bindAccount);
        return this;
    }

    public IwaDirectoryConfiguration withBindAccountCredential(final String bindAccountCredential) {
        this.setBindAccountCredential(bindAccountCredential);
        return this;
    }

    public IwaDirectoryConfiguration withObjectUuidAttribute(final String objectUuidAttribute) {
        this.setObjectUuidAttribute(objectUuidAttribute);
        return this;
    }

    public IwaDirectoryConfiguration withDirectorySearchAttribute(
            final DirectorySearchAttribute directorySearchAttribute) {
        this.setDirectorySearchAttribute(directorySearchAttribute);
        return this;
    }

    public IwaDirectoryConfiguration withEnableChangePassword(final Boolean enableChangePassword) {
        this.setEnableChangePassword(enableChangePassword);
        return this;
    }

}
