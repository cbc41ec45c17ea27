/*
 * Queue kinds: FANOUT subscribes through an SNS topic, WORKER reads directly.
 */
package com.vmware.vidm.common.messaging.aws;

public enum AwsQueueType {
   FANOUT,
   WORKER
}
