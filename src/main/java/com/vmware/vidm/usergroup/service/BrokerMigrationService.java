/*
 * Declares the asynchronous operation that migrates a directory described by a DirectoryMigration.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.DirectoryMigration;

import java.util.concurrent.CompletableFuture;

public interface BrokerMigrationService {
    CompletableFuture<Void> migrateBroker(DirectoryMigration directoryMigration);
}
