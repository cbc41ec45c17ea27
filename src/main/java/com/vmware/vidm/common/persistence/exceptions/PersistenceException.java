package com.vmware.vidm.common.persistence.exceptions;

/**
 * Failure of a datastore operation, as client code sees it. Unchecked, so it can be thrown from
 * CompletableFuture stages without being declared.
 */
public class PersistenceException extends RuntimeException {
   public PersistenceException(Throwable cause) {
      super(cause);
   }

   public PersistenceException(String message, Throwable cause) {
      super(message, cause);
   }

   public PersistenceException(String message) {
      super(message);
   }
}
