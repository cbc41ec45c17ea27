package com.vmware.vidm.common.persistence.datastore;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Abstract interface for database operations.
 */
public interface DBOperations {

   /**
    * Get a database item that matches the key
    *
    * @param entityType entity type
    * @param key        item primary key value
    * @param <T>        Class type of respective entity
    * @return CompletableFuture of database item that matches the key if it exists.
    * Optional.empty() otherwise
    */
   <T> CompletableFuture<Optional<T>> load(Class<T> entityType, Object key);

   /**
    * Get a database item
    *
    * @param entity Entity object
    * @param <T>    Class type of respective entity
    * @return CompletableFuture of database item that matches the entity if it exists.
    * Optional.empty() otherwise
    */
   <T> CompletableFuture<Optional<T>> load(T entity);

   /**
    * Add an item to the database
    *
    * @param entity entity object
    */
   <T> CompletableFuture<Void> add(T entity);

   /**
    * Update an existing database item
    *
    * @param entity entity object
    */
   <T> CompletableFuture<Void> update(T entity);

   /**
    * Delete an existing database item
    *
    * @param entity entity object
    */
   <T> CompletableFuture<Void> delete(T entity);

   /**
    * <p>Get multiple database items
    *
    * @param primaryKey one or more partition keys
    * @return Result object on Map form.
    */
   CompletableFuture<Map<String, List<Object>>> batchLoad(Iterable<? extends Object> primaryKey);

   /**
    * <p>Get multiple database items
    *
    * @param primaryKey one or more partition keys
    * @return Result object on Map form.
    */
   CompletableFuture<Map<String, List<Object>>> batchLoad(Object... primaryKey);

   /**
    * Write several items in one transaction, each paired with its kind of write
    *
    * @param transactions write operations with their entities
    */
   CompletableFuture<Void> transactionWrite(List<Pair<WriteOperation, ? extends Object>> transactions);
}
