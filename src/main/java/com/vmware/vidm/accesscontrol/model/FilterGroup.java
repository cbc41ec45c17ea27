/*
 * Holds two lists of filter conditions, one under and and one under or. Both start null, and the
 * getters return the stored lists directly.
 */
package com.vmware.vidm.accesscontrol.model;

import java.util.List;

public class FilterGroup {

  private List<FilterCondition> and;

  private List<FilterCondition> or;

  public List<FilterCondition> getAnd() {
    return and;
  }

  public void setAnd(List<FilterCondition> and) {
    this.and = and;
  }

  public List<FilterCondition> getOr() {
    return or;
  }

  public void setOr(List<FilterCondition> or) {
    this.or = or;
  }
}
