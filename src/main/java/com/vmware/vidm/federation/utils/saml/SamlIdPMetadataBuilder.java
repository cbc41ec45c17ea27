/*
 * Builds the IdP SSO descriptor part of SAML metadata, on top of the shared settings in
 * SamlMetadataBuilder, whose that() hook returns this subclass for fluent chaining. Callers set
 * one SSO endpoint and a list of bindings. buildSsoDescriptor then creates one SingleSignOnService
 * per binding, all pointing at that endpoint, and adds the signing requirement and optional expiry
 * held by the base builder.
 */
package com.vmware.vidm.federation.utils.saml;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.saml2.metadata.impl.IDPSSODescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.SingleSignOnServiceBuilder;

public class SamlIdPMetadataBuilder extends SamlMetadataBuilder<SamlIdPMetadataBuilder> {
	private String ssoEndpoint;
	private List<String> supportedBindings = new ArrayList<>();
	/**
	 * Both builders are fetched from the inherited builderFactory during field initialization, so
	 * the factory must already provide these element builders when an instance is constructed.
	 */
	private final IDPSSODescriptorBuilder idpBuilder =
			(IDPSSODescriptorBuilder) builderFactory.getBuilder(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
	private final SingleSignOnServiceBuilder ssoBuilder =
			(SingleSignOnServiceBuilder) builderFactory.getBuilder(SingleSignOnService.DEFAULT_ELEMENT_NAME);

	/**
	 * Leaves the endpoint null and the binding list empty; with no bindings added, the built
	 * descriptor has no SingleSignOnService entries.
	 */
	public SamlIdPMetadataBuilder() {

	}

	/**
	 * Defaults to the redirect binding, a localhost entity ID and the unspecified name ID format.
	 */
	public SamlIdPMetadataBuilder(String ssoEndpoint) {
		this();
		this.ssoEndpoint = ssoEndpoint;
		supportedBindings.add(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
		this.withEntityId("http://localhost/thirdparty/saml/metadata/idp.xml");
		this.withNameIdFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
	}

	@Override
	protected SamlIdPMetadataBuilder that() {
		return this;
	}

	public SamlIdPMetadataBuilder withPostBinding() {
		// Appends to the list rather than replacing it, so after the endpoint constructor this
		// gives redirect plus POST. Calling it twice yields two identical POST services.
		supportedBindings.add(SAMLConstants.SAML2_POST_BINDING_URI);
		return this;
	}

	/**
	 * @param supportedBindings One of the bindings defined in {@link SAMLConstants}
	 * @see SAMLConstants#SAML2_POST_BINDING_URI
	 * @see SAMLConstants#SAML2_REDIRECT_BINDING_URI
	 * @see SAMLConstants#SAML2_SOAP11_BINDING_URI
	 * @see SAMLConstants#SAML2_PAOS_BINDING_URI
	 */
	public SamlIdPMetadataBuilder withSupportedBindings(final List<String> supportedBindings) {
		// Clearing first means the given list replaces every earlier binding, including the
		// constructor's redirect default. The elements are copied, so the caller's list is not
		// kept.
		this.supportedBindings.clear();
		this.supportedBindings.addAll(supportedBindings);
		return this;
	}

	public SamlIdPMetadataBuilder withSsoEndpoint(final String ssoEndpoint) {
		this.ssoEndpoint = ssoEndpoint;
		return this;
	}

	@Override
	public SSODescriptor buildSsoDescriptor() {
		final IDPSSODescriptor idpDesc = idpBuilder.buildObject();
		idpDesc.setWantAuthnRequestsSigned(wantSigned);
		if (validUntil != null) {
			// validUntil is a local date-time, read as UTC wall-clock time when it is converted to
			// an Instant.
			idpDesc.setValidUntil(validUntil.toInstant(ZoneOffset.UTC));
		}
		// Bindings [redirect, POST] yield two services, each with Location and ResponseLocation
		// set to ssoEndpoint.
		supportedBindings.forEach(binding -> {
			final SingleSignOnService sso = ssoBuilder.buildObject();
			sso.setLocation(ssoEndpoint);
			sso.setResponseLocation(ssoEndpoint);
			sso.setBinding(binding);
			idpDesc.getSingleSignOnServices().add(sso);
		});
		return idpDesc;
	}
}
