package com.vmware.vidm.migration.services;

import java.sql.SQLException;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.stereotype.Component;

@Component
public class CopyManagerFactory {

    /**
     * Wraps the {@link CopyManager} constructor.
     *
     * @param connection the connection to bind the CopyManager to
     * @return the instantiated CopyManager Object
     * @throws SQLException if the CopyManager cannot be created
     */
    public CopyManager create(BaseConnection connection) throws SQLException {
        // Each call builds a new CopyManager bound to the given connection. Nothing is cached or
        // shared between calls.
        return new CopyManager(connection);
    }
}
