package com.vmware.vidm.federation.utils.saml;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;

/**
* This class provides utility methods to build various SAML objects that can
* be used to build SAML Response, Assertions or standalone SAML messages.
*/
public class SamlXmlObjectBuilder {

   /**
     * This method allows an OpenSAML managed XML Object to be built using
     * the default XML SAML schema.
     *
     * @param objectQName The object type of the xml object that needed to be built.
     * @return An OpenSAML managed XML object, typed as the caller's target type.
     */
    @SuppressWarnings("unchecked")
    public <T extends XMLObject> T buildXmlObject(final QName objectQName) {
       // evaluate the corresponding default protocol or assertion namespace
       // from the object input QName
       QName qname = updatePrefix(objectQName);
       // Needs OpenSAML initialized and a builder registered for qname. Otherwise builder is null
       // and the next line throws NullPointerException.
       XMLObjectBuilder<?> builder = XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(qname);
        return (T) builder.buildObject(qname);
    }

    /**
     * This method allows an OpenSAML managed XML Object to be built using the
     * input SAML schema
     *
     * @param objectQName
     *            The object type of the xml object that needed to be built.
     * @param schemaName
     *            The corresponding schema in the SAML document that the XML
     *            object being built belonged to.
     * @return An OpenSAML managed XML object.
     */
   public XMLObject buildXmlObject(final QName objectQName, final QName schemaName) {
      // evaluate the corresponding default protocol or assertion namespace
      // from the object input QName
      QName qname = updatePrefix(objectQName);
      // The builder is chosen by schema type, while the element keeps its own name and prefix. For
      // example, AttributeValue with type xs:string yields an xsi:type element.
      XMLObjectBuilder<?> builder = XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(schemaName);
      XMLObject obj = builder.buildObject(qname, schemaName);
      // We need to register AttributeName in namespaceManager to create
      // schema validate SAML.
      obj.getNamespaceManager().registerAttributeName(schemaName);
      return obj;
   }

   /**
     * update the prefix of the objectQName based on whether this objectQname
     * represent protocol objects or assertion objects
     *
     * @param objectQName
     * @return the QName with the matching prefix
     */
    public QName updatePrefix(final QName objectQName) {
       // Example: urn:oasis:names:tc:SAML:2.0:protocol gets prefix samlp, and
       // urn:oasis:names:tc:SAML:2.0:assertion gets saml. Other namespaces are returned unchanged.
       QName qname = objectQName;
       // Only protocol and assertion namespaces get a prefix
       if (objectQName.getNamespaceURI().endsWith(":protocol")) {
          qname = new QName(objectQName.getNamespaceURI(),
                objectQName.getLocalPart(), "samlp");
       } else if (objectQName.getNamespaceURI().endsWith(":assertion")) {
          qname = new QName(objectQName.getNamespaceURI(),
                objectQName.getLocalPart(), "saml");
       }
       return qname;
    }

   /**
    * Builds an instance of the Assertion object, using the default XML schema.
    * @return An Assertion object.
    */
   public Assertion buildAssertionObject() {
      return buildXmlObject(Assertion.DEFAULT_ELEMENT_NAME);
   }

   /**
    * Builds an instance of the XSString object.
    * @return An XSString object.
    */
   public XSString anXsString() {
      // Builds an AttributeValue element typed as xs:string, not a bare XSString element.
      return (XSString) buildXmlObject(AttributeValue.DEFAULT_ELEMENT_NAME,
         XSString.TYPE_NAME);
   }

   /**
    * Builds an instance of the Response object.
    * @return A Response object.
    */
   public Response buildResponse() {
      return buildXmlObject(Response.DEFAULT_ELEMENT_NAME);
   }

   /**
    * Builds an instance of the Issuer object.
    * @return An Issuer object.
    */
   public Issuer buildIssuerObject() {
      return buildXmlObject(Issuer.DEFAULT_ELEMENT_NAME);
   }

   /**
    * Builds an instance of the AuthenticationStatement object.
    * @return An AuthenticationStatement object.
    */
   public AuthnStatement buildAuthnStatementObject() {
      return buildXmlObject(AuthnStatement.DEFAULT_ELEMENT_NAME);
   }

   /**
    * Builds an instance of the NameID object.
    * @return A NameID object.
    */
   public NameID buildNameIDObject() {
      return buildXmlObject(NameID.DEFAULT_ELEMENT_NAME);
   }

   /**
    * Builds an instance of the SubjectConfirmation object.
    * @return A SubjectConfirmation object.
    */
   public SubjectConfirmation buildSubjConfObject() {
      return buildXmlObject(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
   }

   /**
    * This method can be used to generate random secure identifiers for the
    * SAML document.
    *
    * @return A string containing a random secure identifier.
    */
   public String generateIdentifier() {
      return SamlUtilities.generateSecureIdentifier();
   }

   /**
    * <p>Builds a key descriptor object holding the given certificate.
    *
    * @param cert The certificate.
    * @param usageType
    * @return The new key descriptor
    */
   public KeyDescriptor buildKeyDescriptor(String cert, UsageType usageType) {
      // Builds exactly one X509Data holding one certificate, the shape getCertificates reads back.
      KeyInfo keyInfo = buildXmlObject(KeyInfo.DEFAULT_ELEMENT_NAME);
      X509Data x509Data = buildXmlObject(X509Data.DEFAULT_ELEMENT_NAME);
      X509Certificate x509Cert = buildXmlObject(X509Certificate.DEFAULT_ELEMENT_NAME);
      // cert is stored as given, with no parsing or checks here.
      x509Cert.setValue(cert);
      x509Data.getX509Certificates().add(x509Cert);
      keyInfo.getX509Datas().add(x509Data);
      KeyDescriptor keyDesc = buildXmlObject(KeyDescriptor.DEFAULT_ELEMENT_NAME);
      keyDesc.setKeyInfo(keyInfo);
      // A null usage type is passed through to the descriptor as is.
      keyDesc.setUse(usageType);
      return keyDesc;
   }

}
