/*
 * Overrides only the group query of ReadOnlyAdminGroupAssociation, so the inherited flow inserts
 * read-only associations for groups found through direct role grants.
 */
package com.vmware.vidm.accesscontrol.db.liquibase.conversion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Performs group ruleset association for groups that are associated with
 * IDM Administrator, Operator, AdminAPI role directly.
 * This is applicable only for on prem deployment.
 *
 */
public class ReadOnlyAdminGroupAssociationForOnPrem extends ReadOnlyAdminGroupAssociation {

    /**
     * Selects groups granted a role named Administrator, Operator or AdminAPI, whatever
     * organization the role belongs to, that have no read-only group association under any tenant.
     * Rows are (strOrganization, groupUuid), matching the parent's (tenantId, subjectUUID) order.
     */
    @Override
	protected List<Object[]> getGroupsWithoutAssociationToReadOnlyAdminRuleSet(
			Connection connection, String readonlyAdminRuleSetId, char quoteChar)
			throws SQLException {
		String selectGroups = "SELECT distinct org.`strOrganization`, gr.`groupUuid` FROM `GroupRole` gr   INNER JOIN `Group` g ON g.`uuid` = gr.`groupUuid`   "
				+ "INNER JOIN `Organizations` org ON org.`id` = g.`idOrganization`   "
				+ "LEFT OUTER JOIN `ACS_RuleSetAssociation` rsa ON rsa.`subjectUUID` = gr.`groupUuid`     "
				+ "AND rsa.`subjectType` = 'group'     "
				+ "AND rsa.`ruleSetId` = ?  "
				+ "WHERE gr.`roleId` IN (SELECT r.`id` FROM `Role` r WHERE r.`strName` IN ('Administrator', 'Operator' , 'AdminAPI') )   "
				+ "AND rsa.`subjectUUID` is NULL";
        try (PreparedStatement statement = createPreparedStatement(connection, selectGroups, quoteChar)) {
            statement.setString(1, readonlyAdminRuleSetId);
            return convertResultSet(statement.executeQuery(), new Class[]{String.class, String.class});
        }
    }
}
