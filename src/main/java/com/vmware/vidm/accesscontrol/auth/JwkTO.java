/*
 * Models one JSON Web Key as a Jackson bean whose properties carry the standard short JWK
 * parameter names such as kty, kid, use and alg. It can be filled through plain setters or through
 * with-methods that call those setters and return the same instance for chaining. Which parameters
 * matter depends on the key type: e and n for RSA, crv, x and y for EC, and k for oct. The class
 * stores whatever is set without checking that pairing. Unknown incoming parameters are ignored on
 * read and null ones are left out on write, so an RSA key serializes without crv, x, y or k.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "JwkTO", description = "The JSON Web Key as defined in the specification: https://www.rfc-editor.org/rfc/rfc7517")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JwkTO {
    /**
     * JsonProperty on the field renames the whole property, so Jackson reads and writes kty while
     * the Java accessors stay getKeyType and setKeyType; the next five fields work the same way.
     */
    @JsonProperty("kty") private String keyType;
    @JsonProperty("kid") private String keyId;
    @JsonProperty("use") private String keyUse;
    @JsonProperty("alg") private String algorithm;
    @JsonProperty("e") private String exponent;
    @JsonProperty("n") private String modulus;
    /**
     * These four fields carry no JsonProperty, so their JSON names come straight from the field
     * and accessor names: crv, x, y and k.
     */
    private String crv;
    private String x;
    private String y;
    private String k;

    /**
     * The Schema annotations only shape the generated API description; nothing in this class
     * checks required mode or allowable values such as RSA, EC and oct when a key is built or
     * parsed.
     */
    @Schema(description = "Key type which identifies the cryptographic algorithm family used with the key. " +
            "The key type must be present in a JWK according to the JWK spec at https://www.rfc-editor.org/rfc/rfc7517#section-4.1.",
            example = "RSA", requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"RSA", "EC", "oct"}, accessMode = Schema.AccessMode.READ_ONLY)
    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(final String keyType) {
        this.keyType = keyType;
    }

    @Schema(description = "The key ID. It can be used to match a specific key.", example = "1500075388", accessMode = Schema.AccessMode.READ_ONLY)
    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(final String keyId) {
        this.keyId = keyId;
    }

    /**
     * The JSON name is use while the Java property is keyUse, and the chaining method for it is
     * named withUse.
     */
    @Schema(description = "Indicates whether the public key is used for encrypting data (enc) or verifying the signature on data (sig).",
            example = "sig", allowableValues = {"sig", "enc"}, accessMode = Schema.AccessMode.READ_ONLY)
    public String getKeyUse() {
        return keyUse;
    }

    public void setKeyUse(final String keyUse) {
        this.keyUse = keyUse;
    }

    @Schema(description = "Identifies the algorithm intended for use with the key.", example = "RS256", accessMode = Schema.AccessMode.READ_ONLY)
    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(final String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Exponent and modulus are kept as base64url text strings and are never decoded here.
     */
    @Schema(description = "The public exponent that contains the exponent value for the RSA public key as a Base64urlUInt-encoded value. "
            + "This is only returned when the key type is RSA.", accessMode = Schema.AccessMode.READ_ONLY)
    public String getExponent() {
        return exponent;
    }

    public void setExponent(final String exponent) {
        this.exponent = exponent;
    }

    @Schema(description = "The modulus parameter that contains the modulus value for the RSA public key as a Base64urlUInt-encoded value. "
            + "This is only returned when the key type is RSA.", accessMode = Schema.AccessMode.READ_ONLY)
    public String getModulus() {
        return modulus;
    }

    public void setModulus(final String modulus) {
        this.modulus = modulus;
    }

    @Schema(description = "The cryptographic curve used with the Elliptic Curve key. This is only returned when the key type is EC.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getCrv() {
        return crv;
    }

    public void setCrv(final String crv) {
        this.crv = crv;
    }

    @Schema(description = "The 'x' coordinate for the Elliptic Curve point in Base64 URL encoded format. This is only returned when the key type is EC.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getX() {
        return x;
    }

    public void setX(final String x) {
        this.x = x;
    }

    @Schema(description = "The 'y' coordinate for the Elliptic Curve point in Base64 URL encoded format. This is only returned when the key type is EC.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getY() {
        return y;
    }

    public void setY(final String y) {
        this.y = y;
    }

    /**
     * k holds symmetric key material for oct keys, and it appears in the output whenever it has
     * been set, since only null values are filtered out.
     */
    @Schema(description = "The 'k' (key value) parameter contains the value of the symmetric (or other single-valued) key. It is represented as the Base64 URL " +
            "encoding of the octet sequence containing the key value. This is only returned when the key type is oct.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getK() {
        return k;
    }

    public void setK(final String k) {
        this.k = k;
    }

    /**
     * Each with-method delegates to its setter and returns this, so a key can be built in one
     * expression, for example new JwkTO().withKeyType("RSA").withKeyId(id).withUse("sig").
     */
    public JwkTO withKeyId(final String keyId) {
        setKeyId(keyId);
        return this;
    }

    public JwkTO withKeyType(final String keyType) {
        setKeyType(keyType);
        return this;
    }

    public JwkTO withAlgorithm(final String algorithm) {
        setAlgorithm(algorithm);
        return this;
    }

    public JwkTO withUse(final String use) {
        setKeyUse(use);
        return this;
    }

    public JwkTO withExponent(final String exponent) {
        setExponent(exponent);
        return this;
    }

    public JwkTO withModulus(final String modulus) {
        setModulus(modulus);
        return this;
    }

    public JwkTO withCrv(final String crv) {
        setCrv(crv);
        return this;
    }

    public JwkTO withX(final String x) {
        setX(x);
        return this;
    }

    public JwkTO withY(final String y) {
        setY(y);
        return this;
    }

    public JwkTO withK(final String k) {
        setK(k);
        return this;
    }
}
