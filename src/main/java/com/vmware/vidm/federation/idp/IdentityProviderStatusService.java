/*
 * Reports identity provider health in two ways. For a tenant, it reads the stored status details
 * and turns each entry into a response that also carries the domain names found across that
 * provider's linked directories. A batch job walks every provider page by page and asks the status
 * helper for the current status. It writes a record only when that status differs from the
 * previous one. The class keeps no mutable state of its own.
 */
package com.vmware.vidm.federation.idp;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.datastore.IdentityProviderDataService;
import com.vmware.vidm.federation.datastore.IdentityProviderStatusDataService;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderDetails;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatus;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatusResponse;
import com.vmware.vidm.federation.datastore.model.IdpStatus;
import com.vmware.vidm.federation.utils.IdentityProviderStatusHelper;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class IdentityProviderStatusService {

    private static final Logger log = LoggerFactory.getLogger(IdentityProviderStatusService.class);
    private final IdentityProviderStatusDataService identityProviderStatusDataService;
    private final IdentityProviderStatusHelper identityProviderStatusHelper;
    private final IdentityProviderDataService identityProviderDataService;
    private final BrokerDirectoryService brokerDirectoryService;
    /**
     * Providers requested per page by updateIdpStatuses, whose loop keeps asking for the next page
     * number until an empty page comes back.
     */
    private static final int PAGE_SIZE = 100;

    @Autowired
    public IdentityProviderStatusService(
        final IdentityProviderStatusDataService identityProviderStatusDataService,
        final IdentityProviderStatusHelper identityProviderStatusHelper,
        final IdentityProviderDataService identityProviderDataService,
        BrokerDirectoryService brokerDirectoryService) {
        this.identityProviderStatusDataService = identityProviderStatusDataService;
        this.identityProviderStatusHelper = identityProviderStatusHelper;
        this.identityProviderDataService = identityProviderDataService;
        this.brokerDirectoryService = brokerDirectoryService;
    }

    /**
     * The mapping runs inside thenApply, so the blocking directory lookups for every provider run
     * on whichever thread completes the data service's future.
     */
    public CompletableFuture<List<IdentityProviderStatusResponse>> getIdentityProvidersStatusByTenantId(String tenantId){
        log.info("Get status for all identity providers by tenant id {} ", tenantId);
        return identityProviderStatusDataService.getAllByTenantId(tenantId)
                .thenApply(this::setIdentityProviderStatusResponse);
    }

    private List<IdentityProviderStatusResponse> setIdentityProviderStatusResponse(
            List<IdentityProviderDetails> identityProviderDetailsList) {
        List<IdentityProviderStatusResponse> response = new ArrayList<>();
        for (IdentityProviderDetails identityProviderDetails : identityProviderDetailsList) {
            IdentityProvider identityProvider = identityProviderDetails.getIdentityProvider();
            List<UUID> directoryIds = identityProvider.getDirectoryIds();
            Set<String> domains = new HashSet<>();
            // A null or empty directory list gives an empty domain set, not a skipped entry, so
            // each stored entry yields one response; a domain found in two directories appears
            // once.
            if (!CollectionUtils.isEmpty(directoryIds)) {
                for (UUID directoryId : directoryIds) {
                    domains.addAll(getDomainsByDirectoryId(directoryId, identityProvider.getTenantId()));
                }
            }
            response.add(new IdentityProviderStatusResponse(
                    identityProviderDetails.getIdpStatus(),
                    identityProviderDetails.getLastSuccessfulLogin(),
                    identityProvider.getIdpId(),
                    identityProvider.getIdpName(),
                    identityProvider.getIdpType(),
                    domains));
        }
        return response;
    }

    /**
     * Blocks on the directory lookup and collects its domain names. Any exception, such as a
     * failed lookup or a null along the chain, is logged and yields an empty set. One bad
     * directory then removes only its own domains from the response.
     */
    private Set<String> getDomainsByDirectoryId(UUID directoryId, String tenantId) {
        Set<String> domains = new HashSet<>();
        try {
            BrokerDirectory brokerDirectory = brokerDirectoryService.get(tenantId, directoryId).join();
            domains.addAll(brokerDirectory.getDirectory()
                    .getDomains()
                    .stream()
                    .map(Domain::getName)
                    .collect(Collectors.toSet()));
        } catch (Exception exception) {
            log.error("Failed to fetch directory data by directory id {}. Exception message: {}",
                    directoryId, exception.getMessage());
        }
        return domains;
    }

    public CompletableFuture<String> updateIdpStatuses() {
        log.info("Starting process update Idps status");
        // Example, assuming the data service pages by number and size: with 250 providers, pages
        // 0, 1 and 2 return 100, 100 and 50 entries, and page 3 is empty and ends the loop, so the
        // data service is called four times.
        int pageNumber = 0;
        try{
            List<IdentityProvider> identityProviderList;
            do {
                log.info("Getting all identity providers status details with pageNumber {}", pageNumber);
                identityProviderList = identityProviderDataService.getAllWithIdentityProviderStatus(pageNumber, PAGE_SIZE).join();
                createOrUpdateIdpsStatusIfChanged(identityProviderList);
                pageNumber++;
            } while (!identityProviderList.isEmpty());
        } catch (Exception e){
            Throwable cause = ExceptionUtils.cleanseTop(e);
            log.error("Error occurred during async IdP status update job with exception ", cause);
        }
        // All pages are processed on the calling thread first, so the future is already complete
        // when returned, and errors are reported only through the log.
        return CompletableFuture.completedFuture("Successfully updated IdP status");
    }


    /**
     * Each provider is handled on its own, and a failure is logged before the loop moves on. A
     * write happens only when the newly computed status differs from the previous one.
     */
    public void createOrUpdateIdpsStatusIfChanged (List<IdentityProvider> identityProviderList){
        for (IdentityProvider identityProvider : identityProviderList) {
            try {
                log.info("Start process for create or update IdP status if changed for IdP with id {}, ", identityProvider.getIdpId());
                IdentityProviderStatus identityProviderStatus = identityProviderStatusDataService
                        .get(identityProvider)
                        .join()
                        .orElse(generateIdentityProviderStatus(identityProvider));
                IdpStatus previousStatus = identityProviderStatus.getIdpStatus();
                identityProviderStatus.setIdpStatus(identityProviderStatusHelper.getIdentityProviderStatus(identityProvider));
                if (!identityProviderStatus.getIdpStatus().equals(previousStatus)) {
                    // A null id marks a record built by generateIdentityProviderStatus rather than
                    // read from storage, so it is added; a stored record is updated.
                    if (identityProviderStatus.getId() == null) {
                        identityProviderStatusDataService.add(identityProviderStatus).get();
                        log.info("The status of IdP was added successfully. idpId {}, idpStatus {}", identityProvider.getIdpId(), identityProviderStatus.getIdpStatus());
                    } else {
                        identityProviderStatusDataService.update(identityProviderStatus).get();
                        log.info("The status of IdP was updated successfully. idpId {}, idpStatus {}", identityProvider.getIdpId(), identityProviderStatus.getIdpStatus());
                    }
                }
            } catch (Exception e) {
                Throwable cause = ExceptionUtils.cleanseTop(e);
                // get() can throw InterruptedException, and re-setting the interrupt flag keeps
                // the interrupt visible to code further up the thread.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("Error occurred during create or update IdP status. Cause: ", cause);
            }
        }
    }

    private IdentityProviderStatus generateIdentityProviderStatus(IdentityProvider identityProvider) {
        return identityProviderStatusDataService
                .anIdentityProviderStatus()
                .withIdentityProvider(identityProvider);
    }


}
