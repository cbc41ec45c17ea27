package com.vmware.vidm.usergroup.scim2;

import java.util.Collections;
import java.util.List;

/**
 * Wrapper class for the SQL query and the parameter values to be set
 * before the query can be executed on the JPA EntityManager.
 */
public class HqlQuery {

    private String selectQuery;

    private String countQuery;

    private List<Object> indexedQueryParameterValues;

    /**
     * Constructor.
     *
     * @param selectQuery the SQL query.
     * @param indexedQueryParameterValues the indexed query parameter values.
     *          Must be set on the query in the order they are specified in the
     *          list.
     */
    public HqlQuery(String selectQuery, String countQuery, List<Object> indexedQueryParameterValues) {
        // The list is stored as given, not copied.
        this.selectQuery = selectQuery;
        this.countQuery = countQuery;
        this.indexedQueryParameterValues = indexedQueryParameterValues;
    }

    /**
     * Get the SQL query.
     *
     * @return the SQL query string with indexed parameters.
     */
    public String getSelectQuery() {
        return selectQuery;
    }

    public String getCountQuery() {
        return countQuery;
    }

    /**
     * Get the indexed query parameter values. This is an ordered list of
     * values that must be set on the query in the order they are given.
     *
     * @return the list of indexed query parameter values.
     */
    public List<Object> getParameterValues() {
        // Callers get a read-only view of the stored list, and the order of its elements is the
        // order in which they are bound.
        return Collections.unmodifiableList(indexedQueryParameterValues);
    }
}
