/*
 * Binds to LDAP with Kerberos (GSSAPI). It first looks up KDC domain controllers for the bind and
 * base domains, then logs in through JAAS with the JDK Krb5LoginModule to get an authenticated
 * Subject. The JNDI context is then created inside Subject.doAs, so the SASL bind draws on that
 * Subject's credentials. Before each login the JVM-wide krb5 system properties are reset to the
 * configured krb5 file and the Kerberos configuration is reloaded, so the class changes
 * process-wide state. Login and context failures are mapped to AuthenticationException,
 * DirectoryConnectionException or UnexpectedDataException.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.kerberos;

import com.sun.jna.Platform;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.SimpleKerberosConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.ExceptionUtil;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthCredential;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthType;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapErrorCode;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.SimpleJndiQueryManager;
import com.vmware.vidm.dirsynclib.datastore.resiliency.retry.DcLookupRetry;
import com.vmware.vidm.dirsynclib.datastore.utils.ConfigFileUtils;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.dc.DomainControllerLookupService;
import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.exception.NotInitializedException;
import com.vmware.vidm.dirsynclib.model.DcLookupServiceConfig;
import com.vmware.vidm.dirsynclib.model.DomainControllerType;

import java.io.IOException;
import java.net.ConnectException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

@Component("KerberosJndiQueryManager")
public class KerberosJndiQueryManager extends SimpleJndiQueryManager {

    private static final Logger logger = LoggerFactory.getLogger(KerberosJndiQueryManager.class);

    /**
     * The only login module ClientConfiguration returns.
     */
    private static final String KRB5_LOGIN_MOD = "com.sun.security.auth.module.Krb5LoginModule";

    @Override
    @NotNull
    public WrappedLdapContext getLdapContext(DirectoryConfiguration directoryConfiguration) throws DirectoryConnectionException, AuthenticationException, UnexpectedDataException {
        // The configuration must be a SimpleKerberosConfiguration. Discovery runs before login,
        // and its failure ends with AuthenticationException before any login is tried. The login
        // uses the bind UPN, not the bind DN.
        SimpleKerberosConfiguration simpleKerberosConfiguration = (SimpleKerberosConfiguration) directoryConfiguration;
        doDcDiscovery(simpleKerberosConfiguration);
        Subject authenticatedSubject = getKerberosAuthenticatedSubject(simpleKerberosConfiguration.getBindDnUpn(), simpleKerberosConfiguration.getBindPassword());
        return getLdapContext(simpleKerberosConfiguration, authenticatedSubject);
    }

    /**
     * Unlike the superclass, there is no fallback to a secondary URL.
     */
    private WrappedLdapContext getLdapContext(SimpleKerberosConfiguration simpleKerberosConfiguration, Subject authenticatedSubject) throws AuthenticationException, DirectoryConnectionException {
        try {
            // Inside doAs, the GSSAPI bind takes its Kerberos credentials from this Subject.
            // Checked exceptions thrown by the action arrive wrapped in PrivilegedActionException.
            // The unchecked UnexpectedDataException passes straight through.
            return Subject.doAs(authenticatedSubject, (PrivilegedExceptionAction<WrappedLdapContext>) () -> {

                HashMap<String, String> jndiEnv = new HashMap<>();
                populateEnvVariables(simpleKerberosConfiguration, jndiEnv);
                try {
                    return new WrappedLdapContext(jndiEnv);
                } catch (NamingException e) {
                    handleDirectoryException(e);
                    throw new UnexpectedDataException(e);
                }
            });
        } catch (PrivilegedActionException e) {
            return handlePrivilegeException(e);
        }
    }

    /**
     * Mutates the shared DcLookupServiceConfig singleton on every call. The set removes
     * duplicates, so when the bind and base domain names lowercase to the same string only one KDC
     * lookup is made. The lookup results are not used here.
     */
    protected void doDcDiscovery(SimpleKerberosConfiguration simpleKerberosConfiguration) throws AuthenticationException {
        DcLookupServiceConfig apiConfig = DcLookupServiceConfig.INSTANCE;
        apiConfig.setWindows(Platform.isWindows());
        apiConfig.setConfigFolderPath(ConfigFileUtils.getConfigFolderPath());
        String bindDomainName = LdapUtils.getDomainNameFromUpn(simpleKerberosConfiguration.getBindDnUpn());
        String baseDomainName = LdapUtils.getDomainFromDn(simpleKerberosConfiguration.getBaseDN());
        Set<String> domainNames = new HashSet<>();
        domainNames.add(bindDomainName.toLowerCase());
        domainNames.add(baseDomainName.toLowerCase());
        try {
            DomainControllerLookupService.getInstance().initialize(apiConfig);
            for (String domainName : domainNames) {
                logger.info("Getting domain controller for the domain {} and type KDC", domainName);
                DomainControllerLookupService.getInstance().getDomainController(domainName, DomainControllerType.KDC);
            }
        } catch (NotInitializedException | DomainControllerNotFoundException e) {
            logger.error("cannot find domain controller", e);
            throw new AuthenticationException(e);
        }
    }

    /**
     * An AuthenticationException anywhere in the cause chain takes priority over a
     * DirectoryConnectionException. Any other cause becomes UnexpectedDataException.
     */
    protected WrappedLdapContext handlePrivilegeException(PrivilegedActionException e) throws AuthenticationException, DirectoryConnectionException {
        AuthenticationException directoryAuthenticationException = ExceptionUtil.findCause(e, AuthenticationException.class);
        if (directoryAuthenticationException != null) {
            throw directoryAuthenticationException;
        }

        DirectoryConnectionException directoryConnectionException = ExceptionUtil.findCause(e, DirectoryConnectionException.class);
        if (directoryConnectionException != null) {
            throw directoryConnectionException;
        }
        throw new UnexpectedDataException("Unknown runtime error occurred", e);
    }

    /**
     * Sets no principal or credentials, because identity comes from the Subject. The QOP list is
     * in order of preference: confidentiality, then integrity, then authentication only. Server
     * authentication set to true requires mutual authentication.
     */
    @Override
    public void populateEnvVariables(@Nonnull DirectoryConfiguration directoryConfiguration,
            @NonNull HashMap<String, String> jndiEnvToPopulate) throws DirectoryConnectionException {
        LdapConfigurable ldapConfig = (LdapConfigurable) directoryConfiguration;
        jndiEnvToPopulate.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        //TODO: Check with multiple Ldap server urls separated by space.
        jndiEnvToPopulate.put(Context.PROVIDER_URL, ldapConfig.getLdapUrl());
        jndiEnvToPopulate.put(Context.SECURITY_AUTHENTICATION, AuthType.GSSAPI.getValue());
        jndiEnvToPopulate.put("java.naming.ldap.attributes.binary", String.join(" ", ldapConfig.getBinaryAttributeList()));
        jndiEnvToPopulate.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(directoryQueryConfiguration.getDirectoryConnTimeoutInMilliseconds()));
        jndiEnvToPopulate.put("com.sun.jndi.ldap.read.timeout", String.valueOf(directoryQueryConfiguration.getDirectoryQueryReadTimeoutInMilliseconds()));
        jndiEnvToPopulate.put("javax.security.sasl.qop", "auth-conf,auth-int,auth");
        jndiEnvToPopulate.put("javax.security.sasl.strength", "high,medium,low");
        jndiEnvToPopulate.put("javax.security.sasl.server.authentication", "true");
    }

    @Override
    public void authenticate(@NonNull AuthCredential authCredential, @NonNull DirectoryConfiguration dirConfig) throws AuthenticationException, DirectoryConnectionException {
        SimpleKerberosConfiguration kerberosConfiguration = (SimpleKerberosConfiguration) dirConfig;
        doDcDiscovery(kerberosConfiguration);
        // Success only means the login threw nothing. The Subject that is produced is not kept.
        new DcLookupRetry().apply(this::getKerberosAuthenticatedSubject, authCredential.getUsername(), authCredential.getPassword(), dirConfig);
    }

    protected Subject getKerberosAuthenticatedSubject(String upnName, String password) throws DirectoryConnectionException, AuthenticationException {
        // Runs before every login, so edits to the krb5 file are picked up. Concurrent logins
        // share these JVM-wide properties.
        resetKrbConfigWithOptimizedKdc();
        LoginContext loginCtx;
        String caseUpdatedUsername = LdapUtils.updateCaseOfDomainInUpn(upnName);
        NamePasswordCallbackHandler callback = new NamePasswordCallbackHandler(caseUpdatedUsername, password);
        try {
            // ClientConfiguration ignores the empty application name. With a null Subject,
            // LoginContext creates a new Subject to fill.
            loginCtx = new LoginContext("", null, callback, new ClientConfiguration());
            loginCtx.login();
            return loginCtx.getSubject();
        } catch (LoginException e) {
            logger.error("login() failed for the user {}", upnName, e);
            return handleLoginException(e);
        }
    }

    /**
     * The KrbException is parsed first, and parseKrb5Error may throw AuthenticationException. If
     * it returns, a ConnectException cause is preferred over a general IOException when wrapping
     * as a connection error. With no such cause, the failure is reported as unresponsive KDCs.
     */
    private Subject handleLoginException(LoginException e) throws AuthenticationException, DirectoryConnectionException {
        KrbException krbException = ExceptionUtil.findCause(e, KrbException.class);
        if (krbException != null) {
            LdapErrorCode.parseKrb5Error(krbException);
        }
        Exception socketException = ExceptionUtil.findCause(e, ConnectException.class);
        if (socketException == null) {
            socketException = ExceptionUtil.findCause(e, IOException.class);
        }
        if (socketException != null) {
            throw new DirectoryConnectionException("Directory connection error via kerberos ", socketException);
        }
        throw new DirectoryConnectionException("All KDCs failed to respond ", e);
    }

    private void resetKrbConfigWithOptimizedKdc() {
        // The realm and kdc properties override the krb5 file, so clearing them leaves the
        // configured file as the only source.
        System.clearProperty("java.security.krb5.conf");
        System.clearProperty("java.security.krb5.realm");
        System.clearProperty("java.security.krb5.kdc");
        // Restricts GSS to credentials in the current Subject. This is why the context is created
        // inside Subject.doAs.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
        System.setProperty("java.security.krb5.conf", ConfigFileUtils.getKrbConfigFilePath());

        try {
            // Reloads the Kerberos configuration from the file just set. A failure becomes an
            // unchecked IllegalStateException.
            Config.refresh();
        } catch (KrbException e) {
            throw new IllegalStateException("login failed due to unexpected exception", e);
        }
    }

    @Override
    protected void parseError(@Nonnull Exception e) throws AuthenticationException {
        // Unlike the superclass, every error becomes an AuthenticationException with a fixed
        // message.
        throw new AuthenticationException("Authentication failed for the given user name and password", e);
    }

    /**
     * Returns Krb5LoginModule as REQUIRED with no options for any application name.
     */
    static class ClientConfiguration extends Configuration {

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            Map<String, ?> options = new HashMap<String, Object>();
            AppConfigurationEntry kAppConfigurationEntry = new AppConfigurationEntry(
                    KRB5_LOGIN_MOD, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                    options);
            return new AppConfigurationEntry[] { kAppConfigurationEntry };
        }
    }
}
