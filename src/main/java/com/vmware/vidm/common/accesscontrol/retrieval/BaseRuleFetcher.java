/*
 * Shared base for rule fetchers. It holds the rules cache and the executor that subclasses run
 * their async steps on, plus helpers for expiry checks, URL parsing and mapping failures. The two
 * failure helpers are built to sit in exceptionally stages: one converts unavailability into
 * CannotFetchRulesException, and the other falls back to cached rules.
 */
package com.vmware.vidm.common.accesscontrol.retrieval;

import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.retrieval.cache.RulesCache;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.ServiceNotAvailableException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseRuleFetcher implements RuleFetcher {
    protected final Executor executor;
    protected final RulesCache rulesCache;

    public BaseRuleFetcher(
        RulesCache rulesCache,
        Executor executor) {
        this.rulesCache = rulesCache;
        this.executor = executor;
    }

    private static final Logger log = LoggerFactory.getLogger(ResourceRuleFetcher.class);

    boolean didRulesExpire(long rulesExpiry) {
        // Expiry is in epoch seconds and the comparison is strict. With expiry 100 and a clock of
        // 100999 ms, the check is 100 < 100, which is false, so rules stay valid through their
        // whole final second.
        return rulesExpiry < (System.currentTimeMillis() / 1000);
    }

    /**
     * Never returns normally; the generic return type only lets it be passed as an exceptionally
     * function for a future of any type.
     */
    protected <T> T convertServiceUnavailableException(Throwable failure) {
        Throwable throwable = ExceptionUtils.cleanseTop(failure);

        if (throwable instanceof ServiceNotAvailableException) {
            throw new CannotFetchRulesException(throwable.getMessage());
        } else if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        } else {
            throw new RuntimeException(throwable);
        }
    }

    protected List<RuleTO> returnCachedRulesIfServiceUnavailable(
        @Nonnull Optional<List<RuleTO>> cachedRules, @Nonnull Throwable failure, @Nonnull String key) {
        Throwable throwable = ExceptionUtils.cleanseTop(failure);

        // Only unavailability falls back to the cached list, which is returned even if expired;
        // with no list the exception is rethrown. Other runtime failures pass through untouched,
        // while checked ones are wrapped in CompletionException.
        if (throwable instanceof ServiceNotAvailableException) {
            log.error("Error fetching rules from Access Control Service for cache key: {}", key, failure);
            if (cachedRules.isPresent()) {
                log.error("Using expired rules from cache for token: {}", key, failure);
                return cachedRules.get();
            } else {
                log.error("No cached rules for key found to return when ACS failed: {}", key);
                throw (ServiceNotAvailableException) throwable;
            }
        } else if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        } else {
            throw new CompletionException(throwable);
        }
    }

    protected URI asUri(String accessControlServiceRulesUrl) {
        // URI.create throws IllegalArgumentException on a malformed string.
        return URI.create(accessControlServiceRulesUrl);
    }

}
