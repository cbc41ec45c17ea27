package com.vmware.vidm.accesscontrol.model;

import java.util.List;
import java.util.Objects;

/**
 * One search condition: a key, an operator (equals, not_equals, like, empty, not_empty, in) and
 * the values it compares against. Values may be null for empty and not_empty.
 */
public class FilterCondition {

  private String key;

  private List<String> values;

  private String operator;

  public FilterCondition() {
  }

  public FilterCondition(String key, List<String> values, String operator) {
    this.key = key;
    this.values = values;
    this.operator = operator;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public List<String> getValues() {
    return values;
  }

  public void setValues(List<String> values) {
    this.values = values;
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FilterCondition that = (FilterCondition) o;
    return Objects.equals(key, that.key) && Objects.equals(values, that.values)
        && Objects.equals(operator, that.operator);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, values, operator);
  }
}
