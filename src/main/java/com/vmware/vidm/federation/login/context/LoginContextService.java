/*
 * Stores, loads and deletes login contexts for a tenant by turning each LoginContext into a JSON
 * string held in a LoginContextDbEntry and parsing it back on read. Writes and deletes go straight
 * to LoginContextDataService. Reads take the data service's future and map the entry to a
 * LoginContext on the injected executor. One static ObjectMapper is shared by every instance, and
 * JSON errors on either path are reported as LoginContextJsonProcessingException carrying the
 * context id.
 */
package com.vmware.vidm.federation.login.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.datastore.LoginContextDataService;
import com.vmware.vidm.federation.datastore.model.LoginContextDbEntry;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * LoginContextService defines various operations to manage the LoginContexts
 */
@Service
@Validated
public class LoginContextService {

    private LoginContextDataService loginContextDataService;
    private ContextPassingExecutor executor;
    /**
     * Shared across instances; the constructor adds the java.time and JDK 8 modules so date-time
     * and Optional values can be written and read.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public LoginContextService(LoginContextDataService loginContextDataService,
                               @Qualifier("businessOperationsExecutorFederation")
                               ContextPassingExecutor executor) {
        this.executor = executor;
        this.loginContextDataService = loginContextDataService;
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.registerModule(new Jdk8Module());
    }

    public CompletableFuture<Optional<LoginContext>> getLoginContext(String tenantId, UUID loginContextId) {
        // Resolves to empty when no entry exists for the tenant and id; a JSON parse failure fails
        // the returned future instead of being thrown here.
        return loginContextDataService.get(tenantId, loginContextId)
                .thenApplyAsync(loginContextDbEntryOptional -> {
                    if (loginContextDbEntryOptional.isEmpty()) {
                        return Optional.empty();
                    }
                    return Optional.of(mapToLoginContext(loginContextDbEntryOptional.get()));
                }, executor);
    }

    public CompletableFuture<Void> addLoginContext(LoginContext loginContext) {
        // The entry's id and tenant are copied from the context, matching the tenant and id that
        // getLoginContext and deleteLoginContext take.
        LoginContextDbEntry loginContextDbEntry = loginContextDataService.newLoginContextDbEntry();
        loginContextDbEntry.setLoginContextId(loginContext.getContextUuid());
        loginContextDbEntry.setTenantId(loginContext.getTenantId());
        try {
            // A serialization failure is thrown directly to the caller on this thread, before any
            // store call is made, rather than as a failed future.
            loginContextDbEntry.setLoginContext(objectMapper.writeValueAsString(loginContext));
        } catch (JsonProcessingException e) {
            throw LoginContextJsonProcessingException
                    .withLoginContextIdAndErrorMessage(loginContext.getContextUuid().toString(), e.getMessage());
        }
        return loginContextDataService.add(loginContextDbEntry);
    }

    public CompletableFuture<Void> deleteLoginContext(String tenantId, UUID loginContextId) {
        return loginContextDataService.delete(tenantId, loginContextId);
    }

    private LoginContext mapToLoginContext(LoginContextDbEntry loginContextDb) {
        try {
            return objectMapper.readValue(loginContextDb.getLoginContext(), LoginContext.class);
        } catch (JsonProcessingException e) {
            throw LoginContextJsonProcessingException
                    .withLoginContextIdAndErrorMessage(loginContextDb.getLoginContextId().toString(), e.getMessage());
        }
    }

}
