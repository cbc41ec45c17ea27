/*
 * Generates inserts linking the ReadOnly Admin rule set to groups that lack it. runConversion
 * looks up that rule set's single id, asks getGroupsWithoutAssociationToReadOnlyAdminRuleSet for
 * (tenantId, group UUID) pairs, and builds one association insert per pair. The lookup and insert
 * builder are protected, so a subclass can swap the group query while keeping the rest of the
 * flow.
 */
package com.vmware.vidm.accesscontrol.db.liquibase.conversion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;

/**
 * Associates the ReadOnly Admin ruleset with groups that are associated with
 * another ruleset but not yet with the ReadOnly Admin ruleset.
 */
public class ReadOnlyAdminGroupAssociation extends AbstractCustomSqlChange {

    private static final String READONLY_ADMIN_RULESET = "ReadOnly Admin";

    private static final String SUBJECT_TYPE_GROUP = "group";

    @Override
    protected List<SqlStatement> runConversion(Database database, Connection connection, char quoteChar)
        throws SQLException {

        List<SqlStatement> retVal = new ArrayList<>();

        String readonlyAdminRuleSetId = getReadOnlyAdminRuleSetId(connection, quoteChar);
		List<Object[]> groupList = getGroupsWithoutAssociationToReadOnlyAdminRuleSet(
				connection, readonlyAdminRuleSetId, quoteChar);

        for (Object[] group : groupList) {
            // group[0] is the tenant id and group[1] the group UUID; an overriding query must
            // return its columns in that order.
            retVal.add(getInsertStatementsForAssociation(database, (String) group[0], (String)group[1], readonlyAdminRuleSetId));
        }
        return retVal;
    }

    /**
     * Same columns as the admin user inserts but with subjectType group; the id comes from the
     * sequence only where auto-increment is unavailable, and both dates share one timestamp.
     */
    protected InsertStatement getInsertStatementsForAssociation(Database database, String tenantId,
                                                                String subjectUUID, String ruleSetId) {
        String schemaName = database.getDefaultSchemaName();
        InsertStatement insertStatement = new InsertStatement("", schemaName, "ACS_RuleSetAssociation");
        if (!supportsAutoIncrement(database)) {
            insertStatement.addColumnValue("id", getNextValueSequence(database, "ACS_RuleSetAssociation_id_seq"));
        }
        insertStatement.addColumnValue("tenantId", tenantId);
        insertStatement.addColumnValue("ruleSetId", ruleSetId);
        insertStatement.addColumnValue("subjectType", SUBJECT_TYPE_GROUP);
        insertStatement.addColumnValue("subjectUUID", subjectUUID);

        long now = System.currentTimeMillis();
        insertStatement.addColumnValue("createdDate", new Timestamp(now));
        insertStatement.addColumnValue("modifiedDate", new Timestamp(now));

        return insertStatement;
    }

	/**
	 * Self anti-join: A ranges over group associations to any other rule set, B looks for a
	 * read-only association of the same group in the same tenant, and keeping rows where B is null
	 * leaves groups lacking it. A group tied to rule sets X and Y but not the read-only one yields
	 * one row thanks to DISTINCT; if it is also tied to the read-only one it yields none.
	 */
	protected List<Object[]> getGroupsWithoutAssociationToReadOnlyAdminRuleSet(
			Connection connection, String ruleSetId, char quoteChar) throws SQLException {
		String selectGroups = "SELECT distinct A.`tenantId`, A.`subjectUUID` FROM `ACS_RuleSetAssociation` A "
				+ "LEFT OUTER JOIN `ACS_RuleSetAssociation` B   "
				+ "ON A.`tenantId` = B.`tenantId` "
				+ "AND B.`subjectType` = 'group'  "
				+ "AND B.`subjectUUID` = A.`subjectUUID`            "
				+ "AND B.`ruleSetId` = ? "
				+ "WHERE A.`subjectType` = 'group'   "
				+ "AND A.`ruleSetId` <> ?   "
				+ "AND B.`subjectUUID` is null ";
        try (PreparedStatement statement = createPreparedStatement(connection, selectGroups, quoteChar)) {
            // Both placeholders take the read-only id: one in the join condition, one excluding
            // A's own read-only rows.
            statement.setString(1, ruleSetId);
            statement.setString(2, ruleSetId);
            return convertResultSet(statement.executeQuery(), new Class[]{String.class, String.class});
        }
    }

    protected String getReadOnlyAdminRuleSetId(Connection connection, char quoteChar) throws SQLException {
        String selectReadOnlyRuleSetId = "SELECT `id` FROM `ACS_RuleSet` where `name` = ? "
                +
                "AND `tenantId` = '00000000-0000-0000-0000-000000000000'";
        List<String> ruleSetIds = null;
        try (PreparedStatement statement = createPreparedStatement(connection, selectReadOnlyRuleSetId, quoteChar)) {
            statement.setString(1, READONLY_ADMIN_RULESET);
            ruleSetIds = convertResultSet(statement.executeQuery(), String.class);
        }

        // Exactly one match for the fixed tenant id is required; zero or several throw.
        if (ruleSetIds != null && ruleSetIds.size() == 1) {
            return ruleSetIds.get(0);
        }

        throw new RuntimeException("Unexpected number of rulesets found");
    }

}
