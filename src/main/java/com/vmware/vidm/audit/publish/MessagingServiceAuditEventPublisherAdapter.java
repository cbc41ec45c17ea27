/*
 * Sends a batch of audit documents to the messaging service as one JSON array. publish obtains the
 * root tenant id asynchronously, scopes the operations to that tenant, and posts a MessageMedia
 * whose body is built by asJson. It then maps the outcome to true on any response or false on a
 * publish failure. Events that fail to serialize or exceed MAX_EVENT_BYTES are logged and dropped,
 * and the rest of the batch is still sent.
 */
package com.vmware.vidm.audit.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.messaging.media.MessageMedia;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingServiceAuditEventPublisherAdapter implements AuditEventPublisherAdapter {

    private static final Logger logger = LoggerFactory.getLogger(MessagingServiceAuditEventPublisherAdapter.class);
    /**
     * One static mapper is shared by all calls; a Jackson ObjectMapper may be used from several
     * threads once configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @VisibleForTesting
    static final int MAX_EVENT_BYTES = 250_000;

    private final PublishOperations operations;
    private final Supplier<String> rootTenantIdSupplier;

    public MessagingServiceAuditEventPublisherAdapter(
            @Nonnull final PublishOperations operations,
            final Supplier<String> rootTenantIdSupplier
    ) {
        this.operations = operations;
        this.rootTenantIdSupplier = rootTenantIdSupplier;
    }

    @Override
    public CompletableFuture<Boolean> publish(@Nonnull final Collection<? extends DocumentBase> events) {
        // With no executor given, supplyAsync calls the tenant supplier on the common
        // ForkJoinPool.
        return CompletableFuture.supplyAsync(rootTenantIdSupplier)
                .thenApply(operations::forTenant)
                .thenCompose(tenantOperations -> tenantOperations
                        .publishAsync(
                                new MessageMedia()
                                        .withType("application/vnd.vmware.horizon.manager.analytics.list+json")
                                        .withExpiration(0L)
                                        .withBody(asJson(events))
                        )
                        .thenApply(response -> true)
                        .exceptionally(throwable -> {
                            logger.warn("Failed to send audit events.", ExceptionUtils.cleanse(throwable));
                            return false;
                        })
                );
    }

    @VisibleForTesting
    String asJson(Collection<? extends DocumentBase> events) {
        List<String> jsonEvents = new ArrayList<>(events.size());

        for (DocumentBase event : events) {
            try {
                String jsonString = mapper.writeValueAsString(event);

                // Oversized events are skipped rather than sent.
                int eventSize = jsonString.getBytes(StandardCharsets.UTF_8).length;
                if (eventSize > MAX_EVENT_BYTES) {
                    logger.error("EventTooLarge: Event {} has size of {} bytes, " +
                     "which is greater than allowed size of {}. Skipped.", event.getUuid(), eventSize, MAX_EVENT_BYTES);
                } else {
                    jsonEvents.add(jsonString);
                }
            } catch (IOException e) {
                logger.error("InvalidEvent: Event {} failed to JSON serialize: ", event.getUuid(), e);
            }
        }

        // If the input is empty, or every event was skipped, the body is "[]" and is still
        // published.
        return "["+ StringUtils.join(jsonEvents, ",")+"]";
    }
}
