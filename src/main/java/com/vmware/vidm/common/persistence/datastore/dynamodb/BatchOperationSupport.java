/*
 * Contract for batch entities: report whether a DynamoDB key map identifies this object.
 */
package com.vmware.vidm.common.persistence.datastore.dynamodb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.Map;

public interface BatchOperationSupport<T> {
   boolean primaryKeyEquals(Map<String, AttributeValue> key);
}
