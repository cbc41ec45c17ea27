/*
 * Builds audit records for CryptoKeys changes and publishes them. audit takes the tenant from the
 * key container and passes the container as both object id and name. Auditing can be switched off
 * by a property, and only create, delete and update types are accepted. For an accepted call, a
 * task on the crypto executor collects the entity's audited properties into a builder and sets the
 * tenant on AuditContext. A thenCompose stage then fills the builder from AuditContext, builds it
 * and publishes it with a two-second timeout. The returned future holds the published document, or
 * is empty when auditing is off.
 */
package com.vmware.vidm.crypto.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.generation.AuditEntityAnalyzer;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.audit.model.AuditBuilder;
import com.vmware.vidm.audit.model.DocumentBase;
import com.vmware.vidm.audit.publish.AuditEventPublisher;
import com.vmware.vidm.audit.statistics.AuditStatistician;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AuditService {

  private static final Logger logger = LoggerFactory.getLogger(AuditService.class);
  /**
   * A single static mapper, configured once in the static block below, serializes property values
   * for every call.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Package-private, and passed to the publisher as a timeout in seconds.
   */
  static final long PUBLISH_TIMEOUT_IN_SECONDS = 2;

  private static final List<Audit.Type> ALLOWED_AUDIT_TYPES = Arrays.asList(
          Audit.Type.CREATE,
          Audit.Type.DELETE,
          Audit.Type.UPDATE
  );

  static {
    // Registering JavaTimeModule lets java.time values serialize at all, and disabling timestamps
    // writes them as text instead of numbers.
    objectMapper.registerModule(new JavaTimeModule());
    objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
  }

  /**
   * Bound to crypto.audit.disabled with a default of false, and checked in both
   * buildAndPublishAudit and publish.
   */
  @Value("${crypto.audit.disabled:false}")
  boolean isAuditDisabled;

  private AuditStatistician auditStatistician;
  private AuditEventPublisher auditEventPublisher;
  private AuditEntityAnalyzer auditEntityAnalyzer;
  private ContextPassingExecutor executor;

  @Autowired
  public AuditService(
          AuditStatistician auditStatistician,
          AuditEventPublisher auditEventPublisher,
          AuditEntityAnalyzer auditEntityAnalyzer,
          @Qualifier("businessOperationsExecutorCrypto") ContextPassingExecutor executor) {
    this.auditStatistician = auditStatistician;
    this.auditEventPublisher = auditEventPublisher;
    this.auditEntityAnalyzer = auditEntityAnalyzer;
    this.executor = executor;
  }

  public CompletableFuture<Optional<Audit>> audit(
          CryptoKeys cryptoKeys, Audit.Type auditType) {
    String tenantId = getTenantId(cryptoKeys);
    return buildAndPublishAudit(cryptoKeys, tenantId, cryptoKeys.getKeyContainer(), auditType);
  }

  private String getTenantId(CryptoKeys cryptoKeys) {
    // For example, "SYSTEM:JWT" gives an empty tenant and "t1:SAML" gives "t1". A container with
    // no colon is returned whole.
    String[] split = cryptoKeys.getKeyContainer().split(":");
    return split.length > 0 && "SYSTEM".equals(split[0]) ? "" : split[0];
  }

  private CompletableFuture<Optional<Audit>> buildAndPublishAudit(Object entity,
                                                                  String tenantId,
                                                                  String name,
                                                                  Audit.Type auditType) {
    // Returning early here skips the executor task and the attempt counter entirely.
    if (isAuditDisabled) {
      logger.debug("Audit disabled, skipping audit for {}", entity.getClass().getSimpleName());
      return CompletableFuture.completedFuture(Optional.empty());
    }

    if (!ALLOWED_AUDIT_TYPES.contains(auditType)) {
      // The unsupported type is reported through a failed future rather than thrown, so callers
      // see it only when they join or handle the future.
      return CompletableFutures.failed(new IllegalArgumentException("AuditType not supported : " + auditType));
    }

    // Runs on the businessOperationsExecutorCrypto executor. An exception thrown by asProperties
    // completes this future exceptionally, and publish is then never called.
    return CompletableFuture.supplyAsync(() -> {
      // Counted before the builder is made, so attempts that later fail in asProperties are still
      // included.
      auditStatistician.incrementGenerateAttempts();

      AuditBuilder auditBuilder = null;
      auditBuilder = new AuditBuilderImpl()
              .withObjectType(entity.getClass().getSimpleName())
              .withObjectId(name)
              .withObjectName(name)
              .withObjectAction(auditType)
              .withValues(asProperties(entity));

      // A blank tenant, as for SYSTEM containers, leaves any tenant already on AuditContext
      // unchanged.
      if (StringUtils.isNotBlank(tenantId)) {
        AuditContext.getOrCreate().withTenantId(tenantId);
      }

      return Optional.ofNullable(auditBuilder);
    }, executor).thenCompose(auditBuilderOpt -> auditBuilderOpt
        .map(auditBuilder -> publish((AuditContext.getOrCreate().fill(auditBuilder)).build()))
        .orElse(CompletableFuture.completedFuture(Optional.empty())));
  }

  private <T> Map<String, String> asProperties(T entity) {
    // Thrown inside the async task, so the exception arrives as an exceptional completion of the
    // returned future.
    if (!auditEntityAnalyzer.isAuditEnabled(entity)) {
      throw new IllegalArgumentException(
              "Audit is not enabled for entity, Must place @Auditable annotation on class "
                      + entity.getClass());
    }
    Map<String, String> properties = new HashMap<>();
    // Properties marked encrypted are recorded as the literal "ENCRYPTED", and their values are
    // never read.
    auditEntityAnalyzer.getAuditedProperties(entity.getClass())
        .forEach((name, property) -> properties.put(name,
            property.isEncrypted()
                ? "ENCRYPTED"
                : asString(property.getValueSilently(entity))
        ));

    return properties;
  }

  private String asString(@Nullable Object value) {
    if (value == null) {
      return null;
    }

    // LocalDateTime uses its own toString form instead of going through the JSON mapper.
    if (value instanceof LocalDateTime) {
      return String.valueOf(value);
    }
    try {
      // Stripping double quotes undoes JSON quoting for plain strings: abc serializes as "abc" and
      // comes back as abc. Objects come back as pretty-printed JSON.
      return StringUtils.strip(objectMapper
              .writerWithDefaultPrettyPrinter()
              .writeValueAsString(value), "\"");
    } catch (JsonProcessingException e) {
      logger.warn("Failed to serialize as json - {}", value, e);
      // If serialization fails, the value's toString is stored instead of failing the whole audit.
      return String.valueOf(value);
    }
  }

  private <T extends DocumentBase> CompletableFuture<Optional<T>> publish(@Nonnull T document) {
    if (logger.isDebugEnabled()) {
      logger.debug("Audit context: {}", AuditContext.get());
    }

    // Repeats the flag check, so a document is never handed to the publisher while auditing is
    // disabled.
    if (isAuditDisabled) {
      logger.debug("Audit Disabled, not auditing");
      return CompletableFuture.completedFuture(Optional.empty());
    }

    return auditEventPublisher.publish(document, PUBLISH_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
  }

  private static class AuditBuilderImpl extends AuditBuilder {
    /**
     * Each builder gets a fresh random UUID and a timestamp when constructed, before any of the
     * with* values are set.
     */
    public AuditBuilderImpl() {
      withUuid(UUID.randomUUID()).timestamped();
    }
  }

}
