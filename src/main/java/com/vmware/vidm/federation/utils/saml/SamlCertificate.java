/*
 * Immutable value object holding a certificate's text together with its issuer, subject and expiry
 * date. All fields are set once in the constructor and only read afterwards, and parameters are
 * non-null by default through the annotation.
 */
package com.vmware.vidm.federation.utils.saml;

import java.time.LocalDate;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SamlCertificate {
	private final String certificate;
	private final String issuer;
	private final String subject;
	private final LocalDate expireDate;

	public SamlCertificate(final String certificate, final String issuer,
			final String subject, final LocalDate expireDate) {
		super();
		this.certificate = certificate;
		this.issuer = issuer;
		this.subject = subject;
		this.expireDate = expireDate;
	}

	public String getCertificate() {
		return certificate;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSubject() {
		return subject;
	}

	public LocalDate getExpireDate() {
		return expireDate;
	}
}
