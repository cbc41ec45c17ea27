/*
 * Adds the Active Directory values shared by its subclasses: base DN, bind account and bind
 * credential. Bean Validation requires each to be non-blank, and these fields back the matching
 * abstract getters of the directory base class. Host and port are left to subclasses, which either
 * store fixed values or return null for them.
 */
package com.vmware.vidm.dirsynclib.model.validation;

import jakarta.validation.constraints.NotBlank;

@SuppressWarnings("ALL")
public abstract class AbstractActiveDirectoryValidatorConfiguration extends AbstractDirectoryValidatorConfiguration
{
    public static final String MSG_AD_BASE_DN_REQUIRED = "dirsynclib.ad.config.baseDn.required";
    public static final String MSG_AD_BIND_DN_REQUIRED = "dirsynclib.ad.config.bindAccount.required";
    public static final String MSG_AD_BIND_DN_CREDENTIAL_REQUIRED = "dirsynclib.ad.config.bindAccountCredential.required";

    @NotBlank( message = MSG_AD_BASE_DN_REQUIRED )
    protected String baseDn;

    @NotBlank( message = MSG_AD_BIND_DN_REQUIRED )
    protected String bindAccount;

    /**
     * Here the credential must be non-blank, unlike the global catalog and IWA configurations,
     * which leave their credential unconstrained.
     */
    @NotBlank( message = MSG_AD_BIND_DN_CREDENTIAL_REQUIRED )
    protected String bindAccountCredential;

    public void setBindAccount( String bindAccount )
    {
        this.bindAccount = bindAccount;
    }

    @Override
    public String getBindAccount()
    {
        return bindAccount;
    }

    public void setBindAccountCredential( String bindAccountCredential )
    {
        this.bindAccountCredential = bindAccountCredential;
    }

    @Override
    public String getBindAccountCredential()
    {
        return bindAccountCredential;
    }

    public void setBaseDn( String baseDn )
    {
        this.baseDn = baseDn;
    }

    @Override
    public String getBaseDn()
    {
        return baseDn;
    }

    /**
     * These builders return the abstract type. A subclass-specific with-method therefore has to
     * come before them in a chain, or the result needs a cast.
     */
    public AbstractActiveDirectoryValidatorConfiguration withBaseDn(final String baseDn){
        setBaseDn( baseDn );

        return this;
    }
    public AbstractActiveDirectoryValidatorConfiguration withBindAccount(final String bindAccount){
        setBindAccount( bindAccount );

        return this;
    }
    public AbstractActiveDirectoryValidatorConfiguration withBindAccountCredential(final String bindAccountCredential){
        setBindAccountCredential( bindAccountCredential );

        return this;
    }

}
