/*
 * Mutable accumulator shared by the filter visitor during one evaluation: the where-clause text,
 * the ordered parameter values whose positions give the :paramN numbers, join aliases for
 * multi-valued attributes, the lazily assigned directory and group aliases, and the complex
 * attribute currently in scope. Every alias comes from one counter, so aliases never repeat within
 * a statement.
 */
package com.vmware.vidm.usergroup.scim2;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

class PreparedStatement {
    private static final String TABLE_ALIAS_PREFIX = "t";

    private String tenantId;

    private StringBuilder whereClauseBuilder = new StringBuilder();

    private List<AttributeInfo> attributeInfos = new ArrayList<>();

    /**
     * Starts at 0 and only grows, so the first alias handed out is "t1".
     */
    private int joinIndexCounter;

    private List<Object> indexedQueryParameterValues = new ArrayList<>();

    private AttributeInfo complexAttributeInfo;

    private Optional<String> directoryAliasOpt = Optional.empty();

    private Optional<String> groupAliasOpt = Optional.empty();

    public Optional<String> getGroupAliasOpt() {
        return groupAliasOpt;
    }

    public void setGroupAliasOpt(String groupAlias) {
        this.groupAliasOpt = Optional.of(groupAlias);
    }

    public Optional<String> getDirectoryAliasOpt() {
        return directoryAliasOpt;
    }

    public void setDirectoryAliasOpt(String directoryAlias) {
        this.directoryAliasOpt = Optional.of(directoryAlias);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getWhereClause() {
        return whereClauseBuilder.toString();
    }

    public void appendToWhereClause(String str) {
        whereClauseBuilder.append(str);
    }

    /**
     * Increments before returning: the first call gives "t1", the second "t2".
     */
    public String getNextTableAlias() {
        joinIndexCounter++;
        return getCurrentTableAlias();
    }

    /**
     * Returns "t0" if no alias has been handed out yet.
     */
    public String getCurrentTableAlias(){
        return TABLE_ALIAS_PREFIX + joinIndexCounter;
    }
    /**
     * Returns the live list; callers add to it directly.
     */
    public List<AttributeInfo> getAttributeInfos() {
        return attributeInfos;
    }

    /**
     * Live list; a value's position plus one is its :paramN number.
     */
    public List<Object> getIndexedQueryParameterValues() {
        return indexedQueryParameterValues;
    }

    /**
     * True only between setComplexAttributeInfo and clearComplexAttributeInfo.
     */
    public boolean isComplexFilter() {
        return Optional.ofNullable(this.complexAttributeInfo).isPresent();
    }

    public void setComplexAttributeInfo(AttributeInfo complexAttributeInfo) {
        this.complexAttributeInfo = complexAttributeInfo;
    }

    public AttributeInfo getComplexAttributeInfo() {
        return complexAttributeInfo;
    }

    public void clearComplexAttributeInfo() {
        complexAttributeInfo = null;
    }
}
