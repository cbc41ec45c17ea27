/*
 * Configuration for an IWA directory whose servers are found by DNS lookup. The four host and port
 * getters return null, and only a bind account and credential are stored. The bind account must be
 * non-blank and pass @ValidUPNName. The base DN is not stored; it is derived from that account
 * through LdapUtils on every getBaseDn call.
 */
package com.vmware.vidm.dirsynclib.model.validation;

import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.model.DnsLookupConfigurable;
import com.vmware.vidm.validators.ValidUPNName;

import jakarta.validation.constraints.NotBlank;

public class IwaDirectoryValidationConfiguration extends AbstractDirectoryValidatorConfiguration implements DnsLookupConfigurable
{

    public static final String MSG_IWA_BIND_ACCOUNT_REQUIRED = "dirsynclib.iwa.config.bindAccount.required";

    public static final String MSG_IWA_BIND_ACCOUNT_FORMAT_EXPECTED = "form.username.not.valid.format.iwa";

    @NotBlank( message = MSG_IWA_BIND_ACCOUNT_REQUIRED )
    @ValidUPNName(message = "form.username.not.valid.format.iwa")
    private String                    bindAccount;

    /**
     * The credential has no constraint, so null or blank passes validation.
     */
    private String                    bindAccountCredential;

    public void setBindAccountCredential( String bindAccountCredential )
    {
        this.bindAccountCredential = bindAccountCredential;
    }

    @Override
    public String getBindAccountCredential()
    {
        return bindAccountCredential;
    }

    public void setBindAccount( String bindAccount )
    {
        this.bindAccount = bindAccount;
    }

    @Override
    public String getBindAccount()
    {
        return bindAccount;
    }

    //
    // No fixed host and port; servers are found by DNS lookup
    //

    @Override
    public String getDomainControllerHost()
    {
        return null;
    }

    @Override
    public Integer getDomainControllerPort()
    {
        return null;
    }

    @Override
    public String getDomainControllerSecondaryHost()
    {
        return null;
    }

    @Override
    public Integer getDomainControllerSecondaryPort()
    {
        return null;
    }

    /**
     * Passes the account to getDomainNameFromUpn, then hands that result to getDnFromDomain. The
     * result depends only on bindAccount, so changing the account changes the base DN, and a null
     * or malformed account yields whatever those helpers return for it.
     */
    @Override
    public String getBaseDn()
    {
        return LdapUtils.getDnFromDomain(LdapUtils.getDomainNameFromUpn( getBindAccount()));
    }

    /**
     * Each builder sets the field on this instance and returns it. Because getBaseDn is derived,
     * setting the account also fixes the base DN.
     */
    public IwaDirectoryValidationConfiguration withBindAccount(final String bindAccount)
    {
        setBindAccount( bindAccount );

        return this;
    }
    public IwaDirectoryValidationConfiguration withBindAccountCredential(final String bindAccountCredential){
        setBindAccountCredential( bindAccountCredential );

        return this;
    }

}
