package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.OTA;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Interface defining the methods to be used for managing OTA tokens.
 */
@Nonnull
public interface OTADataService {
    /**
     * Factory for a new OTA instance, to fill in before passing it to addOta or saveOta.
     */
    OTA aOTA();

    /**
     * Add an <code>OTA</code> to the list of tokens in the repository.
     * @param ota The token to add
     * @return A CompletableFuture which will contain the token which was added to the repository
     */
    CompletableFuture<OTA> addOta(final OTA ota);

    /**
     * Save an <code>OTA</code> in the repository.
     * @param ota The ota object which is to be saved in the DB
     * @return the returned OTA which was saved using the repository
     */
    OTA saveOta(OTA ota);

    /**
     * Delete an <code>OTA</code> from the repository
     * @param ota The token to delete
     * @return A CompletableFuture which will complete when the delete has completed
     */
    CompletableFuture<Void> deleteOta(final OTA ota);

    /**
     * Fetch a token with a specific hash from the repository
     * @param hash The hash of the token to fetch
     * @return The fetched token
     */
    OTA fetchOta(String hash);

    /**
     * Get a list of all the expired <code>OTA</code>s in the repository
     * @return A CompletableFuture which will contain the OTAs which should be deleted from the repository
     */
    CompletableFuture<List<OTA>> getAllExpiredOtas();

    /**
     * Delete a list of <code>OTA</code> objects from the repository
     * @param otas A list of <code>OTA</code>s to delete
     * @return A CompletableFuture which will complete when the deletes have completed
     */
    CompletableFuture<Void> deleteAll(final List<OTA> otas);

    /**
     * Looks up by hash like fetchOta, but returns a future holding an Optional. Absence becomes an
     * empty value and the caller need not block. fetchOta returns the token directly.
     */
    CompletableFuture<Optional<OTA>> getHashedOta(String hash);
}
