package com.vmware.vidm.common.persistence.datastore;

/**
 * Kind of write applied to an entity in a transactional write.
 */
public enum WriteOperation {
   /**
    * Each transactionWrite entry pairs one of these with its entity.
    */
   ADD, UPDATE, DELETE
}
