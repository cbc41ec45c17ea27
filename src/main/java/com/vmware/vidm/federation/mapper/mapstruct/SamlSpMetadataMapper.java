/*
 * MapStruct contract that turns SAML metadata details into the SP metadata media and turns each
 * certificate into a transfer object.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.SamlSpCertificateTO;
import com.vmware.vidm.federation.broker.SamlSpMetadataMedia;
import com.vmware.vidm.federation.utils.saml.SamlCertificate;
import com.vmware.vidm.federation.utils.saml.SamlMetadataDetails;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper
public interface SamlSpMetadataMapper {

   /**
    * certificates is skipped here; the decorator fills it from the signing and encryption
    * certificates.
    */
   @Mapping(target = "certificates", ignore = true)
   SamlSpMetadataMedia toSamlSpMetadataMedia(SamlMetadataDetails samlMetadataDetails);
   SamlSpCertificateTO toCertificateTO(SamlCertificate samlCertificate);

}
