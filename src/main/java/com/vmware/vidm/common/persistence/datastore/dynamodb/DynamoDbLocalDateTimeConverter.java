/*
 * Stores LocalDateTime fields as ISO_LOCAL_DATE_TIME text for the DynamoDB mapper, with null
 * passed through in both directions.
 */
package com.vmware.vidm.common.persistence.datastore.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConverter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Converts field of LocalDateTime type to ISO date format string for DynamoDb
 */
public class DynamoDbLocalDateTimeConverter implements DynamoDBTypeConverter<String, LocalDateTime> {

   @Override
   public String convert(LocalDateTime localDateTime) {
      return localDateTime == null? null: localDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
   }

   @Override
   public LocalDateTime unconvert(String stringValue) {
      // Text that is not in ISO local form, such as text with an offset suffix, makes parse throw
      // DateTimeParseException.
      return stringValue == null? null: LocalDateTime.parse(stringValue, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
   }

}
