/*
 * Builds the paired select and count HQL strings for a SCIM list request against one entity table
 * aliased t0. convertScimFilterToHqlQuery indexes the attribute definitions by SCIM name and lets
 * HqlFilterEvaluator turn the filter into a PreparedStatement. It then builds the ORDER BY, which
 * can add sort joins to that same statement. Finally it appends the tenant parameter and renders
 * both queries. Subclasses supply the table, the attribute join and the resolver, while the
 * PreparedStatement carries the join list, aliases and positional parameters across every step.
 */
package com.vmware.vidm.usergroup.scim2;

import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.messages.SortOrder;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.scim2.exception.QueryBuilderException;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * The query builder service to build HqlQuery for database query.
 */
@ParametersAreNonnullByDefault
public abstract class AbstractQueryBuilderService {

    /**
     * The count query counts distinct t0, so rows multiplied by one-to-many joins are counted
     * once.
     */
    private static final String SELECT_OBJECTS = "SELECT DISTINCT t0";
    private static final String SELECT_COUNT = "SELECT count(DISTINCT t0)";
    /**
     * Nulls come last ascending and first descending, so nulls act as the largest value in both
     * directions.
     */
    private static final String HQL_ASCENDING = "ASC NULLS LAST";
    private static final String HQL_DESCENDING = "DESC NULLS FIRST";
    private static final String HQL_ORDER_BY = " ORDER BY";

    /**
     * Also hard-coded as "t0." in subclass column mappings, so changing it means changing those
     * too.
     */
    protected static final String FROM_TABLE_ALIAS = "t0";
    protected static final String HQL_PARAM = ":param";
    protected static final String HQL_AND = " AND ";

    /**
     * Must be assigned by the subclass constructor before any query is built; every resolve step
     * dereferences it.
     */
    protected AbstractAttributeResolver resolver;

    /**
     * The function to build HQL query for query in Hibernate layer.
     *
     * @throws ScimException when unsupported filter is used or operator is used or the operator is not
     *                       supported
     */
    public HqlQuery convertScimFilterToHqlQuery(final String tenantId,
                                                final Filter scimFilter,
                                                final Optional<SortBy> sortBy,
                                                final List<AttributeDefinition> attributeDefinitions)
            throws ScimException {

        // Collectors.toMap throws IllegalStateException if two definitions share a SCIM attribute
        // name.
        final Map<String, AttributeDefinition> attributeDefinitionsByName =
                attributeDefinitions.stream()
                        .collect(Collectors.toMap(AttributeDefinition::getScimAttributeName,
                                value -> value));

        // Get filter hql and convert it into where clause.
        final PreparedStatement preparedStatement =
                new HqlFilterEvaluator(tenantId, resolver).evaluate(scimFilter, attributeDefinitionsByName);
        // Runs after filter evaluation so the sort lookup can reuse a join the filter already made
        // and draw any new table alias from the same statement.
        final String orderBy = getOrderBy(sortBy, attributeDefinitionsByName, preparedStatement);

        // Generate the final hql query based on the preparedStatement
        return finalizeResult(preparedStatement, orderBy);
    }

    protected abstract String getFromTable();

    protected abstract String getDefaultSortAttribute();

    protected abstract String generateAttributeJoin(AttributeInfo attributeInfo);

    protected String generateDirectoryJoin(final String directoryAlias) {
        final StringBuilder builder = new StringBuilder();
        builder.append(" LEFT JOIN DirectoryDb " + directoryAlias);
        builder.append(" ON ( " + directoryAlias + ".internalId = " + FROM_TABLE_ALIAS + ".directoryInternalId )");
        return builder.toString();
    }

    protected String generatedGroupJoin(final String groupAlias) {
        throw new UnsupportedOperationException(String.format("Join group is not supported for %s. groupAlias=%s",
                FROM_TABLE_ALIAS, groupAlias));
    }

    /**
     * The tenant id is appended last, and both queries share the resulting list. generateHql
     * numbers the tenant placeholder by the list size, so two filter values plus the tenant give
     * ":param3". Appending after generateHql would produce the wrong number.
     */
    protected HqlQuery finalizeResult(final PreparedStatement preparedStatement, String orderBy) {
        // Set up tenant id for final query
        preparedStatement.getIndexedQueryParameterValues().add(preparedStatement.getTenantId());

        final String selectHql = generateHql(SELECT_OBJECTS, preparedStatement, orderBy,
                false);
        final String countHql = generateHql(SELECT_COUNT, preparedStatement, orderBy,
                true);

        return new HqlQuery(selectHql, countHql,
                preparedStatement.getIndexedQueryParameterValues());
    }

    protected String getOrderBy(final Optional<SortBy> sortBy,
                                final Map<String, AttributeDefinition> attributeDefinitionsByName,
                                final PreparedStatement preparedStatement) {
        // Without a sortBy the result is always " ORDER BY t0.internalId ASC NULLS LAST"; the
        // default attribute is placed in the SortBy, but only its ascending order is read.
        return sortBy.isPresent() ?
                getOrderByHql(sortBy.get(), attributeDefinitionsByName, preparedStatement) :
                getDefaultOrderByHql(new SortBy(getDefaultSortAttribute(), SortOrder.ASCENDING));
    }

    private String getDefaultOrderByHql(final SortBy sort) {
        return StringUtils.join(HQL_ORDER_BY, " ",
                FROM_TABLE_ALIAS + ".internalId",
                " ",
                sortOrderToHql(sort.getSortOrder()));
    }

    private String getOrderByHql(final SortBy sort,
                                 final Map<String, AttributeDefinition> attributeDefinitionsByName,
                                 final PreparedStatement preparedStatement) {
        // StringUtils.join concatenates with no separator, hence the explicit spaces, e.g. " ORDER
        // BY" + " " + "t1.value" + " " + "DESC NULLS FIRST".
        return StringUtils.join(HQL_ORDER_BY, " ",
                processSortBy(sort, attributeDefinitionsByName, preparedStatement),
                " ",
                sortOrderToHql(sort.getSortOrder()));
    }

    private String processSortBy(final SortBy sort,
                                 final Map<String, AttributeDefinition> attributeDefinitionsByName,
                                 final PreparedStatement preparedStatement) {
        final String scimAttributeName = sort.getAttribute();

        // Names with no fixed column go through the attribute table: parse to a Path, find the
        // definition, reuse or add its join, then pick the column, giving e.g. "t1.value". Each
        // failing step throws an unsupported-sort QueryBuilderException.
        if (resolver.isJoinAttribute(scimAttributeName)) {
            final Path scimPath = convertAttributeToScimPath(scimAttributeName)
                    .orElseThrow(() -> new QueryBuilderException()
                            .withUnsupportedSortAttribute(scimAttributeName));

            final AttributeDefinition attributeDefinition = resolver
                    .resolveAttributeDefinition(scimPath, attributeDefinitionsByName)
                    .orElseThrow(() -> new QueryBuilderException()
                            .withUnsupportedSortAttribute(scimPath.toString()));

            final AttributeInfo attributeInfo =
                    resolveSortAttributeInfo(preparedStatement, attributeDefinition);

            final String columnName = resolver.resolveColumnNameFromSubAttribute(scimPath,
                    attributeDefinition)
                    .orElseThrow(() -> new QueryBuilderException()
                            .withUnsupportedSortAttribute(scimPath.toString()));
            // Stored so addProjectionForOrderBy projects the same alias.column the ORDER BY uses.
            attributeInfo.setSortColumn(columnName);

            return attributeInfo.getTableAlias() + "." + columnName;
        }

        // A fixed column such as "t0.name" is used directly, with no join.
        return resolver.resolveSortByAttribute(scimAttributeName);
    }

    private String sortOrderToHql(@Nullable final SortOrder sortOrder) {
        // A null sort order falls back to ascending.
        return sortOrder == SortOrder.DESCENDING ? HQL_DESCENDING : HQL_ASCENDING;
    }

    private String generateHql(final String selectClause,
                               final PreparedStatement preparedStatement,
                               final String orderBy,
                               final boolean countQuery) {
        final StringBuilder hqlBuilder = new StringBuilder(selectClause);

        // With SELECT DISTINCT the ORDER BY expressions have to appear in the select list, so only
        // the select query projects the sort columns.
        if (!countQuery) {
            addProjectionForOrderBy(hqlBuilder, preparedStatement);
        }

        hqlBuilder.append(" FROM " + getFromTable() + " " + FROM_TABLE_ALIAS);

        final Function<AttributeInfo, String> processAttributeJoin = this::processAttributeJoin;
        // Sort-only joins are LEFT JOINs, which cannot drop rows, and count(DISTINCT t0) ignores
        // duplicates, so leaving them out keeps the count unchanged.
        if (countQuery) {
            // For count query, system only add join condition for attributes used in filters.
            preparedStatement.getAttributeInfos()
                    .stream()
                    .filter(AttributeInfo::isForFilter)
                    .forEach(attributeInfo -> hqlBuilder
                            .append(processAttributeJoin.apply(attributeInfo)));
        } else {
            // For selection query, system adds join condition for all.
            preparedStatement.getAttributeInfos()
                    .stream()
                    .forEach(attributeInfo ->
                            hqlBuilder.append(processAttributeJoin.apply(attributeInfo)));
        }

        // Directory and group joins follow the attribute joins. The base group join throws
        // UnsupportedOperationException, so a statement with a group alias needs a subclass
        // override.
        preparedStatement.getDirectoryAliasOpt()
                .ifPresent(directoryAlias -> hqlBuilder.append(generateDirectoryJoin(directoryAlias)));

        preparedStatement.getGroupAliasOpt()
                .ifPresent(groupAlias -> hqlBuilder.append(generatedGroupJoin(groupAlias)));

        // The tenant restriction is always present, and the filter is wrapped in parentheses so
        // its ORs cannot escape the tenant AND.
        hqlBuilder.append(" WHERE " + FROM_TABLE_ALIAS + ".tenantId"
                + " = :param" + preparedStatement.getIndexedQueryParameterValues().size()); // tenantId
        final String filterHql = preparedStatement.getWhereClause();
        hqlBuilder.append(StringUtils.isBlank(filterHql) ? "" : " AND ( " + filterHql + " )");

        if (!countQuery) {
            hqlBuilder.append(orderBy);
        }

        return hqlBuilder.toString();
    }

    protected void addProjectionForOrderBy(final StringBuilder hqlBuilder,
                                           final PreparedStatement preparedStatement) {
        final List<AttributeInfo> attributeInfoListForSort =
                preparedStatement.getAttributeInfos().stream().filter(AttributeInfo::isForSort)
                        .collect(Collectors.toList());
        // With no sort joins a constant column is still projected, so select rows always hold t0
        // plus at least one more column.
        if (CollectionUtils.isEmpty(attributeInfoListForSort)) {
            hqlBuilder.append(", 1"); // SELECT DISTINCT t0, 1
            return;
        }
        // Add projection to cater order by clause. E.g. SELECT DISTINCT t0, t1.email, t2.value
        attributeInfoListForSort.forEach(attributeInfo -> hqlBuilder.append(", " +
                attributeInfo.getTableAlias() + "." + attributeInfo.getSortColumn()));
    }

    private String processAttributeJoin(final AttributeInfo attributeInfo) {
        final StringBuilder joinHql = new StringBuilder();
        // Only USER and GROUP definitions can be joined; any other resource type fails with
        // IllegalStateException.
        switch (attributeInfo.getAttributeDefinition().getResourceType()) {
            case USER:
            case GROUP:
                joinHql.append(generateAttributeJoin(attributeInfo));
                break;
            default:
                throw new IllegalStateException("unsupported.resource.type");
        }
        return joinHql.toString();
    }

    private AttributeInfo resolveSortAttributeInfo(final PreparedStatement preparedStatement,
                                                   final AttributeDefinition attributeDefinition) {
        // Matches by reference, so an info is reused only for the very definition object from this
        // request's map. A reused filter info gets forSort set and serves both roles. A new info
        // is marked forSort only, so the count query skips its join.
        final Optional<AttributeInfo> attributeInfoOptional =
                preparedStatement.getAttributeInfos().stream()
                        .filter(attributeInfo ->
                                attributeInfo.getAttributeDefinition() == attributeDefinition)
                        .findFirst();
        if (attributeInfoOptional.isPresent()) {
            attributeInfoOptional.get().setForSort(true);
            return attributeInfoOptional.get();
        }
        final AttributeInfo attributeInfo = AttributeInfo
                .sortAttributeInfo(attributeDefinition, preparedStatement.getNextTableAlias());
        preparedStatement.getAttributeInfos().add(attributeInfo);
        return attributeInfo;
    }

    private Optional<Path> convertAttributeToScimPath(final String attribute) {
        try {
            // An unparseable name becomes empty, which processSortBy reports as an unsupported
            // sort attribute.
            return Optional.ofNullable(Path.fromString(attribute));
        } catch (BadRequestException e) {
            return Optional.empty();
        }
    }
}
