package com.vmware.vidm.federation.utils.saml;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class SamlBootstrap {
	private static final Logger logger = LoggerFactory.getLogger(SamlBootstrap.class);

	private static final Object samlBootstrapLock = new Object();

	private static final String LINE_BREAK_PROP = "org.apache.xml.security.ignoreLineBreaks";

	private static boolean bootstrapped = false;

	// Disables the default constructor so that it can't be instantiated outside this class
	private SamlBootstrap() {
	}

	@Bean
	public SamlBootstrap samlInitialization() {
		bootstrap();
		return new SamlBootstrap();
	}

	public static void bootstrap() {
		synchronized (samlBootstrapLock) {
			if (!bootstrapped) {
				try {
					// Keep line breaks in XML security output unless configured otherwise
					if (System.getProperty(LINE_BREAK_PROP) == null) {
						System.setProperty(LINE_BREAK_PROP, Boolean.FALSE.toString());
					}

					InitializationService.initialize();
					bootstrapped = true;
					logger.info("SAML library initialization complete.");
				} catch (final InitializationException iex) {
					logger.error("Cannot bootstrap OpenSAML, failed to initialize", iex);
					throw new SamlException("Unable to bootstrap SAML", iex);
				}
				try {
					// Load the signature validation classes ahead of first use
					SignatureValidator.validate(null, null);
				} catch (final Exception ex) {
					//ignore real exception
				}
			}
		}
	}
}
