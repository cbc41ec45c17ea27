/*
 * Maps parsed SAML metadata into the SP metadata media in two parts. The delegate mapper copies
 * the plain fields, and this class then builds the certificates itself, because the mapper
 * interface tells the generated code to ignore them. Certificate conversion goes through
 * toCertificateTO, which this abstract class leaves to its subclass.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.SamlCertificates;
import com.vmware.vidm.federation.broker.SamlSpMetadataMedia;
import com.vmware.vidm.federation.utils.saml.SamlMetadataDetails;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@ParametersAreNonnullByDefault
public abstract class SamlSpMetadataDecorator implements SamlSpMetadataMapper {

   /**
    * Filled with the bean qualified "delegate", the generated mapper that copies fields one by
    * one.
    */
   @Autowired
   @Qualifier("delegate")
   private SamlSpMetadataMapper delegate;

   @Override
   public SamlSpMetadataMedia toSamlSpMetadataMedia(SamlMetadataDetails samlMetadataDetails) {
      SamlSpMetadataMedia samlSpMetadataMedia = delegate.toSamlSpMetadataMedia(samlMetadataDetails);
      SamlCertificates samlCertificates = new SamlCertificates();
      samlCertificates.setSigning(toCertificateTO(samlMetadataDetails.getSigningCertificate()));
      samlCertificates.setEncryption(toCertificateTO(samlMetadataDetails.getEncryptionCertificate()));
      samlSpMetadataMedia.setCertificates(samlCertificates);
      return samlSpMetadataMedia;
   }
}
