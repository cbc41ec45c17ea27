package com.vmware.vidm.common.messaging;

/**
 * A DestinationConfig takes its model at construction and cannot change it afterwards. Reordering
 * these constants changes their ordinal() values.
 */
public enum DistributionModel {
   /**
    * Message Distribution conforms to the Work Queue Pattern.
    * <p>
    * To obtain concurrent processing across multiple subscribers do <strong>not</strong> assign a unique client. Each
    * runtime, if configured with the same subscriber id, will be treated as a single instance and its consumption will
    * be load balanced with other subscribed runtimes.
    * <p>
    * Note that the load balancing is at the runtime level and the employed EMS provider may only send messages to one
    * registered listener. So if your runtime has a multi-threaded listener, messages may be queued at this listener's
    * server task processing queue.
    */
   WORK_QUEUE,

   /**
    * Message Distribution conforms to the Publish/Subscribe pattern.
    * <p>
    * To obtain concurrent processing across multiple subscribers ensure a unique client id is assigned to all runtimes
    * where concurrent processing is desired. Each runtime with a unique client id will be writing to a separate queue
    * for each subscriber.
    */
   PUB_SUB,

   /**
    * Message Distribution conforms to the Topic Pattern.
    * <p>
    * Use this setting if multiple clients each with a unique id need to see all messages published for a topic.
    * Otherwise all client ids are ignored.
    */
   TOPIC
}
