/*
 * Primary mapper bean, so callers that inject the interface get this decorated version. Its
 * metadata mapping adds certificates, and its certificate mapping forwards to the delegate bean.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.SamlSpCertificateTO;
import com.vmware.vidm.federation.utils.saml.SamlCertificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class SamlSpMetadataMapperImpl extends SamlSpMetadataDecorator implements SamlSpMetadataMapper {

   /**
    * This field is separate from the parent's private delegate field; both are injected through
    * the "delegate" qualifier.
    */
   @Autowired
   @Qualifier("delegate")
   private SamlSpMetadataMapper delegate;

   @Override
   public SamlSpCertificateTO toCertificateTO(SamlCertificate samlCertificate) {
      return delegate.toCertificateTO(samlCertificate);
   }
}
