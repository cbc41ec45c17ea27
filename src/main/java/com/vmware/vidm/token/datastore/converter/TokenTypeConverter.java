/*
 * Auto-applied JPA converter that stores TokenType as its toString text and parses it back with
 * TokenType.fromString.
 */
package com.vmware.vidm.token.datastore.converter;

import com.vmware.vidm.token.datastore.model.TokenType;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class TokenTypeConverter implements AttributeConverter<TokenType, String> {
    @Override
    public String convertToDatabaseColumn(TokenType tokenType) {
        if (tokenType == null) return null;
        return tokenType.toString();
    }

    @Override
    public TokenType convertToEntityAttribute(String tokenTypeString) {
        // Null or unknown column text is passed to fromString as it is, and the result depends on
        // that method.
        return TokenType.fromString(tokenTypeString);
    }
}
