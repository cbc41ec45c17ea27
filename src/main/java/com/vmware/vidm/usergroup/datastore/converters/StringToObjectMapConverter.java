/*
 * Converts a String-keyed map of arbitrary values to and from a database column through
 * JsonConverter; its constructor is protected.
 */
package com.vmware.vidm.usergroup.datastore.converters;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public class StringToObjectMapConverter extends JsonConverter<Map<String, Object>>
{
    protected StringToObjectMapConverter()
    {
        super(new TypeReference<Map<String, Object>>(){});
    }
}
