/*
 * JPA attribute converter that stores FingerprintMetadata as JSON text through Vert.x Json and
 * decodes it back. A null attribute becomes a null column.
 */
package com.vmware.vidm.token.datastore.converter;

import com.vmware.vidm.token.datastore.model.FingerprintMetadata;

import io.vertx.core.json.Json;

import jakarta.persistence.AttributeConverter;

import org.apache.commons.lang3.StringUtils;

public class JpaFingerprintMetadataConverter implements AttributeConverter<FingerprintMetadata, String> {


    @Override
    public String convertToDatabaseColumn(FingerprintMetadata fingerprintMetadata) {
        if (fingerprintMetadata == null) return null;
        return Json.encode(fingerprintMetadata);
    }

    @Override
    public FingerprintMetadata convertToEntityAttribute(String dbData) {
        // Empty or whitespace-only column text becomes null without being parsed, so the decoder
        // never receives a blank string.
        if (StringUtils.isBlank(dbData)) return null;
        return Json.decodeValue(dbData, FingerprintMetadata.class);
    }
}
