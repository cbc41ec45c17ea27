/*
 * Describes one algorithm as four optional fields with value-based equality, so two entries with
 * the same id, key size, signing name and curve compare and hash equal, and null fields are left
 * out of the JSON.
 */
package com.vmware.vidm.crypto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * For example, an entry built as (id, 4096, SHA256withRSA, null) serializes with no ecParamName
 * key at all, and an EC entry with a null keySize omits keySize.
 */
@Schema(description = "Algorithm Information.")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AlgorithmTO {

    private String algorithmId;
    private Integer keySize;
    private String signingAlgorithm;
    private String ecParamName;

    public AlgorithmTO() {
    }

    public AlgorithmTO(String algorithmId, Integer keySize, String signingAlgorithm, String ecCurve) {
        super();
        this.algorithmId = algorithmId;
        this.keySize = keySize;
        this.signingAlgorithm = signingAlgorithm;
        // The constructor's ecCurve argument is what the ecParamName getter and JSON property
        // expose.
        this.ecParamName = ecCurve;
    }

    @Schema(description = "Algorithm Identifier.", example = "ALG_RSA_4096_SHA256")
    public String getAlgorithmId() {
        return algorithmId;
    }

    @Schema(description = "Key size. This is applicable only for RSA algorithms.")
    public Integer getKeySize() {
        return keySize;
    }

    @Schema(description = "Algorithm name to be specified during sign.", example = "SHA256withRSA")
    public String getSigningAlgorithm() {
        return signingAlgorithm;
    }

    @Schema(description = "EC curve name. This is applicable only for EC algorithms.")
    public String getEcParamName() {
        return ecParamName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass rather than using instanceof makes a subclass instance never equal to
        // a plain AlgorithmTO, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AlgorithmTO that = (AlgorithmTO) o;

        return new EqualsBuilder()
            .append(keySize, that.keySize)
            .append(algorithmId, that.algorithmId)
            .append(signingAlgorithm, that.signingAlgorithm)
            .append(ecParamName, that.ecParamName)
            .isEquals();
    }

    @Override
    public int hashCode() {
            // Hashes the same four fields that equals compares, with 17 as seed and 37 as
            // multiplier, so equal objects always get equal hash codes.
            return new HashCodeBuilder(17, 37)
            .append(algorithmId)
            .append(keySize)
            .append(signingAlgorithm)
            .append(ecParamName)
            .toHashCode();
    }

    @Override
    public String toString() {
        // Null fields print as the word null inside quotes, e.g. ecParamName='null' for an RSA
        // entry.
        return "AlgorithmTO{"
            + "algorithmId='" + algorithmId
            + "\', keySize=" + keySize
            + ", signingAlgorithm='" + signingAlgorithm
            + "\', ecParamName='" + ecParamName + "'}";
    }
}
