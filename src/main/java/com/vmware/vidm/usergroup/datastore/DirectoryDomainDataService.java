/*
 * Declares one asynchronous delete of a directory domain, addressed by an Integer directory id and
 * a name.
 */
package com.vmware.vidm.usergroup.datastore;

import java.util.concurrent.CompletableFuture;

public interface DirectoryDomainDataService {
    CompletableFuture<Void> deleteByDirectoryIdAndName(Integer directoryId, String name);
}
