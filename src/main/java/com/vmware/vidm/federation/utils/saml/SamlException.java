/*
 * Unchecked exception for SAML processing failures that can carry the SamlResponse being handled.
 * The response is attached either by a constructor or later through setSamlResponse, and
 * getSamlResponse returns an empty Optional when none is attached.
 */
package com.vmware.vidm.federation.utils.saml;

import java.util.Optional;

public class SamlException extends RuntimeException {
	/**
	 * Transient, so the response is left out when the exception is serialized and reads back as
	 * null.
	 */
	private transient SamlResponse samlResponse;

	public SamlException(final String message) {
		super(message);
	}

	public SamlException(final Throwable t) {
		super(t);
	}

	public SamlException(final String message, final Throwable t) {
		super(message, t);
	}

	public SamlException(final SamlResponse samlResponse, final String message) {
		super(message);
		this.samlResponse = samlResponse;
	}

	public SamlException(final SamlResponse samlResponse, final String message, final Throwable t) {
		super(message, t);
		this.samlResponse = samlResponse;
	}


	public void setSamlResponse(SamlResponse samlResponse) {
		this.samlResponse = samlResponse;
	}

	public Optional<SamlResponse> getSamlResponse() {
		return Optional.ofNullable(samlResponse);
	}
}
