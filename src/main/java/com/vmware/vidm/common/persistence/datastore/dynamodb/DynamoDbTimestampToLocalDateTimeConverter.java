/*
 * Stores LocalDateTime fields as epoch seconds for the DynamoDB mapper, reading the local value as
 * UTC; null passes through in both directions.
 */
package com.vmware.vidm.common.persistence.datastore.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConverter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Converts field of LocalDateTime type to timestamp(unix epoch seconds) number for DynamoDb
 */
public class DynamoDbTimestampToLocalDateTimeConverter implements DynamoDBTypeConverter<Long, LocalDateTime> {

   @Override
   public Long convert(LocalDateTime localDateTime) {
      // Nanoseconds are dropped, so a time 1.9 seconds past the epoch is stored as 1 and reads
      // back as exactly 1 second.
      return localDateTime == null? null: localDateTime.toEpochSecond(ZoneOffset.UTC);
   }

   @Override
   public LocalDateTime unconvert(Long timestampValue) {
      return timestampValue == null? null:
                   LocalDateTime.ofEpochSecond(timestampValue, 0, ZoneOffset.UTC);
   }
}
