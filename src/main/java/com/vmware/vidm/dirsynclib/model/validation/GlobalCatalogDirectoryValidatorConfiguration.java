/*
 * Global catalog configuration that stores its own primary host and port, optional secondary host
 * and port, bind account and credential. Bean Validation requires a non-null host, a non-null
 * primary port between 1 and 65535, a secondary port in that range when set, and a non-blank bind
 * account. The credential carries no constraint. getBaseDn returns null whatever the state, so
 * code reading the base DN through the parent type gets none for this kind. Values go in through
 * setters or with-methods on this same instance.
 */
package com.vmware.vidm.dirsynclib.model.validation;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

@SuppressWarnings("ALL")
public class GlobalCatalogDirectoryValidatorConfiguration extends AbstractDirectoryValidatorConfiguration
{
    public static final String MSG_GC_HOST_REQUIRED = "dirsynclib.gc.config.host.required";
    public static final String MSG_GC_PORT_REQUIRED = "dirsynclib.gc.config.port.required";
    public static final String MSG_GC_BIND_DN_REQUIRED = "dirsynclib.gc.config.bindAccount.required";
    /**
     * host name &amp; port
     */
    @NotNull( message = ActiveDirectoryValidatorConfigurationWithFixedHostPort.MSG_DOMAIN_CONTROLLER_HOST_INVALID )
    private String                    domainControllerHost;

    @NotNull( message = MSG_GC_PORT_REQUIRED )
    @Min( value = 1, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    @Max( value = 65535, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    private Integer                   domainControllerPort;

    /**
     * The secondary host is unconstrained and independent of the secondary port, so it may be null
     * or empty while a port is set.
     */
    private String                    domainControllerSecondaryHost;

    /**
     * A null secondary port passes; only a set value outside 1 to 65535, such as 70000, is
     * reported.
     */
    @Min( value = 1, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    @Max( value = 65535, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    private Integer                   domainControllerSecondaryPort;

    @NotBlank( message = MSG_GC_BIND_DN_REQUIRED )
    private String                    bindAccount;

    /**
     * The credential is not annotated, so null or blank passes validation for this kind.
     */
    private String                    bindAccountCredential;

    public void setBindAccount( String bindAccount )
    {
        this.bindAccount = bindAccount;
    }

    @Override
    public String getBindAccount()
    {
        return bindAccount;
    }

    @Override
    public String getDomainControllerHost()
    {
        return domainControllerHost;
    }

    public void setDomainControllerHost( String domainControllerHost )
    {
        this.domainControllerHost = domainControllerHost;
    }

    @Override
    public String getDomainControllerSecondaryHost()
    {
        return domainControllerSecondaryHost;
    }

    public void setDomainControllerSecondaryHost( String domainControllerSecondaryHost )
    {
        this.domainControllerSecondaryHost = domainControllerSecondaryHost;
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

    @Override
    public Integer getDomainControllerPort()
    {
        return domainControllerPort;
    }

    public void setDomainControllerPort( Integer domainControllerPort )
    {
        this.domainControllerPort = domainControllerPort;
    }

    @Override
    public Integer getDomainControllerSecondaryPort()
    {
        return domainControllerSecondaryPort;
    }

    public void setDomainControllerSecondaryPort( Integer domainControllerSecondaryPort )
    {
        this.domainControllerSecondaryPort = domainControllerSecondaryPort;
    }

    /**
     * There is no baseDn field or setter, so a global catalog configuration cannot supply a base
     * DN; this getter returns null on every call.
     */
    @Override
    public String getBaseDn()
    {
        return null;
    }

    /**
     * The builder parameters are named hostName, port, secondaryHostName and secondaryPort, but
     * they assign the domainController fields. Each returns this for chaining.
     */
    public GlobalCatalogDirectoryValidatorConfiguration withDomainControllerHost(final String hostName){
        setDomainControllerHost( hostName );

        return this;
    }

    public GlobalCatalogDirectoryValidatorConfiguration withDomainControllerPort(final Integer port){
        setDomainControllerPort( port );

        return this;
    }

    public GlobalCatalogDirectoryValidatorConfiguration withDomainControllerSecondaryHost(final String secondaryHostName){
        setDomainControllerSecondaryHost( secondaryHostName );

        return this;
    }

    public GlobalCatalogDirectoryValidatorConfiguration withDomainControllerSecondaryPort(final Integer secondaryPort){
        setDomainControllerSecondaryPort( secondaryPort );

        return this;
    }

    public GlobalCatalogDirectoryValidatorConfiguration withBindAccount(final String bindAccount){
        setBindAccount( bindAccount );

        return this;

    }
    public GlobalCatalogDirectoryValidatorConfiguration withBindAccountCredential(final String bindAccountCredential){
        setBindAccountCredential( bindAccountCredential );

        return this;
    }
}
