/*
 * Parses an already decoded AuthnRequest XML string once, in the constructor, and copies its
 * fields into this object, which then serves them through read-only getters. Optional values are
 * kept only when present, while a missing request ID or issuer makes construction fail with
 * SamlException. The parsed request itself is kept, so the destination, the protocol binding and
 * the signable element are read from it on demand rather than copied.
 */
package com.vmware.vidm.federation.utils.saml;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;

/**
 * Representation of a SAML Request
 */
public class SamlRequest extends SamlMessage {

  private AuthnRequest authn;

  private String assertionConsumerServiceUrl;

  private Integer assertionConsumerServiceIndex;

  private String providerName;

  private String requestId;

  private NameIDPolicy namePolicy;

  private String subjectNameId;

  private String subjectNameIdFormat;

  private String issuer;

  private boolean forceAuthn;

  private boolean allowCreate;

  private RequestedAuthnContext requestedAuthnContext;

  /**
   * Instantiate a SAML Request object from a Base64, URL decoded authn request.
   *
   * @param samlDecodedXml SamlAuthenticationRequest XML
   * @throws SamlException No request id or no issuer found in the request
   */
  public SamlRequest(String samlDecodedXml) throws SamlException {
    // The cast fails with ClassCastException if the XML unmarshals to any type other than
    // AuthnRequest.
    authn = (AuthnRequest) SamlUtilities.unmarshallMessage(samlDecodedXml);

    // assertion consumer service url, if available
    String server = authn.getAssertionConsumerServiceURL();
    // A blank value leaves the field null, so callers see null rather than an empty or whitespace
    // string.
    if (StringUtils.isNotBlank(server)) {
      setAssertionConsumerServiceUrl(server);
    }

    Integer acsIndex = authn.getAssertionConsumerServiceIndex();
    if (acsIndex != null) {
      setAssertionConsumerServiceIndex(acsIndex);
    }

    String provider = authn.getProviderName();
    if (StringUtils.isNotBlank(provider)) {
      setProviderName(provider);
    }

    NameIDPolicy policy = authn.getNameIDPolicy();
    if (policy != null) {
      setNamePolicy(policy);

      // AllowCreate is a nullable Boolean, and only an explicit true sets the flag. An absent
      // attribute and an explicit false both leave allowCreate false.
      Boolean allowCreatePolicy = policy.getAllowCreate();
      if (allowCreatePolicy != null && allowCreatePolicy) {
        setAllowCreate(true);
      }
    }

    // request id is mandatory
    String id = authn.getID();
    // Only emptiness is checked here, so an ID of a single space is accepted. The issuer check
    // below is stricter and rejects such a value as blank.
    if (StringUtils.isNotEmpty(id)) {
      setRequestId(id);
    } else {
      throw new SamlException("No RequestId found");
    }

    // Issuer is mandatory, a blank one is rejected as well
    String issuerValue = authn.getIssuer() != null ? authn.getIssuer().getValue() : null;
    if (StringUtils.isNotBlank(issuerValue)) {
      setIssuer(issuerValue);
    } else {
      throw new SamlException("No Issuer found");
    }

    // When a Subject is present, its NameID value and format are copied; otherwise both fields
    // stay null.
    if (authn.getSubject() != null) {
      subjectNameId = authn.getSubject().getNameID().getValue();
      subjectNameIdFormat = authn.getSubject().getNameID().getFormat();
    }

    setForceAuthn(authn.isForceAuthn());

    // Stored as the parsed element itself, so it is null when the request names no authentication
    // context.
    setRequestedAuthnContext(authn.getRequestedAuthnContext());
  }

  @Override
  protected AuthnRequest getSignablePartOfMessage() {
    return authn;
  }

  public String getAssertionConsumerServiceUrl() {
    return assertionConsumerServiceUrl;
  }

  private void setAssertionConsumerServiceUrl(String assertionConsumerServiceUrl) {
    this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
  }

  public Integer getAssertionConsumerServiceIndex() {
    return assertionConsumerServiceIndex;
  }

  private void setAssertionConsumerServiceIndex(Integer assertionConsumerServiceIndex) {
    this.assertionConsumerServiceIndex = assertionConsumerServiceIndex;
  }

  public String getProviderName() {
    return providerName;
  }

  private void setProviderName(String providerName) {
    this.providerName = providerName;
  }

  public String getDestination() throws SamlException {
    if (authn == null) {
      throw new SamlException("Not properly initialized");
    }
    return authn.getDestination();
  }

  public String getRequestId() {
    return requestId;
  }

  private void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public NameIDPolicy getNamePolicy() {
    return namePolicy;
  }

  private void setNamePolicy(NameIDPolicy namePolicy) {
    this.namePolicy = namePolicy;
  }

  /**
   * Read directly from the parsed request rather than from a copied field.
   */
  public String getProtocolBinding() {
    return authn.getProtocolBinding();
  }

  /**
   * Returns the format from the stored NameIDPolicy, or null when the request carried no policy.
   */
  public String getNameIdFormat() {
    if (namePolicy == null) {
      return null;
    }
    return namePolicy.getFormat();
  }

  public String getSubjectNameId() {
    return subjectNameId;
  }

  public String getSubjectNameIdFormat() {
    return subjectNameIdFormat;
  }

  public String getIssuer() {
    return issuer;
  }

  private void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  public boolean isForceAuthn() {
    return forceAuthn;
  }

  private void setForceAuthn(boolean forceAuthn) {
    this.forceAuthn = forceAuthn;
  }

  public boolean isAllowCreate() {
    return allowCreate;
  }

  private void setAllowCreate(boolean allowCreate) {
    this.allowCreate = allowCreate;
  }

  public RequestedAuthnContext getRequestedAuthnContext() {
    return requestedAuthnContext;
  }

  private void setRequestedAuthnContext(RequestedAuthnContext requestedAuthnContext) {
    this.requestedAuthnContext = requestedAuthnContext;
  }

}
