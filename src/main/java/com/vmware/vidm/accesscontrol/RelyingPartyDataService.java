/*
 * Asynchronous create, read, update and delete of relying parties, where the issuer string serves
 * as the lookup and delete key.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.RelyingParty;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

@Nonnull
public interface RelyingPartyDataService {

    RelyingParty aRelyingParty();

    CompletableFuture<RelyingParty> createRelyingParty(RelyingParty relyingParty);

    CompletableFuture<Page<RelyingParty>> getRelyingParties(Optional<PageInfo> pageInfo);

    CompletableFuture<Optional<RelyingParty>> getRelyingPartyByIssuer(String issuer);

    CompletableFuture<RelyingParty> updateRelyingParty(RelyingParty relyingParty);

    /**
     * Both delete overloads return the RelyingParty instead of Void; one takes the object, the
     * other its issuer.
     */
    CompletableFuture<RelyingParty> deleteRelyingParty(RelyingParty relyingParty);

    CompletableFuture<RelyingParty> deleteRelyingParty(String issuer);
}
