/*
 * Generates one ACS_RuleSetAssociation insert per organization, admin user and admin rule set.
 * runConversion first loads the two admin rule set ids and the three global admin role ids, each
 * lookup throwing unless its exact row count is found, then lists every organization and, for
 * each, the distinct users holding any of those roles. Each user gets an insert for both rule
 * sets, with the organization's strOrganization value as tenantId.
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
 * Creates admin ruleset associations.
 * <p/>
 * Every user holding the Administrator, Operator or AdminAPI role is associated
 * with both the "Super Admin" and the "ReadOnly Admin" ruleset.
 */
public class AssociateAdminRuleSets extends AbstractCustomSqlChange {

    private static final String SUPER_ADMIN_RULESET = "Super Admin";
    private static final String READONLY_ADMIN_RULESET = "ReadOnly Admin";

    /**
     * Role names matched only against global roles; getAdminRoleIds needs all three to exist.
     */
    protected static final String OPERATOR = "Operator";
    protected static final String ADMINISTRATOR = "Administrator";
    protected static final String ADMIN_API = "AdminAPI";

    @Override
    protected List<SqlStatement> runConversion(Database database, Connection connection, char quoteChar)
            throws SQLException {
        List<SqlStatement> retVal = new ArrayList<>();

        // get the admin ruleset ids
        List<String> adminRuleSetIds = getAdminRuleSetIds(connection, quoteChar);
        List<Integer> adminRoleIds = getAdminRoleIds(connection, quoteChar);
        // Each row is {Integer id, String strOrganization}: the id filters users and the name
        // becomes the tenantId.
        List<Object[]> ogranizationList = getAllOrganizations(connection, quoteChar);
        for (Object[] org : ogranizationList) {
            List<String> adminUserIds = getAdminUserIds(connection, (Integer) org[0], adminRoleIds, quoteChar);

            // Inserts per organization are users times rule sets; for example 4 admin users yield
            // 8 statements, and an organization with no admins yields none.
            for (String adminId : adminUserIds) {
                for (String ruleSetId : adminRuleSetIds) {
                    retVal.add(getInsertStatementsForUser(adminId, database, (String) org[1], ruleSetId));
                }
            }
        }

        return retVal;
    }


    /**
     * The id column is filled from the sequence only when the database lacks auto-increment; on
     * SQL Server and MySQL it is left out. Both dates come from one clock reading, so they are
     * equal.
     */
    private InsertStatement getInsertStatementsForUser(String adminId, Database database, String tenantId, String ruleSetId) {
        String schemaName = database.getDefaultSchemaName();
        InsertStatement insertStatement = new InsertStatement("", schemaName, "ACS_RuleSetAssociation");
        if (!supportsAutoIncrement(database)) {
            insertStatement.addColumnValue("id", getNextValueSequence(database, "ACS_RuleSetAssociation_id_seq"));
        }
        insertStatement.addColumnValue("tenantId", tenantId);
        insertStatement.addColumnValue("ruleSetId", ruleSetId);
        insertStatement.addColumnValue("subjectType", "user");
        insertStatement.addColumnValue("subjectUUID", adminId);
        long now = System.currentTimeMillis();
        insertStatement.addColumnValue("createdDate", new Timestamp(now));
        insertStatement.addColumnValue("modifiedDate", new Timestamp(now));

        return insertStatement;
    }

    /**
     * roleIds is bound in order to the three IN placeholders; getAdminRoleIds guarantees exactly
     * three. DISTINCT keeps a user holding two admin roles to a single row, so no duplicate
     * association is generated.
     */
    private List<String> getAdminUserIds(Connection connection, int orgId, List<Integer> roleIds, char quoteChar) throws SQLException {
        String selectUsers = "SELECT DISTINCT " +
                "u.`uuid` " +
                "FROM `Users` u " +
                "INNER JOIN `UserRole` ur " +
                "ON ur.`idUser`=u.`idUser` " +
                "WHERE " +
                "ur.`idRole` IN (?, ?, ?) " +
                " AND u.`idOrganization`=? ";
        try (PreparedStatement statement = createPreparedStatement(connection, selectUsers, quoteChar)) {
            statement.setInt(1, roleIds.get(0));
            statement.setInt(2, roleIds.get(1));
            statement.setInt(3, roleIds.get(2));
            statement.setInt(4, orgId);
            return convertResultSet(statement.executeQuery(), String.class);
        }
    }

    private List<Object[]> getAllOrganizations(Connection connection, char quoteChar) throws SQLException {
        String selectAllOrgs = "SELECT `id`, `strOrganization` " +
                "FROM `Organizations`";
        try (PreparedStatement statement = createPreparedStatement(connection, selectAllOrgs, quoteChar)) {
            return convertResultSet(statement.executeQuery(), new Class[]{Integer.class, String.class});
        }
    }

    /**
     * Only roles with a NULL idOrganization count. Any count other than three, including duplicate
     * rows for one name, throws, which generateStatements turns into a CustomChangeException so no
     * statements are produced.
     */
    private List<Integer> getAdminRoleIds(Connection connection, char quoteChar) throws SQLException {
        String selectRoleIds = "SELECT `id` FROM `Role` WHERE `strName` in (?, ?, ?) AND `idOrganization` IS NULL";
        List<Integer> roleIds = null;
        try (PreparedStatement statement = createPreparedStatement(connection, selectRoleIds, quoteChar)) {
            statement.setString(1, OPERATOR);
            statement.setString(2, ADMINISTRATOR);
            statement.setString(3, ADMIN_API);
            roleIds = convertResultSet(statement.executeQuery(), Integer.class);
        }

        if (roleIds != null && roleIds.size() == 3) {
            return roleIds;
        }

        throw new RuntimeException("Unexpected number of roles found");
    }

    /**
     * Only rule sets of the fixed tenant id in the query match, and exactly two must be found; row
     * order does not matter since every user gets both.
     */
    private List<String> getAdminRuleSetIds(Connection connection, char quoteChar) throws SQLException {
        String selectRuleSets = "SELECT `id` FROM `ACS_RuleSet` where `name` in (?, ?) AND `tenantId` = '00000000-0000-0000-0000-000000000000'";
        List<String> ruleSetIds = null;
        try (PreparedStatement statement = createPreparedStatement(connection, selectRuleSets, quoteChar)) {
            statement.setString(1, SUPER_ADMIN_RULESET);
            statement.setString(2, READONLY_ADMIN_RULESET);
            ruleSetIds = convertResultSet(statement.executeQuery(), String.class);
        }

        if (ruleSetIds != null && ruleSetIds.size() == 2) {
            return ruleSetIds;
        }
        throw new RuntimeException("Unexpected number of rulesets found");
    }
}
