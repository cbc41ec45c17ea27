/*
 * Unchecked exception signalling a failed database operation, built from a cause, a message, or
 * both.
 */
package com.vmware.vidm.common.persistence.exceptions;

public class DBOperationsException extends RuntimeException {
   public DBOperationsException(Throwable cause) {
      super(cause);
   }

   public DBOperationsException(String message, Throwable cause) {
      super(message, cause);
   }

   public DBOperationsException(String message) {
      super(message);
   }
}
