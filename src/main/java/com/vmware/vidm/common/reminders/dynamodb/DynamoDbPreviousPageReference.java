/*
 * Holds the last evaluated key of one DynamoDB query page, so that the next query can start right
 * after it.
 */
package com.vmware.vidm.common.reminders.dynamodb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.vmware.vidm.common.reminders.PreviousPageReference;

import java.util.Map;

/**
 * DynamoDb implementation of {@link PreviousPageReference}.
 *
 */
public class DynamoDbPreviousPageReference implements PreviousPageReference {

  private Map<String, AttributeValue> lastEvaluatedKey;

  public DynamoDbPreviousPageReference(Map<String, AttributeValue> lastEvaluatedKey) {
    this.lastEvaluatedKey = lastEvaluatedKey;
  }

  public Map<String, AttributeValue> getLastEvaluatedKey() {
    return lastEvaluatedKey;
  }

  @Override
  public boolean hasNextPage() {
    // A null key means the query returned its final page. For example, the last page of a use-case
    // query yields false here.
    return lastEvaluatedKey != null;
  }
}
