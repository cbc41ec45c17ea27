package com.vmware.vidm.dirsynclib.datastore.configuration.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.HostPortConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class HostPortFixedDirectoryConfiguration extends AbstractLdapConfiguration implements HostPortConfigurable,
        LdapConfigurable {
    private String host;
    private Integer port;
    private String secondaryHost;
    private Integer secondaryPort;
    /**
     * Defaults to false; only setGlobalCatalog changes it, not the constructor.
     */
    private boolean isGlobalCatalog;

    public HostPortFixedDirectoryConfiguration(@NonNull final String host,
                                               @NonNull final Integer port,
                                               final String secondaryHost,
                                               final Integer secondaryPort,
                                               final String bindDN,
                                               final String bindPwd,
                                               final String baseDN) {
        super(bindDN, bindPwd, baseDN);
        this.host = host;
        this.port = port;
        this.secondaryHost = secondaryHost;
        this.secondaryPort = secondaryPort;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public Integer getPort() {
        return port;
    }

    @Override
    public String getSecondaryHost() {
        return secondaryHost;
    }

    @Override
    public Integer getSecondaryPort() {
        return secondaryPort;
    }

    @Override
    public String getLdapUrl() {
        final String portSuffix = port != null ? (":" + port) : "";
        return "ldap://" + host + portSuffix;
    }

    @Override
    public String getSecondaryLdapUrl() {
        // A null or empty secondary host means there is no secondary server, and the method
        // signals this by returning null, so callers must check the result before using it.
        if (StringUtils.isEmpty(getSecondaryHost())) {
            return null;
        }
        final String portSuffix = getSecondaryPort() != null ? (":" + getSecondaryPort()) : "";
        return "ldap://" + getSecondaryHost() + portSuffix;
    }

    @Override
    public boolean isGlobalCatalog() {
        return isGlobalCatalog;
    }

    public void setGlobalCatalog(boolean globalCatalog) {
        isGlobalCatalog = globalCatalog;
    }
}
