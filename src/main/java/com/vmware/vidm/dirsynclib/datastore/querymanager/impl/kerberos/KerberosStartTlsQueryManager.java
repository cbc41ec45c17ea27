/*
 * Opens an LDAP connection that binds with Kerberos (GSSAPI) and is upgraded to TLS with StartTLS.
 * The public getLdapContext calls doDcDiscovery, obtains a Kerberos-authenticated Subject from the
 * bind UPN and password, and then builds the context inside Subject.doAs so that the GSSAPI bind
 * runs with that Subject's credentials. Inside that action the JNDI environment is filled, a
 * WrappedLdapContext is created from it, and the certificate and TLS entries are added.
 * SslQueryManagerUtil.extendToSecureModeForKerberos then negotiates StartTLS and reconnects before
 * the context is returned.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.kerberos;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.KerberosStartTlsConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthType;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl.SslQueryManagerUtil;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.Subject;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class KerberosStartTlsQueryManager extends KerberosJndiQueryManager {

	@Override
	public @NotNull WrappedLdapContext getLdapContext(
			DirectoryConfiguration directoryConfiguration)
			throws DirectoryConnectionException, AuthenticationException,
			UnexpectedDataException {
		// The cast throws ClassCastException for any other configuration type; this subclass
		// supplies the bind UPN, password and certificates used below.
		final KerberosStartTlsConfiguration kerberosStartTlsConfiguration = (KerberosStartTlsConfiguration) directoryConfiguration;
		doDcDiscovery(kerberosStartTlsConfiguration);
		Subject authenticatedSubject = getKerberosAuthenticatedSubject(
				kerberosStartTlsConfiguration.getBindDnUpn(),
				kerberosStartTlsConfiguration.getBindPassword());
		return getLdapContext(kerberosStartTlsConfiguration, authenticatedSubject);
	}
	
	private WrappedLdapContext getLdapContext(
			final KerberosStartTlsConfiguration kerberosStartTlsConfiguration, Subject authenticatedSubject)
			throws AuthenticationException, DirectoryConnectionException {
		try {
			// Subject.doAs runs the action with the subject in the current access control context,
			// which is where the JDK GSSAPI mechanism looks for Kerberos credentials; a checked
			// exception thrown by run comes back wrapped in PrivilegedActionException.
			return Subject.doAs(authenticatedSubject, new PrivilegedExceptionAction<WrappedLdapContext>() {
				@Override
				public WrappedLdapContext run() throws Exception {
					HashMap<String, String> jndiEnv = new HashMap<>();
					populateEnvVariables(kerberosStartTlsConfiguration, jndiEnv);
					try {
						WrappedLdapContext wrappedLdapContext = new WrappedLdapContext(jndiEnv);
						// This call also passes the configured certificates to
						// TlsSocketFactory.setTrustedCerts, so the trusted set is loaded before
						// the StartTLS negotiation on the next line.
						SslQueryManagerUtil.addSecureConnectionParams(kerberosStartTlsConfiguration, jndiEnv);
						SslQueryManagerUtil.extendToSecureModeForKerberos(kerberosStartTlsConfiguration, wrappedLdapContext);
						return wrappedLdapContext;
					} catch (NamingException e) {
						// If handleDirectoryException returns without throwing, the error is
						// rethrown as UnexpectedDataException, so run never completes normally on
						// a NamingException.
						handleDirectoryException(e);
						throw new UnexpectedDataException(e);
					}
				}
			});
		} catch (PrivilegedActionException e) {
			return handlePrivilegeException(e);
		}
	}
	/**
	 * No principal or credentials are set: with GSSAPI the identity comes from the Subject that
	 * getLdapContext runs under. Timeouts are written as decimal millisecond strings.
	 */
	@Override
	public void populateEnvVariables(
			@Nonnull DirectoryConfiguration directoryConfiguration,
			@NonNull HashMap<String, String> jndiEnvToPopulate) throws DirectoryConnectionException {
		LdapConfigurable ldapConfig = (LdapConfigurable) directoryConfiguration;
		jndiEnvToPopulate.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		jndiEnvToPopulate.put(Context.PROVIDER_URL, ldapConfig.getLdapUrl());
		jndiEnvToPopulate.put(Context.SECURITY_AUTHENTICATION, AuthType.GSSAPI.getValue());
		// The names are joined with single spaces, for example [objectGUID, objectSid] gives
		// "objectGUID objectSid"; an empty list gives an empty string.
		jndiEnvToPopulate.put("java.naming.ldap.attributes.binary",
				String.join(" ", ldapConfig.getBinaryAttributeList()));
		jndiEnvToPopulate.put("com.sun.jndi.ldap.connect.timeout",
				String.valueOf(directoryQueryConfiguration.getDirectoryConnTimeoutInMilliseconds()));
		jndiEnvToPopulate.put("com.sun.jndi.ldap.read.timeout",
				String.valueOf(directoryQueryConfiguration.getDirectoryQueryReadTimeoutInMilliseconds()));
	}	
	
}
