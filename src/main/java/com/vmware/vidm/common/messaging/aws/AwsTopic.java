/*
 * Pairs a topic name with its ARN in two final fields set only by the constructor, which checks
 * neither, so either may be null.
 */
package com.vmware.vidm.common.messaging.aws;

/**
 * An SNS topic: its name and its ARN. Immutable.
 */
public class AwsTopic {

   private final String name;
   private final String topicArn;

   public AwsTopic(final String name, final String topicArn) {
      this.name = name;
      this.topicArn = topicArn;
   }

   public String getName() {
      return name;
   }

   public String getTopicArn() {
      return topicArn;
   }

   @Override
   public String toString() {
      return "AwsTopic[name=" + name + ", arn=" + topicArn + "]";
   }
}
