/*
 * Builds the service-provider SSO descriptor for SAML metadata, extending an inherited metadata
 * builder that supplies builderFactory, wantSigned and validUntil. The three endpoint URLs are set
 * by chained setters and turned into endpoint elements only when non-null.
 */
package com.vmware.vidm.federation.utils.saml;

import java.time.ZoneOffset;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.ArtifactResolutionService;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SSODescriptor;
import org.opensaml.saml.saml2.metadata.impl.ArtifactResolutionServiceBuilder;
import org.opensaml.saml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import org.opensaml.saml.saml2.metadata.impl.SPSSODescriptorBuilder;

public class SamlSpMetadataBuilder extends SamlMetadataBuilder<SamlSpMetadataBuilder> {

   private String postAssertionCsUrl;
   private String postArtifactCsUrl;
   private String artifactResolutionUrl;

   /**
    * These builders are taken from the inherited builderFactory during field initialization, so
    * that factory must already be set up by the superclass.
    */
   private final SPSSODescriptorBuilder spBuilder = (SPSSODescriptorBuilder) builderFactory.getBuilder(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
   private final AssertionConsumerServiceBuilder acsBuilder = (AssertionConsumerServiceBuilder) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
   private final ArtifactResolutionServiceBuilder arsBuilder = (ArtifactResolutionServiceBuilder) builderFactory.getBuilder(ArtifactResolutionService.DEFAULT_ELEMENT_NAME);

   @Override
   protected SamlSpMetadataBuilder that() {
      return this;
   }

   public SamlSpMetadataBuilder withPostAssertionCsUrl(final String url) {
      this.postAssertionCsUrl = url;
      return this;
   }

   public SamlSpMetadataBuilder withPostArtifactCsUrl(final String url) {
      this.postArtifactCsUrl = url;
      return this;
   }

   public SamlSpMetadataBuilder withArtifactResolutionUrl(final String url) {
      this.artifactResolutionUrl = url;
      return this;
   }

   @Override
   protected SSODescriptor buildSsoDescriptor() {
      SPSSODescriptor spDesc = spBuilder.buildObject();
      // Signed assertions are always requested, whereas signing of authentication requests follows
      // the inherited wantSigned flag.
      spDesc.setWantAssertionsSigned(true);
      spDesc.setAuthnRequestsSigned(wantSigned);
      if (validUntil != null) {
         // validUntil is converted to an instant by reading it as UTC.
         spDesc.setValidUntil(validUntil.toInstant(ZoneOffset.UTC));
      }

      if (postAssertionCsUrl != null) {
         AssertionConsumerService assertionConsumer = acsBuilder.buildObject();
         // The POST consumer uses index 0 and is marked default; the artifact consumer below uses
         // index 1 and is not, so with both set a relying party picks POST unless it asks for
         // index 1.
         assertionConsumer.setIndex(0);
         assertionConsumer.setIsDefault(true);
         assertionConsumer.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
         assertionConsumer.setLocation(postAssertionCsUrl);
         spDesc.getAssertionConsumerServices().add(assertionConsumer);
      }

      if (postArtifactCsUrl != null) {
         AssertionConsumerService artifactConsumer = acsBuilder.buildObject();
         artifactConsumer.setIndex(1);
         artifactConsumer.setIsDefault(false);
         artifactConsumer.setBinding(SAMLConstants.SAML2_ARTIFACT_BINDING_URI);
         artifactConsumer.setLocation(postArtifactCsUrl);
         spDesc.getAssertionConsumerServices().add(artifactConsumer);
      }

      if (artifactResolutionUrl != null) {
         ArtifactResolutionService ars = arsBuilder.buildObject();
         // The single artifact resolution endpoint uses the SOAP 1.1 binding at index 0 and is
         // marked default.
         ars.setIndex(0);
         ars.setBinding(SAMLConstants.SAML2_SOAP11_BINDING_URI);
         ars.setLocation(artifactResolutionUrl);
         ars.setIsDefault(true);
         spDesc.getArtifactResolutionServices().add(ars);
      }

      return spDesc;
   }
}
