/*
 * Converts AdapterConfig to and from a database column through JsonConverter, passing a Jackson
 * TypeReference that names the target type.
 */
package com.vmware.vidm.usergroup.datastore.converters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.usergroup.model.business.AdapterConfig;

public class AdapterConfigConverter extends JsonConverter<AdapterConfig>
{
    public AdapterConfigConverter(){
        super(new TypeReference<AdapterConfig>(){});
    }
}
