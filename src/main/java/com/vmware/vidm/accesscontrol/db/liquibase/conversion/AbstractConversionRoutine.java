/*
 * Shared helpers for Liquibase conversion routines: rewriting backtick-quoted SQL to the target
 * database's quote character, choosing boolean literals and sequence next-value expressions per
 * database type, and reading JDBC result sets into typed lists. Subclasses prepare statements with
 * createPreparedStatement, read rows with convertResultSet, and use the sequence helpers only when
 * supportsAutoIncrement is false.
 */
package com.vmware.vidm.accesscontrol.db.liquibase.conversion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.H2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.resource.ResourceAccessor;
import liquibase.structure.core.Sequence;

/**
 * Base class for liquibase conversion routines.
 *
 */
public abstract class AbstractConversionRoutine {
    protected ResourceAccessor resourceAccessor;


    /**
     * Every backtick in the SQL is replaced, so a query written once with backticks runs on any
     * dialect; with quoteChar '"', SELECT `id` FROM `Role` becomes SELECT "id" FROM "Role".
     */
    protected PreparedStatement createPreparedStatement(Connection connection, String sql, char quoteChar) throws SQLException {
        return connection.prepareStatement(sql.replace('`', quoteChar));
    }

    /**
     * Oracle, SQL Server and MySQL get the numeric literals "1" and "0"; every other database gets
     * "true" or "false".
     */
    protected String getBooleanValue(Database database, boolean actualValue) {
        boolean isOracleOrMSSQLOrMYSQL = isOracleDb(database) || isMsSqlServerDb(database) || isMySqlServerDb(database);
        if(isOracleOrMSSQLOrMYSQL) {
            return actualValue ? "1" : "0";
        } else {
            return String.valueOf(actualValue);
        }
    }

    /**
     * The whole next-value expression becomes the Sequence's name, so callers pass it to
     * InsertStatement as a Sequence rather than a String.
     */
    protected Sequence getNextValueSequence(Database database, String sequenceName) {
        return asSequence(asSequenceNextValFunction(database, sequenceName));
    }

    private Sequence asSequence(String sequenceFunction) {
        Sequence sequence = new Sequence();
        sequence.setName(sequenceFunction);
        return sequence;
    }

    protected String asSequenceNextValFunction(Database database, String sequenceName) {
        return asSequenceFunction(database, sequenceName, "nextval");
    }

    protected String asSequenceCurrValFunction(Database database, String sequenceName) {
        return asSequenceFunction(database, sequenceName, "currval");
    }

    /**
     * For sequence S and nextval, Oracle gives "S".nextval, PostgreSQL gives nextval('"S"') with
     * the name quoted inside, and H2 gives nextval('S'). Every other type, SQL Server and MySQL
     * included, throws.
     */
    protected String asSequenceFunction(Database database, String sequenceName, String functionName) {
        if(database instanceof OracleDatabase) {
            return  "\"" + sequenceName + "\"." + functionName ;
        } else if(database instanceof PostgresDatabase) {
            return functionName + "('\"" + sequenceName + "\"')";
        } else if(database instanceof H2Database) {
            return functionName + "('" + sequenceName + "')";
        } else {
            throw new RuntimeException("Unsupported database type");
        }
    }

    protected boolean supportsAutoIncrement(Database database) {
        return isMsSqlServerDb(database) || isMySqlServerDb(database);
    }

    protected boolean isMsSqlServerDb(Database database) {
        return database instanceof MSSQLDatabase;
    }

    protected boolean isOracleDb(Database database) {
        return database instanceof OracleDatabase;
    }

    protected boolean isMySqlServerDb(Database database) {
        return database instanceof MySQLDatabase;
    }

    /**
     * Reads the first column of each row. The result set is closed in the finally block even when
     * a conversion throws; no rows give an empty list.
     */
    protected <T> List<T> convertResultSet(ResultSet rs, Class<T> cls) throws SQLException {
        List<T> results = new ArrayList<T>();
        try {
            while(rs.next()) {
                results.add(convert(rs, cls, 0));
            }
        } finally {
            rs.close();
        }
        return results;
    }

    /**
     * Element i of each row's array comes from column i+1, read as clses[i].
     */
    protected List<Object[]> convertResultSet(ResultSet rs, Class[] clses) throws SQLException {
        List<Object[]> results = new ArrayList<Object[]>();

        try {
            while(rs.next()) {
                results.add(convert(rs, clses));
            }
        } finally {
            rs.close();
        }
        return results;
    }

    /**
     * index is zero-based and is incremented to the one-based JDBC column, so index 0 reads column
     * 1. Per JDBC, getInt, getLong and getBoolean return 0 or false for SQL NULL, so only String
     * can yield null; any other class throws IllegalArgumentException.
     */
    private <T> T convert(ResultSet rs, Class<T> cls, int index) throws SQLException {
        index++;

        if(cls == String.class) {
            return (T) rs.getString(index);
        } else if(cls == Integer.class) {
            return (T) Integer.valueOf(rs.getInt(index));
        } else if(cls == Long.class) {
            return (T) Long.valueOf(rs.getLong(index));
        } else if(cls == Boolean.class) {
            return (T) Boolean.valueOf(rs.getBoolean(index));
        } else {
            throw new IllegalArgumentException("Add new conversion for type : " + cls.getSimpleName());
        }
    }

    private Object[] convert(ResultSet rs, Class[] clses) throws SQLException {
        Object [] result = new Object[clses.length];
        for(int i=0;i<clses.length;i++) {
            result[i] = convert(rs, clses[i], i);
        }
        return result;
    }
}
