/*
 * Translates a SCIM filter tree into an HQL where-clause fragment with named parameters, gathered
 * in a PreparedStatement. evaluate creates the statement, sets the tenant and walks the filter
 * with the inner visitor. Each leaf comparison goes through visitBinaryHqlOperator: it converts
 * the value (UUID, provisioning-status enum, text), registers it as a ":paramN" placeholder, then
 * writes "column operator placeholder". The column comes from the current complex attribute's
 * alias or from the resolver's directory, group, join or plain mappings. And, Or and Not wrap
 * their children in parentheses, and a ComplexValueFilter puts its joined attribute on the
 * statement only while its inner filter is visited.
 */
package com.vmware.vidm.usergroup.scim2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.filters.AndFilter;
import com.unboundid.scim2.common.filters.ComplexValueFilter;
import com.unboundid.scim2.common.filters.ContainsFilter;
import com.unboundid.scim2.common.filters.EndsWithFilter;
import com.unboundid.scim2.common.filters.EqualFilter;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.filters.FilterVisitor;
import com.unboundid.scim2.common.filters.GreaterThanFilter;
import com.unboundid.scim2.common.filters.GreaterThanOrEqualFilter;
import com.unboundid.scim2.common.filters.LessThanFilter;
import com.unboundid.scim2.common.filters.LessThanOrEqualFilter;
import com.unboundid.scim2.common.filters.NotEqualFilter;
import com.unboundid.scim2.common.filters.NotFilter;
import com.unboundid.scim2.common.filters.OrFilter;
import com.unboundid.scim2.common.filters.PresentFilter;
import com.unboundid.scim2.common.filters.StartsWithFilter;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.scim2.exception.QueryBuilderException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for evaluation {@link Filter} expressions.
 */
class HqlFilterEvaluator {

    private static final Logger
            log = LoggerFactory.getLogger(HqlFilterEvaluator.class);

    /**
     * Message of the IllegalArgumentException raised when a leaf filter has no attribute path.
     */
    private static final String INVALID_FILTER_ATTRIBUTE =
            "Invalid filter attribute";
    /**
     * Flags for createAttributeInfo; with COMPLEX_FILTER the resolved attribute must be
     * multi-valued, with NO_COMPLEX_FILTER that check is skipped.
     */
    private static final boolean COMPLEX_FILTER = true;
    private static final boolean NO_COMPLEX_FILTER = false;

    /**
     * Copied onto every PreparedStatement that evaluate creates.
     */
    private final String tenantId;
    /**
     * Maps SCIM attribute paths to column names and classifies them as UUID, group, join or
     * provisioning-status attributes.
     */
    private final AbstractAttributeResolver resolver;

    /**
     * Shared mapper used only to turn comparison value nodes into plain Java values such as
     * String, Number or Boolean.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public HqlFilterEvaluator(String tenantId, AbstractAttributeResolver resolver) {
        this.tenantId = tenantId;
        this.resolver = resolver;
    }

    /**
     * Build prepared statement based on filter expression provided
     *
     * @param filter inbound SCIM filter expression
     */
    public PreparedStatement evaluate(final Filter filter, Map<String, AttributeDefinition> attributeDefinitionsByName) throws ScimException {
        // With a null filter the statement carries only the tenant and an empty where clause.
        PreparedStatement preparedStatement = new PreparedStatement();
        preparedStatement.setTenantId(tenantId);
        if (!Objects.isNull(filter)) {
            // A new visitor per call, bound to this call's attribute definitions; it returns
            // nothing and writes everything into the statement.
            filter.visit(new HqlFilterVisitor(attributeDefinitionsByName), preparedStatement);
        }
        return preparedStatement;
    }

    /**
     * Visitor class responsible for building sql filter expression.
     */
    private class HqlFilterVisitor
            implements FilterVisitor<Void, PreparedStatement> {

        /**
         * Operator tokens carry their own surrounding spaces so fragments can be concatenated
         * directly; HQL_NOT has only a trailing space because "( " always follows it.
         */
        private static final String HQL_EQUALS = " = ";
        private static final String HQL_NOT_EQUAL = " <> ";
        private static final String HQL_GT = " > ";
        private static final String HQL_GE = " >= ";
        private static final String HQL_LT = " < ";
        private static final String HQL_LE = " <= ";
        private static final String HQL_AND = " AND ";
        private static final String HQL_OR = " OR ";
        private static final String HQL_NOT = "NOT ";
        /**
         * Used both as the LIKE wildcard added around values and as the character escaped inside
         * the user's value.
         */
        private static final String HQL_WILDCARD = "%";
        private static final String HQL_LIKE = " LIKE ";
        private static final String HQL_OPEN_PARENTHESIS = "( ";
        private static final String HQL_CLOSE_PARENTHESIS = " )";

        /**
         * Definitions used to resolve multi-valued attributes to join aliases.
         */
        private final Map<String, AttributeDefinition> attributeDefinitionsByName;

        public HqlFilterVisitor(Map<String, AttributeDefinition> attributeDefinitionsByName) {
            this.attributeDefinitionsByName = attributeDefinitionsByName;

        }

        @Override
        public Void visit(final EqualFilter filter, PreparedStatement preparedStatement) {
            // For example userName eq "bob" yields value "bob" and the fragment "<column> =
            // :param1" when it is the first parameter.
            Object value = getValueFromNode(filter.getComparisonValue());
            visitBinaryHqlOperator(HQL_EQUALS, value, filter, preparedStatement);
            return null;
        }

        @Override
        public Void visit(final NotEqualFilter filter, PreparedStatement preparedStatement) {
            Object value = getValueFromNode(filter.getComparisonValue());
            visitBinaryHqlOperator(HQL_NOT_EQUAL, value, filter, preparedStatement);
            return null;
        }

        @Override
        public Void visit(final ContainsFilter filter, PreparedStatement preparedStatement) {
            Object value = getValueFromNode(filter.getComparisonValue());
            // For example contains "50%" becomes the parameter "%50\%%", so a literal percent sign
            // in the value does not act as a wildcard.
            String paramValue = HQL_WILDCARD + escapeSqlWildcard(value.toString()) + HQL_WILDCARD;
            visitBinaryHqlOperator(HQL_LIKE, paramValue, filter, preparedStatement);
            return null;
        }

        @Override
        public Void visit(final StartsWithFilter filter, PreparedStatement preparedStatement) {
            Object value = getValueFromNode(filter.getComparisonValue());
            // For example sw "ab" becomes "ab%".
            String paramValue = escapeSqlWildcard(value.toString()) + HQL_WILDCARD;
            visitBinaryHqlOperator(HQL_LIKE, paramValue, filter, preparedStatement);
            return null;
        }

        @Override
        public Void visit(final EndsWithFilter filter, PreparedStatement preparedStatement) {
            Object value = getValueFromNode(filter.getComparisonValue());
            // For example ew "ab" becomes "%ab".
            String paramValue = HQL_WILDCARD + escapeSqlWildcard(value.toString());
            visitBinaryHqlOperator(HQL_LIKE, paramValue, filter, preparedStatement);
            return null;
        }

        @Override
        public Void visit(final PresentFilter filter, PreparedStatement preparedStatement) {
            // Presence ("pr") filters are rejected instead of translated.
            throw new QueryBuilderException().withUnsupportedFilter();
        }

        @Override
        public Void visit(final GreaterThanFilter filter, PreparedStatement preparedStatement) {
            Object value = getValueFromNode(filter.getComparisonValue());

            // The value is passed unchanged, so the ordering is the database's comparison for that
            // parameter type.
            visitBinaryHqlOperator(HQL_GT, value, filter, preparedStatement);
            return null;
        }

        @Override
        public Void visit(final GreaterThanOrEqualFilter filter, PreparedStatement preparedStatement) {
            Object value = getValueFromNode(filter.getComparisonValue());
            visitBinaryHqlOperator(HQL_GE, value, filter, preparedStatement);
            return null;
        }

        @Override
        public Void visit(final LessThanFilter filter, PreparedStatement preparedStatement) {
            Object value = getValueFromNode(filter.getComparisonValue());
            visitBinaryHqlOperator(HQL_LT, value, filter, preparedStatement);
            return null;
        }

        @Override
        public Void visit(final LessThanOrEqualFilter filter, PreparedStatement preparedStatement) {
            Object value = getValueFromNode(filter.getComparisonValue());
            visitBinaryHqlOperator(HQL_LE, value, filter, preparedStatement);
            return null;
        }

        @Override
        public Void visit(final AndFilter filter, PreparedStatement preparedStatement) throws ScimException {
            // For example a eq 1 and b eq 2 becomes "( colA = :param1 AND colB = :param2 )".
            visitCombinedFilter(HQL_AND, filter.getCombinedFilters(), preparedStatement);
            return null;
        }

        @Override
        public Void visit(final OrFilter filter, PreparedStatement preparedStatement) throws ScimException {
            visitCombinedFilter(HQL_OR, filter.getCombinedFilters(), preparedStatement);
            return null;
        }

        @Override
        public Void visit(final NotFilter filter, PreparedStatement preparedStatement) throws ScimException {
            // Produces "NOT ( ... )" around whatever the inverted filter writes.
            preparedStatement.appendToWhereClause(HQL_NOT);
            preparedStatement.appendToWhereClause(HQL_OPEN_PARENTHESIS);
            filter.getInvertedFilter().visit(this, preparedStatement);
            preparedStatement.appendToWhereClause(HQL_CLOSE_PARENTHESIS);
            return null;
        }

        @Override
        public Void visit(final ComplexValueFilter filter, PreparedStatement preparedStatement) throws ScimException {
            //accept initial complex attribute
            Path scimPath = filter.getAttributePath();
            // Resolves the complex attribute, which must be multi-valued, to a join alias, reusing
            // an alias already given to the same definition in this statement.
            AttributeInfo attributeInfo = createAttributeInfo(scimPath, COMPLEX_FILTER, attributeDefinitionsByName, preparedStatement);
            // While this is set, every leaf inside the brackets is written against this alias's
            // sub-attribute columns instead of top-level columns.
            preparedStatement.setComplexAttributeInfo(attributeInfo);
            filter.getValueFilter().visit(this, preparedStatement);
            // Cleared afterwards so that leaves following the bracket are handled as simple
            // filters again.
            preparedStatement.clearComplexAttributeInfo();
            return null;
        }

        /**
         * Order matters: the value is converted first and registered as a parameter afterwards, so
         * placeholders are deduplicated on the converted value; then the column expression is
         * written.
         */
        private void visitBinaryHqlOperator(final String hqlOperator, Object paramValue, final Filter filter, PreparedStatement preparedStatement) {
            // UUID attributes accept only eq and ne, and group UUID attributes accept only eq.
            boolean isUuidAttribute = isAttributeUuid(filter.getAttributePath(), resolver);
            if (isUuidAttribute) {
                // user id can't support other filter expressions than equal or not equal
                if (!HQL_EQUALS.equals(hqlOperator) && !HQL_NOT_EQUAL.equals(hqlOperator)) {
                    throw new QueryBuilderException().withUnsupportedFilterForId();
                }
                // groupid can't support not equal expression
                if (isGroupAttribute(filter.getAttributePath(), resolver) && !HQL_EQUALS.equals(hqlOperator)){
                    throw new QueryBuilderException().withUnsupportedFilterForId();
                }
                // A value that is not a string or not a UUID string is replaced by a freshly
                // generated random UUID instead of failing the query.
                try {
                    paramValue = UUID.fromString((String) paramValue);
                } catch (IllegalArgumentException | ClassCastException e) {
                    log.debug("Value: {} of attribute: {} is not a valid UUID, generating always false expression", paramValue, filter.getAttributePath());
                    paramValue = UUID.randomUUID();
                }
            }
            // The value must match a ProvisioningStatus constant name exactly; any other value
            // becomes a null parameter.
            if (isAttributeProvisioningStatusEnum(filter.getAttributePath(), resolver))
            {
                paramValue = setProvisioningStatusEnum(paramValue, filter);
            }
            // Booleans and numbers compared against joined attribute rows outside a complex filter
            // are turned into text, for example true into "true" and 10 into "10".
            if ((paramValue instanceof Boolean || paramValue instanceof Number) && !preparedStatement.isComplexFilter()
                    && resolver.isJoinAttribute(filter.getAttributePath().toString())) {
                // attribute rows hold their values as text (active as "true" or "false")
                paramValue = paramValue.toString();
            }
            // Returns a placeholder such as ":param2".
            String indexedParam = addParameterValueToPreparedStatement(paramValue, preparedStatement);
            // A leaf inside a complex filter uses the complex attribute's join alias; any other
            // leaf resolves its own column.
            if (preparedStatement.isComplexFilter()) {
                //add complex filter sub-attribute
                processComplexFilterSubAttributeExpression(filter.getAttributePath(), hqlOperator, indexedParam, preparedStatement.getComplexAttributeInfo(), preparedStatement);
            } else {
                processSimpleFilterAttributeExpression(filter.getAttributePath(), hqlOperator, indexedParam, attributeDefinitionsByName, preparedStatement);
            }
        }

        private void visitCombinedFilter(final String hqlBooleanOperator, final List<Filter> filterComponents, PreparedStatement preparedStatement) throws ScimException {
            // An And or Or with fewer than two children is rejected.
            if (filterComponents.size() < 2) {
                // A combined filter must contain at least two sub filters.
                throw new QueryBuilderException().withUnsupportedFilter();
            }

            processFilterComponents(hqlBooleanOperator, filterComponents, preparedStatement);
        }

        private void processFilterComponents(final String hqlBooleanOperator, final List<Filter> filterComponents, PreparedStatement preparedStatement) throws ScimException {
            preparedStatement.appendToWhereClause(HQL_OPEN_PARENTHESIS);
            // The operator is written only between children, so three children get two operators.
            for (int index = 0; index < filterComponents.size(); index++) {
                filterComponents.get(index).visit(this, preparedStatement);
                if (index != (filterComponents.size() - 1)) {
                    preparedStatement.appendToWhereClause(hqlBooleanOperator);
                }
            }
            preparedStatement.appendToWhereClause(HQL_CLOSE_PARENTHESIS);
        }

        /**
         * The path is wrapped so a null path reaches the resolver as an empty Optional.
         */
        private boolean isAttributeUuid(Path scimPath, AbstractAttributeResolver resolver) {
            return resolver.isAttributeUuid(Optional.ofNullable(scimPath));
        }

        /**
         * Same wrapping as isAttributeUuid, for the provisioning-status check.
         */
        private boolean isAttributeProvisioningStatusEnum(Path scimPath, AbstractAttributeResolver resolver) {
            return resolver.isAttributeProvisioningStatusEnum(Optional.ofNullable(scimPath));
        }

        /**
         * Same wrapping as isAttributeUuid, for the group check.
         */
        private boolean isGroupAttribute(Path scimPath, AbstractAttributeResolver resolver) {
            return resolver.isGroupAttribute(Optional.ofNullable(scimPath));
        }

        private String addParameterValueToPreparedStatement(Object parameterValue, PreparedStatement preparedStatement) {
            // indexOf compares with equals, so equal values share one placeholder: a eq "x" or b
            // eq "x" uses :param1 twice with the list ["x"].
            int index = preparedStatement.getIndexedQueryParameterValues().indexOf(parameterValue);
            if (index < 0) {
                index = preparedStatement.getIndexedQueryParameterValues().size();
                preparedStatement.getIndexedQueryParameterValues().add(parameterValue);
            }
            // The placeholder number is the list position plus one, which is why the values must
            // be bound in list order.
            return ":param" + (index + 1); //1 based index numeration
        }


        private Object getValueFromNode(ValueNode node) {
            // Converts the JSON value node to its natural Java type, such as a JSON string to
            // String or true to Boolean.
            return mapper.convertValue(node, Object.class);
        }

        private String escapeSqlWildcard(String value) {
            // Replaces each "%" with "\%".
            return value.replace(HQL_WILDCARD, "\\" + HQL_WILDCARD);
        }

        private Object setProvisioningStatusEnum(Object paramValue, Filter filter) {
            try {
                // Enum valueOf needs the exact constant name; a null or non-string value is caught
                // as invalid too.
                paramValue = ProvisioningStatus.valueOf((String)paramValue);
            } catch (IllegalArgumentException | ClassCastException e) {
                log.debug("Value: {} of attribute: {} is not a valid enum, generating always false expression", paramValue, filter.getAttributePath());
                paramValue = null;
            }
            return paramValue;
        }
    }

    //processing sub-attribute of complex filter ex. phone[type eq "work" and value sw "555"]
    private void processComplexFilterSubAttributeExpression(Path subAttributePath, String hqlOperator, String indexedParam,
                                                              AttributeInfo attributeInfo, PreparedStatement preparedStatement) {
        // The sub-attribute, such as "type" in emails[type eq "work"], is resolved against the
        // complex attribute's definition; a null path raises IllegalArgumentException.
        String columnName = Optional.ofNullable(subAttributePath)
                .map(Path::toString)
                .map((String subAttribute) -> resolver.getSubAttributeColumnName(subAttribute, attributeInfo.getAttributeDefinition()))
                .orElseThrow(() -> new IllegalArgumentException(INVALID_FILTER_ATTRIBUTE));
        // Writes "tN.column operator :paramM" with no parentheses of its own.
        preparedStatement.appendToWhereClause(attributeInfo.getTableAlias() + "." + columnName);
        preparedStatement.appendToWhereClause(hqlOperator);
        preparedStatement.appendToWhereClause(indexedParam);

    }

    //processing simple filter ex. (howMnyElements gt 10)
    public void processSimpleFilterAttributeExpression(final Path scimPath, final String hqlOperator, final String indexedParam, Map<String, AttributeDefinition> attributeDefinitionsByName, PreparedStatement preparedStatement) {
        // The column is resolved in a fixed order, directory, then group, then join attribute,
        // then plain column, and the first match wins.
        String scimAttributeFullName = Optional.ofNullable(scimPath)
                .map(Path::toString)
                .orElseThrow(() -> new IllegalArgumentException(INVALID_FILTER_ATTRIBUTE));
        String directoryColumnName = resolver.resolveDirectoryAttributeToColumnName(scimAttributeFullName);
        if (directoryColumnName != null) {
            // The directory alias is taken from the counter on first use and reused by every later
            // directory attribute in the statement.
            String directoryAlias = preparedStatement.getDirectoryAliasOpt().orElseGet(preparedStatement::getNextTableAlias);
            preparedStatement.setDirectoryAliasOpt(directoryAlias);
            preparedStatement.appendToWhereClause(directoryAlias + "." + directoryColumnName);
        } else if (resolver.resolveGroupAttributeToColumnName(scimAttributeFullName) != null) {
            // The group alias is allocated once and reused in the same way as the directory alias.
            String groupAlias = preparedStatement.getGroupAliasOpt().orElseGet(preparedStatement::getNextTableAlias);
            preparedStatement.setGroupAliasOpt(groupAlias);
            preparedStatement.appendToWhereClause(groupAlias + "." + resolver.resolveGroupAttributeToColumnName(scimAttributeFullName));
        } else if (resolver.isJoinAttribute(scimAttributeFullName)) {
            //visit multi-valued attribute
            AttributeInfo attributeInfo = createAttributeInfo(scimPath, NO_COMPLEX_FILTER, attributeDefinitionsByName, preparedStatement);
            String attributeColumnName = resolver.resolveColumnNameFromSubAttribute(scimPath, attributeInfo.getAttributeDefinition())
                    .orElseThrow(() -> new QueryBuilderException().withUnsupportedFilterAttribute(scimPath.toString()));
            preparedStatement.appendToWhereClause(attributeInfo.getTableAlias() + "." + attributeColumnName);
        } else {
            // Plain columns are written unqualified; an attribute with no column is rejected as
            // unsupported.
            String columnName = Optional.ofNullable(resolver.resolveAttributeToColumnName(scimAttributeFullName))
                    .orElseThrow(() -> new QueryBuilderException().withUnsupportedFilterAttribute(scimAttributeFullName));
            preparedStatement.appendToWhereClause(columnName);
        }
        // Operator and placeholder follow whichever column form was written.
        preparedStatement.appendToWhereClause(hqlOperator);
        preparedStatement.appendToWhereClause(indexedParam);
    }

    /**
     * Returns the join alias record for a path's attribute definition, creating and registering a
     * new one only on first use, so repeated filters on one attribute share a single join.
     */
    private AttributeInfo createAttributeInfo(Path scimPath, boolean complexFilter, Map<String, AttributeDefinition> attributeDefinitionsByName, PreparedStatement preparedStatement) {
        // An unknown attribute path is rejected as an unsupported filter attribute.
        AttributeDefinition attributeDefinition = resolver.resolveAttributeDefinition(scimPath, attributeDefinitionsByName)
                .orElseThrow(() -> new QueryBuilderException().withUnsupportedFilterAttribute(scimPath.toString()));

        validateAttributeDefinitionForComplexFilter(scimPath, complexFilter, attributeDefinition);

        // Definitions are compared by identity, so only the same definition instance reuses an
        // existing alias.
        Optional<AttributeInfo> attributeInfoOptional = preparedStatement.getAttributeInfos().stream()
                .filter(existingInfo -> existingInfo.getAttributeDefinition() == attributeDefinition)
                .findFirst();
        if (attributeInfoOptional.isPresent()) {
            // if multivalued attribute already joined then reuse existing alias
            return attributeInfoOptional.get();
        } else {
            //if multivalued attribute not joinded yet then set new join alias
            AttributeInfo attributeInfo = AttributeInfo.filterAttributeInfo(attributeDefinition,
                    preparedStatement.getNextTableAlias());
            // Registered on the statement so later filters on the same definition find this alias.
            preparedStatement.getAttributeInfos().add(attributeInfo);
            return attributeInfo;
        }
    }

    // complex filter group have more than one sub-attribute and as such should be multivalued
    private void validateAttributeDefinitionForComplexFilter(Path scimPath, boolean complexFilter, AttributeDefinition attributeDefinition) {
        // A complex filter on a single-valued attribute is rejected.
        if (complexFilter && !attributeDefinition.isMultiValued()) {
            throw new QueryBuilderException().withUnsupportedFilterAttribute(scimPath.toString());
        }
    }


}
