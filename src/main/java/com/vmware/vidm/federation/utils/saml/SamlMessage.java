/*
 * Base class for SAML messages whose signature is checked against a list of certificates;
 * subclasses only supply the signable object that carries the signature. verify rejects a message
 * with no signable part, and accepts an unsigned message only when no certificates are given.
 * Otherwise it checks the signature profile, then tries each certificate in turn and passes as
 * soon as one validates.
 */
package com.vmware.vidm.federation.utils.saml;

import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base class for SAML messages whose signature can be verified against a list of certificates */
public abstract class SamlMessage {
	private static final Logger logger = LoggerFactory.getLogger(SamlMessage.class);

	SamlMessage() {
	}

	protected abstract SignableSAMLObject getSignablePartOfMessage();

	public void verify(final List<X509Certificate> certificates) {
		final SignableSAMLObject signedPart = getSignablePartOfMessage();

		if (signedPart == null) {
			throw new SamlException("Unable to verify SAML message: not properly initialized");
		}

		// A null or empty certificate list means no signature is required; once certificates are
		// given, an unsigned message is an error.
		if (!signedPart.isSigned()) {
			if (CollectionUtils.isEmpty(certificates)) {
				return;
			} else {
				throw new SamlException("no signature in message that must be signed");
			}
		}

		final Signature signatureToValidate = signedPart.getSignature();
		if (signatureToValidate == null) {
			throw new SamlException("no signature in signed message");
		}

		// The profile check runs before any key check, so a structurally invalid signature fails
		// without any certificate being tried.
		final SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
		try {
			profileValidator.validate(signatureToValidate);
		} catch (SignatureException e) {
			throw new SamlException(e.toString());
		}

		// anyMatch stops at the first certificate that validates. For example, with three
		// certificates where the second one matches, the third is never tried. Failures for
		// individual certificates are only logged at debug level.
		final boolean result = certificates.stream().anyMatch(cert -> {
			try {
				SignatureValidator.validate(signatureToValidate, new BasicX509Credential(cert));
				return true;
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Failed to validate signature using certificate {}", cert.getSerialNumber(), e);
				}
				return false;
			}
		});

		if (!result) {
			throw new SamlException("Cannot validate signature");
		}
	}
}
