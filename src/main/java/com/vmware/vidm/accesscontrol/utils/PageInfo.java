/*
 * Mutable paging cursor holding a 1-based start index and a page size. withStart and withSize
 * validate optional request values, using defaults for null. next advances the start index by one,
 * and all three return this for chaining.
 */
package com.vmware.vidm.accesscontrol.utils;

import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;

public class PageInfo {

  public static final int DEFAULT_PAGE_SIZE = 20;
  public static final int FIRST_PAGE = 1;
  public static final int MAX_PAGE_SIZE = 100;
  public static final int MIN_PAGE_SIZE = 1;

  private int startIndex;
  private int pageSize;
  private int maxPageSize = MAX_PAGE_SIZE;

  public PageInfo() {
    this.startIndex = FIRST_PAGE;
    this.pageSize = DEFAULT_PAGE_SIZE;
  }

  /**
   * Only sets the size ceiling; start index and page size stay 0 until withStart and withSize set
   * them.
   */
  public PageInfo(final int maxPageSize) {
    this.maxPageSize = maxPageSize;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public PageInfo withSize(Integer size) {
    size = (size == null ? DEFAULT_PAGE_SIZE : size);
    // With the default ceiling, 100 passes while 0 or 101 throws.
    if (size < MIN_PAGE_SIZE || size > maxPageSize) {
      throw InvalidPageInfoException.withInvalidPageSize();
    }
    setPageSize(size);
    return this;
  }

  public PageInfo withStart(Integer start) {
    start = (start == null ? FIRST_PAGE : start);
    if (start < FIRST_PAGE) {
      throw InvalidPageInfoException.withInvalidPageStart();
    }
    setStartIndex(start);
    return this;
  }

  public PageInfo next() {
    startIndex++;
    return this;
  }
}
