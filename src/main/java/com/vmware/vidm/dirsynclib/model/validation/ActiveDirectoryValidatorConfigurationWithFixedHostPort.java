/*
 * Active Directory variant with an explicit primary host and port plus an optional secondary pair,
 * alongside the inherited base DN, bind account and credential. Bean Validation requires a
 * non-null primary host; @NotNull alone means an empty host string still passes. The primary port
 * must be non-null and between 1 and 65535. The secondary pair may be null, but a secondary port
 * that is set must also fall in that range. Setters and with-methods change this instance without
 * any checks.
 */
package com.vmware.vidm.dirsynclib.model.validation;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

@SuppressWarnings("ALL")
public class ActiveDirectoryValidatorConfigurationWithFixedHostPort extends AbstractActiveDirectoryValidatorConfiguration
{
    public static final String MSG_AD_NO_SRV_HOST_REQUIRED = "dirsynclib.ad.config.host.required";
    public static final String MSG_AD_NO_SRV_PORT_REQUIRED = "dirsynclib.ad.config.port.required";
    public static final String MSG_DOMAIN_CONTROLLER_HOST_INVALID = "dirsynclib.ad.config.host.invalid";

    /**
     * host name &amp; port
     */
    @NotNull( message = MSG_DOMAIN_CONTROLLER_HOST_INVALID )
    private String        domainControllerHost;

    @NotNull ( message = MSG_AD_NO_SRV_PORT_REQUIRED )
    @Min( value = 1, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    @Max( value = 65535, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    private Integer       domainControllerPort;

    /**
     * The secondary host has no constraint and is not checked against the secondary port, so
     * either one may be set without the other.
     */
    private String        domainControllerSecondaryHost;

    /**
     * A null secondary port passes both checks; only an out-of-range value such as 70000 or -1 is
     * reported.
     */
    @Min( value = 1, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    @Max( value = 65535, message = AbstractDirectoryValidatorConfiguration.MSG_INVALID_TCP_PORT_NUMBERS )
    private Integer       domainControllerSecondaryPort;

    public void setDomainControllerHost( String domainControllerHost )
    {
        this.domainControllerHost = domainControllerHost;
    }

    @Override
    public String getDomainControllerHost()
    {
        return domainControllerHost;
    }

    public void setDomainControllerSecondaryHost( String domainControllerSecondaryHost )
    {
        this.domainControllerSecondaryHost = domainControllerSecondaryHost;
    }

    @Override
    public String getDomainControllerSecondaryHost()
    {
        return domainControllerSecondaryHost;
    }

    public void setDomainControllerPort( Integer domainControllerPort )
    {
        this.domainControllerPort = domainControllerPort;
    }

    @Override
    public Integer getDomainControllerPort()
    {
        return domainControllerPort;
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

    /**
     * These builders return the concrete type, so they chain with each other. After an inherited
     * withBaseDn, however, the chain is typed as the abstract parent.
     */
    public ActiveDirectoryValidatorConfigurationWithFixedHostPort withDomainControllerHost(final String domainControllerHost)
    {
        setDomainControllerHost( domainControllerHost );

        return this;
    }

    public ActiveDirectoryValidatorConfigurationWithFixedHostPort withDomainControllerPort(final Integer domainControllerPort)
    {
        setDomainControllerPort( domainControllerPort );

        return this;
    }

    public ActiveDirectoryValidatorConfigurationWithFixedHostPort withDomainControllerSecondaryHost(final String domainControllerSecondaryHost)
    {
        setDomainControllerSecondaryHost( domainControllerSecondaryHost );

        return this;
    }

    public ActiveDirectoryValidatorConfigurationWithFixedHostPort withDomainControllerSecondaryPort(final Integer domainControllerSecondaryPort )
    {
        setDomainControllerSecondaryPort( domainControllerSecondaryPort );

        return this;
    }
}
