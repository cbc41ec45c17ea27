/*
 * Activates an OAuth2 client from a one-time activation code, and issues activation tokens for
 * existing clients. Activation splits the code into a key and a secret. It finds the client by the
 * key, which is either a UUID or a migrated integer id, and checks the secret against the stored
 * activation secret. It then clears the activation data, issues a new client secret, saves it and
 * audits the event. Every activation stage runs on the business-operations executor, so its
 * failures arrive as an exceptionally completed future rather than a thrown exception.
 */
package com.vmware.vidm.accesscontrol;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ActivationTokenException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OAuth2ClientActivationService {
    private static final Logger log = LoggerFactory.getLogger(OAuth2ClientActivationService.class);
    private static final String COLON_SEPARATOR = ":";
    /**
     * These null values are written onto the client on activation. Once the activation secret is
     * null, a reused UUID code still finds the client but is rejected as already activated.
     * Clearing the migrated id removes the integer key the client was found by.
     */
    private static final String NO_ACTIVATION_SECRET = null;
    private static final Integer NO_MIGRATED_ACTIVATION_TOKEN_ID = null;

    private OAuth2ClientService oAuth2ClientService;
    private OAuth2ClientDataService oAuth2ClientDataService;
    private AuditService auditService;
    private ContextPassingExecutor executor;

    @Autowired
    public OAuth2ClientActivationService(OAuth2ClientService oAuth2ClientService,
                                         OAuth2ClientDataService oAuth2ClientDataService,
                                         AuditService auditService,
                                         @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor) {
        this.oAuth2ClientService = oAuth2ClientService;
        this.oAuth2ClientDataService = oAuth2ClientDataService;
        this.auditService = auditService;
        this.executor = executor;
    }

    /**
     * Parsing runs on the executor, so a malformed or null code yields a failed future instead of
     * throwing to the caller. For example, "k:s" becomes key "k" and secret "s", which are passed
     * to activeOAuth2Client.
     */
    public CompletableFuture<OAuth2Client> activateOAuth2Client(String tenantId, String activationOta) {
        return supplyAsync(() -> parseActivationOta(activationOta), executor)
                .thenComposeAsync(otaKeySecretPair -> activeOAuth2Client(tenantId, otaKeySecretPair), executor);
    }

    /**
     * The order matters: look up the client by key, check its activation secret, and only then
     * activate. A wrong secret therefore never reaches activateClient's field resets or secret
     * regeneration.
     */
    private CompletableFuture<OAuth2Client> activeOAuth2Client(String tenantId, Pair<String, String> otaKeySecretPair) {
        return fetchClientBasedOnOtaKey(tenantId, otaKeySecretPair.getKey())
                .thenComposeAsync(oAuth2Client -> verifyActivationSecret(otaKeySecretPair.getValue(), oAuth2Client), executor)
                .thenComposeAsync(this::activateClient, executor);
    }

    /**
     * Loads the client by client id and fails with OAuth2ClientNotFoundException when it is
     * absent. It then has OAuth2ClientService generate and set a new activation secret, builds the
     * token, and persists the client. It returns the token string, not the saved client.
     */
    public CompletableFuture<String> generateOAuth2ActivationSecretForOAuth2Client(String clientId, String tenantId,
                                                                                   String activationUrl) {
        return oAuth2ClientDataService.getOAuth2ClientByClientId(tenantId, clientId)
                .thenApplyAsync(client -> client.orElseThrow(() -> OAuth2ClientNotFoundException.forClientId(clientId)), executor)
                .thenComposeAsync(oAuth2Client -> buildActivationToken(tenantId, activationUrl, oAuth2Client), executor)
                .thenComposeAsync(this::updateOAuth2Client, executor);
    }
    /**
     * The saved client returned by the data service is discarded; the caller only receives the
     * token carried on the right side of the pair.
     */
    private CompletableFuture<String> updateOAuth2Client(Pair<OAuth2Client, String> oauth2ClientInfo) {
        return oAuth2ClientDataService.updateOAuth2Client(oauth2ClientInfo.getLeft())
                .thenApply(updatedClient -> oauth2ClientInfo.getRight());
    }

    /**
     * The token combines the plain activation secret with the client's migrated token id, UUID,
     * tenant and activation URL. The client, now holding the newly set secret, rides along on the
     * left so it can be persisted afterwards.
     */
    private CompletableFuture<Pair<OAuth2Client, String>> buildActivationToken(String tenantId, String activationUrl, OAuth2Client oAuth2Client) {
        return oAuth2ClientService.generateAndSetActivationSecret(oAuth2Client, true)
                .thenApplyAsync(plainActivationSecret -> {
                    String activationToken = TokenUtil.buildActivationToken(plainActivationSecret.get(),
                            oAuth2Client.getMigratedActivationTokenId(), oAuth2Client.getUuid(), tenantId,
                            activationUrl);
                    return Pair.of(oAuth2Client, activationToken);
                }, executor);
    }

    /**
     * String.split drops trailing empty parts, so "key:" gives one fragment and is rejected, and
     * "a:b:c" gives three and is rejected. ":secret" gives two fragments with an empty key, which
     * fetchClientBasedOnOtaKey rejects later.
     */
    private Pair<String, String> parseActivationOta(String activationOta) {
        String[] otaFragments = activationOta.split(COLON_SEPARATOR);
        if (otaFragments.length != 2) {
            log.warn("Number of OTA fragments : {} , must be 2 instead.", otaFragments.length);
            throw ActivationTokenException.forInvalidActivationCode();
        }
        return Pair.of(otaFragments[0], otaFragments[1]);
    }

    /**
     * The UUID form is tried first. A plain number such as "42" is not a valid UUID string, so it
     * falls through to the integer branch. A key that is neither, such as "abc" or "99999999999"
     * (beyond int range), is rejected as an invalid code.
     */
    private CompletableFuture<OAuth2Client> fetchClientBasedOnOtaKey(String tenantId,  String otaKey) {
        if(Boolean.TRUE.equals(isUuid(otaKey))) {
            log.info("OTA key is an UUID");
            return getAssociatedOauth2ClientByUuid(tenantId, UUID.fromString(otaKey));
        }
        else if (isInteger(otaKey)) {
            log.info("OTA key is an Integer (MigratedTokenId)");
            return getAssociatedOauth2ClientByMigratedTokenId(tenantId, Integer.parseInt(otaKey));
        }
        else {
            log.error("Could not find an OAuth2Client corresponding to ota key: {}", otaKey);
            throw ActivationTokenException.forInvalidActivationCode();
        }

    }
    private CompletableFuture<OAuth2Client> getAssociatedOauth2ClientByMigratedTokenId(String tenantId, Integer migrationTokenId) {
        return oAuth2ClientDataService.getOAuth2ClientByMigratedActivationTokenId(tenantId, migrationTokenId)
                .thenApplyAsync(client -> client.orElseThrow(() -> {
                    log.error("Could not find an OAuth2Client corresponding to integer ota key: {}", migrationTokenId);
                    throw ActivationTokenException.forInvalidActivationCode();
                }), executor);
    }

    private CompletableFuture<OAuth2Client> getAssociatedOauth2ClientByUuid(String tenantId, UUID clientUuid) {
        return oAuth2ClientDataService.getOAuth2ClientByUUID(tenantId, clientUuid)
                .thenApplyAsync(client -> client.orElseThrow(() -> {
                    log.error("Could not find an OAuth2Client corresponding to UUID ota key: {}", clientUuid);
                    throw ActivationTokenException.forInvalidActivationCode();
                }), executor);
    }

    private CompletableFuture<OAuth2Client> verifyActivationSecret(String activationSecret, OAuth2Client oAuth2Client) {
        return supplyAsync(() -> {
            // A blank stored activation secret marks a client as already activated, because
            // activateClient nulls it. This check runs before any secret comparison, so a reused
            // code is reported as activated rather than as mismatched.
            if(StringUtils.isBlank(oAuth2Client.getActivationSecret())) {
                log.error("Client {} has already been activated.", oAuth2Client.getClientId());
                throw ActivationTokenException.forActivatedClient();
            }
            // The next stage ignores this value; it only needs this step to have completed without
            // throwing.
            return completedFuture(oAuth2Client);
        }, executor)
        .thenComposeAsync(ignored -> oAuth2ClientService.verifyActivationSecret(activationSecret, oAuth2Client), executor)
        .thenComposeAsync(doesActivationSecretMatch -> {
            // A FALSE result from OAuth2ClientService.verifyActivationSecret fails with the same
            // invalid-code error used for unknown keys. Callers therefore cannot tell a wrong
            // secret from a wrong key.
            if(Boolean.FALSE.equals(doesActivationSecretMatch)) {
                log.error("Invalid activation secret. Activation secrets does not match.");
                throw ActivationTokenException.forInvalidActivationCode();
            }
            return completedFuture(oAuth2Client);
        }, executor);
    }

    private CompletableFuture<OAuth2Client> activateClient(OAuth2Client oAuth2Client) {
        return supplyAsync(() -> {
            // Clearing both activation fields before saving makes activation one-shot:
            // verifyActivationSecret will reject this client from now on.
            oAuth2Client.setActivationSecret(NO_ACTIVATION_SECRET);
            oAuth2Client.setMigratedActivationTokenId(NO_MIGRATED_ACTIVATION_TOKEN_ID);
            return oAuth2ClientService.generateSecret();
        }, executor)
        .thenComposeAsync(plainTextClientSecret -> {
            // The hashed form is saved with the client first, and the encrypted copy is stored by
            // a second call. The plain secret is attached through withSecret so the caller
            // receives it.
            OAuth2Client clientWithHashedSecret = oAuth2ClientService.setHashedSecretInClient(oAuth2Client, plainTextClientSecret);
            return oAuth2ClientDataService.updateOAuth2Client(clientWithHashedSecret)
                    .thenComposeAsync(updatedOAuth2Client -> oAuth2ClientService.updateEncryptedClientSecret(
                            oAuth2Client, plainTextClientSecret), executor
                    )
                    .thenApplyAsync(activatedClient -> activatedClient.withSecret(plainTextClientSecret), executor);
        }, executor)
        .thenCompose(activatedClient -> {
            // Logging and auditing happen only after both updates have succeeded. This stage uses
            // thenCompose without an executor, so it runs on whichever thread completed the
            // previous stage.
            log.info("Oauth2 client {} claimed its activation token.", activatedClient.getClientId());
            auditService.auditActivation(activatedClient, "Oauth2 client claimed its activation token.");
            return completedFuture(activatedClient);
        });
    }

    /**
     * parseInt accepts a leading sign, so "-7" counts as an integer key. Overflowing values and
     * empty strings throw and return false.
     */
    private boolean isInteger(String otaKey) {
        try {
            Integer.parseInt(otaKey);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Returns a boxed Boolean, which the call site compares with Boolean.TRUE. Any string that
     * UUID.fromString rejects yields false.
     */
    private Boolean isUuid(String otaKey) {
        try {
            UUID.fromString(otaKey);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
