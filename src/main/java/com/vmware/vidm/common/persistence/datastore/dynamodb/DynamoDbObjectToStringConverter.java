package com.vmware.vidm.common.persistence.datastore.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConverter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts fields of general object type for DynamoDb. Note that Object has no fields and so Object or List<Object>
 * fields should not be directly involved when converting from DynamoDb table item to Java model object, since we do
 * not have enough meta-data to walk along the hierarchy.
 */
public class DynamoDbObjectToStringConverter implements DynamoDBTypeConverter<String, Object> {
   /**
    * Shared by all instances. Optional and java.time values are written as ISO strings rather than
    * numeric timestamps. Unknown properties are ignored on read, and null properties are still
    * written.
    */
   protected final static ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
         .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.ALWAYS);

   @SuppressWarnings("unchecked")
   @Override
   public String convert(Object columnValue) {
      try {
         // A null value is stored as null, not as the JSON text null.
         return columnValue == null ? null : objectMapper.writeValueAsString(columnValue);
      } catch (JsonProcessingException e) {
         throw new RuntimeException("Could not convert entity value to database string");
      }
   }

   @Override
   public Object unconvert(String entityString) {
      // Reading as Object yields plain maps, lists, strings, numbers or booleans, never the class
      // that was written.
      try {
         // Null, empty and blank strings are mapped to null.
         return StringUtils.isBlank(entityString) ? null : objectMapper.readValue(entityString, Object.class);
      } catch (IOException e) {
         throw new RuntimeException("Could not convert database value to entity");
      }
   }

}
