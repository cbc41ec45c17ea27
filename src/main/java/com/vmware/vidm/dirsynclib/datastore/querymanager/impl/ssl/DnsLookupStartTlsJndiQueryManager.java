/*
 * Creates LDAP contexts for DNS-lookup StartTLS configurations. populateEnvVariables sets the
 * factory, URL, timeouts and socket factory class, loading the configured certificates as trusted.
 * getLdapContext builds the context from that environment, adds the TLS entries, and calls
 * SslQueryManagerUtil.extendToSecureMode. That call negotiates StartTLS only when iSldaps accepts
 * the context, then binds with the configured DN and password and reconnects.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupStartTlsConfiguration;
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
 * JNDI implementation to get new ldap context
 */
@Component
public class DnsLookupStartTlsJndiQueryManager extends SimpleJndiQueryManager {

	@Override
	public @NotNull WrappedLdapContext getLdapContext(DirectoryConfiguration directoryConfiguration)
			throws DirectoryConnectionException, AuthenticationException {
		// Any other configuration type throws ClassCastException here.
		DnsLookupStartTlsConfiguration startTlsDirectoryConfig = (DnsLookupStartTlsConfiguration) directoryConfiguration;
		HashMap<String, String> env = new HashMap<>();
		populateEnvVariables(startTlsDirectoryConfig, env);
		WrappedLdapContext wrappedLdapContext;
		try {
			wrappedLdapContext = new WrappedLdapContext(env);
			// The certificates are parsed and passed to TlsSocketFactory a second time, after the
			// load in populateEnvVariables, and the TLS protocol entry is added.
			SslQueryManagerUtil.addSecureConnectionParams(directoryConfiguration, env);
			SslQueryManagerUtil.extendToSecureMode(directoryConfiguration, wrappedLdapContext);
			return wrappedLdapContext;
		} catch (NamingException | IOException e) {
			handleDirectoryException(e);
			throw new UnexpectedDataException(e);
		}
	}

	@Override
	public void populateEnvVariables(@Nonnull DirectoryConfiguration directoryConfiguration,
			@Nonnull HashMap<String, String> jndiEnvToPopulate) throws DirectoryConnectionException {
		LdapConfigurable ldapConfig = (LdapConfigurable) directoryConfiguration;
		DnsLookupStartTlsConfiguration startTlsConfig = (DnsLookupStartTlsConfiguration) ldapConfig;

		jndiEnvToPopulate.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		jndiEnvToPopulate.put(Context.PROVIDER_URL, ldapConfig.getLdapUrl());

		jndiEnvToPopulate.put("com.sun.jndi.ldap.connect.timeout",
				String.valueOf(directoryQueryConfiguration.getDirectoryConnTimeoutInMilliseconds()));

		// JNDI receives only the class name and creates the factory itself, so the certificates
		// reach it through TlsSocketFactory.setTrustedCerts, which getSocketFactory calls. A
		// certificate parse failure throws DirectoryConnectionException before any connection is
		// opened.
		jndiEnvToPopulate.put("java.naming.ldap.factory.socket",
				SslQueryManagerUtil.getSocketFactory(startTlsConfig.getCerts()).getName());

		jndiEnvToPopulate.put("com.sun.jndi.ldap.read.timeout",
				String.valueOf(directoryQueryConfiguration.getDirectoryQueryReadTimeoutInMilliseconds()));

	}

}
