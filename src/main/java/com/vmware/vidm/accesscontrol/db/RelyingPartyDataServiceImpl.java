/*
 * Does create, read, update and delete for relying parties, which are keyed by issuer, through a
 * repository called on the shared database executor. Listing takes an optional page request and
 * without one fetches every row in a single page, in case-insensitive ascending order of issuer.
 * Delete by object works through delete by issuer, which looks up the stored row first and fails
 * with RelyingPartyException when there is none. Arguments to create and update must be the entity
 * type made by aRelyingParty.
 */
package com.vmware.vidm.accesscontrol.db;

import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.RelyingPartyDataService;
import com.vmware.vidm.accesscontrol.db.entity.RelyingPartyDb;
import com.vmware.vidm.accesscontrol.db.repository.RelyingPartyRepository;
import com.vmware.vidm.accesscontrol.exceptions.RelyingPartyException;
import com.vmware.vidm.accesscontrol.model.RelyingParty;
import com.vmware.vidm.accesscontrol.rds.utils.PageUtils;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Nonnull
public class RelyingPartyDataServiceImpl extends AbstractDataServiceImpl implements RelyingPartyDataService {

    @Autowired
    private RelyingPartyRepository relyingPartyRepository;

    @Autowired
    @Qualifier("dbOperationsExecutor")
    private ContextPassingExecutor executor;

    /**
     * Case-insensitive ordering means issuers such as "b" and "A" are listed as "A", then "b".
     */
    private static final Sort.Order ORDER = new Sort.Order(Sort.Direction.ASC, "issuer").ignoreCase();
    private static final Sort SORT_BY_ISSUER_ASC = Sort.by(ORDER);
    /**
     * The default request: page 0 with a size of Integer.MAX_VALUE, so every row comes back in one
     * page.
     */
    private static final PageRequest ALL_VALUES = PageRequest.of(0, Integer.MAX_VALUE, SORT_BY_ISSUER_ASC);
    private static final PageUtils<RelyingParty> RELYING_PARTY_PAGE_UTILS = new PageUtils<>();

    @Override
    public RelyingParty aRelyingParty() {
        return new RelyingPartyDb();
    }

    @Override
    public CompletableFuture<Page<RelyingParty>> getRelyingParties(final Optional<PageInfo> pageInfo) {

        // The page request is built before any task is submitted, so a bad index or size throws
        // right here instead of failing the returned future.
        final PageRequest pageRequest = getPageRequestOrDefault(pageInfo);
        return supplyAsync(() -> relyingPartyRepository.findAll(pageRequest), executor)
                .thenApply(RELYING_PARTY_PAGE_UTILS::convertToPage)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Optional<RelyingParty>> getRelyingPartyByIssuer(final String issuer) {
        return supplyAsync(() -> relyingPartyRepository.getRelyingPartyByIssuer(issuer), executor).exceptionally(this::convertAndThrow).thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<RelyingParty> createRelyingParty(RelyingParty relyingParty) {

        log.debug("Trying to create Relying Party with issuer:{}", relyingParty.getIssuer());

        return supplyAsync(() -> {
            // Each create gets a new random UUID and both timestamps before the type check, so an
            // id supplied by the caller is replaced.
            final RelyingPartyDb relyingPartyToSave = asRelyingPartyDb(relyingParty.withRelyingPartyId(UUID.randomUUID()).withCreatedDate().withModifiedDate());
            return relyingPartyRepository.save(relyingPartyToSave);
        }, executor).exceptionally(this::convertAndThrow).thenApply(client -> {
            log.debug("Successfully created Relying party with id:{} for issuer:{}", relyingParty.getRelyingPartyId(),
                    relyingParty.getIssuer());
            return client;
        });
    }

    @Override
    public CompletableFuture<RelyingParty> updateRelyingParty(final RelyingParty relyingParty) {
        log.debug("Trying to update RelyingParty with issuerUrl:{}", relyingParty.getIssuer());

        return supplyAsync(() -> {
            // Only the modified date changes here. The object is saved as given, so it must carry
            // the identity of the stored row it updates.
            final RelyingPartyDb relyingPartyToSave = asRelyingPartyDb(relyingParty.withModifiedDate());
            return relyingPartyRepository.save(relyingPartyToSave);
        }, executor).exceptionally(this::convertAndThrow).thenApply(updatedRelyingParty -> {
            log.debug("Successfully updated RelyingParty with issuer:{}", updatedRelyingParty.getIssuer());
            return updatedRelyingParty;
        });
    }

    @Override
    public CompletableFuture<RelyingParty> deleteRelyingParty(final RelyingParty relyingParty) {
        // The lookup goes by issuer alone, so the stored row with that issuer is what gets
        // deleted, whatever else the argument holds.
        return deleteRelyingParty(relyingParty.getIssuer());
    }

    @Override
    public CompletableFuture<RelyingParty> deleteRelyingParty(final String issuer) {
        log.debug("Trying to delete RelyingParty with issuerUrl:{}", issuer);

        return getRelyingPartyByIssuer(issuer)
                .thenApply(relyingParty -> relyingParty.orElseThrow(() -> new RelyingPartyException().relyingPartyNotFoundForIssuer(issuer)))
                .thenApplyAsync(relyingPartyFetched -> {
                    relyingPartyRepository.delete((RelyingPartyDb) relyingPartyFetched);
                    return relyingPartyFetched;
                }, executor)
                .thenApply(deletedRelyingParty -> {
                    log.debug("Successfully deleted RelyingParty with issuerUrl:{}", deletedRelyingParty.getIssuer());
                    return deletedRelyingParty;
                }).exceptionally(this::convertAndThrow);
    }

    private RelyingPartyDb asRelyingPartyDb(Object obj) {
        if (!(obj instanceof RelyingPartyDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }

        return (RelyingPartyDb) obj;
    }

    private PageRequest getPageRequestOrDefault(final Optional<PageInfo> pageInfo) {
        // startIndex is 1-based and becomes a 0-based page number: startIndex 3 with pageSize 10
        // gives PageRequest.of(2, 10), which is rows 20 to 29. A startIndex below 1 or a pageSize
        // below 1 makes PageRequest.of throw IllegalArgumentException.
        return pageInfo.map(pageInfo1 -> PageRequest.of(pageInfo1.getStartIndex() - 1, pageInfo1.getPageSize(), SORT_BY_ISSUER_ASC)).orElse(ALL_VALUES);

    }
}
