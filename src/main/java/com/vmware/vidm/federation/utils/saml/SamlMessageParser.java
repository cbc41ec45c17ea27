package com.vmware.vidm.federation.utils.saml;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility class for parsing SAML messages.
 */
public class SamlMessageParser {
    /**
     * Only passed through to SamlResponse.decodeXml, which uses it to decrypt assertions.
     */
    private EncryptionService encryptionService;
    private Executor executor;

    /**
     * Constructor.
     *
     * @param encryptionService An encryption service used to decrypt Assertion.
     * @param executor executor
     */
    public SamlMessageParser(EncryptionService encryptionService, Executor executor) {
        this.encryptionService = encryptionService;
        this.executor = executor;
    }

    /**
     * Decodes a base64 encoded response to setup Response object.
     *
     * @param base64Response A base64 encoded Response string
     * @return the Response object generated from the string
     */
    public CompletableFuture<SamlResponse> decodeBase64Response(String base64Response) {
        // A null argument fails with NullPointerException in getBytes. The decoded bytes are read
        // as UTF-8 XML.
        return decodeXmlResponse(new String(Base64.decodeBase64(base64Response.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8));
    }

    /**
     * Decodes an XML encoded response to setup Response object.
     * @param xmlResponse serialized Response object in XML form
     * @return the Response object generated from the string
     */
    public CompletableFuture<SamlResponse> decodeXmlResponse(String xmlResponse) {
        // Parsing and decryption run through SamlResponse with this parser's executor.
        return SamlResponse.decodeXml(xmlResponse, encryptionService, executor);
    }
}
