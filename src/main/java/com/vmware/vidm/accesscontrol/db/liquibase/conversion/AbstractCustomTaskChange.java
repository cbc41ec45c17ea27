/*
 * Adapts Liquibase's CustomTaskChange for routines that run their SQL themselves instead of
 * returning it. execute derives the identifier quote character, refuses an auto-commit connection,
 * then calls the subclass's performSqlOperations with the raw JDBC connection; subclasses may push
 * Liquibase statements through executeSql. Every failure is logged and wrapped in
 * CustomChangeException.
 */
package com.vmware.vidm.accesscontrol.db.liquibase.conversion;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for implementing conversion routines through liquibase.
 *
 */
public abstract class AbstractCustomTaskChange extends AbstractConversionRoutine implements CustomTaskChange {

    private static final Logger log = LoggerFactory.getLogger(AbstractCustomTaskChange.class);

    /**
     * Called only after the auto-commit check has passed.
     */
    protected abstract void performSqlOperations(Database database, Connection connection, char quoteChar) throws LiquibaseException;


    /**
     * Converts the list to an array and passes no SQL visitors.
     */
    protected void executeSql(Database database, List<SqlStatement> sqlStatements) throws LiquibaseException {
        database.execute(sqlStatements.toArray(new SqlStatement[sqlStatements.size()]),
                Collections.emptyList());
    }

    /**
     * Unlike the SQL-change base, the name is escaped with the default catalog and schema; SQL
     * Server still gets a double quote.
     */
    @Override
    public void execute(final Database database) throws CustomChangeException {
        // create the escaped name of a simple relation when table name is "Foo"
        String escapedName = database.escapeColumnName(database.getDefaultCatalogName(), database.getDefaultSchemaName(),
                "Foo", "Bar");
        // the first character of the escaped name is the quote character
        char quoteChar = isMsSqlServerDb(database) ? '"' : escapedName.charAt(0);

        DatabaseConnection connection = database.getConnection();
        JdbcConnection jdbcConnection = (JdbcConnection) connection;

        try {
            // With auto-commit on, each statement performSqlOperations issues would be committed
            // on its own; the exception raised here is caught below and wrapped a second time.
            if (database.isAutoCommit()) {
                throw new CustomChangeException("Cannot execute the custom task, database is in auto commit mode");
            }
            performSqlOperations(database, jdbcConnection.getUnderlyingConnection(), quoteChar);
        } catch (Exception e) {
            log.error("Error running conversion routine", e);
            throw new CustomChangeException(e);
        }
    }

    @Override
    public String getConfirmationMessage() {
        return "Operation successful";
    }

    @Override
    public void setUp() throws SetupException {
        // NOOP
    }

    @Override
    public void setFileOpener(final ResourceAccessor resourceAccessor) {
        this.resourceAccessor = resourceAccessor;
    }

    @Override
    public ValidationErrors validate(final Database database) {
        // No validation required
        return null;
    }

}
