/*
 * Runs DynamoDBMapper loads, saves, deletes, batch writes and transactional writes on the injected
 * executor and returns CompletableFutures. After a write succeeds, the optional audit generator
 * records a create, update or delete event. Every failure goes through convert, which turns a
 * ConditionalCheckFailedException into OptimisticLockingException, passes the project's own
 * exception types through unchanged, and wraps anything else in PersistenceException. Batch add
 * and delete use primaryKeyEquals to match the mapper's unprocessed items back to the caller's
 * objects, so the result splits successes from failures grouped by exception. The marshalling and
 * table helpers call the mapper or client directly on the caller's thread.
 */
package com.vmware.vidm.common.persistence.datastore.dynamodb;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodbv2.datamodeling.TransactionWriteRequest;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.TableCollection;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteTableRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.StreamSpecification;
import com.amazonaws.services.dynamodbv2.model.StreamViewType;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.vmware.vidm.audit.generation.AuditGenerator;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.BatchOperationResult;
import com.vmware.vidm.common.persistence.datastore.DBOperations;
import com.vmware.vidm.common.persistence.datastore.WriteOperation;
import com.vmware.vidm.common.persistence.exceptions.DBOperationsException;
import com.vmware.vidm.common.persistence.exceptions.EntityAlreadyExistsException;
import com.vmware.vidm.common.persistence.exceptions.EntityNotFoundException;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoDBOperations implements DBOperations {
   private static final Logger log = LoggerFactory.getLogger(DynamoDBOperations.class);
   /**
    * Passed as the previous state to the audit generator wherever no prior version has been
    * loaded.
    */
   private static final Object NO_OLD_OBJECT = null;

   private final AmazonDynamoDB dynamoDBClient;
   private final ContextPassingExecutor dynamoExecutor;
   /**
    * Empty means no auditing at all. The first two constructors turn a null generator into empty,
    * so callers may pass null.
    */
   private final Optional<AuditGenerator> auditGeneratorOpt;
   private final DynamoDBMapper dynamoDBMapper;

   public DynamoDBOperations(
         final AmazonDynamoDB dynamoDBClient,
         final ContextPassingExecutor dynamoExecutor,
         final AuditGenerator auditGenerator) {
      this(dynamoDBClient, dynamoExecutor, Optional.ofNullable(auditGenerator),
          new DynamoDBMapper(dynamoDBClient, DynamoDBMapperConfig.DEFAULT));
   }

   public DynamoDBOperations(
         final AmazonDynamoDB dynamoDBClient,
         final ContextPassingExecutor dynamoExecutor,
         final AuditGenerator auditGenerator,
         final DynamoDBMapper dynamoDBMapper) {
      this(dynamoDBClient, dynamoExecutor, Optional.ofNullable(auditGenerator), dynamoDBMapper);
   }

   public DynamoDBOperations(
         final AmazonDynamoDB dynamoDBClient,
         final ContextPassingExecutor dynamoExecutor,
         final Optional<AuditGenerator> auditGeneratorOpt,
         final DynamoDBMapper dynamoDBMapper) {
      this.dynamoDBClient = dynamoDBClient;
      this.dynamoExecutor = dynamoExecutor;
      this.auditGeneratorOpt = auditGeneratorOpt;
      this.dynamoDBMapper = dynamoDBMapper;
   }

   @Override
   public <T> CompletableFuture<Optional<T>> load(Class<T> clazz, Object hashKey) { // load by hash key
      // The mapper returns null for a missing item, which becomes Optional.empty rather than a
      // failure. Any exception is thrown again from exceptionally after conversion, so the future
      // fails with the converted type.
      return CompletableFuture.supplyAsync(
            () -> Optional.ofNullable(dynamoDBMapper.load(clazz, hashKey)), dynamoExecutor)
         .exceptionally(this::convertAndThrow);
   }

   @Override
   public <T> CompletableFuture<Optional<T>> load(T keyObject) { // load by entity object itself
      return CompletableFuture.supplyAsync(() -> Optional.ofNullable(dynamoDBMapper.load(keyObject)), dynamoExecutor)
         .exceptionally(this::convertAndThrow);
   }

   @Override
   public <T> CompletableFuture<Void> add(T object) {
      // The audit is a separate stage that runs only if save returned normally. An exception
      // thrown by the audit generator also reaches the exceptionally handler below.
      return CompletableFuture.runAsync(() -> dynamoDBMapper.save(object), dynamoExecutor)
         .thenRunAsync(
               () -> auditGeneratorOpt.ifPresent(auditGenerator -> auditGenerator.generate(object, NO_OLD_OBJECT, Audit.Type.CREATE)),
               dynamoExecutor)
         .exceptionally(failure -> {
            RuntimeException converted = convert(failure);
            // This type only comes from a ConditionalCheckFailedException in convert, so for an
            // add, a failed condition is reported as the entity already existing.
            if (converted instanceof OptimisticLockingException) {
               throw new EntityAlreadyExistsException(converted);
            }
            throw converted;
         });
   }

   @Override
   public <T> CompletableFuture<Void> update(T object) {
      // The current item is loaded first so a missing entity fails with EntityNotFoundException
      // instead of being created. The loaded version is also passed to the audit as the old state.
      // The load and the save are two separate mapper calls.
      return CompletableFuture.runAsync(() -> {
         Object oldObject = dynamoDBMapper.load(object);
         if (oldObject == null) {
            throw new EntityNotFoundException("entity not found : " + object);
         }
         dynamoDBMapper.save(object);
         auditGeneratorOpt.ifPresent(auditGenerator -> auditGenerator.generate(object, oldObject, Audit.Type.UPDATE));
      }, dynamoExecutor)
         .exceptionally(this::convertAndThrow);
   }

   @Override
   public <T> CompletableFuture<Void> delete(T object) {
      // Audits as DELETE only after the mapper's delete returned without throwing. The audit gets
      // no old state.
      return CompletableFuture.runAsync(() -> dynamoDBMapper.delete(object), dynamoExecutor)
         .thenRunAsync(
               () -> auditGeneratorOpt.ifPresent(auditGenerator -> auditGenerator.generate(object, NO_OLD_OBJECT, Audit.Type.DELETE)),
               dynamoExecutor)
         .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<Map<String, List<Object>>> batchLoad(Iterable<? extends Object> objectsToGet) {
      // Returns the mapper's map of table name to loaded items unchanged. Reads are never audited.
      return CompletableFuture.supplyAsync(
            () -> dynamoDBMapper.batchLoad(objectsToGet), dynamoExecutor)
         .exceptionally(this::convertAndThrow);
   }

   @Override
   public CompletableFuture<Map<String, List<Object>>> batchLoad(Object... objectsToGet) {
      return batchLoad(Arrays.asList(objectsToGet));
   }

   @Override
   public CompletableFuture<Void> transactionWrite(List<Pair<WriteOperation, ? extends Object>> transactionWriteObjectsWithOperations) {
      return CompletableFuture.runAsync(() -> {
         // All pairs go into one request, and each pair's operation chooses put, delete or update.
         // DynamoDB applies a transaction as a whole, so either every write lands or none does.
         TransactionWriteRequest transactionWriteRequest = new TransactionWriteRequest();

         transactionWriteObjectsWithOperations.forEach(operationTypeAndObjectPair -> {
            switch(operationTypeAndObjectPair.getLeft()){
               case DELETE:
                  transactionWriteRequest.addDelete(operationTypeAndObjectPair.getRight());
                  break;
               case ADD:
                  transactionWriteRequest.addPut(operationTypeAndObjectPair.getRight());
                  break;
               case UPDATE:
                  transactionWriteRequest.addUpdate(operationTypeAndObjectPair.getRight());
                  break;
            }
          });

         dynamoDBMapper.transactionWrite(transactionWriteRequest);
      }, dynamoExecutor)
         .thenRunAsync(() -> {
            // Auditing starts only after the whole transaction succeeded, in list order. Unlike
            // update(), UPDATE entries here get NO_OLD_OBJECT because no prior version is loaded.
            log.info("Transactional write is successful for all {} records.", transactionWriteObjectsWithOperations.size());
            transactionWriteObjectsWithOperations.forEach(operationTypeAndObjectPair -> {
               switch(operationTypeAndObjectPair.getLeft()){
                  case DELETE:
                     auditGeneratorOpt.ifPresent(auditGenerator -> auditGenerator.generate(operationTypeAndObjectPair.getRight(), NO_OLD_OBJECT, Audit.Type.DELETE));
                     break;
                  case ADD:
                     auditGeneratorOpt.ifPresent(auditGenerator -> auditGenerator.generate(operationTypeAndObjectPair.getRight(), NO_OLD_OBJECT, Audit.Type.CREATE));
                     break;
                  case UPDATE:
                     auditGeneratorOpt.ifPresent(auditGenerator -> auditGenerator.generate(operationTypeAndObjectPair.getRight(), NO_OLD_OBJECT, Audit.Type.UPDATE));
                     break;
               }
            });
         })
         .exceptionally(this::convertAndThrow);
   }

   /**
    * batchSave reports only the batches that failed. analyzeBatchFailures maps their unprocessed
    * items back to input objects, and every other input counts as saved and is audited as CREATE.
    * For example, 5 inputs with 2 failed gives a successes list sized 3 and three audits, and the
    * result also carries the failures grouped by exception.
    */
   public <T extends BatchOperationSupport> CompletableFuture<BatchOperationResult<T>> batchAdd(List<T> objectsToAdd) {
      return CompletableFuture.supplyAsync(() -> dynamoDBMapper.batchSave(objectsToAdd), dynamoExecutor)
         .thenApply(failedBatches -> analyzeBatchFailures(objectsToAdd, failedBatches))
         .thenApply(result -> {
            List<T> totalFailedItems = result.getLeft();
            List<T> successfulItems = new ArrayList<>(objectsToAdd.size() - totalFailedItems.size());

            objectsToAdd.forEach(objectToAdd -> {
               // List.contains compares with the element type's equals, whereas
               // analyzeBatchFailures deduplicates by reference. This is a linear scan per input,
               // so cost grows with inputs times failures.
               if (!totalFailedItems.contains(objectToAdd)) {
                  auditGeneratorOpt.ifPresent(auditGenerator -> auditGenerator.generate(objectToAdd, NO_OLD_OBJECT, Audit.Type.CREATE));
                  successfulItems.add(objectToAdd);
               }
            });

            return new BatchOperationResult<>(successfulItems, result.getRight());
         })
         .exceptionally(this::convertAndThrow);
   }

   /**
    * Same flow as batchAdd, but with batchDelete and DELETE audits for the inputs not named in any
    * failed batch.
    */
   public <T extends BatchOperationSupport> CompletableFuture<BatchOperationResult<T>> batchDelete(List<T> objectsToDelete) {
      return CompletableFuture.supplyAsync(() -> dynamoDBMapper.batchDelete(objectsToDelete), dynamoExecutor)
         .thenApply(failedBatches -> analyzeBatchFailures(objectsToDelete, failedBatches))
         .thenApply(result -> {
            List<T> totalFailedItems = result.getLeft();
            List<T> successfulItems = new ArrayList<>(objectsToDelete.size() - totalFailedItems.size());

            objectsToDelete.forEach(objectToDelete -> {
               if (!totalFailedItems.contains(objectToDelete)) {
                  auditGeneratorOpt.ifPresent(auditGenerator -> auditGenerator.generate(objectToDelete, NO_OLD_OBJECT, Audit.Type.DELETE));
                  successfulItems.add(objectToDelete);
               }
            });

            return new BatchOperationResult<>(successfulItems, result.getRight());
         })
         .exceptionally(this::convertAndThrow);
   }

   /**
    * These delegates run synchronously on the caller's thread, not on the executor, and do no
    * exception conversion.
    */
   public <T> T marshallIntoObject(Class<T> entityClazz, Map<String, AttributeValue> itemAttributes) {
      return dynamoDBMapper.marshallIntoObject(entityClazz, itemAttributes);
   }

   public <T> List<T> marshallIntoObjects(Class<T> entityClazz, List<Map<String, AttributeValue>> itemAttributes) {
      return dynamoDBMapper.marshallIntoObjects(entityClazz, itemAttributes);
   }

   public CreateTableRequest generateCreateTableRequest(Class<?> entityClazz) {
      return dynamoDBMapper.generateCreateTableRequest(entityClazz);
   }

   public DeleteTableRequest generateDeleteTableRequest(Class<?> entityClazz) {
      return dynamoDBMapper.generateDeleteTableRequest(entityClazz);
   }

   @SuppressWarnings("unchecked")
   public Table createTable(Class entityClazz, long readCapacity, long writeCapacity) throws InterruptedException {
      DynamoDB dynamoDB = new DynamoDB(dynamoDBClient);

      StreamSpecification streamSpecification = new StreamSpecification();
      streamSpecification.setStreamEnabled(true);
      streamSpecification.setStreamViewType(StreamViewType.NEW_AND_OLD_IMAGES);
      CreateTableRequest createTableRequest = generateCreateTableRequest(entityClazz);
      createTableRequest.setStreamSpecification(streamSpecification);
      createTableRequest.setProvisionedThroughput(new ProvisionedThroughput().withReadCapacityUnits(readCapacity)
         .withWriteCapacityUnits(writeCapacity));
      Table table = dynamoDB.createTable(createTableRequest);
      table.waitForActive();
      return table;
   }

   @Nullable
   public Table getTable(final String tableName) {
      // Walks every table the client can list and keeps the one whose name matches exactly. It
      // returns null when none matches.
      DynamoDB dynamoDB = new DynamoDB(dynamoDBClient);
      TableCollection<ListTablesResult> tables = dynamoDB.listTables();
      Iterator<Table> iterator = tables.iterator();

      Table table = null;
      while (iterator.hasNext()) {
         Table nextTable = iterator.next();
         if (nextTable.getTableName().equals(tableName)) {
            table = nextTable;
         }
      }
      return table;
   }

   /**
    * Simply just try to convert the dynamo-specific or erroneous exception to client facing exception,
    * without logging or audit.
    */
   public <T> T convertAndThrow(Throwable failure) {
      throw convert(failure);
   }

   public RuntimeException convert(Throwable failure) {

      // Classification is done on whatever ExceptionUtils.cleanseTop returns, not on the raw
      // failure handed over by the future. The conditional-check test comes first, so that SDK
      // exception is never wrapped as a generic PersistenceException.
      Throwable cause = ExceptionUtils.cleanseTop(failure);

      if (cause instanceof ConditionalCheckFailedException) {
         return new OptimisticLockingException(cause);
      }

      // Exceptions already in the project's hierarchy are returned as they are, so callers see
      // their original type and message.
      if (cause instanceof DBOperationsException || cause instanceof PersistenceException ||
            cause instanceof FormattableRuntimeException || cause instanceof MultiFormattableRuntimeException) {
         return (RuntimeException) cause;
      }

      return new PersistenceException(cause);
   }

   /**
    * Builds two views of the failures: the distinct input objects that failed in any batch, and a
    * map from each batch exception to its objects. The map key is the exception object itself;
    * Throwable uses identity equality, so two batches with distinct exception instances get
    * separate entries.
    */
   private <T extends BatchOperationSupport> Pair<List<T>, Map<Exception, List<T>>> analyzeBatchFailures(List<T> originalObjects, List<DynamoDBMapper.FailedBatch> failedBatches){
      List<T> totalFailedItems = new ArrayList<>();
      Map<Exception, List<T>> failures = new HashMap<>();

      failedBatches.forEach(failedBatch -> {
         Exception exception = failedBatch.getException();
         if (!failures.containsKey(exception)) {
            failures.put(exception, new ArrayList<>());
         }
         List<T> failedItems = failures.get(exception);

         // Unprocessed items are keyed by table name; flattening merges all tables' pending writes
         // from this batch into one list.
         List<WriteRequest> allFailedWriteRequests = failedBatch.getUnprocessedItems().values().stream()
            .flatMap(writeRequests -> writeRequests.stream()).collect(Collectors.toList());

         allFailedWriteRequests.stream().forEach(writeRequest -> {
            Map<String, AttributeValue> key = null;

            if (writeRequest.getPutRequest() != null) {
               // For a put, the full item attribute map stands in for the key, so primaryKeyEquals
               // must pick the key attributes out of a complete item.
               key = writeRequest.getPutRequest().getItem();
            } else if (writeRequest.getDeleteRequest() != null) {
               key = writeRequest.getDeleteRequest().getKey();
            }

            if (key != null) {
               List<T> originalObjectsFound;
               try {
                  originalObjectsFound = findOriginalObject(originalObjects, key);
               } catch (Exception e) {
                  // A primaryKeyEquals that throws aborts the whole analysis with a
                  // PersistenceException naming the entity class.
                  throw new PersistenceException("Fatal! Entity class cannot compare with primary key: " + originalObjects.get(0).getClass(), e);
               }

               originalObjectsFound.forEach(objectFound -> {
                  // add to failedItems only if it is not existing already
                  if(!failedItems.stream().filter(failed -> failed == objectFound).findAny().isPresent()) {
                     failedItems.add(objectFound);
                  }
                  // add to totalFailedItems only if it is not existing already
                  if(!totalFailedItems.stream().filter(failed -> failed == objectFound).findAny().isPresent()) {
                     totalFailedItems.add(objectFound);
                  }
               });
            } else {
               // A write request with neither a put nor a delete part stops the analysis with this
               // exception.
               throw new PersistenceException("Cannot get key from unprocessed item");
            }
         });
      });

      return Pair.of(totalFailedItems, failures);
   }

   private <T extends BatchOperationSupport> List<T> findOriginalObject(final List<T> originalObjects, final Map<String, AttributeValue> key) {
      // Returns every input whose key matches, in input order. One key can mark several inputs as
      // failed, and a key matching none leaves that request unattributed.
      return originalObjects.stream().filter(originalObject -> originalObject.primaryKeyEquals(key))
         .collect(Collectors.toList());
   }
}
