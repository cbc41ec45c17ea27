/*
 * Auto-applied JPA converter that stores TokenSubType as its toString text and parses it back with
 * TokenSubType.fromString.
 */
package com.vmware.vidm.token.datastore.converter;

import com.vmware.vidm.token.datastore.model.TokenSubType;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class TokenSubTypeConverter implements AttributeConverter<TokenSubType, String> {
    @Override
    public String convertToDatabaseColumn(TokenSubType tokenSubType) {
        if (tokenSubType == null) return null;
        return tokenSubType.toString();
    }

    @Override
    public TokenSubType convertToEntityAttribute(String tokenSubTypeString) {
        // Column text, null included, goes straight to fromString, so that method decides how null
        // or unknown text is handled.
        return TokenSubType.fromString(tokenSubTypeString);
    }
}
