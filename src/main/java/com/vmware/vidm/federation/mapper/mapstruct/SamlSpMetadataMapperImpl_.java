/*
 * Mapper registered under the "delegate" qualifier, which the decorated primary mapper injects to
 * do the plain copying. Both methods return null for null input. Otherwise each creates a new
 * target object and copies each matching property across. The media's certificates stay unset
 * here.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.SamlSpCertificateTO;
import com.vmware.vidm.federation.broker.SamlSpMetadataMedia;
import com.vmware.vidm.federation.utils.saml.SamlCertificate;
import com.vmware.vidm.federation.utils.saml.SamlMetadataDetails;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class SamlSpMetadataMapperImpl_ implements SamlSpMetadataMapper {

   @Override
   public SamlSpMetadataMedia toSamlSpMetadataMedia(SamlMetadataDetails samlMetadataDetails) {
      // A null input gives null here. Through the decorator, though, the same input is also read
      // for its certificates, so it must be non-null on that path.
      if ( samlMetadataDetails == null ) {
         return null;
      }

      SamlSpMetadataMedia samlSpMetadataMedia = new SamlSpMetadataMedia();

      samlSpMetadataMedia.setAcsUrl( samlMetadataDetails.getAcsUrl() );
      samlSpMetadataMedia.setAcsBinding( samlMetadataDetails.getAcsBinding() );
      samlSpMetadataMedia.setEntityId( samlMetadataDetails.getEntityId() );
      // A boolean property, read through the is-prefixed getter.
      samlSpMetadataMedia.setWantAssertionSigned( samlMetadataDetails.isWantAssertionSigned() );
      samlSpMetadataMedia.setSloResponseUrl( samlMetadataDetails.getSloResponseUrl() );

      return samlSpMetadataMedia;
   }

   @Override
   public SamlSpCertificateTO toCertificateTO(SamlCertificate samlCertificate) {
      if ( samlCertificate == null ) {
         return null;
      }

      SamlSpCertificateTO samlSpCertificateTO = new SamlSpCertificateTO();

      // The certificate, issuer, subject and expiry date are copied as given, with no
      // reformatting.
      samlSpCertificateTO.setCertificate( samlCertificate.getCertificate() );
      samlSpCertificateTO.setIssuer( samlCertificate.getIssuer() );
      samlSpCertificateTO.setSubject( samlCertificate.getSubject() );
      samlSpCertificateTO.setExpireDate( samlCertificate.getExpireDate() );

      return samlSpCertificateTO;
   }
}
