/*
 * Builds LDAP contexts for DNS-lookup configurations, which may be either secure or plain, and
 * binds them with simple authentication. populateEnvVariables sets the factory, timeouts, URL and,
 * for secure configurations, the TLS protocol. getLdapContext then adds the socket factory only
 * for SecureDirectoryConfigurable configurations, creates the context without credentials, and
 * hands it to SslQueryManagerUtil.extendToSecureMode. That call may run StartTLS, adds the bind DN
 * and password, and reconnects.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.SecureDirectoryConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.SimpleJndiQueryManager;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.naming.Context;
import javax.naming.NamingException;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

/**
 * Dns look up jndi query manager for SSL and Clear text
 *
 */
@Component
public class DnsLookupSslJndiQueryManager extends SimpleJndiQueryManager {

	@Override
	public @NotNull WrappedLdapContext getLdapContext(
			DirectoryConfiguration directoryConfiguration)
			throws DirectoryConnectionException, AuthenticationException {
		// Only DnsLookupConfiguration is accepted; extendToSecureMode makes the same cast to read
		// the bind DN, password and binary attributes.
		DnsLookupConfiguration config = (DnsLookupConfiguration) directoryConfiguration;
		HashMap<String, String> env = new HashMap<>();
		populateEnvVariables(config, env);
		WrappedLdapContext wrappedLdapContext;
		try {
			// Plain configurations skip this step, so no certificates are parsed and no socket
			// factory entry is written.
			if (directoryConfiguration instanceof SecureDirectoryConfigurable) {
				SslQueryManagerUtil.addSecureConnectionParams(directoryConfiguration, env);
			}
			wrappedLdapContext = new WrappedLdapContext(env);
			// This runs for both plain and secure configurations; the bind credentials are added
			// only inside this call, so the context authenticates on its reconnect.
			SslQueryManagerUtil.extendToSecureMode(directoryConfiguration, wrappedLdapContext);
			return wrappedLdapContext;
		} catch (NamingException | IOException e) {
			// If handleDirectoryException returns normally, the failure still surfaces as
			// UnexpectedDataException.
			handleDirectoryException(e);
			throw new UnexpectedDataException(e);
		}
	}
	
	/**
	 * Authentication type, bind credentials and binary attributes are not set here;
	 * extendToSecureMode adds them to the created context.
	 */
	@Override
	public void populateEnvVariables(@Nonnull DirectoryConfiguration directoryConfiguration,
			@Nonnull HashMap<String, String> jndiEnvToPopulate) throws DirectoryConnectionException{
		LdapConfigurable ldapConfig = (LdapConfigurable) directoryConfiguration;
		jndiEnvToPopulate.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		jndiEnvToPopulate.put("com.sun.jndi.ldap.connect.timeout",
				String.valueOf(directoryQueryConfiguration.getDirectoryConnTimeoutInMilliseconds()));
		jndiEnvToPopulate.put("com.sun.jndi.ldap.read.timeout",
				String.valueOf(directoryQueryConfiguration.getDirectoryQueryReadTimeoutInMilliseconds()));
		boolean isSecureConfig = directoryConfiguration instanceof SecureDirectoryConfigurable;
		jndiEnvToPopulate.put(Context.PROVIDER_URL, ldapConfig.getLdapUrl());
		// Only the protocol is set here. The socket factory and its trusted certificates are added
		// later, in getLdapContext, before the context connects.
		if (isSecureConfig) {
			// After reconnecting, extendToSecureMode reads this value back and marks the wrapped
			// context secure when it equals "TLS", ignoring case.
			jndiEnvToPopulate.put(Context.SECURITY_PROTOCOL, "TLS");
		}

	}

}
