/*
 * OpenLDAP configuration that stores every value itself: primary host and port, optional secondary
 * host and port, base DN, bind account and credential. Bean Validation requires a non-null host, a
 * non-null port between 1 and 65535, a secondary port in that range when set, and a non-blank base
 * DN, bind account and credential. The builders withDirectoryHost and withDirectoryPort write the
 * domainController fields. As a result, the getters and the default Jackson property names keep
 * the domainController prefix rather than directory.
 */
package com.vmware.vidm.dirsynclib.model.validation;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

@SuppressWarnings("ALL")
public class OpenLdapDirectoryValidatorConfiguration extends AbstractDirectoryValidatorConfiguration
{
    public static final String MSG_OPEN_LDAP_HOST_REQUIRED = "dirsynclib.openldap.config.host.required";
    public static final String MSG_OPEN_LDAP_PORT_REQUIRED = "dirsynclib.openldap.config.port.required";
    public static final String MSG_OPEN_LDAP_BASE_DN_REQUIRED = "dirsynclib.openldap.config.baseDn.required";
    public static final String MSG_OPEN_LDAP_BIND_DN_REQUIRED = "dirsynclib.openldap.config.bindAccount.required";
    public static final String MSG_OPEN_LDAP_BIND_DN_CREDENTIALS_REQUIRED = "dirsynclib.openldap.config.bindAccountCredential.required";

    /**
     * host name &amp; port
     */
    @NotNull( message = ActiveDirectoryValidatorConfigurationWithFixedHostPort.MSG_DOMAIN_CONTROLLER_HOST_INVALID )
    private String domainControllerHost;

    @NotNull( message = MSG_OPEN_LDAP_PORT_REQUIRED )
    @Min( value = 1, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    @Max( value = 65535, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    private Integer domainControllerPort;

    /**
     * The secondary host is unconstrained and may be set without a secondary port, or the port
     * without the host.
     */
    private String domainControllerSecondaryHost;

    /**
     * A null secondary port passes; a set value must lie between 1 and 65535.
     */
    @Min( value = 1, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    @Max( value = 65535, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    private Integer domainControllerSecondaryPort;

    /**
     * The base DN is a required stored value here. This differs from the global catalog kind,
     * which returns null, and from IWA, which derives it from the bind account.
     */
    @NotBlank( message = MSG_OPEN_LDAP_BASE_DN_REQUIRED )
    private String baseDn;

    /**
     * null, "" and "  " each fail with MSG_OPEN_LDAP_BIND_DN_REQUIRED.
     */
    @NotBlank( message = MSG_OPEN_LDAP_BIND_DN_REQUIRED )
    private String bindAccount;

    /**
     * The credential must be non-blank here, as in the Active Directory variants; null, "" and "
     * " all fail.
     */
    @NotBlank( message = MSG_OPEN_LDAP_BIND_DN_CREDENTIALS_REQUIRED )
    private String bindAccountCredential;

    public void setDomainControllerHost( String domainControllerHost )
    {
        this.domainControllerHost = domainControllerHost;
    }

    public void setDomainControllerPort( Integer domainControllerPort )
    {
        this.domainControllerPort = domainControllerPort;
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

    /**
     * Assigns domainControllerHost and returns this, so the value is read back through
     * getDomainControllerHost.
     */
    public OpenLdapDirectoryValidatorConfiguration withDirectoryHost(final String directoryHost){
        setDomainControllerHost( directoryHost );

        return this;
    }
    /**
     * Assigns domainControllerPort without a range check; the 1 to 65535 limit is enforced only
     * when a validator runs.
     */
    public OpenLdapDirectoryValidatorConfiguration withDirectoryPort(final Integer directoryPort){
        setDomainControllerPort( directoryPort );

        return this;
    }
    public OpenLdapDirectoryValidatorConfiguration withBaseDn(final String baseDn){
        setBaseDn( baseDn );

        return this;
    }
    public OpenLdapDirectoryValidatorConfiguration withBindAccount(final String bindAccount){
        setBindAccount( bindAccount );

        return this;
    }
    public OpenLdapDirectoryValidatorConfiguration withBindAccountCredential(final String bindAccountCredential){
        setBindAccountCredential( bindAccountCredential );

        return this;
    }

    @Override
    public String getDomainControllerHost()
    {
        return domainControllerHost;
    }

    @Override
    public Integer getDomainControllerPort()
    {
        return domainControllerPort;
    }

    /**
     * The secondary host and port are set only through their setters, since no with-method exists
     * for them.
     */
    public void setDomainControllerSecondaryHost( String domainControllerSecondaryHost )
    {
        this.domainControllerSecondaryHost = domainControllerSecondaryHost;
    }

    @Override
    public String getDomainControllerSecondaryHost()
    {
        return domainControllerSecondaryHost;
    }

    public void setDomainControllerSecondaryPort( Integer domainControllerSecondaryPort )
    {
        this.domainControllerSecondaryPort = domainControllerSecondaryPort;
    }

    @Override
    public Integer getDomainControllerSecondaryPort()
    {
        return domainControllerSecondaryPort;
    }
}
