/*
 * Turns a JSON Web Key Set string into JwksMedia with the injected Jackson ObjectMapper, then
 * checks its shape. It throws InvalidJwksException for malformed JSON, a missing keys list, or any
 * key without a key type. toMedia always parses first and then validates.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.auth.JwksMedia;
import com.vmware.vidm.accesscontrol.exceptions.InvalidJwksException;

import org.mapstruct.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Mapper
public abstract class JwksMapper {
    private static final Logger logger = LoggerFactory.getLogger(JwksMapper.class);

    @Autowired
    private ObjectMapper objectMapper;

    public JwksMedia toMedia(String jsonKeys) {
        final JwksMedia jwks = deserialize(jsonKeys);
        validate(jwks);
        return jwks;
    }

    private JwksMedia deserialize(String jsonKeys){
        try {
            return objectMapper.readValue(jsonKeys, JwksMedia.class);
        } catch (JsonProcessingException e) {
            // Any Jackson parse or mapping error becomes InvalidJwksException.
            throw new InvalidJwksException();
        }
    }

    /**
     * Simple JWKS structure validation.
     * 1) check that the request contains JWKS structure;
     * 2) check that all JWK in the JWKS contain "kty" (key type) property.
     */
    private void validate(JwksMedia jwksMedia) {
        // JSON text "null" deserializes to a null object and is rejected here too.
        if (jwksMedia == null || jwksMedia.getKeys() == null) {
            logger.error("Invalid JWKS. Required \"keys\" property is missing.");
            throw new InvalidJwksException();
        }

        // An empty keys list passes, since anyMatch on an empty stream is false; a null entry
        // counts as invalid.
        final boolean anyInvalidJwk = jwksMedia.getKeys().stream()
                .anyMatch(k -> k == null || k.getKeyType() == null);
        if (anyInvalidJwk) {
            logger.error("Invalid JWK. Required \"kty\" (key type) property is missing.");
            throw new InvalidJwksException();
        }
    }
}
