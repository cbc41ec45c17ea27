/*
 * Holds the settings shared by Active Directory configurations: bind account, credential, base DN,
 * search attribute, change-password flag and the attribute read as the object UUID. Jakarta Bean
 * Validation annotations mark blank strings and null required values as invalid, each reporting a
 * message key rather than text. Validation only reports violations, so these getters still return
 * whatever was set. The host and port getters stay abstract for subclasses. The fluent with*
 * methods call the matching setter and return this instance typed as this abstract class.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig;

import com.vmware.vidm.dirsynclib.model.DirectorySearchAttribute;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public abstract class AbstractActiveDirectoryConfiguration extends AbstractDirectoryConfiguration {

    /**
     * Message keys kept as public constants because IwaDirectoryConfiguration reuses them on its
     * own copies of these fields.
     */
    public static final String MSG_AD_CHANGE_PASSWORD_REQUIRED = "dirsynclib.ad.config.changePassword.required";
    public static final String MSG_AD_DIR_SEARCH_ATTR_REQUIRED = "dirsynclib.ad.config.dirSearchAttribute.required";
    public static final String DEFAULT_UUID_ATTRIBUTE = "objectGUID";

    @NotBlank(message = "dirsynclib.ad.config.bindAccount.required")
    protected String bindAccount;
    @NotBlank(message = "dirsynclib.ad.config.bindAccountCredential.required")
    protected String bindAccountCredential;
    @NotBlank(message = "dirsynclib.ad.config.baseDn.required")
    protected String baseDn;
    @NotNull(message = MSG_AD_DIR_SEARCH_ATTR_REQUIRED)
    protected DirectorySearchAttribute directorySearchAttribute;
    @NotNull(message = MSG_AD_CHANGE_PASSWORD_REQUIRED)
    protected Boolean enableChangePassword;

    /**
     * Starts as objectGUID and has no constraint, so a setter call can replace it with null or an
     * empty string without any validation error.
     */
    protected String objectUuidAttribute = DEFAULT_UUID_ATTRIBUTE;

    @Override
    public String getBaseDn() {
        return this.baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public DirectorySearchAttribute getDirectorySearchAttribute() {
        return this.directorySearchAttribute;
    }

    public void setDirectorySearchAttribute(DirectorySearchAttribute directorySearchAttribute) {
        this.directorySearchAttribute = directorySearchAttribute;
    }

    public Boolean getEnableChangePassword() {
        return this.enableChangePassword;
    }

    public void setEnableChangePassword(Boolean enableChangePassword) {
        this.enableChangePassword = enableChangePassword;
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

    @Override
    public String getUserSearchAttribute() {
        return this.directorySearchAttribute.name();
    }

    /**
     * The with* methods here return AbstractActiveDirectoryConfiguration, so a subclass-only with*
     * method cannot follow one of them in a chain without a cast.
     */
    public AbstractActiveDirectoryConfiguration withBaseDn(final String baseDn) {
        this.setBaseDn(baseDn);
        return this;
    }

    public String getObjectUuidAttribute() {
        return objectUuidAttribute;
    }

    public void setObjectUuidAttribute(String objectUuidAttribute) {
        this.objectUuidAttribute = objectUuidAttribute;
    }

    public AbstractActiveDirectoryConfiguration withDirectorySearchAttribute(
            final DirectorySearchAttribute directorySearchAttribute) {
        this.setDirectorySearchAttribute(directorySearchAttribute);
        return this;
    }

    public AbstractActiveDirectoryConfiguration withEnableChangePassword(final Boolean enableChangePassword) {
        this.setEnableChangePassword(enableChangePassword);
        return this;
    }

    public AbstractActiveDirectoryConfiguration withBindAccount(final String bindAccount) {
        this.setBindAccount(bindAccount);
        return this;
    }

    public AbstractActiveDirectoryConfiguration withBindAccountCredential(final String bindAccountCredential) {
        this.setBindAccountCredential(bindAccountCredential);
        return this;
    }

    public AbstractActiveDirectoryConfiguration withObjectUuidAttribute(final String objectUuidAttribute) {
        this.setObjectUuidAttribute(objectUuidAttribute);
        return this;
    }
}
