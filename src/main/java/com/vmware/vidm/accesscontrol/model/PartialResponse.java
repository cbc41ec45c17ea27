/*
 * Reports the outcome of an operation over many items as two sets: the items that succeeded, and
 * the items that failed, each wrapped with its error message. The class holds references to the
 * given sets, so callers choose the set type and whether null is allowed.
 */
package com.vmware.vidm.accesscontrol.model;

import java.util.Set;

public class PartialResponse<T> {

  private Set<T> succeeded;
  private Set<FailedObject<T>> failed;

  /**
   * Stores the passed sets themselves, so later changes to them show through the getters.
   */
  public PartialResponse(final Set<T> succeeded, final Set<FailedObject<T>> failed) {
    this.succeeded = succeeded;
    this.failed = failed;
  }

  public Set<T> getSucceeded() {
    return this.succeeded;
  }

  public void setSucceeded(Set<T> succeeded) {
    this.succeeded = succeeded;
  }

  public Set<FailedObject<T>> getFailed() {
    return failed;
  }

  public void setFailed(Set<FailedObject<T>> failed) {
    this.failed = failed;
  }

  /**
   * Pairs one failed item with its error message. Since equals and hashCode are not overridden,
   * two failures with the same content count as distinct and both stay in a set.
   */
  public static class FailedObject<T> {
    T object;
    String errorMessage;

    public FailedObject(T object, String errorMessage) {
      this.object = object;
      this.errorMessage = errorMessage;
    }

    public T getObject() {
      return object;
    }

    public void setObject(T object) {
      this.object = object;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
    }
  }
}
