/*
 * Builds the crypto module's shared Spring beans: thread pools, AWS Encryption SDK objects, the
 * JCE provider and a distributed lock service. Both fork-join executors size their parallelism as
 * processor count times concurrencyFactor and report metrics under their bean names. Exactly one
 * CryptoMaterialsManager is created, chosen by crypto.cache.enabled, and both variants draw keys
 * from the injected CryptoMasterKey. The job operations pool is also the executor that the default
 * lock service runs its database work on, selected through its qualifier.
 */
package com.vmware.vidm.crypto;

import com.amazonaws.encryptionsdk.AwsCrypto;
import com.amazonaws.encryptionsdk.CommitmentPolicy;
import com.amazonaws.encryptionsdk.CryptoAlgorithm;
import com.amazonaws.encryptionsdk.CryptoMaterialsManager;
import com.amazonaws.encryptionsdk.DefaultCryptoMaterialsManager;
import com.amazonaws.encryptionsdk.caching.CachingCryptoMaterialsManager;
import com.amazonaws.encryptionsdk.caching.LocalCryptoMaterialsCache;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.locking.DistributedLockService;
import com.vmware.vidm.common.locking.rds.RdsDistributedLockService;
import com.vmware.vidm.common.locking.rds.RdsDistributedLockStateRepository;
import com.vmware.vidm.crypto.services.CryptoMasterKey;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.security.Provider;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class to provide application beans to be used in business logic.
 *
 */

@Configuration("businessAutoConfigurationCrypto")
public class BusinessAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(BusinessAutoConfiguration.class);

    /**
     * Serves both as the thread naming pattern and as the metrics name for the job operations
     * pool.
     */
    public static final String CRYPTO_JOB_RDS_DB_OPS = "crypto-rds-db-ops";

    public static final String IS_SERVICE_READY_BEAN_NAME = "isCryptoServiceReady";
    /**
     * Bean names are public so that other beans can select a specific executor with a qualifier.
     */
    public static final String BUSINESS_OPERATIONS_EXECUTOR = "businessOperationsExecutorCrypto";
    public static final String KEY_GENERATION_BUSINESS_OPERATIONS_EXECUTOR = "keyGenerationBusinessOperationsExecutorCrypto";
    public static final String JOB_OPERATIONS_EXECUTOR = "jobOperationsExecutorCrypto";

    private static final String UNCAUGHT_THREAD_EXCEPTION = "ALERT!! Thread {} threw an uncaught exception";

    /**
     * Multiplies the processor count to give fork-join parallelism, rounded to the nearest int;
     * for example, 8 processors with 0.5 gives 4 workers. A result of 0 makes the ForkJoinPool
     * constructor throw, which fails startup.
     */
    @Value("${crypto.business.concurrency.factor:1.0}")
    private float concurrencyFactor;

    /**
     * Interpreted in seconds because the caching manager is built with TimeUnit.SECONDS.
     */
    @Value("${crypto.cache.max.age:600}")
    private int cacheMaxAge;

    /**
     * Maximum number of entries held by the local materials cache.
     */
    @Value("${crypto.cache.capacity:500}")
    private int cacheCapacity;

    /**
     * Number of messages that may be encrypted with one cached data key before fresh materials are
     * fetched.
     */
    @Value("${crypto.cache.message.use.limit:200}")
    private int cacheMessageUseLimit;

    /**
     * Spring binds the property text to the CryptoAlgorithm enum constant of the same name, so a
     * name that matches no constant fails binding.
     */
    @Value("${crypto.encryption.algorithm:ALG_AES_256_GCM_IV12_TAG16_HKDF_SHA256}")
    private CryptoAlgorithm cryptoAlgorithm;

    /**
     * Upper thread count for the job operations pool, and also the cap on its initial core size.
     */
    @Value("${crypto.persistence.executor.max.size:200}")
    private int executorsMaxSize;

    @Bean(name = BUSINESS_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getBusinessOperationsExecutor(MeterRegistry meterRegistry) {
        int parallelism = Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor);
        // The last constructor argument turns on async mode, giving FIFO order for forked tasks
        // that are never joined. Uncaught worker errors are only logged.
        return new ContextPassingExecutor(ExecutorServiceMetrics.monitor(meterRegistry, new ForkJoinPool(parallelism,
                ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                (t, e) -> logger.error(UNCAUGHT_THREAD_EXCEPTION, t.getName(), e),
                true), BUSINESS_OPERATIONS_EXECUTOR));
    }

    @Bean(name = KEY_GENERATION_BUSINESS_OPERATIONS_EXECUTOR)
    public ContextPassingExecutor getKeyGenerationBusinessOperationsExecutor(MeterRegistry meterRegistry) {
        // Names workers "key-gen-pool-" plus their pool index, so threads and logs of this pool
        // can be told apart from the general business pool.
        ForkJoinPool.ForkJoinWorkerThreadFactory factory = pool -> {
            ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            worker.setName("key-gen-pool-" + worker.getPoolIndex());
            return worker;
        };
        int parallelism = Math.round(Runtime.getRuntime().availableProcessors() * concurrencyFactor);
        return new ContextPassingExecutor(ExecutorServiceMetrics.monitor(meterRegistry, new ForkJoinPool(parallelism, factory,
                (t, e) -> logger.error(UNCAUGHT_THREAD_EXCEPTION, t.getName(), e),
                true), KEY_GENERATION_BUSINESS_OPERATIONS_EXECUTOR));
    }

    @Bean
    public AwsCrypto getAwsCrypto() {
        // ForbidEncryptAllowDecrypt produces messages without key commitment but still decrypts
        // both committed and uncommitted messages.
        final AwsCrypto awsCrypto = AwsCrypto.builder()
                .withCommitmentPolicy(CommitmentPolicy.ForbidEncryptAllowDecrypt)
                .build();

        // Sets the suite used when encrypting. When decrypting, the SDK takes the suite from the
        // message header.
        awsCrypto.setEncryptionAlgorithm(cryptoAlgorithm);

        return awsCrypto;
    }

    /**
     * This bean and the default one below test the same property with opposite values, so exactly
     * one manager exists; a missing property selects the default.
     */
    @Bean
    @ConditionalOnProperty(name = "crypto.cache.enabled", havingValue = "true")
    public CryptoMaterialsManager getCachingCryptoMaterialsManager(CryptoMasterKey masterKeyProvider) {

        // Data keys from the master key provider are reused from the cache until they reach the
        // age limit or the message use limit.
        return CachingCryptoMaterialsManager.newBuilder()
                .withMasterKeyProvider(masterKeyProvider)
                .withCache(new LocalCryptoMaterialsCache(cacheCapacity))
                .withMessageUseLimit(cacheMessageUseLimit)
                .withMaxAge(cacheMaxAge, TimeUnit.SECONDS)
                .build();
    }

    @Bean
    @ConditionalOnProperty(name = "crypto.cache.enabled", havingValue = "false", matchIfMissing = true)
    public CryptoMaterialsManager getDefaultCryptoMaterialsManager(CryptoMasterKey masterKeyProvider) {
        return new DefaultCryptoMaterialsManager(masterKeyProvider);
    }

    /**
     * Get security provider
     *
     * @return security provider
     */
    @Bean(name = "cryptoProvider")
    public Provider getProvider() {
        // Startup logs record which provider and FIPS mode are in effect, because encryption
        // behaviour depends on them.
        Provider provider = SecurityProviderHelper.getJceProvider();

        logger.info("Security Provider is {} with FIPS mode {} ", provider.getInfo(),
                SecurityProviderHelper.isFipsMode());
        return provider;
    }

    /**
     * Create DB operations thread executor
     *
     * @param meterRegistry metrics registry
     * @return Executor
     */
    @Bean(name ="jobOperationsExecutorCrypto")
    public ContextPassingExecutor jobOperationsExecutor(final Optional<MeterRegistry> meterRegistry) {
        // The initial core size is the smaller of processor count and the configured maximum. It can never
        // exceed the maximum, which the constructor rejects. For example, 8 processors with a
        // maximum of 200 gives 8 core threads.
        int corePoolSize = ((Runtime.getRuntime().availableProcessors() < executorsMaxSize) ?
                Runtime.getRuntime().availableProcessors() : executorsMaxSize);
        // Threads above the core size are reclaimed after 30 idle seconds. Uncaught exceptions are
        // routed to uncaughtException below.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize, executorsMaxSize, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new BasicThreadFactory.Builder()
                        .namingPattern(CRYPTO_JOB_RDS_DB_OPS)
                        .uncaughtExceptionHandler(this::uncaughtException)
                        .build());
        // The queue is unbounded, so the pool only grows to its core size. Raise the core size to
        // the maximum and let idle core threads time out.
        threadPoolExecutor.setCorePoolSize(executorsMaxSize);
        // Without this setting, raising the core size to the maximum would keep up to
        // executorsMaxSize threads alive forever. With it, the pool can shrink back to zero when
        // idle.
        threadPoolExecutor.allowCoreThreadTimeOut(true);

        // The registry is optional here, unlike for the other executors, so the pool is wrapped
        // for metrics only when one exists.
        if(meterRegistry.isPresent()) {
            return new ContextPassingExecutor(ExecutorServiceMetrics.
                    monitor(meterRegistry.get(), threadPoolExecutor, CRYPTO_JOB_RDS_DB_OPS));
        }
        return new ContextPassingExecutor(threadPoolExecutor);
    }

    @VisibleForTesting
    void uncaughtException(Thread t, Throwable e) {
        logger.error(UNCAUGHT_THREAD_EXCEPTION, t.getName(), e);
    }

    /**
     * Create distributed lock service
     *
     * @param  distributedLockStateRepository state store repository
     * @param  jobOperationExecutor db executor
     * @return DistributedLockService
     */
    @Bean
    @ConditionalOnMissingBean
    public DistributedLockService getDistributedLockService(final RdsDistributedLockStateRepository
                                                                    distributedLockStateRepository,
                                                            @Qualifier(JOB_OPERATIONS_EXECUTOR) ContextPassingExecutor
                                                                    jobOperationExecutor) {
        // The lock service does its state-store calls on the job operations pool.
        // ConditionalOnMissingBean lets any other DistributedLockService definition take its
        // place.
        return new RdsDistributedLockService(distributedLockStateRepository, jobOperationExecutor);
    }
}
