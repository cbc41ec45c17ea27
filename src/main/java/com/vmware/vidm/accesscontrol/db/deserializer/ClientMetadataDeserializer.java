/*
 * Jackson deserializer that reads a JSON array element by element into a list of ClientMetadataDb.
 * Each element is bound by a fresh ObjectMapper with default settings.
 */
package com.vmware.vidm.accesscontrol.db.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.accesscontrol.db.entity.ClientMetadataDb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClientMetadataDeserializer extends JsonDeserializer<List<ClientMetadataDb>> {
	@Override
	public List<ClientMetadataDb> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<ClientMetadataDb> objectList = new ArrayList<>();
		// Input that does not start an array yields an empty list rather than an error, and no
		// tokens are consumed.
		if(jsonParser.isExpectedStartArrayToken()) {
			// Each nextToken moves to the start of an element, and readValue consumes that whole
			// element, so the loop ends on the closing bracket.
			while(jsonParser.nextToken() != JsonToken.END_ARRAY) {
				ClientMetadataDb object = mapper.readValue(jsonParser, ClientMetadataDb.class);
				objectList.add(object);
			}
		}

		return objectList;
	}

}
