/*
 * Injects artificial latency after public methods of Spring @Repository beans, and only while the
 * simian profile is active. Each intercepted call runs the real method first, then asks the config
 * provider whether to attack and for how long. Plain results are delayed by sleeping the caller,
 * but only when no persistOperationsExecutor bean was supplied. CompletableFuture results are
 * delayed through a DelayedExecutor, but only when that bean was supplied. The other two
 * combinations log a warning and return the result untouched.
 */
package com.vmware.vidm.common.resiliency.latencymonkey.watcher;

import static com.vmware.vidm.common.resiliency.latencymonkey.Constants.PROFILE_SIMIAN;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.resiliency.config.LatencyMonkeyConfig;
import com.vmware.vidm.common.resiliency.config.provider.LatencyMonkeyConfigProvider;
import com.vmware.vidm.common.resiliency.latencymonkey.assault.LatencyAssault;

import java.util.concurrent.CompletableFuture;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Aspect
@Profile(PROFILE_SIMIAN)
@Component
public class PersistWatcherAspect {
    private static final Logger log = LoggerFactory.getLogger(PersistWatcherAspect.class);
    /**
     * Typed null handed to the two-argument constructor to record that no executor bean exists.
     */
    private static final ContextPassingExecutor NO_EXECUTOR = null;

    private final LatencyMonkeyConfigProvider configProvider;
    private final ContextPassingExecutor executor;

    /**
     * Both constructors are optional injection points, so the aspect can be built with or without
     * the persistOperationsExecutor bean. A null provider makes getLatencyDelay return 0.
     */
    @Autowired(required = false)
    public PersistWatcherAspect(LatencyMonkeyConfigProvider configProvider) {
        this(configProvider, NO_EXECUTOR);
    }

    @Autowired(required = false)
    public PersistWatcherAspect(LatencyMonkeyConfigProvider configProvider,
                                @Qualifier("persistOperationsExecutor") ContextPassingExecutor executor) {
        this.executor = executor;
        this.configProvider = configProvider;
    }

    @SuppressWarnings("unused")
    private PersistWatcherAspect() {
        executor = null;
        configProvider = null;
    }

    @Pointcut("within(@org.springframework.stereotype.Repository *)"
            + " && execution(public * *(..))")
    public void publicMethodsWithinRepositoryBeanPointcut() {}

    @Around("publicMethodsWithinRepositoryBeanPointcut()")
    public Object intercept(ProceedingJoinPoint pjp) throws Throwable {
        // The target runs before any delay, so its side effects happen first. If it throws, the
        // exception propagates and no latency is added.
        Object result = pjp.proceed();
        long latencyToAdd = getLatencyDelay();
        if (latencyToAdd > 0) {
            if (result instanceof CompletableFuture) {
                if (executor != null) {
                    // Returns a new future instead of the original. It completes with the same
                    // value once the logging step has run on the delayed executor.
                    return ((CompletableFuture<?>) result).thenApplyAsync(
                            value -> {
                                log.info("Added {}ms latency for {}.{}()",
                                        latencyToAdd,
                                        pjp.getTarget().getClass().getName(),
                                        pjp.getSignature().getName());
                                return value;
                            },
                            getDelayedExecutor(latencyToAdd)
                    );
                } else {
                    log.warn("{}.{}() returns CompletableFuture but {} bean is not defined, skipping adding latency " +
                                    "via CompletableFuture.",
                            pjp.getTarget().getClass().getName(),
                            pjp.getSignature().getName(),
                            "persistOperationsExecutor");
                }
            } else {
                if (executor == null) {
                    // Sleeps the calling thread after the method has already finished, so the
                    // caller feels the delay before it receives the result.
                    doBlockingAttack(latencyToAdd);
                    log.info("Added {}ms latency for {}.{}()",
                            latencyToAdd,
                            pjp.getTarget().getClass().getName(),
                            pjp.getSignature().getName());
                } else {
                    log.warn("{}.{}() does not return CompletableFuture but {} bean is defined, skipping adding latency "
                                    + "via sleep.",
                            pjp.getTarget().getClass().getName(),
                            pjp.getSignature().getName(),
                            "persistOperationsExecutor");
                }
            }
        }
        return result;
    }

    @VisibleForTesting
    void doBlockingAttack(long latencyDelay) {
        LatencyAssault.doBlockingAttack(latencyDelay);
    }

    @VisibleForTesting
    DelayedExecutor getDelayedExecutor(long latencyDelay) {
        return LatencyAssault.getDelayedExecutor(latencyDelay, executor);
    }

    private long getLatencyDelay() {
        // A missing provider gives a null config, which shouldAttackPersist treats as no attack. A
        // result of 0 means skip.
        LatencyMonkeyConfig latencyConfig = configProvider != null ? configProvider.getConfiguration() : null;
        return LatencyAssault.shouldAttackPersist(latencyConfig) ?
                LatencyAssault.getLatencyDelay(latencyConfig) : 0;
    }
}
