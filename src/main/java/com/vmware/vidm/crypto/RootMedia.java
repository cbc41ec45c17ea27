/*
 * Builds the service's root document as a set of named links, one per operation, stored and read
 * through link helpers inherited from the media base class. Each with-method files a URI under a
 * fixed relation name and returns this, so a caller chains them to fill the document; each typed
 * getter reads back the href stored under the same name. Typed getters exist only for health,
 * ready, encrypt, encrypt-bytes, decrypt and decrypt-bytes; the algorithm, key generation, signing
 * and SAML decrypt links have only with-methods here.
 */
package com.vmware.vidm.crypto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.media.Link;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.Map;

@Schema(name = "Root")
public class RootMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME + ".root+json";

    /**
     * These values become the link keys clients see, as in the schema example; each with-method
     * and its getter share one constant, so a rename changes both sides at once.
     */
    private static final String HEALTH_RELATION = "health";
    /**
     * Uses the hyphenated key vidm-ready, unlike the single-word keys of the other relations.
     */
    private static final String READY_RELATION = "vidm-ready";
    private static final String ENCRYPT_RELATION = "encrypt";
    private static final String ENCRYPT_BYTES_RELATION = "encryptbytes";
    private static final String DECRYPT_RELATION = "decrypt";
    private static final String DECRYPT_BYTES_RELATION = "decryptbytes";
    private static final String ASYMMETRIC_ALGORITHMS_RELATION = "asymmetricalgorithms";
    private static final String GENERATE_JWT_KEY_RELATION = "generatejwtkey";
    private static final String GENERATE_SAML_KEY_RELATION = "generatesamlkey";
    private static final String GENERATE_SAML_ENC_KEY_RELATION = "generatesamlenckey";
    private static final String SIGN_JWT_RELATION = "signjwt";
    private static final String SIGN_SAML_RELATION = "signsaml";
    private static final String DECRYPT_SAML_RELATION = "decryptsaml";

    /**
     * Overridden only to attach the schema description, example and read-only access mode; it
     * returns the base class's map unchanged.
     */
    @Override
    @Schema(description = "HATEOAS links", example = "{ \"self\": { \"href\": \"/path-to-self\" }" +
            "{ \"health\": { \"href\": \"/path-to-health\" }" +
            "{ \"vidm-ready\": { \"href\": \"/path-to-ready\" }" +
            "{ \"encrypt\": { \"href\": \"/path-to-encrypt\" }" +
            "{ \"encryptbytes\": { \"href\": \"/path-to-encryptbytes\" }" +
            "{ \"decrypt\": { \"href\": \"/path-to-decrypt\" }" +
            "{ \"decryptbytes\": { \"href\": \"/path-to-decryptbytes\" }" +
            "{ \"asymmetricalgorithms\": { \"href\": \"/path-to-asymmetricalgorithms\" }" +
            "{ \"generatejwtkey\": { \"href\": \"/path-to-generatejwtkey\" }" +
            "{ \"generatesamlkey\": { \"href\": \"/path-to-generatesamlkey\" }" +
            "{ \"generatesamlenckey\": { \"href\": \"/path-to-generatesamlenckey\" }" +
            "{ \"signjwt\": { \"href\": \"/path-to-signjwt\" }" +
            "{ \"signsaml\": { \"href\": \"/path-to-signsaml\" }" +
            "{ \"decryptsaml\": { \"href\": \"/path-to-decryptsaml\" }}", accessMode = Schema.AccessMode.READ_ONLY)
    public Map<String, Link> getLinks() {
        return super.getLinks();
    }

    /**
     * Example: new RootMedia().withHealthUri(h).withReadyUri(r) files h under health and r under
     * vidm-ready, and getHealthUri then reads the href stored under health.
     */
    public RootMedia withHealthUri(URI healthUri) {
        addUri(HEALTH_RELATION, healthUri);
        return this;
    }

    public RootMedia withReadyUri(URI readyUri) {
        addUri(READY_RELATION, readyUri);
        return this;
    }

    public RootMedia withEncryptUri(URI encryptUri) {
        addUri(ENCRYPT_RELATION, encryptUri);
        return this;
    }

    public RootMedia withEncryptBytesUri(URI encryptBytesUri) {
        addUri(ENCRYPT_BYTES_RELATION, encryptBytesUri);
        return this;
    }

    public RootMedia withDecryptUri(URI decryptUri) {
        addUri(DECRYPT_RELATION, decryptUri);
        return this;
    }

    public RootMedia withDecryptBytesUri(URI decryptBytesUri) {
        addUri(DECRYPT_BYTES_RELATION, decryptBytesUri);
        return this;
    }

    public RootMedia withAsymmetricAlgorithmsUri(URI asymmetricAlgorithmsUri) {
        addUri(ASYMMETRIC_ALGORITHMS_RELATION, asymmetricAlgorithmsUri);
        return this;
    }

    public RootMedia withGenerateJwtKeyUri(URI generateJwtKeyUri) {
        addUri(GENERATE_JWT_KEY_RELATION, generateJwtKeyUri);
        return this;
    }

    public RootMedia withGenerateSamlKeyUri(URI generateSamlKeyUri) {
        addUri(GENERATE_SAML_KEY_RELATION, generateSamlKeyUri);
        return this;
    }

    public RootMedia withGenerateSamlEncKeyUri(URI generateSamlEncKeyUri) {
        addUri(GENERATE_SAML_ENC_KEY_RELATION, generateSamlEncKeyUri);
        return this;
    }

    public RootMedia withSignJwtUri(URI signJwtUri) {
        addUri(SIGN_JWT_RELATION, signJwtUri);
        return this;
    }

    public RootMedia withSignSamlUri(URI signSamlUri) {
        addUri(SIGN_SAML_RELATION, signSamlUri);
        return this;
    }

    public RootMedia withDecryptSamlUri(URI decryptSamlUri) {
        addUri(DECRYPT_SAML_RELATION, decryptSamlUri);
        return this;
    }

    /**
     * JsonIgnore keeps this convenience getter from also being written as a separate healthUri
     * property.
     */
    @JsonIgnore
    public URI getHealthUri() {
        // Call withHealthUri first: the href is read straight off whatever getUri returns for
        // health, with no null check here.
        return getUri(HEALTH_RELATION).getHref();
    }

    @JsonIgnore
    public URI getReadyUri() {
        return getUri(READY_RELATION).getHref();
    }

    @JsonIgnore
    public URI getEncryptUri() {
        return getUri(ENCRYPT_RELATION).getHref();
    }

    @JsonIgnore
    public URI getEncryptBytesUri() {
        return getUri(ENCRYPT_BYTES_RELATION).getHref();
    }

    @JsonIgnore
    public URI getDecryptUri() {
        return getUri(DECRYPT_RELATION).getHref();
    }

    @JsonIgnore
    public URI getDecryptBytesUri() {
        return getUri(DECRYPT_BYTES_RELATION).getHref();
    }

}
