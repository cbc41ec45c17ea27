package com.vmware.vidm.common.persistence.exceptions;

/**
 * The entity was changed by someone else since it was read (version or condition mismatch).
 */
public class OptimisticLockingException extends PersistenceException {
   public OptimisticLockingException(Throwable cause) {
      super(cause);
   }

   public OptimisticLockingException(String message) {
      super(message);
   }
}
