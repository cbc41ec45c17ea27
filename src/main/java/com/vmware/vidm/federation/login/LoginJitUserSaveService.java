/*
 * Creates or updates a just-in-time user from a login's UserContext. It checks for a domain,
 * builds the user media, fetches the tenant's attribute aliases and maps both into a business
 * model for processJitUser. Bad-request and conflict responses from that call become JIT-specific
 * exceptions.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.common.media.Errors;
import com.vmware.vidm.federation.UnexpectedRuntimeException;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.user.JitUserSavingException;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.usergroup.GroupTO;
import com.vmware.vidm.usergroup.JitUserInfoMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.JitUserMapper;
import com.vmware.vidm.usergroup.model.business.JitUserInfo;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.JitUserService;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LoginJitUserSaveService
{
    public static final String JIT_USER_LOGIN = "JIT login";
    private static final Logger log = LoggerFactory.getLogger(LoginJitUserSaveService.class);

    private final JitUserService jitUserService;
    private final JitUserMapper jitUserMapper;
    private final AttributeDefinitionAliasService attributeDefinitionAliasService;
    private final MetricsPublisherUtil metricsPublisherUtil;

    public LoginJitUserSaveService(JitUserService jitUserService,
                                   AttributeDefinitionAliasService attributeDefinitionAliasService,
                                   MetricsPublisherUtil metricsPublisherUtil,
                                   JitUserMapper jitUserMapper) {
        this.jitUserService = jitUserService;
        this.jitUserMapper = jitUserMapper;
        this.attributeDefinitionAliasService = attributeDefinitionAliasService;
        this.metricsPublisherUtil = metricsPublisherUtil;
    }

    public CompletableFuture<UUID> createOrUpdateJitUser(String tenantId, UserContext userContext)
    {
        // A missing domain fails at once with JitUserDomainMissingException, before any remote
        // call.
        if (userContext.getDomain().isEmpty()) {
            return CompletableFutures.failed(new JitUserDomainMissingException());
        }

        // The attributes are copied, so the request gets its own map rather than the context's.
        Map<String, String> sanitizedJitAttributes = new HashMap<>(userContext.getUserAttributes());
        AuditContext auditContext = AuditContext.getOrCreate();
        // The audit user name is set to the JIT login marker only when the current audit context
        // has none.
        if (StringUtils.isEmpty(auditContext.getUserName())) {
            auditContext.withUserName(JIT_USER_LOGIN);
        }

        // A missing user UUID or domain becomes null in the media, and the last login time is the
        // current epoch second.
        final JitUserInfoMedia jitUserInfoMedia = new JitUserInfoMedia()
                .withId(userContext.getUserUuid().orElse(null))
                .withUserName(userContext.getUsername())
                .withGroups(createGroups(userContext.getGroupMembership()))
                .withDomain(userContext.getDomain().orElse(null))
                .withAdminRuleSetIds(userContext.getAdminJitRuleSetIds())
                .withAttributes(sanitizedJitAttributes)
                .withLastLoginTime(Instant.now().getEpochSecond());

        // Only failures from processJitUser pass through the exception translation; a failed alias
        // lookup reaches the caller unchanged.
        return attributeDefinitionAliasService.getUserAttributeAliases(tenantId).thenCompose(
                attributeAliases -> {
                       JitUserInfo jitUserInfo = jitUserMapper.toBusinessModel(
                               jitUserInfoMedia, attributeAliases, null
                       );
                       return jitUserService.processJitUser(tenantId, jitUserInfo, attributeAliases)
                               .exceptionally(this::handleJitOperationFailedException);
                });
    }

    /**
     * This overload never publishes the unexpected-failure metric.
     */
    private <T> T handleJitOperationFailedException(final Throwable e)
    {
        return handleJitOperationFailedException(e, false);
    }

    private <T> T handleJitOperationFailedException(final Throwable e, boolean publishMetricsOnUnexpectedFailures)
    {
        final Throwable cause = ExceptionUtils.cleanseTop(e);
        log.debug("Error while calling JitService API", cause);

        // A bad request becomes JitUserSavingException carrying the response's errors, or default
        // errors when the body cannot be deserialized.
        if (cause instanceof ScBadRequestException) {
            Errors errors;
            try {
                errors = ((ScBadRequestException)cause).getResponse().deserialize(Errors.class);
            } catch (Exception ignored) {
                log.warn("Cannot deserialize errors from response");
                throw JitUserSavingException.withDefaultErrors();
            }
            throw JitUserSavingException.withErrors(errors);
        }
        // A conflict becomes JitDuplicateUserException using the first error's message, or a
        // generic duplicate message when the body cannot be read or holds no errors.
        if (cause instanceof ScConflictException) {
            Errors errors;
            try {
                errors = ((ScConflictException)cause).getResponse().deserialize(Errors.class);
            } catch (Exception ignored) {
                log.warn("Cannot deserialize errors from response");
                throw new JitDuplicateUserException("Duplicate JIT user found during creation", cause);
            }
            if(errors.getErrors().isEmpty()) {
                log.warn("Cannot get errors from response as its empty");
                throw new JitDuplicateUserException("Duplicate JIT user found during creation", cause);
            }
            else {
                throw new JitDuplicateUserException(errors.getErrors().get(0).getMessage(), cause);
            }
        }

        // Anything else is logged, counted only when the flag is set, then rethrown as-is if
        // unchecked or wrapped in UnexpectedRuntimeException if checked.
        log.error("Unexpected failure on JIT API call", cause);
        if (publishMetricsOnUnexpectedFailures)
            metricsPublisherUtil.publishLoginProcessingExceptionMetric();

        if (cause instanceof RuntimeException)
            throw (RuntimeException)cause;
        throw new UnexpectedRuntimeException(cause);
    }

    private List<GroupTO> createGroups(List<String> groupMembership)
    {
        // Returns null rather than an empty list when the membership is null or empty, so the
        // media gets no group list.
        List<GroupTO> groups = null;
        if (CollectionUtils.isNotEmpty(groupMembership)) {
            groups = groupMembership.stream().map(GroupTO::new).collect(Collectors.toList());
        }
        return groups;
    }
}
