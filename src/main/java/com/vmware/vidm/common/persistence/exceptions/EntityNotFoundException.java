package com.vmware.vidm.common.persistence.exceptions;

/**
 * The entity to read or change does not exist.
 */
public class EntityNotFoundException extends PersistenceException {
   public EntityNotFoundException(String message) {
      super(message);
   }
}
