package com.vmware.vidm.common.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Return per-item detailed results after execution of batch operations.
 * <p>
 * A batch operation can return batch of successful items and failure
 * details of items that failed. Item failure details can be checked
 * using the <code>failureDetails</code>.
 *
 * @param <T> batch operation result type
 */
public class BatchOperationResult<T> {

   private List<T> successfulItems;

   private Map<Exception, List<T>> failureDetails;

   /**
    * Both arguments are kept as given, not copied, so later changes by the caller show through
    * every getter. A null argument makes the convert methods throw NullPointerException.
    */
   public BatchOperationResult(List successfulItems, Map<Exception, List<T>> failureDetails) {
      this.successfulItems = successfulItems;
      this.failureDetails = failureDetails;
   }

   /**
    * List of successfully processed items.
    *
    * @return list of successfully processed items
    */
   public List<T> getSuccessfulItems() {
      return successfulItems;
   }

   /**
    * Convert successful items to another type
    *
    * @return list of items converted from type <T> to type <U>
    */
   public <U> List<U> convertSuccessfulItems() {
      // This cast is unchecked because of erasure, so nothing is checked here. A wrong U fails
      // with ClassCastException only when a caller reads an element.
      return successfulItems.stream().map(item -> (U) item).collect(Collectors.toList());
   }

   /**
    * Failed items and failure cause details if any failure occured during the operation.
    *
    * @return map of failure cause vs list of failed entries
    */
   public Map<Exception, List<T>> getFailureDetails() {
      return failureDetails;
   }

   /**
    * Convert failed items to another type
    *
    * @return map of failure cause vs list of failed entries converted from type <T> to type <U>
    */
   public <U> Map<Exception, List<U>> convertFailureDetails() {
      // Sized to the number of causes, and each cause keeps its own entry.
      Map<Exception, List<U>> convertedFailureDetails = new HashMap<>(getFailureDetails().size());
      getFailureDetails().forEach((Exception exception, List<T> itemList) ->
         convertedFailureDetails.put(exception,
            itemList.stream().map(item -> (U) item).collect(Collectors.toList())));

      return convertedFailureDetails;
   }

   /**
    * Return empty result
    *
    * @return empty result
    */
   public static BatchOperationResult empty() {
      // Returns new mutable collections on each call, so callers may add to them.
      return new BatchOperationResult<>(new ArrayList<>(), new HashMap<>());
   }
}
