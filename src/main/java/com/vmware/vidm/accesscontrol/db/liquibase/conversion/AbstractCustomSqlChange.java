/*
 * Adapts Liquibase's CustomSqlChange: generateStatements works out the identifier quote character,
 * passes it with the raw JDBC connection to the subclass's runConversion, and returns the
 * statements produced for Liquibase to run. Failures from the subclass are logged and rethrown as
 * CustomChangeException.
 */
package com.vmware.vidm.accesscontrol.db.liquibase.conversion;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for SQL generating conversion routines.
 *
 */
public abstract class AbstractCustomSqlChange extends AbstractConversionRoutine implements CustomSqlChange {

    private static final Logger log = LoggerFactory
            .getLogger(AbstractCustomSqlChange.class);

    /**
     * Subclasses query through the connection and return the statements to run; returning null
     * means none.
     */
    protected abstract List<SqlStatement> runConversion(Database database, Connection connection, char quoteChar) throws SQLException;

    /**
     * SQL Server always gets a double quote; other databases use the first character of the
     * escaped Foo.Bar column name.
     */
    @Override
    public SqlStatement[] generateStatements(Database database) throws CustomChangeException {
        // create the escaped name of a simple relation when table name is "Foo"
        String escapedName = database.escapeColumnName(null, null, "Foo", "Bar");
        // the first character of the escaped name is the quote character
        char quoteChar = isMsSqlServerDb(database) ? '"' : escapedName.charAt(0);

        DatabaseConnection connection = database.getConnection();
        // Needs a JDBC-backed connection; the cast sits outside the try, so a ClassCastException
        // here is neither logged nor wrapped.
        JdbcConnection jdbcConnection = (JdbcConnection) connection;

        try {
            List<SqlStatement> retVal = runConversion(database, jdbcConnection.getUnderlyingConnection(), quoteChar);
            if (retVal == null) {
                retVal = new ArrayList<>();
            }

            return retVal.toArray(new SqlStatement[retVal.size()]);
        } catch (Exception e) {
            log.error("Error running conversion routine", e);
            throw new CustomChangeException(e);
        }
    }

    @Override
    public String getConfirmationMessage() {
        return "Conversion routine successfully executed";
    }

    @Override
    public void setUp() throws SetupException {
        // NOOP
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
        // Stores into the field inherited from AbstractConversionRoutine, where subclasses can
        // read it.
        this.resourceAccessor = resourceAccessor;
    }

    @Override
    public ValidationErrors validate(Database database) {
        // No validation required
        return null;
    }
}
