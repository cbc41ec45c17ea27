package com.vmware.vidm.dirsynclib.datastore.configuration.impl;

import com.sun.jna.Platform;
import com.vmware.vidm.dirsynclib.datastore.configuration.DnsConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.SecureDirectoryConfigurable;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.utils.ConfigFileUtils;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.dc.DomainControllerLookupService;
import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.exception.NotInitializedException;
import com.vmware.vidm.dirsynclib.model.DcLookupServiceConfig;
import com.vmware.vidm.dirsynclib.model.DomainController;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DnsLookupConfiguration extends AbstractLdapConfiguration implements DnsConfigurable, LdapConfigurable {

    /**
     * Spring injects the property, defaulting to LDAP_ONLY; the field initializer gives instances
     * built with new the same value. The string is upper-cased before it is matched against
     * DomainControllerType names, so case does not matter but spelling does.
     */
    @Value("${dirsynclib.directory.dns.domain.lookup.type:LDAP_ONLY}")
    private String domainLookupType = "LDAP_ONLY";

    protected DnsLookupConfiguration() {
    }

    public DnsLookupConfiguration(String bindDN, String bindPwd, String baseDN) {
        super(bindDN, bindPwd, baseDN);
    }

    public String getDomainLookupType() {
        return domainLookupType;
    }

    public void setDomainLookupType(String domainLookupType) {
        this.domainLookupType = domainLookupType;
    }

    @Override
    public String getLdapUrl() throws DirectoryConnectionException {
        String ldapPrefix = getLdapPrefix();
        DomainController domainController = initializeDomainController();
        String portSuffix = domainController.getPort() == null ? "" : ":" + domainController.getPort();
        return ldapPrefix + domainController.getHost() + portSuffix;
    }

    @NotNull
    private String getLdapPrefix() {
        String ldapPrefix;
        if (this instanceof SecureDirectoryConfigurable) {
            ldapPrefix = LDAP_PROTOCOL_PREFIX + "s://";
        } else {
            ldapPrefix = LDAP_PROTOCOL_PREFIX + "://";
        }
        return ldapPrefix;
    }

    @Override
    public String getSecondaryLdapUrl() throws DirectoryConnectionException {
        String ldapPrefix = getLdapPrefix();
        // Index 1 asks for the next controller, and the URL uses that controller's secondary host
        // and port fields rather than its primary ones.
        DomainController domainController = getNextOptimumDomainController(1);
        String portSuffix = domainController.getSecondaryPort() == null ? "" : ":" + domainController.getSecondaryPort();
        return ldapPrefix + domainController.getSecondaryHost() + portSuffix;
    }

    private DomainController initializeDomainController() throws DirectoryConnectionException {
        return getNextOptimumDomainController(0);
    }

    private DomainController getNextOptimumDomainController(int index) throws DirectoryConnectionException {
        // The config is a shared singleton, so these writes reach every other user of it, and they
        // are repeated on each lookup.
        DcLookupServiceConfig apiConfig = DcLookupServiceConfig.INSTANCE;
        apiConfig.setWindows(Platform.isWindows());
        apiConfig.setConfigFolderPath(ConfigFileUtils.getConfigFolderPath());
        DomainController nextDc;
        try {
            DomainControllerLookupService.getInstance().initialize(apiConfig);
            // Index 0 uses the two-argument lookup, and any other index is passed through. An
            // unknown lookup type makes valueOf throw IllegalArgumentException and a null one a
            // NullPointerException; neither is among the caught exceptions.
            nextDc = index == 0
                     ? DomainControllerLookupService.getInstance().getDomainController(
                LdapUtils.getDomainFromDn(getBaseDN()),
                DomainControllerType.valueOf(domainLookupType.toUpperCase()))
                     : DomainControllerLookupService.getInstance().getDomainController(
                LdapUtils.getDomainFromDn(getBaseDN()),
                DomainControllerType.valueOf(domainLookupType.toUpperCase()),
                index);
        } catch (NotInitializedException | DomainControllerNotFoundException e) {
            // Only not-initialized and controller-not-found failures are wrapped, and the cause is
            // kept.
            throw new DirectoryConnectionException(e);
        }
        return nextDc;
    }
}
