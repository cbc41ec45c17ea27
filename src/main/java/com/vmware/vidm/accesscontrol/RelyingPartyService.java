/*
 * Creates, updates, lists and removes relying parties keyed by issuer, passing storage to
 * RelyingPartyDataService and returning CompletableFutures. A single create or update first looks
 * up the issuer, then either fails with a RelyingPartyException or writes through the data
 * service, and turns any failure into a RelyingPartyException. The three batch methods run the
 * matching single-item method for each list element, one after another, inside one task on the
 * business-operations executor. They block the calling thread on that task and return an
 * already-completed future holding the succeeded items and the failed items with their error
 * messages.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.exceptions.RelyingPartyException;
import com.vmware.vidm.accesscontrol.model.PartialResponse;
import com.vmware.vidm.accesscontrol.model.RelyingParty;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Nonnull
@Service
@Validated
public class RelyingPartyService {
    /**
     * Substrings looked for in a DataIntegrityViolationException message to recognise a
     * unique-constraint clash; this one and the next match two different database wordings of the
     * same error.
     */
    private final static String DUPLICATE_KEY_VALUE_VIOLATES_UNIQUE_CONSTRAINT_ERROR_MSG = "duplicate key value violates"
            + " "
            + "unique constraint";
    private static final String DUPLICATE_ENTRY_VIOLATES_UNIQUE_CONSTRAINT_ERROR_MSG = "Duplicate entry";
    private static final Logger log = LoggerFactory.getLogger(RelyingPartyService.class);
    private final RelyingPartyDataService relyingPartyDataService;
    /**
     * Used only by the batch methods, to run their per-item loop off the caller's thread.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public RelyingPartyService(final RelyingPartyDataService relyingPartyDataService,
            @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor) {
        this.relyingPartyDataService = relyingPartyDataService;
        this.executor = executor;
    }

    public RelyingParty anRelyingParty() {
        return relyingPartyDataService.aRelyingParty();
    }

    public CompletableFuture<Page<RelyingParty>> getRelyingParties(final Optional<PageInfo> pageInfo) {
        return relyingPartyDataService.getRelyingParties(pageInfo);
    }

    /**
     * The issuer is checked before inserting, and a unique-constraint error from the insert itself
     * is mapped to the same "already exists" error, which covers an insert of the same issuer
     * landing between the lookup and the write.
     */
    public CompletableFuture<RelyingParty> createRelyingParty(@Valid final RelyingParty relyingPartyRequest) {
        return relyingPartyDataService
                .getRelyingPartyByIssuer(relyingPartyRequest.getIssuer())
                .thenAccept(relyingParty -> {
                    if (relyingParty.isPresent()) {
                        log.warn("Relying party already exists. Failing the request. issuer :{}",
                                relyingPartyRequest.getIssuer());
                        // Throwing inside thenAccept fails the stage, and later stages see the
                        // error wrapped in a CompletionException, which is why the handler below
                        // inspects getCause().
                        throw new RelyingPartyException()
                                .relyingPartyExistForIssuer(relyingPartyRequest.getIssuer());
                    }
                })
                .thenCompose(ignored -> relyingPartyDataService.createRelyingParty(relyingPartyRequest))
                .exceptionally(e -> {
                    log.error("Failed to create relying party", e);
                    // Rethrows the issuer-exists error as is, so it is not turned into a generic
                    // creation failure.
                    if (e.getCause() instanceof RelyingPartyException) {
                        throw (RelyingPartyException) e.getCause();
                    }
                    // For example, a cause message containing "Duplicate entry" becomes
                    // relyingPartyExistForIssuer; any other failure becomes
                    // relyingPartyCreationFailed with the outer exception's message.
                    if (e.getCause() instanceof DataIntegrityViolationException
                            && (e.getCause().getMessage().contains(
                            DUPLICATE_KEY_VALUE_VIOLATES_UNIQUE_CONSTRAINT_ERROR_MSG) ||
                            e.getCause().getMessage().contains(DUPLICATE_ENTRY_VIOLATES_UNIQUE_CONSTRAINT_ERROR_MSG))) {
                        throw new RelyingPartyException().relyingPartyExistForIssuer(relyingPartyRequest.getIssuer());
                    } else {
                        throw new RelyingPartyException().relyingPartyCreationFailed(e.getMessage());
                    }
                });
    }

    /**
     * Items are created strictly in list order, since each creation is joined before the next
     * starts; a failing item is recorded and the loop moves on. The sets are concurrent because
     * the callbacks that fill them may run on other threads. Example: three requests where the
     * second issuer already exists give two successes and one FailedObject holding the second
     * request and its message. An empty list gives a response with two empty sets.
     */
    public CompletableFuture<PartialResponse<RelyingParty>> createRelyingParties(@Valid final List<RelyingParty> relyingPartyList) {
        Set<RelyingParty> successfulRelyingParties = Sets.newConcurrentHashSet();
        Set<PartialResponse.FailedObject<RelyingParty>> failedRelyingParties = Sets.newConcurrentHashSet();

        // allOf over a single future, followed by exceptionally(ex -> null), discards any error
        // escaping the loop task itself, and join blocks the calling thread until every item has
        // been handled.
        CompletableFuture.allOf(
                CompletableFuture.runAsync(
                        () -> relyingPartyList.forEach(
                                relyingParty -> createRelyingParty(relyingParty)
                                        .thenAccept(createdRelyingParty -> successfulRelyingParties.add(relyingParty))
                                        .exceptionally(e -> {
                                            failedRelyingParties.add(new PartialResponse.FailedObject<>(relyingParty, e.getMessage()));
                                            return null;
                                        })
                                        .join()
                        ),
                        executor
                )
        ).exceptionally(ex -> null).join();

        PartialResponse<RelyingParty> partialResponse = new PartialResponse<>(successfulRelyingParties,
                failedRelyingParties);
        // Already completed, because all work has finished by this point; the async return type
        // defers nothing here.
        return CompletableFuture.completedFuture(partialResponse);
    }

    /**
     * Only the public key URL and public key of the stored record are patched, and no other
     * request fields are copied. Every failure, a missing issuer included, reaches exceptionally
     * and is rethrown as relyingPartyUpdateFailed, so a missing issuer comes out as an update
     * failure carrying the caught exception's message.
     */
    public CompletableFuture<RelyingParty> updateRelyingParty(final RelyingParty relyingPartyRequest) {
        return relyingPartyDataService
                .getRelyingPartyByIssuer(relyingPartyRequest.getIssuer())
                .thenApply(relyingPartyFetched ->
                        relyingPartyFetched.orElseThrow(() ->
                                new RelyingPartyException().relyingPartyNotFoundForIssuer(relyingPartyRequest.getIssuer())))
                .thenApply(relyingParty -> setPubicKeyUrlAndPublicKeyForPatch(relyingParty, relyingPartyRequest))
                .thenCompose(relyingPartyDataService::updateRelyingParty)
                .exceptionally(e -> {
                    throw new RelyingPartyException().relyingPartyUpdateFailed(e.getMessage());
                });
    }

    /**
     * Same sequential, error-collecting loop as createRelyingParties, calling updateRelyingParty
     * for each request. The success set holds the request objects, not the records returned by the
     * data service.
     */
    public CompletableFuture<PartialResponse<RelyingParty>> updateRelyingParties(final List<RelyingParty> relyingPartyRequests) {
        Set<RelyingParty> successfulRelyingParties = Sets.newConcurrentHashSet();
        Set<PartialResponse.FailedObject<RelyingParty>> failedRelyingParties = Sets.newConcurrentHashSet();

        CompletableFuture.allOf(
                CompletableFuture.runAsync(
                        () -> relyingPartyRequests.forEach(
                                relyingParty -> updateRelyingParty(relyingParty)
                                        .thenAccept(updatedRelyingParty -> successfulRelyingParties.add(relyingParty))
                                        .exceptionally(e -> {
                                            failedRelyingParties.add(new PartialResponse.FailedObject<>(relyingParty, e.getMessage()));
                                            return null;
                                        })
                                        .join()
                        ),
                        executor
                )
        ).exceptionally(ex -> null).join();

        PartialResponse<RelyingParty> partialResponse = new PartialResponse<>(successfulRelyingParties,
                failedRelyingParties);
        return CompletableFuture.completedFuture(partialResponse);
    }

    /**
     * No issuer lookup or error mapping here; the data service's result and failures pass through
     * unchanged.
     */
    public CompletableFuture<RelyingParty> removeRelyingParty(final RelyingParty relyingPartyRequest) {
        return relyingPartyDataService.deleteRelyingParty(relyingPartyRequest);
    }

    /**
     * Removes each party in order with the same loop as the other batch methods; any failure of
     * removeRelyingParty goes into the failed set with its message.
     */
    public CompletableFuture<PartialResponse<RelyingParty>> removeRelyingParties(final List<RelyingParty> relyingPartyRequests) {
        Set<RelyingParty> successfulRelyingParties = Sets.newConcurrentHashSet();
        Set<PartialResponse.FailedObject<RelyingParty>> failedRelyingParties = Sets.newConcurrentHashSet();

        CompletableFuture.allOf(
                CompletableFuture.runAsync(
                        () -> relyingPartyRequests.forEach(
                                relyingParty -> removeRelyingParty(relyingParty)
                                        .thenAccept(removedRelyingPart -> successfulRelyingParties.add(relyingParty))
                                        .exceptionally(e -> {
                                            failedRelyingParties.add(new PartialResponse.FailedObject<>(relyingParty, e.getMessage()));
                                            return null;
                                        })
                                        .join()
                        ),
                        executor
                )
        ).exceptionally(ex -> null).join();

        PartialResponse<RelyingParty> partialResponse = new PartialResponse<>(successfulRelyingParties,
                failedRelyingParties);
        return CompletableFuture.completedFuture(partialResponse);
    }

    /**
     * Patch merge: a non-blank request value overwrites the fetched one, while a null, empty or
     * whitespace-only value keeps the stored value. Example: request URL "  " and key "k2" over
     * stored URL "u1" and key "k1" give "u1" and "k2". Mutates and returns the fetched object.
     */
    private RelyingParty setPubicKeyUrlAndPublicKeyForPatch(final RelyingParty relyingPartyFetched,
                                                            final RelyingParty relyingPartyRequest) {
        if (StringUtils.isNotBlank(relyingPartyRequest.getPublicKeyUrl())) {
            relyingPartyFetched.setPublicKeyUrl(relyingPartyRequest.getPublicKeyUrl());
        }
        if (StringUtils.isNotBlank(relyingPartyRequest.getPublicKey())) {
            relyingPartyFetched.setPublicKey(relyingPartyRequest.getPublicKey());
        }
        return relyingPartyFetched;
    }

}
