/*
 * Static helpers shared by the SSL, StartTLS and Kerberos query managers. Every path that uses
 * certificates goes through setCertificate, which parses the configured certificate string and
 * passes the result to TlsSocketFactory.setTrustedCerts before a factory is named or built.
 * addSecureConnectionParams and getSocketFactory write that factory's class name into the JNDI
 * environment. extendToSecureMode and extendToSecureModeForKerberos take a context created without
 * credentials, run StartTLS with a freshly built factory, add the authentication settings and
 * reconnect. They then record on the wrapper whether the protocol is TLS.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.SecureDirectoryConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupStartTlsConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.SimpleKerberosConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthType;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.CertificateExtractor;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.TlsSocketFactory;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.JndiQueryManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used for all SSL query managers
 *
 */
public class SslQueryManagerUtil {
	 private static final Logger logger = LoggerFactory.getLogger(SslQueryManagerUtil.class);
	 
	 private SslQueryManagerUtil(){
		
	 }
	
	/**
	 * The configuration must implement SecureDirectoryConfigurable; unparseable certificates raise
	 * DirectoryConnectionException before the map is changed.
	 */
	public static void addSecureConnectionParams(DirectoryConfiguration  directoryConfiguration,
			Map<String, String> env) throws DirectoryConnectionException{
		final LdapConfigurable ldapConfig = (LdapConfigurable) directoryConfiguration;
		SecureDirectoryConfigurable secureDirectoryConfig = (SecureDirectoryConfigurable)  ldapConfig;
		env.put("java.naming.ldap.factory.socket",
				getSocketFactory(secureDirectoryConfig.getCerts()).getName());
		env.put(Context.SECURITY_PROTOCOL, "TLS");
	}
	
	public static void extendToSecureMode(@Nonnull DirectoryConfiguration ldapConfig,
			@Nonnull JndiQueryManager.WrappedLdapContext wrappedLdapContext) throws NamingException, IOException,
			DirectoryConnectionException {
		LdapContext unSecureContext = wrappedLdapContext.getLdapContext();
		// Throws ClassCastException unless the configuration is a DnsLookupConfiguration; this
		// object supplies the bind DN, password and binary attributes.
		DnsLookupConfiguration directoryConfiguration = getLdapConfig(ldapConfig);

		// StartTLS is attempted only when iSldaps returns true; otherwise the context keeps
		// whatever transport its environment set up.
		if (iSldaps(unSecureContext)) {
			StartTlsResponse tls = (StartTlsResponse) unSecureContext
					.extendedOperation(new StartTlsRequest());
			SecureDirectoryConfigurable secureDirectoryConfig = (SecureDirectoryConfigurable) ldapConfig;
			// The certificates are reloaded as trusted and a new TlsSocketFactory is built for
			// this negotiation.
			tls.negotiate(getSocketFactoryInstance(secureDirectoryConfig.getCerts()));			
		}
		// These entries change only the environment; they take effect on reconnect(null), which
		// reopens the connection with the current environment and no request controls.
		unSecureContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, AuthType.simple.getValue());
		unSecureContext.addToEnvironment(
				"java.naming.ldap.attributes.binary",
				String.join(" ", directoryConfiguration.getBinaryAttributeList()));
		unSecureContext.addToEnvironment(Context.SECURITY_PRINCIPAL,
				directoryConfiguration.getBindDN());
		unSecureContext.addToEnvironment(Context.SECURITY_CREDENTIALS,
				directoryConfiguration.getBindPassword());
		 unSecureContext.reconnect(null);
		 // If the protocol entry is absent, the secure flag is left as it is; "TLS" in any case
		 // sets it true and any other value sets it false.
		 Object protocol = unSecureContext.getEnvironment().get(Context.SECURITY_PROTOCOL);
		 if(protocol != null)
		 {
			 wrappedLdapContext.setSecure("TLS".equalsIgnoreCase((String)protocol));
		 }
		 wrappedLdapContext.logConnectionEstablished();
	}

	private static DnsLookupConfiguration getLdapConfig(DirectoryConfiguration ldapConfig) {
		if(ldapConfig instanceof DnsLookupStartTlsConfiguration){
			return (DnsLookupStartTlsConfiguration) ldapConfig;
		}
		return (DnsLookupConfiguration) ldapConfig;
	}

	/**
	 * Is ldaps connection string
	 */
	private static boolean iSldaps(LdapContext unSecureContext) {
		try {
			if (unSecureContext.getEnvironment().isEmpty()) {
				return false;
			}
			return (unSecureContext.getEnvironment().contains(LdapContext.PROVIDER_URL) && unSecureContext
					.getEnvironment().get(LdapContext.PROVIDER_URL).toString().toLowerCase()
					.contains("ldaps"));
		} catch (NamingException e) {
			// A failure reading the environment is logged and treated as not ldaps, so StartTLS is
			// skipped rather than the call failing.
			logger.error("Error evaluating connection string. ", e);
			return false;
		}
	}
	
	/**
	 * Unlike extendToSecureMode, StartTLS runs without any URL check and no principal or password
	 * is added; GSSAPI takes the identity from the calling Subject. KerberosStartTlsQueryManager
	 * calls this inside Subject.doAs so that the reconnect can bind.
	 */
	public static void extendToSecureModeForKerberos(@Nonnull DirectoryConfiguration ldapConfig,
			@Nonnull JndiQueryManager.WrappedLdapContext wrappedLdapContext) throws NamingException, IOException,
			DirectoryConnectionException {
		LdapContext unSecureContext = wrappedLdapContext.getLdapContext();
		StartTlsResponse tls = (StartTlsResponse) unSecureContext
				.extendedOperation(new StartTlsRequest());
		// The configuration must be both a SimpleKerberosConfiguration and a
		// SecureDirectoryConfigurable; these casts run after the StartTLS request has already been
		// sent.
		SimpleKerberosConfiguration directoryConfiguration = (SimpleKerberosConfiguration) ldapConfig;
		SecureDirectoryConfigurable secureDirectoryConfig = (SecureDirectoryConfigurable) ldapConfig;
		tls.negotiate(getSocketFactoryInstance(secureDirectoryConfig.getCerts()));			
		unSecureContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, AuthType.GSSAPI.getValue());
		unSecureContext.addToEnvironment(
				"java.naming.ldap.attributes.binary",
				String.join(" ", directoryConfiguration.getBinaryAttributeList()));
		unSecureContext.reconnect(null);
		Object protocol = unSecureContext.getEnvironment().get(Context.SECURITY_PROTOCOL);
		if(protocol != null)
		{
			wrappedLdapContext.setSecure("TLS".equalsIgnoreCase((String)protocol));
		}
		wrappedLdapContext.logConnectionEstablished();
	}

	/**
	 * This returns the class rather than an instance, because the JNDI environment holds a class
	 * name; the certificates are loaded as a side effect.
	 */
	public static Class<? extends SSLSocketFactory> getSocketFactory(@Nonnull String certificates) throws DirectoryConnectionException {
		setCertificate(certificates);
		return TlsSocketFactory.class;
	}
	
	private static void setCertificate(@Nonnull String certificates) throws DirectoryConnectionException {
		try {
			// A certificate string that cannot be converted to X.509 is logged and wrapped in
			// DirectoryConnectionException.
			X509Certificate[] accetpedCertificates = CertificateExtractor.getAcceptedCertificates(certificates);
			TlsSocketFactory.setTrustedCerts(accetpedCertificates);
		} catch (GeneralSecurityException e) {
			logger.error("The certificates are not valid as x509 conversion failed.",e);
			throw new DirectoryConnectionException(e);
		}
	}
	
	/**
	 * The certificates are set before construction so the new factory is built with them;
	 * construction failures are wrapped in DirectoryConnectionException.
	 */
	private static  TlsSocketFactory getSocketFactoryInstance(@Nonnull String certificates) throws DirectoryConnectionException {
		setCertificate(certificates);
		try {
			return new TlsSocketFactory();
		} catch (GeneralSecurityException e) {
			logger.error("Could not create TLS socket factory.", e);
			throw new DirectoryConnectionException(e);
		}
	}

}
