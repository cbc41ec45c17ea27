/*
 * Gate that message consumption can pause on: close marks it shut, and open reopens it and wakes
 * every thread waiting in awaitOpen. The volatile flag lets isOpen read without locking, while
 * changes and waits share one lock and its condition.
 */
package com.vmware.vidm.common.messaging;

import java.time.Duration;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used block/hold/defer processing of messages.  You can use this mechanism to temporarily deny processing of messages due to some temporal or error condition.
 */
public class Valve {
   private static final Logger log = LoggerFactory.getLogger(Valve.class);

   /**
    * Random tag used only in log lines and toString to tell valves apart.
    */
   private final String id = RandomStringUtils.randomAlphanumeric(4);
   private final ReentrantLock lock = new ReentrantLock();
   private final Condition openCondition = lock.newCondition();

   private volatile boolean open = true;

   public boolean isOpen() {
      return open;
   }

   /**
    * Returns true at once if open; otherwise waits up to the timeout, for example 5 seconds
    * becomes 5,000,000,000 nanos, looping on spurious wakeups with the remaining time, then
    * returns the current state, so false means a timeout or an interrupt.
    */
   public boolean awaitOpen(Duration timeout) {
      lock.lock();

      try {
         if (!open) {
            log.debug("Wating for valve to open (Duration:{}) - {}", timeout, this);

            long remainingNanos = timeout.toNanos();

            while (!open && remainingNanos > 0L && !Thread.currentThread().isInterrupted()) {
               try {
                  remainingNanos = openCondition.awaitNanos(remainingNanos);
               } catch (InterruptedException e) {
                  log.debug("Valve awaitOpen interrupted.", e);
                  // Restores the interrupt flag so the loop condition stops waiting and the caller
                  // can still see the interrupt.
                  Thread.currentThread().interrupt();
               }
            }
         }

         return open;
      } finally {
         lock.unlock();
      }
   }

   public Valve open() {
      lock.lock();

      try {
         log.debug("Valve opened [Id:{}]", id);
         open = true;
         openCondition.signalAll();
      } finally {
         lock.unlock();
      }

      return this;
   }

   public Valve close() {
      lock.lock();

      try {
         log.debug("Valve closed [Id:{}]", id);
         // No signal is needed here because waiters only wake for opening.
         open = false;
      } finally {
         lock.unlock();
      }

      return this;
   }

   @Override public String toString() {
      return "Valve[Id:" + id + ", Open:" + open + ']';
   }
}
