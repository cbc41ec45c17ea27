package com.vmware.vidm.usergroup.scheduling;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.quartz.utils.ConnectionProvider;

/**
 * Hands Quartz's JDBC job store connections from the application's own data source, so the
 * schedulers share its pool. The pool belongs to the application: shutdown leaves it open.
 */
public class QuartzDataSourceConnectionProvider implements ConnectionProvider {

    private final DataSource dataSource;

    public QuartzDataSourceConnectionProvider(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void shutdown() {
        // The data source is closed by whoever created it, when the application stops.
    }

    @Override
    public void initialize() {
        // The data source is ready when it is handed in.
    }
}
