/*
 * Assembles an unsigned SAML 2.0 AuthnRequest from values set through the chained with* methods,
 * then passes it to the inherited signSaml step, which produces the returned future. The assembly
 * runs in a supplier on the inherited executor, so build returns at once and a failure inside the
 * supplier completes the future exceptionally. Two defaults are filled in during the build and
 * written back to the builder's fields: an unspecified NameID format when none is set, and a
 * generated request ID when the inherited requestId is blank.
 */
package com.vmware.vidm.federation.utils.saml;

import com.vmware.vidm.federation.utils.saml.signing.SigningService;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.impl.AuthnRequestImpl;

/**
 * Provides the basic capacity to build an AuthNRequest.
 */
public class SamlRequestBuilder
    extends SamlMessageBuilder<SamlRequest, AuthnRequest, SamlRequestBuilder> {

  static final String DEFAULT_ISSUER = "http://example.com/";

  /**
   * Used unchanged as the Issuer value, and parsed as a URL only to derive the ProviderName.
   */
  private String issuerUri = DEFAULT_ISSUER;

  private String nameId;

  private String nameIdFormat;

  private String postUrl;

  private String acsUrl;

  private boolean forceAuthn;

  /**
   * Each entry becomes one AuthnContextClassRef, in list order; a null or empty list means no
   * RequestedAuthnContext is added.
   */
  private List<String> authMethods;

  /**
   * Construct a SamlRequestBuilder for the given tenant.
   *
   * @param tenantId The identifier of the tenant for which the SAML Request is to be created.
   * @param signingService The SigningService that will be used to sign this message.
   * @param executor The executor to use to building and signing the message.
   */
  public SamlRequestBuilder(
      String tenantId,
      SigningService signingService,
      Executor executor) {
    super(tenantId, signingService, executor);
  }

  @Override
  protected SamlRequestBuilder that() {
    return this;
  }

  public SamlRequestBuilder withIssuerUri(String issuerUri) {
    this.issuerUri = issuerUri;
    return this;
  }

  public SamlRequestBuilder withNameId(String nameId) {
    this.nameId = nameId;
    return this;
  }

  public SamlRequestBuilder withNameIdFormat(String nameIdFormat) {
    this.nameIdFormat = nameIdFormat;
    return this;
  }

  public SamlRequestBuilder withPostUrl(String postUrl) {
    this.postUrl = postUrl;
    return this;
  }

  public SamlRequestBuilder withAcsUrl(String acsUrl) {
    this.acsUrl = acsUrl;
    return this;
  }

  public SamlRequestBuilder withForceAuthn(boolean forceAuthn) {
    this.forceAuthn = forceAuthn;
    return this;
  }

  public SamlRequestBuilder withAuthMethods(List<String> authMethods) {
    this.authMethods = authMethods;
    return this;
  }

  @Override
  public CompletableFuture<AuthnRequest> build() throws SamlException {
    return CompletableFuture.supplyAsync(
        () -> {
          final AuthnRequestImpl authNRequest =
              getXmlBuilder().buildXmlObject(AuthnRequest.DEFAULT_ELEMENT_NAME);

          String serverName;
          try {
            final URL servletUrl = new URL(issuerUri);
            serverName = servletUrl.getHost();
          } catch (final MalformedURLException e) {
            // not a URL, use the issuer as it is
            serverName = issuerUri;
          }

          // The default is assigned to the field, not to a local, so it stays on the builder for
          // later build calls. The same format goes into both the Subject NameID and the
          // NameIDPolicy.
          if (StringUtils.isBlank(nameIdFormat)) {
            nameIdFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
          }
          // A Subject is attached only for a non-blank nameId; otherwise the request has no
          // Subject element.
          if (StringUtils.isNotBlank(nameId)) {
            final Subject subject =
                getXmlBuilder().buildXmlObject(Subject.DEFAULT_ELEMENT_NAME);
            final NameID subjectId =
                getXmlBuilder().buildXmlObject(NameID.DEFAULT_ELEMENT_NAME);
            subjectId.setFormat(nameIdFormat);
            subjectId.setValue(nameId);
            subject.setNameID(subjectId);
            authNRequest.setSubject(subject);
          }

          if (CollectionUtils.isNotEmpty(authMethods)) {
            final RequestedAuthnContext requestedAuthnContext =
                getXmlBuilder()
                    .buildXmlObject(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
            for (final String authnContext : authMethods) {
              final AuthnContextClassRef authnContextClassRef =
                  getXmlBuilder()
                      .buildXmlObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
              authnContextClassRef.setURI(authnContext);
              requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);
            }
            authNRequest.setRequestedAuthnContext(requestedAuthnContext);
          }

          final Issuer issuer =
              getXmlBuilder().buildXmlObject(Issuer.DEFAULT_ELEMENT_NAME);
          issuer.setValue(issuerUri);
          authNRequest.setIssuer(issuer);
          final NameIDPolicy idPolicy =
              getXmlBuilder().buildXmlObject(NameIDPolicy.DEFAULT_ELEMENT_NAME);
          idPolicy.setFormat(nameIdFormat);
          // The NameIDPolicy is always added, with AllowCreate fixed to false; no with* method
          // changes either.
          idPolicy.setAllowCreate(false);
          authNRequest.setNameIDPolicy(idPolicy);

          authNRequest.setAssertionConsumerServiceURL(acsUrl);
          // The protocol binding is always HTTP-POST, while postUrl is used only as the
          // Destination.
          authNRequest.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
          authNRequest.setProviderName(serverName);
          authNRequest.setForceAuthn(forceAuthn);
          authNRequest.setDestination(postUrl);
          authNRequest.setVersion(SAMLVersion.VERSION_20);
          // The issue instant is taken when the supplier runs on the executor, not when build is
          // called.
          authNRequest.setIssueInstant(Instant.now(Clock.systemUTC()));
          // A requestId already set on the builder is reused. Otherwise the generated ID is stored
          // in the field, so a second build on the same builder issues the same ID.
          if (StringUtils.isBlank(requestId)) {
            requestId = SamlUtilities.generateSecureIdentifier();
          }
          authNRequest.setID(requestId);

          return authNRequest;
        },
        executor)
    .thenCompose(this::signSaml);
  }
}
