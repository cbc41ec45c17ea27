/*
 * Spring configuration that supplies this server's shared infrastructure beans and turns on
 * scheduled-task processing. It builds a fixed-size executor whose worker threads report uncaught
 * exceptions through uncaughtException, and two separate in-memory messaging providers told apart
 * by qualifier. It also builds a metrics publisher, a master key service on the injected
 * ConfigEncrypter, and the primary audit publisher. Every bean except the executor and the master
 * key service is lazy.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.messaging.MessagingProvider;
import com.vmware.vidm.common.messaging.noop.InMemoryMessagingProvider;
import com.vmware.vidm.common.metrics.publisher.DefaultMetricsPublisher;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.crypto.services.LocalMasterKeyService;
import com.vmware.vidm.crypto.services.MasterKeyService;
import com.vmware.vidm.federation.audit.LogAuditEventPublisherAdapter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class OnPremSddcConfig {
    public static final String ONPREM_SDDC_EXECUTOR = "onPremSddcExecutor";
    /**
     * Defaults to 30 when the property is unset. It sets both the core and the maximum size, so it
     * must be at least 1, or ThreadPoolExecutor throws IllegalArgumentException when the bean is
     * built.
     */
    @Value("${accesscontrol.onprem.executor.max.size:30}")
    private int onPremExecutorSize;

    private static final Logger logger = LoggerFactory.getLogger(OnPremSddcConfig.class);

    /**
     * Pool threads, up to the configured maximum, are released after 30 idle seconds.
     */
    @Bean(name = ONPREM_SDDC_EXECUTOR)
    public ContextPassingExecutor getCacheOperationsExecutor() {
        // The queue is unbounded and core equals maximum, so extra tasks wait in the queue instead
        // of being rejected or starting more threads. With the default of 30, the 31st concurrent
        // task waits. The naming pattern has no format placeholder, so every worker thread gets
        // the same name.
        ThreadPoolExecutor pool =
                new ThreadPoolExecutor(
                        onPremExecutorSize, //core pool size
                        onPremExecutorSize, //max pool size
                        30, //idle time before reduction in threads
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new BasicThreadFactory.Builder().namingPattern("mono-onprem-sddc-ops")
                                .uncaughtExceptionHandler(this::uncaughtException).build()
                );
        // Without this, core threads, which here are all the threads, would never time out, and
        // the 30-second keep-alive would have no effect.
        pool.allowCoreThreadTimeOut(true);
        return new ContextPassingExecutor(pool);
    }

    /**
     * Lazy, so none is built until injected. The services of this server share one in-memory
     * provider: what one publishes reaches the listeners the others subscribed. Events of the
     * SAAS server (OAuth2 client deletes) come on a provider of their own.
     */
    @Bean
    @Qualifier("acs_messaging_provider")
    @Lazy
    public MessagingProvider messagingProvider() {
        return new InMemoryMessagingProvider();
    }

    /**
     * A second, separate provider instance, chosen at injection sites by its own qualifier rather
     * than shared with messagingProvider().
     */
    @Bean
    @Qualifier("acs_messaging_provider_for_saas")
    @Lazy
    public MessagingProvider messagingProviderForSaas() {
        return new InMemoryMessagingProvider();
    }

    @Bean
    @Lazy
    public MetricsPublisher getMetricsPublisher() {
        return new DefaultMetricsPublisher();
    }


    @Bean
    public MasterKeyService getMasterKeyService(ConfigEncrypter configEncrypter)
    {
        return new LocalMasterKeyService(configEncrypter);
    }

    /**
     * Primary, so this bean is injected where several beans of this type match and no qualifier
     * picks one.
     */
    @Bean
    @Primary
    @Lazy
    public LogAuditEventPublisherAdapter auditEventPublisherAdapter()
    {
        return new LogAuditEventPublisherAdapter();
    }

    /**
     * The throwable is passed as the last argument with no placeholder for it, so SLF4J logs its
     * stack trace.
     */
    void uncaughtException(Thread t, Throwable e) {
        logger.error("ALERT!! Thread {} threw an uncaught exception", t.getName(), e);
    }
}
