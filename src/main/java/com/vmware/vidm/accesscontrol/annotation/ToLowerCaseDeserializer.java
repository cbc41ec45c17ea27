/*
 * Jackson deserializer attached to fields by the ToLowerCase annotation, so each marked value is
 * normalized as it is read.
 */
package com.vmware.vidm.accesscontrol.annotation;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.IOException;
import java.util.Locale;

/**
 * Reads a JSON string and lower-cases it (root locale). Null stays null.
 */
public class ToLowerCaseDeserializer extends StdScalarDeserializer<String> {

    public ToLowerCaseDeserializer() {
        super(String.class);
    }

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String value = _parseString(parser, context, this);
        // Locale.ROOT keeps results independent of the server's default locale; under Turkish
        // rules, "TITLE" would lower-case to a dotless i.
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }
}
