/*
 * Describes one messaging destination: an id, a destination name and a distribution model fixed at
 * construction, plus optional settings for selector, queue, durability, expiry, auto-delete,
 * delayed delivery and a valve. Each optional setting has a plain setter and a with-method that
 * sets the same field and returns this, so settings can be chained after the constructor. No value
 * is validated or cross-checked, and an instance stays mutable after it is handed out.
 */
package com.vmware.vidm.common.messaging;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

@SuppressWarnings("WeakerAccess")
public class DestinationConfig {
   private final String id;
   private final String destination;
   private final DistributionModel distributionModel;

   /**
    * Null until set, meaning no selector was configured.
    */
   @Nullable
   private MessageSelector messageSelector;
   /**
    * Null until set; nothing here derives a queue name from the id or destination.
    */
   @Nullable
   private String queue;
   /**
    * Defaults are false for durable and 0 for expirationMillis when no setter runs.
    */
   private boolean durable;
   private long expirationMillis;
   /**
    * The explicit false matches the Java default, so all three flags start off.
    */
   private boolean destinationAutoDelete = false;
   private boolean queueAutoDelete = false;
   private boolean allowDelayedDelivery = false;
   /**
    * Both retry settings default to 0 and are stored whether or not allowDelayedDelivery is true.
    */
   private long delayedDeliveryRetries;
   private int delayedDeliveryRetryMinutes;
   private Valve valve;

   public DestinationConfig(@Nonnull final String id, @Nonnull final String destination,
                            @Nonnull final DistributionModel distributionModel) {
      this.id = id;
      this.destination = destination;
      this.distributionModel = distributionModel;
   }

   @Nonnull
   public String getId() {
      return id;
   }

   @Nonnull
   public String getDestination() {
      return destination;
   }

   @Nonnull
   public DistributionModel getDistributionModel() {
      return distributionModel;
   }

   @Nullable
   public MessageSelector getMessageSelector() {
      return messageSelector;
   }

   public void setMessageSelector(@Nullable MessageSelector messageSelector) {
      this.messageSelector = messageSelector;
   }

   @Nullable
   public String getQueue() {
      return queue;
   }

   public void setQueue(@Nullable String queue) {
      this.queue = queue;
   }

   public boolean isDurable() {
      return durable;
   }

   public void setDurable(boolean durable) {
      this.durable = durable;
   }

   public long getExpirationMillis() {
      return expirationMillis;
   }

   public void setExpirationMillis(long expirationMillis) {
      this.expirationMillis = expirationMillis;
   }

   public boolean isDestinationAutoDelete() {
      return destinationAutoDelete;
   }

   public void setDestinationAutoDelete(boolean destinationAutoDelete) {
      this.destinationAutoDelete = destinationAutoDelete;
   }

   public boolean isQueueAutoDelete() {
      return queueAutoDelete;
   }

   public void setQueueAutoDelete(boolean queueAutoDelete) {
      this.queueAutoDelete = queueAutoDelete;
   }

   public boolean isAllowDelayedDelivery() {
      return allowDelayedDelivery;
   }

   public void setAllowDelayedDelivery(boolean allowDelayedDelivery) {
      this.allowDelayedDelivery = allowDelayedDelivery;
   }

   public int getDelayedDeliveryRetryMinutes() {
      return delayedDeliveryRetryMinutes;
   }

   public void setDelayedDeliveryRetryMinutes(final int delayedDeliveryRetryMinutes) {
      this.delayedDeliveryRetryMinutes = delayedDeliveryRetryMinutes;
   }

   public long getDelayedDeliveryRetries() {
      return delayedDeliveryRetries;
   }

   public void setDelayedDeliveryRetries(final long delayedDeliveryRetries) {
      this.delayedDeliveryRetries = delayedDeliveryRetries;
   }

   @Nullable
   public Valve getValve() {
      return valve;
   }

   public void setValve(@Nullable final Valve valve) {
      this.valve = valve;
   }

   /**
    * With-methods change this instance and return it rather than a copy, so new
    * DestinationConfig(id, dest, model).withDurable(true).withExpirationMillis(60000L) gives one
    * object with both values set.
    */
   public DestinationConfig withMessageSelector(@Nullable MessageSelector messageSelector) {
      this.messageSelector = messageSelector;
      return this;
   }

   public DestinationConfig withDurable(boolean durable) {
      this.durable = durable;
      return this;
   }

   public DestinationConfig withExpirationMillis(long expirationMillis) {
      this.expirationMillis = expirationMillis;
      return this;
   }

   public DestinationConfig withDestinationAutoDelete(boolean destinationAutoDelete) {
      this.destinationAutoDelete = destinationAutoDelete;
      return this;
   }

   public DestinationConfig withQueueAutoDelete(boolean queueAutoDelete) {
      this.queueAutoDelete = queueAutoDelete;
      return this;
   }

   public DestinationConfig withAllowDelayedDelivery(boolean allowDelayedDelivery) {
      this.allowDelayedDelivery = allowDelayedDelivery;
      return this;
   }

   public DestinationConfig withDelayedDeliveryRetries(long delayedDeliveryRetries) {
      this.delayedDeliveryRetries = delayedDeliveryRetries;
      return this;
   }

   public DestinationConfig withDelayedDeliveryRetryMinutes(int delayedDeliveryRetryMinutes) {
      this.delayedDeliveryRetryMinutes = delayedDeliveryRetryMinutes;
      return this;
   }

   /**
    * Accepts null like setValve, which leaves the config with no valve.
    */
   public DestinationConfig withValve(Valve valve) {
      this.valve = valve;
      return this;
   }
}
