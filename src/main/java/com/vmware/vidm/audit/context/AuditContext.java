/*
 * Holds the actor and request details of an audit event in a mutable object, one per thread, kept
 * in a static ThreadLocal. Callers fetch or lazily create the thread's context with getOrCreate
 * and fill it through with-methods that return the same instance for chaining. They then copy its
 * fields onto an AuditContextAware object with fill. Each context carries a random id, its
 * creation time and an origin string, and get logs at debug level when a stored context is five
 * minutes or older.
 */
package com.vmware.vidm.audit.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.audit.model.AuditContextAware;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unknown properties in incoming JSON are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings({ "PMD.TooManyMethods" })
public class AuditContext implements Cloneable {

    private static final Logger logger = LoggerFactory.getLogger(AuditContext.class);

    // Holds one context per thread; a value stays until set replaces it, so on a reused thread it
    // outlives the work that stored it unless set(null) is called.
    private static final ThreadLocal<AuditContext> CONTEXT_HOLDER = new ThreadLocal<>();

    public static final String FORWARDING_HTTP_HEADER = "vnd-vmware-vidm-forwarded-audit-context";

    private UUID id;

    private Integer userId;

    private String userName;

    private UUID userUUID;

    private String userDomain;

    private Integer usersOrganizationId;

    private String tenantId;

    private boolean isActorOperator;

    private String clientId;

    private String deviceId;

    private String workspaceId;

    private String sourceIp;

    private String userExternalId;

    private String deviceType;

    // timestamp, objects and origin are transient, so Java serialization skips them; timestamp is
    // also kept out of JSON.
    @JsonIgnore
    private transient long timestamp;

    // Mutable set of extra objects; a clone shares this same set with its source.
    private transient Set<Object> objects;

    private transient String origin;

    public AuditContext() {
        // Each new context gets a random id and the current time, which check later uses to
        // measure its age.
        this(UUID.randomUUID(), System.currentTimeMillis(), new HashSet<>(), findOrigin(3));
    }

    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    private AuditContext(UUID id, long timestamp, Set<Object> objects, String origin) {
        this.id = id;
        this.timestamp = timestamp;
        this.objects = objects;
        this.origin = origin;
        logger.debug("AuditContext initialized  - [Id: {}, Origin: {}]", id, this.origin);
    }

    public UUID getId() {
        return id;
    }

    @JsonIgnore
    public String getOrigin() {
        return origin;
    }

    @Deprecated
    public Integer getUserId() {
        return userId;
    }

    @Deprecated
    public AuditContext withUserId(final Integer userId) {
        this.userId = userId;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public AuditContext withUserName(final String userName) {
        this.userName = userName;
        return this;
    }

    public UUID getUserUUID() {
        return userUUID;
    }

    public AuditContext withUserUUID(final UUID userUUID) {
        this.userUUID = userUUID;
        return this;
    }

    // A null or unparseable string stores null, replacing any earlier UUID; for example "abc"
    // gives null and throws no exception.
    public AuditContext withUserUUID(final String uuid) {
        this.userUUID = asUUID(uuid);
        return this;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public AuditContext withUserDomain(final String userDomain) {
        this.userDomain = userDomain;
        return this;
    }

    @Deprecated
    public Integer getUsersOrganizationId() {
        return usersOrganizationId;
    }

    @Deprecated
    public AuditContext withUsersOrganizationId(final Integer usersOrganizationId) {
        this.usersOrganizationId = usersOrganizationId;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public AuditContext withTenantId(final String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public boolean isActorOperator() {
        return isActorOperator;
    }

    public AuditContext withActorOperator(boolean actorOperator) {
        this.isActorOperator = actorOperator;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public AuditContext withClientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public AuditContext withDeviceId(final String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public AuditContext withWorkspaceId(final String workspaceId) {
        this.workspaceId = workspaceId;
        return this;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public AuditContext withSourceIp(final String sourceIp) {
        this.sourceIp = sourceIp;
        return this;
    }

    public String getUserExternalId() {
        return userExternalId;
    }

    public AuditContext withUserExternalId(final String userExternalId) {
        this.userExternalId = userExternalId;
        return this;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public AuditContext withDeviceType(final String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    @JsonIgnore
    public Set<Object> getObjects() {
        // Read-only view of the live set, not a copy, so later withObject calls show through it.
        return Collections.unmodifiableSet(objects);
    }

    public AuditContext withObject(final Object object) {
        // Null is ignored, and equal objects are kept once because the backing set is a HashSet.
        if (object != null) {
            this.objects.add(object);
        }
        return this;
    }

    public AuditContext withObjects(final Collection<Object> objects) {
        // A null collection is ignored, but null elements inside it are added, since HashSet
        // accepts null.
        if (objects != null) {
            this.objects.addAll(objects);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends AuditContextAware> T fill(final T object) {
        // Null input returns null without touching the context.
        if (object == null) {
            return null;
        }
        // Copies ten fields onto the target; the actor-operator flag, user external id and device
        // type are not copied.
        return (T) object.withTenantId(getTenantId())
                .withOrgId(getUsersOrganizationId())
                .withActorDomain(getUserDomain())
                .withActorId(getUserId())
                .withActorUserName(getUserName())
                .withActorUuid(getUserUUID())
                .withClientId(getClientId())
                .withDeviceId(getDeviceId())
                .withSourceIp(getSourceIp())
                .withWorkspaceId(getWorkspaceId());
    }

    @Override
    public String toString() {
        // The objects set and user name are left out of this text; origin and timestamp are
        // included.
        return new StringBuilder(getClass().getSimpleName()).append('[')
                .append("id=").append(id).append(", ")
                .append("timestamp=").append(timestamp).append(", ")
                .append("userId=").append(userId).append(", ")
                .append("userUUID=").append(userUUID).append(", ")
                .append("userDomain=").append(userDomain).append(", ")
                .append("usersOrganizationId=").append(usersOrganizationId).append(", ")
                .append("tenantId=").append(tenantId).append(", ")
                .append("isActorOperator=").append(isActorOperator).append(", ")
                .append("clientId=").append(clientId).append(", ")
                .append("deviceId=").append(deviceId).append(", ")
                .append("workspaceId=").append(workspaceId).append(", ")
                .append("sourceIp=").append(sourceIp).append(", ")
                .append("userExternalId=").append(userExternalId).append(", ")
                .append("deviceType=").append(deviceType).append(", ")
                .append("origin=").append(origin)
                .append(']')
                .toString();
    }

    @Override
    @SuppressWarnings("PMD.CloneThrowsCloneNotSupportedException")
    public AuditContext clone() {
        // Keeps the same id, timestamp and objects set, so the clone ages from the original
        // creation time and shares added objects; only the origin is recomputed, at the point of
        // cloning.
        return new AuditContext(id, timestamp, objects, findOrigin(4))
                .withUserId(userId)
                .withUserName(userName)
                .withUserUUID(userUUID)
                .withUserDomain(userDomain)
                .withUsersOrganizationId(usersOrganizationId)
                .withTenantId(tenantId)
                .withActorOperator(isActorOperator)
                .withClientId(clientId)
                .withDeviceId(deviceId)
                .withWorkspaceId(workspaceId)
                .withSourceIp(sourceIp)
                .withUserExternalId(userExternalId)
                .withDeviceType(deviceType);
    }

    ///
    /// Static
    ///
    public static AuditContext set(@Nullable AuditContext context) {
        // Passing null clears the value for this thread; the argument is returned so getOrCreate
        // can store and return in one step.
        CONTEXT_HOLDER.set(context);
        return context;
    }

    @Nonnull
    public static AuditContext getOrCreate() {
        // Never returns null: with no stored context a new one is created, stored for this thread
        // and returned, so later calls on the thread get that same instance.
        final AuditContext context = get();
        if (context == null) {
            return set(new AuditContext());
        }
        return context;
    }

    @Nullable
    public static AuditContext get() {
        final AuditContext context = CONTEXT_HOLDER.get();
        if (context != null) {
            // check only logs and never replaces or removes a stale context.
            return check(context);
        }
        return null;
    }

    @SuppressWarnings("PMD.OnlyOneReturn")
    private UUID asUUID(@Nullable final String uuid) {
        if (uuid == null) {
            return null;
        }
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException cause) {
            return null;
        }
    }

    @SuppressWarnings("PMD.OnlyOneReturn")
    private static String findOrigin(final int offset) {
        // Stack capture happens only with debug logging on; otherwise the origin is the
        // placeholder text plus request details.
        if (logger.isDebugEnabled()) {
            final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            if (elements != null && elements.length > 1) {
                // Starts at index 1 and returns the first frame outside this class. For a call
                // from getOrCreate, the frames of findOrigin, the constructors and getOrCreate are
                // skipped, leaving its caller. If every frame is in this class, the placeholder is
                // used.
                for (int index = 1; index < elements.length; ++index) {
                    if (!AuditContext.class.getName().equals(elements[index].getClassName())) {
                        return addRequestInformation(String.valueOf(elements[index]));
                    }
                }
            }
        }
        return addRequestInformation("{Enable debug}");
    }

    private static String addRequestInformation(final String stacktrace) {
        // Request id, trace id and tenant come from the thread's request context; when none is
        // set, each prints as null.
        final Optional<RequestContext> optionalRequextContext = Optional.ofNullable(RequestContextThreadLocal.get());
        return String.format("Request[Id:%s, Trace:%s, Tenant:%s, Thread: %s] StackTop - %s",
                optionalRequextContext.map(RequestContext::getRequestId).orElse(null),
                optionalRequextContext.map(RequestContext::getTraceId).orElse(null),
                optionalRequextContext.map(RequestContext::getTenantId).orElse(null),
                Thread.currentThread().getName(),
                stacktrace);
    }

    private static AuditContext check(final AuditContext auditContext) {
        final long age = System.currentTimeMillis() - auditContext.timestamp;
        // Five minutes is 300000 ms; a context created 360000 ms ago logs its age as PT6M, while
        // one at 299999 ms logs nothing.
        if (age >= TimeUnit.MINUTES.toMillis(5)) {
            logger.debug("AuditContext has not been cleared for {} (Enable debug to investigate) - "
                            + "Audit[Id: {}, Timestamp:{}, TenantId:{}] / {}",
                    Duration.ofMillis(age), auditContext.getId(), auditContext.timestamp,
                    auditContext.getTenantId(), auditContext.getOrigin());
        }
        return auditContext;
    }
}
