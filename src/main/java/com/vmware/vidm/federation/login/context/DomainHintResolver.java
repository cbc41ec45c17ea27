/*
 * Checks a domain_hint login parameter against the domains configured in a tenant's directories,
 * asynchronously. With no hint it completes at once. Otherwise it fetches the tenant's
 * directory-to-domains map, searches it on the federation executor, and logs the outcome. On any
 * failure it publishes a login-processing metric and falls back to the raw hint.
 */
package com.vmware.vidm.federation.login.context;

import com.vmware.vidm.auth.common.domain.DirectoryDomainFetcher;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DomainHintResolver {

    private static final Logger log = LoggerFactory.getLogger(DomainHintResolver.class);
    private final ContextPassingExecutor executor;
    private final DirectoryDomainFetcher directoryDomainFetcher;
    private final MetricsPublisherUtil metricsPublisherUtil;

    @Autowired
    public DomainHintResolver(DirectoryDomainFetcher directoryDomainFetcher,
                              @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor,
                              MetricsPublisherUtil metricsPublisherUtil){
        this.directoryDomainFetcher = directoryDomainFetcher;
        this.executor = executor;
        this.metricsPublisherUtil = metricsPublisherUtil;
    }

    /**
     * This method validates the domain provided by the domain_hint param and returns the validated domain
     * */
    public CompletableFuture<Optional<String>> resolveDomainHint(final String tenantId,
                                                                 final Optional<String> domainHintParam){
        if(domainHintParam.isEmpty()){
            //Without a hint, skip fetching the directory and domain association.
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // Exceptions from the fetch and from the lambda below both end up in the exceptionally
        // handler.
        return directoryDomainFetcher.fetchDirectoryDomainMap(tenantId).thenApplyAsync(
                directoryDomainMap -> {
                    // Flattens every directory's domain list and takes the first case-insensitive
                    // match, returning the directory's spelling. For example, hint EXAMPLE.com
                    // against a stored example.com yields example.com, and no match yields empty.
                    final Optional<String> domain = directoryDomainMap.values().stream()
                            .flatMap(Collection::stream)
                            .filter(domainHintParam.get()::equalsIgnoreCase)
                            .findFirst();

                    return domain;

                }, executor)
        .thenApply(domainOptional -> {
            log.debug("Domain resolved from hint param: {} is {}", domainHintParam, domainOptional);
            return domainOptional;
        })
        .exceptionally(ex -> {
            metricsPublisherUtil.publishLoginProcessingExceptionMetric();
            log.error("Unexpected error when trying to fetch directory domain association for tenantId: {}", tenantId,
                    ExceptionUtils.cleanseTop(ex));
            // On failure the original hint is returned as is, without being checked against any
            // directory.
            return domainHintParam;
        });
    }

}
