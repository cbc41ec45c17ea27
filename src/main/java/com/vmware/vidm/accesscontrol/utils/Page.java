/*
 * A mutable page holder, filled through setters or through the with-methods, which call the setter
 * and return the same instance for chaining. Nothing ties the counts to each other or to the
 * element list, so callers must set each one.
 */
package com.vmware.vidm.accesscontrol.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged result. Page numbers start at 1.
 */
public class Page<T> {

  private int pageNumber;
  private int pageSize;
  private int totalPages;
  /**
   * Unlike totalPages, this is a long, so element counts beyond the int range fit.
   */
  private long totalElements;
  /**
   * Starts as an empty list, so a page whose elements were never set returns no elements rather
   * than null. setElements stores the given reference as is, null included.
   */
  private List<T> elements = new ArrayList<>();

  public int getPageNumber() {
    return pageNumber;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getTotalPages() {
    return totalPages;
  }

  public void setTotalPages(int totalPages) {
    this.totalPages = totalPages;
  }

  public long getTotalElements() {
    return totalElements;
  }

  public void setTotalElements(long totalElements) {
    this.totalElements = totalElements;
  }

  public List<T> getElements() {
    return elements;
  }

  public void setElements(List<T> elements) {
    this.elements = elements;
  }

  public Page<T> withPageNumber(int pageNumber) {
    setPageNumber(pageNumber);
    return this;
  }

  public Page<T> withPageSize(int pageSize) {
    setPageSize(pageSize);
    return this;
  }

  public Page<T> withTotalPages(int totalPages) {
    setTotalPages(totalPages);
    return this;
  }

  public Page<T> withTotalElements(long totalElements) {
    setTotalElements(totalElements);
    return this;
  }

  public Page<T> withElements(List<T> elements) {
    setElements(elements);
    return this;
  }
}
