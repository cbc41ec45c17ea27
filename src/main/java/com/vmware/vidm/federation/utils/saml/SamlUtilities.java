package com.vmware.vidm.federation.utils.saml;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.security.impl.SecureRandomIdentifierGenerationStrategy;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.QNameSupport;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.CollectionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.impl.EntitiesDescriptorImpl;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorImpl;
import org.opensaml.saml.saml2.metadata.impl.KeyDescriptorImpl;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for turning SAML messages and metadata to and from XML, base64 and DEFLATE forms.
 * SamlException is unchecked, since getCertificateList and getHttpResponse throw it without
 * declaring it.
 */
@TraceSubsegment
public class SamlUtilities {

   private static Logger log = LoggerFactory.getLogger(SamlUtilities.class);

   private static final int RANDOM_IDENTIFIER_SIZE = 16;

   /**
    * Each identifier comes from 16 random bytes, hex encoded to 32 characters. The generator is
    * shared by all callers.
    */
   private static final SecureRandomIdentifierGenerationStrategy idGenerator =
         new SecureRandomIdentifierGenerationStrategy(new SecureRandom(), RANDOM_IDENTIFIER_SIZE, new Hex());

   private static final String PARSE_METADATA_MSG =
         "Unable to parse metadata, no EntityDescriptor found";
   private static final String UNABLE_TO_GET_METADATA =
         "Unable to get cert from metadata";

   private static final String MSG_SAML_METADATA_VALIDATION_PARSE_FAILED =
         "saml.metadata.validation.unable.to.parse.metadata";
   

   private SamlUtilities() {
   }

   /**
    * This method allows SAML messages and assertions to be unmarshalled from
    * an XML string back into OpenSAML managed objects.
    *
    * @param messageXml The SAML message XML string.
    * @return A SAML Response object.
    * @throws SamlException
    */
   public static XMLObject unmarshallMessage(String messageXml)
         throws SamlException {
      try {
         // Plain XML starts with '<', which is outside the base64 alphabet, so the decode fails
         // and the text is parsed as is.
         String decodedXML = decodeFromBase64EncodingIfEncoded(messageXml);
         ByteArrayInputStream bais = new ByteArrayInputStream(decodedXML.getBytes(StandardCharsets.UTF_8));
         // A new pool is built and initialized on every call, and is not shared between threads.
         BasicParserPool parserPool = new BasicParserPool();
         parserPool.initialize();
         Document messageDoc = parserPool.parse(bais);
         Element messageElem = messageDoc.getDocumentElement();

         // Unmarshall message
         Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport
               .getUnmarshallerFactory().getUnmarshaller(messageElem);
         // The DOM parsed, but OpenSAML has no type for its root element.
         if (unmarshaller == null) {
            throw new SamlException("Unable to unmarshall message, no unmarshaller registered for element "
                     + QNameSupport.getNodeQName(messageElem));
         }
         return unmarshaller.unmarshall(messageElem);

      } catch (XMLParserException e) {
         log.warn("Unable to parse message into a DOM", e);
         throw new SamlException("Unable to parse message into a DOM", e);
      } catch (UnmarshallingException e) {
         log.warn("Unable to unmarshall message from its DOM", e);
         throw new SamlException("Unable to unmarshall message from its DOM", e);
      } catch (ComponentInitializationException e) {
         log.warn("Unable to initialize parse pool", e);
         throw new SamlException("Unable to initialize parse pool", e);
      }
   }

   /*
    * The message may or may not be base64 encoded. Try base64 decoding first.
    * If it fails, the message is assumed not to be encoded and is used as is.
    */
   private static String decodeFromBase64EncodingIfEncoded(String encoding) {
      // Only a string that decodes cleanly counts as encoded. Any decode error means the input is
      // returned unchanged.
      try {
         byte[] decodedBytes = Base64.getDecoder().decode(encoding);
         return new String(decodedBytes, StandardCharsets.UTF_8);

      } catch (Exception e) {
         return encoding;
      }
   }

   /**
    * This method allows SAML message and Assertions to be marshalled from the
    * OpenSAML managed object into an XML string.
    *
    * @param xmlObj The XML object to be marshalled.
    * @return XML string representation of the SAML object.
    * @throws SamlException
    */
   public static String marshallObject(XMLObject xmlObj) throws SamlException {
      // Null input gives null output, not an exception.
      if (xmlObj == null) {
         return null;
      }
      // Marshall the XML Object.
      Marshaller marshaller = XMLObjectProviderRegistrySupport
            .getMarshallerFactory().getMarshaller(xmlObj);
      if (marshaller == null) {
         log.warn("Failed to get marshaller for the XML object");
         throw new SamlException("Failed to get marshaller for the XML object");
      }
      Element objectDom;
      try {
         // Marshalling builds the DOM, which writeNode then serializes.
         objectDom = marshaller.marshall(xmlObj);
      } catch (MarshallingException e) {
         log.warn("Unable to marshal XML object", e);
         throw new SamlException(e.getMessage(), e);
      }
      StringWriter writer = new StringWriter();

      try {
         writeNode(objectDom, writer);
      } catch (TransformerException e) {
         log.warn("Failed to transform XML Node into StringWriter.", e);
         throw new SamlException(
               "Failed to transform XML Node into StringWriter.", e);
      }
      return writer.toString();
   }

   /**
    * Parse metadata and return the EntityDescriptor to use
    *
    * @param metadataXml metadata in xml format
    * @return the first EntityDescriptor found in the metadata
    * @throws SamlException
    */
   public static EntityDescriptorImpl parseMetaData(String metadataXml)
         throws SamlException {
      log.debug("Begin parsing the metadata");
      XMLObject message = unmarshallMessage(metadataXml);
      // Only the first EntityDescriptor of a group is used, and any others are ignored. An empty
      // group is rejected.
      if (message instanceof EntitiesDescriptor) {
         EntitiesDescriptorImpl entitiesDesc = (EntitiesDescriptorImpl) message;
         List<EntityDescriptor> descriptors = entitiesDesc
               .getEntityDescriptors();
         if (CollectionUtils.isNotEmpty(descriptors)) {
            return (EntityDescriptorImpl) descriptors.get(0);
         } else {
            log.warn(PARSE_METADATA_MSG);
            throw new SamlException(MSG_SAML_METADATA_VALIDATION_PARSE_FAILED);
         }
      } else if (message instanceof EntityDescriptor) {
         return (EntityDescriptorImpl) message;
      }
      // Any other root element, such as a message, is not metadata.
      log.warn(PARSE_METADATA_MSG);
      throw new SamlException(MSG_SAML_METADATA_VALIDATION_PARSE_FAILED);
   }


   /**
    * This method allows a deflated SAML message string to be decoded into the
    * base64 decoded XML string.
    *
    * @param samlMessageStr The deflated SAML message string.
    * @return The decoded XML string.
    * @throws SamlException
    */
   public static String decodeSamlMessage(String samlMessageStr)
         throws SamlException {
      // The commons-codec decoder is lenient and does not throw, so every failure below comes from
      // inflating.
      byte[] samlBytes = org.apache.commons.codec.binary.Base64
            .decodeBase64(
                  samlMessageStr.getBytes(StandardCharsets.UTF_8));
      try {
         // First try raw DEFLATE with no zlib header, the form compressAndEncode produces. Next
         // try zlib-wrapped data. Last, read through a stream. If all of these fail, return the
         // decoded bytes as text.
         return new String(decompress(samlBytes, true),
               StandardCharsets.UTF_8);
      } catch (Exception e) {
         try {
            return new String(decompress(samlBytes, false),
                  StandardCharsets.UTF_8);
         } catch (Exception e1) {
            try {
               try (ByteArrayInputStream bais = new ByteArrayInputStream(samlBytes);
                    InflaterInputStream iis = new InflaterInputStream(bais);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                  byte[] result = new byte[1024];
                  int resultLength = iis.read(result);
                  while (resultLength != -1) {
                     baos.write(result, 0, resultLength);
                     resultLength = iis.read(result);
                  }
                  return new String(baos.toByteArray(), StandardCharsets.UTF_8);
               }
            } catch (IOException e2) {
               // return as is
               return new String(samlBytes, StandardCharsets.UTF_8);
            }
         }
      }
   }

   /**
    * Inflates the whole input. wrap=true selects raw DEFLATE and false selects the zlib format.
    */
   private static byte[] decompress(byte[] samlBytes, boolean wrap)
         throws DataFormatException, IOException {
      byte[] result = new byte[1024];
      Inflater decompressor = new Inflater(wrap);
      try {
         decompressor.setInput(samlBytes, 0, samlBytes.length);
         // Sized to the input as a first guess, since inflated output is usually larger.
         try (ByteArrayOutputStream baos = new ByteArrayOutputStream(samlBytes.length)) {
            while (!decompressor.finished()) {
               int resultLength = decompressor.inflate(result);
               // A call that yields no bytes ends the loop, so truncated input returns what was
               // inflated so far instead of throwing.
               if (resultLength == 0) {
                  break;
               }
               baos.write(result, 0, resultLength);
            }
            decompressor.end();
            return baos.toByteArray();
         }
      } finally {
         decompressor.end();
      }
   }

   /**
    * This method allows all certificates of the specified type from the metadata to be obtained.
    *
    * @param type usage type of the certificates to request; certificates with unspecified usage are included too
    * @param keyList list of key descriptors
    * @return the certificates found
    * @throws SamlException
    */
   @Nonnull
   public static List<X509Certificate> getCertificates(@Nonnull final UsageType type,
         @Nullable List<KeyDescriptor> keyList) throws SamlException {

      List<X509Certificate> certs = new ArrayList<>();
      if (CollectionUtils.isEmpty(keyList)) {
         return certs;
      }
      // A bad key does not stop the loop. The last failure is kept and thrown only if no
      // certificate was found at all.
      SamlException samlException = null;
      for (KeyDescriptor keyDescriptor : keyList) {
         try {
            // A descriptor that is not a KeyDescriptorImpl fails this cast and is handled by the
            // generic catch below.
            KeyDescriptorImpl keyDesc = (KeyDescriptorImpl)keyDescriptor;
            UsageType usage = keyDesc.getUse();

            // Keys with unspecified usage are accepted in addition to keys of the requested type
            if (usage.equals(UsageType.UNSPECIFIED) || usage.equals(type)) {

               // Only the first X509Data of each key is used
               for (org.opensaml.xmlsec.signature.X509Certificate x509Cert : getCertificateList(keyDesc.getKeyInfo())) {
                  certs.add(KeyInfoSupport.getCertificate(x509Cert));
               }
            }
         } catch (SamlException e) {
            log.warn("Failed to read certificate from meta data: {}", e.getMessage());
            samlException = e;
         } catch (Exception ex) {
            log.warn(UNABLE_TO_GET_METADATA, ex);
            samlException = new SamlException(UNABLE_TO_GET_METADATA + ex.getMessage(), ex);
         }
      }

      if (certs.isEmpty() && samlException != null) {
         throw samlException;
      }

      return certs;
   }

   /**
    * Returns the {@code org.opensaml.xmlsec.signature.X509Certificate} list from the first X509Data of the {@code KeyInfo}.
    *
    * @param keyInfo the key information to read the certificates from
    */
   private static List<org.opensaml.xmlsec.signature.X509Certificate> getCertificateList(KeyInfo keyInfo) {
      // Each missing level of KeyInfo, X509Data or certificate is an error, not an empty result.
      if (keyInfo == null) {
         log.warn("Invalid metadata: no key information");
         throw new SamlException("Invalid metadata: no key information");
      }

      List<X509Data> x509List = keyInfo.getX509Datas();
      if (CollectionUtils.isEmpty(x509List)) {
         log.warn("Invalid metadata: no certificate list");
         throw new SamlException("Invalid metadata: no certificate list");
      }

      // Only the first X509Data is read, the same shape that buildKeyDescriptor produces.
      X509Data x509Data = x509List.get(0);

      List<org.opensaml.xmlsec.signature.X509Certificate> x509CertList = x509Data.getX509Certificates();
      if (CollectionUtils.isEmpty(x509CertList)) {
         log.warn("Invalid metadata: no certificate");
         throw new SamlException("Invalid metadata: no certificate");
      }

      return  x509CertList;
   }

   /**
    * This method allows a SAML XML string to be deflated and base64
    * encoded into a string.
    *
    * @param xml The SAML XML string.
    * @return The deflated base64 encoded SAML message string.
    */
   public static String compressAndEncode(String xml) {
      byte[] data = new byte[1024];
      // Level 8 with nowrap=true produces raw DEFLATE with no zlib header, the form
      // decodeSamlMessage tries first.
      Deflater deflater = new Deflater(8, true);
      try {
         deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
         // finish() must come before the loop, or finished() never becomes true.
         deflater.finish();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         while (!deflater.finished()) {
            int compressedLength = deflater.deflate(data);
            baos.write(data, 0, compressedLength);
         }
         byte[] compressedData = baos.toByteArray();
         // false turns off chunking, so the base64 output has no line breaks.
         return new String(org.apache.commons.codec.binary.Base64.encodeBase64(
               compressedData, false), StandardCharsets.UTF_8);
      } finally {
         // reset
         deflater.end();
      }
   }

   /**
    * Serializes the given node to XML and appends it to the given output writer.
    *
    * @param node node to serialize
    * @param output writer to append resulting XML to
    *
    * @throws TransformerException thrown if the given nodes can not be serialized
    */
   public static void writeNode(@Nonnull final Node node, @Nonnull final StringWriter output)
         throws TransformerException {
      // The whole node is copied unchanged, because newTransformer() without a stylesheet applies
      // no changes.
      final DOMSource domSource = new DOMSource(node);
      final StreamResult result = new StreamResult(output);

      // Use the JDK's built-in XSLTC transformer implementation
      final TransformerFactory transformerFactory = TransformerFactory.newInstance(
            "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
            null);

      // Disable access to external entities
      transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // An empty string allows no protocol, so no external DTD can be fetched.
      transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      // An empty string allows no protocol, so no external stylesheet can be fetched.
      transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      final Transformer transformer = transformerFactory.newTransformer();
      try {
         transformer.transform(domSource, result);
      } finally {
         // The writer is flushed even when the transform fails.
         output.flush();
      }
   }

   /**
    * Returns a new random identifier on every call, built by the shared generator.
    */
   public static String generateSecureIdentifier() {
      return idGenerator.generateIdentifier();
   }

   /**
    * IOException is wrapped in the unchecked SamlException. The caller must consume the response
    * while httpClient is still open.
    */
   public static HttpResponse getHttpResponse(String metadataURL, CloseableHttpClient httpClient) {
      try {
         HttpGet httpGet = new HttpGet(metadataURL);
         return httpClient.execute(httpGet);
      } catch (IOException e) {
         throw new SamlException(e.getMessage(), e);
      }
   }
}
