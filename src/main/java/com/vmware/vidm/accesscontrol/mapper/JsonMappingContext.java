/*
 * Bean that wraps JsonParser for JSON conversion in both directions.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.google.common.base.Strings;
import com.vmware.vidm.federation.utils.JsonParser;

import org.springframework.stereotype.Component;

@Component
public class JsonMappingContext {

    public <T> String toJson(T object) {
        // A null object returns null without calling the parser.
        if (object == null) {
            return null;
        }

        return JsonParser.writeObjectAsJsonString(object);
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        // An empty string is treated like null and yields null without parsing.
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }

        return JsonParser.parseMessageFromString(json, clazz);
    }
}
