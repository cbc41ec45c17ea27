/*
 * Turns one JSON element of an auth chain into an AuthType or an OrAuthChain. deserialize reads
 * the element as a tree; an object with an "orChain" key becomes an OrAuthChain built from its
 * entries, and anything else is read as one AuthType. parseAuthType takes an optional "authTypeId"
 * UUID and an "owner" that defaults to INTERNAL and may arrive either as a plain name or as a
 * two-element array of enum class name and value.
 */
package com.vmware.vidm.federation.ruleset.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Json deserializer for element of AuthChainItem defined in ruleset advice
 */
public class AuthChainItemDeserializer extends JsonDeserializer<AuthChainItem> {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // mix-ins should use default deserializer from objectMapper
        objectMapper.addMixIn(AuthType.class, DefaultJsonDeserializer.class);
        // The mix-in carries a bare @JsonDeserialize, so when this mapper reads AuthType or
        // OrAuthChain it uses the standard bean deserializer rather than the custom one inherited
        // from AuthChainItem.
        objectMapper.addMixIn(OrAuthChain.class, DefaultJsonDeserializer.class);
    }

    @Override
    public AuthChainItem deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);

        // A missing tree yields a null item rather than an exception.
        if (node == null) {
            return null;
        }

        if (node.has("orChain")) {

            List<AuthType> authTypes = new ArrayList<AuthType>();
            // Each entry is parsed as an AuthType, keeping its order; an empty array gives an
            // OrAuthChain with no types.
            for (JsonNode authTypeNode : node.get("orChain")) {
                authTypes.add(parseAuthType(jp, authTypeNode));
            }

            return new OrAuthChain(authTypes);

        } else { // authType

            return parseAuthType(jp, node);
        }
    }

    private AuthType parseAuthType(@Nonnull final JsonParser jp, @Nonnull final JsonNode node) throws JsonParseException {
        JsonNode authTypeIdNode = node.get("authTypeId");
        UUID authTypeId = null;

        // An absent, JSON null or empty authTypeId leaves the id null instead of failing.
        if (authTypeIdNode != null && !StringUtils.isEmpty(authTypeIdNode.asText(""))) {
            try {
                authTypeId = UUID.fromString(authTypeIdNode.asText());
            } catch (IllegalArgumentException e) {
                // A malformed UUID string surfaces as a JsonParseException tied to the parser,
                // with the original error as its cause.
                throw new JsonParseException(jp, "invalid authTypeId UUID in auth policy advice", e);
            }
        }

        JsonNode ownerNode = node.get("owner");
        AuthTypeOwner owner = AuthTypeOwner.INTERNAL;
        if (ownerNode != null) {
            // owner may be written with type info as [enum class name, value]
            if (ownerNode.isArray() && ownerNode.size() == 2 && ownerNode.get(0).asText("").equals(AuthTypeOwner.class.getName())) {
                owner = AuthTypeOwner.valueOf(ownerNode.get(1).asText());
            } else if (!StringUtils.isEmpty(ownerNode.asText(""))) {
                owner = AuthTypeOwner.valueOf(ownerNode.asText());
            }
        }

        return new AuthType(authTypeId, owner);
    }

    @JsonDeserialize
    private interface DefaultJsonDeserializer {}
}
