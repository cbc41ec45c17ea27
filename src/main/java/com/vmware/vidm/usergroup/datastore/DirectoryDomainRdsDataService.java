/*
 * Async data service that deletes one domain of a directory on the "dbOperationsExecutor" pool. As
 * a public CompletableFuture method of an AbstractRdsDataService subclass, it is also wrapped by
 * DatastoreServiceAspect's logging.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DirectoryDomainRdsDataService extends AbstractRdsDataService implements DirectoryDomainDataService {

    private final DirectoryDomainRepository repository;
    private final ContextPassingExecutor executor;

    @Autowired
    public DirectoryDomainRdsDataService(final DirectoryDomainRepository repository, @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.repository = repository;
        this.executor = executor;
    }
    @Override
    public CompletableFuture<Void> deleteByDirectoryIdAndName(final Integer internalDirectoryId, final String domainName) {
        // Failures from the repository call are routed through the inherited convertAndThrow, so
        // callers see its converted exception rather than the raw one.
        return CompletableFuture.runAsync(() -> repository.deleteByDirectoryIdAndName(internalDirectoryId, domainName), executor)
                .exceptionally(this::convertAndThrow);
    }


}
