package com.vmware.vidm.common.persistence.exceptions;

/**
 * An entity with the same key already exists.
 */
public class EntityAlreadyExistsException extends PersistenceException {
   public EntityAlreadyExistsException(Throwable cause) {
      super(cause);
   }
}
