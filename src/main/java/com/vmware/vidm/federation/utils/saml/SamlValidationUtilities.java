/*
 * Fetches SAML metadata from a URL and unmarshals it into a single EntityDescriptor. getMetaData
 * rejects null and checks the URL syntax, then hands the URI's string form to getMetaDataWithHttp.
 * That method builds an HTTP client with fixed timeouts, issues a GET through
 * SamlUtilities.getHttpResponse, parses the body into a DOM and unmarshals its root element. Each
 * failure ends as a SamlException carrying one of the message keys held in the constants, with the
 * underlying cause attached where there is one.
 */
package com.vmware.vidm.federation.utils.saml;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.QNameSupport;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlValidationUtilities {

   private static Logger log = LoggerFactory.getLogger(SamlValidationUtilities.class);
   /**
    * Connect timeout of 60000 ms, one minute; the socket timeout below caps the wait for data on
    * an open connection at 30000 ms.
    */
   private static final int CONNECTION_TIMEOUT = 60000;
   private static final int SO_TIMEOUT = 30000;

   /**
    * Each key below becomes the SamlException message, so callers get the key while the detail
    * goes only to the log.
    */
   private static final String MSG_SAML_METADATA_VALIDATION_METADATA_GET_FAILED = "saml.metadata.validation.get.failed";
   private static final String MSG_SAML_METADATA_VALIDATION_UNMARSHALL_FAILURE = "saml.metadata.validation.unmarshall.failed";
   private static final String MSG_SAML_METADATA_VALIDATION_UNMARSHALL_FAILURE_FROM_DOM = "saml.metadata.validation.unmarshall.failed.from.dom";
   private static final String MSG_SAML_METADATA_VALIDATION_UNMARSHALL_FAILURE_INTO_DOM = "saml.metadata.validation.unmarshall.failed.into.dom";
   private static final String MSG_SAML_METADATA_VALIDATION_URL_ISNULL = "saml.metadata.validation.url.isnull";
   private static final String MSG_SAML_METADATA_VALIDATION_GET_METADATA_FAILED = "saml.metadata.validation.get.metadata.failed";

   private SamlValidationUtilities() {
   }

   /*
    * Get the metadata from the metadata url over HTTP, without validating
    * the URL syntax first.
    */
   @Nonnull
   public static EntityDescriptorImpl getMetaDataWithHttp(final String metadataURL)
         throws SamlException {

      // A null URL fails here, before any client is built.
      if (metadataURL == null) {
         throw new SamlException(MSG_SAML_METADATA_VALIDATION_URL_ISNULL, null);
      }
      RequestConfig requestConfig = RequestConfig.custom()
              .setSocketTimeout(SO_TIMEOUT)
              .setConnectTimeout(CONNECTION_TIMEOUT)
              .build();
      // try-with-resources closes the client on every exit path, including the SamlException
      // throws inside the block.
      try (CloseableHttpClient httpClient = HttpClientInstanceFactory
            .buildHttpClient(requestConfig)) {
         // An IOException during the GET comes back as a SamlException from getHttpResponse and so
         // never reaches the IOException catch below.
         HttpResponse httpResponse = SamlUtilities.getHttpResponse(metadataURL, httpClient);
         // Only status 200 is parsed; any other code, such as 404 or 500, goes to the else branch.
         if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

            // Unmarshall metadata into a metadata Document.
            ByteArrayInputStream bais = new ByteArrayInputStream(EntityUtils.toByteArray(httpResponse.getEntity()));
            // A new parser pool is built on every call; initialize must run before parse, and its
            // failure lands in the ComponentInitializationException catch.
            BasicParserPool parserPool = new BasicParserPool();
            parserPool.initialize();
            Document metadataDocument = parserPool.parse(bais);
            Element metadataElement = metadataDocument.getDocumentElement();

            // Unmarshall message
            Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport
                  .getUnmarshallerFactory().getUnmarshaller(metadataElement);
            if (unmarshaller == null) {
               log.error("Unable to unmarshall metadata, no unmarshaller " + "registered for element {}",
                     QNameSupport.getNodeQName(metadataElement));
               throw new SamlException(
                     MSG_SAML_METADATA_VALIDATION_UNMARSHALL_FAILURE, null);
            }

            // The root must be a single EntityDescriptor. An EntitiesDescriptor root is rejected
            // here.
            Object metadataObject = unmarshaller.unmarshall(metadataElement);
            // Unlike SamlUtilities.parseMetaData, which takes the first child of an
            // EntitiesDescriptor, this path accepts only an EntityDescriptorImpl root.
            if (!(metadataObject instanceof EntityDescriptorImpl)) {
               log.error("Unable to unmarshall metadata, root element {} is not an EntityDescriptor",
                     QNameSupport.getNodeQName(metadataElement));
               throw new SamlException(
                     MSG_SAML_METADATA_VALIDATION_UNMARSHALL_FAILURE, null);
            }
            return (EntityDescriptorImpl) metadataObject;

         } else {
            String msg = "HttpClient received " + httpResponse.getStatusLine().getStatusCode()
                  + " response while trying to get metadata";
            log.error("{}. URL = {}", msg, metadataURL);
            throw new SamlException(MSG_SAML_METADATA_VALIDATION_METADATA_GET_FAILED, null);
         }
      } catch (UnmarshallingException ue) {
         // Here the DOM was built but could not become OpenSAML objects; the XMLParserException
         // catch below covers a body that is not well-formed XML.
         throw new SamlException(
               MSG_SAML_METADATA_VALIDATION_UNMARSHALL_FAILURE_FROM_DOM, ue);
      } catch (XMLParserException pe) {
         throw new SamlException(
               MSG_SAML_METADATA_VALIDATION_UNMARSHALL_FAILURE_INTO_DOM, pe);
      } catch (ComponentInitializationException | IOException e) {
         // An IOException at this point comes from reading the response body or from closing the
         // client.
         log.error("Get metadata failed", e);
         throw new SamlException(
               MSG_SAML_METADATA_VALIDATION_GET_METADATA_FAILED, e);
      }
   }

   /**
    * Get metadata from the metadata url
    *
    * @param metadataURL
    * @return EntityDescriptorImpl
    * @throws SamlException
    */
   public static EntityDescriptorImpl getMetaData(@Nullable String metadataURL)
         throws SamlException {

      // Checked before new URI, which throws NullPointerException for a null argument.
      if (metadataURL == null) {
         throw new SamlException(MSG_SAML_METADATA_VALIDATION_URL_ISNULL);
      }

      URI metadataURI;
      try {
         // Only the syntax is checked; for example, a URL containing an unescaped space throws
         // URISyntaxException and is reported with the get-metadata-failed key.
         metadataURI = new URI(metadataURL);
      } catch (URISyntaxException e) {
         log.error("Get metadata failed", e);
         throw new SamlException(
               MSG_SAML_METADATA_VALIDATION_GET_METADATA_FAILED, e);
      }

      EntityDescriptorImpl results = getMetaDataWithHttp(metadataURI.toString());
      // Logged only after a successful fetch, because any failure above throws first.
      log.info("Fetched Metadata for metadaURL: {}", metadataURL);
      return results;
   }

}
