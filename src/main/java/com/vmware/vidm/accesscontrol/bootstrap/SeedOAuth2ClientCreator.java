/*
 * Seeds OAuth2 client records into the root tenant and later attaches legacy user identifiers from
 * stored shadow-user data. loadSeedClients reads seed entries, builds one client-credentials
 * OAuth2Client per entry, creates each missing client or updates the secret of an existing one,
 * then deletes the seed file. Seed entries come from two sets of properties when the environment
 * is CLOUD_CSP, and from a JSON file otherwise. loadShadowUsers follows the same read-and-build
 * path, but matches clients to shadow users by client id against user name and saves the
 * identifier. A scheduled task started after construction repeats that load for a configured
 * window, and asynchronous steps run on the injected executor.
 */
package com.vmware.vidm.accesscontrol.bootstrap;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ShadowUserStorage;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when acs.enable.seed.data is true; a missing property leaves it out.
 */
@Component
@ConditionalOnProperty(name = "acs.enable.seed.data", havingValue = "true", matchIfMissing = false)
public class SeedOAuth2ClientCreator {

    private static final Logger log = LoggerFactory.getLogger(SeedOAuth2ClientCreator.class);

    /**
     * Fixed TTLs applied to every client built in constructOAuth2Client, regardless of
     * environment.
     */
    private static final int DEFAULT_ACCESS_TOKEN_TTL = 21600;
    private static final int DEFAULT_REFRESH_TOKEN_TTL = 2592000;

    /**
     * Key passed to ShadowUserStorage to fetch the shadow-user list.
     */
    final static String SHADOW_USER_KEY = "shadow_user";

    /**
     * Length of the retry window, counted from when loadShadowUsersWithRetries runs, after which
     * the repeating task cancels itself.
     */
    @Value("${accesscontrol.loadShadowUsers.retry.minutes:5}")
    private int loadShadowUsersRetryMinutes;

    /**
     * Passed as the fixed delay to scheduleWithFixedDelay, which takes milliseconds, so the
     * default 60000 is one minute between runs.
     */
    @Value("${accesscontrol.loadShadowUsers.delay.mil:60000}")
    private int loadShadowUsersDelayMil;

    /**
     * When false, each scheduled run returns at once, touching neither the seed source nor the
     * nullable shadowUserStorage.
     */
    @Value("${accesscontrol.seed.clients.loadShadowUserJson:false}")
    private boolean isLoadShadowUserJson;

    /**
     * Used both to read the seed file and to delete it after seeding.
     */
    @Value("${accesscontrol.seed.clients.path}")
    private String seedClientsPath;

    /**
     * Only CLOUD_CSP, compared case-insensitively, selects the property-based clients; any other
     * value reads the file.
     */
    @Value("${broker.executing.env:ONPREM}")
    private String brokerExecutingEnv;

    /**
     * Ids and secrets of the two CLOUD_CSP clients default to empty strings; scopes default to
     * space-separated lists.
     */
    @Value("${broker.services.client.id:}")
    private String brokerServicesClientId;

    @Value("${broker.services.client.secret:}")
    private String brokerServicesClientSecret;

    @Value("${broker.client.scopes:admin system}")
    private String brokerServicesClientScopes;

    @Value("${broker.operator.client.id:}")
    private String brokerOperatorClientId;

    @Value("${broker.operator.client.secret:}")
    private String brokerOperatorSecret;

    @Value("${broker.operator.scopes:admin system operator}")
    private String brokerOperatorClientScopes;

    private final OAuth2ClientService oAuth2ClientService;

    private final ContextPassingExecutor executor;

    /**
     * Not final because setRootTenantIdSupplier can replace it.
     */
    private Supplier<String> rootTenantIdSupplier;

    private final ShadowUserStorage shadowUserStorage;

    private final TaskScheduler taskScheduler;
    /**
     * Set from scheduleWithFixedDelay's return value and read by the scheduled task itself to
     * cancel the schedule.
     */
    private ScheduledFuture scheduledFuture;

    @Autowired
    public SeedOAuth2ClientCreator(final OAuth2ClientService oAuth2ClientService,
            @Qualifier("gateway-mesh-root-tenant-provider") final Supplier<String> rootTenantIdSupplier,
            @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor, @Nullable final ShadowUserStorage shadowUserStorage, final TaskScheduler taskScheduler) {
        this.oAuth2ClientService = oAuth2ClientService;
        this.rootTenantIdSupplier = rootTenantIdSupplier;
        this.executor = executor;
        this.shadowUserStorage = shadowUserStorage;
        this.taskScheduler = taskScheduler;
    }

    /**
     * Load seed clients JSON files. Parse and create client records from the seed clients JSON.
     */
    public CompletableFuture<Void> loadSeedClients() {
        // If the combined create/update future completes exceptionally, the thenCompose step is
        // skipped and the seed file is not deleted.
        return loadSeedData()
                .thenApplyAsync(this::constructOAuth2Clients, executor)
                .thenComposeAsync(clientList -> CompletableFutures.allOf(createOrUpdateOAuth2Clients(clientList)), executor)
                .thenCompose(results -> {
                    log.info("Seed clients loaded successful. Count {}", results.size());
                    return deleteOAuth2ClientsSeedFile();
                });
    }

    /**
     * Load shadow users JSON. Parse and update client records with userId
     */
    public CompletableFuture<Void> loadShadowUsers() {
        if (!isLoadShadowUserJson) {
            log.info("Load shadow users is skipped.");
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        // On-prem, once deleteOAuth2ClientsSeedFile has removed the file, this reads an empty list
        // and so updates no clients.
        return loadSeedData()
                .thenApplyAsync(this::constructOAuth2Clients, executor)
                .thenComposeAsync(this::addLegacyUserIdentifier, executor)
                .thenCompose(results -> {
                    log.info("Shadow users loaded successful.");
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                });
    }

    /**
     * Each built client whose clientId equals a shadow user's userName gets that user's id and
     * UUID and is saved through createOrUpdateOAuth2Client. The future resolves to the whole input
     * list, matched or not.
     */
    private CompletableFuture<List<OAuth2Client>> addLegacyUserIdentifier(List<OAuth2Client> oAuth2Clients) {
        return loadShadowUserJson()
                .thenComposeAsync(shadowUserMap -> {
                    // The flag is read again when the shadow data arrives; if it has been turned
                    // off meanwhile, the list passes through unchanged.
                    if (isLoadShadowUserJson) {
                        return CompletableFutures.allOf(oAuth2Clients.stream()
                                .filter(oAuth2Client -> shadowUserMap.containsKey(oAuth2Client.getClientId()))
                                .map(client -> {
                                    final ShadowUser shadowUser = shadowUserMap.get(client.getClientId());
                                    client.setLegacyUserIdentifier(shadowUser.getUserId(),
                                            UUID.fromString(shadowUser.getUserUUid()));
                                    return client;
                                }).map(this::createOrUpdateOAuth2Client).toList())
                                .thenApply(retVal -> oAuth2Clients);
                    }
                    return CompletableFuture.completedFuture(oAuth2Clients);
                }, executor);
    }

    private CompletableFuture<Map<String, ShadowUser>> loadShadowUserJson() {
        return shadowUserStorage.loadShadowUserJson(SHADOW_USER_KEY)
                .thenApplyAsync(this::transformShadowUserJson, executor);
    }

    private Map<String, ShadowUser> transformShadowUserJson(final List<ShadowUser> shadowUsers) {
        // Two shadow users with the same userName make toMap throw IllegalStateException, which
        // fails the whole load.
        return shadowUsers.stream().collect(Collectors.toMap(ShadowUser::getUserName, Function.identity()));
    }

    @VisibleForTesting
    void setLoadShadowUserJson(Boolean loadShadowUserJson) {
        this.isLoadShadowUserJson = loadShadowUserJson;
    }

    @PostConstruct
    public void loadShadowUsersWithRetries() {
        // Sets the deadline to now plus the retry minutes. With the defaults of 5 minutes and
        // 60000 ms, runs happen at roughly 0, 1, 2, 3, 4 and 5 minutes, and the run just past the
        // deadline cancels the schedule.
        Calendar loadShadowUserDuration = Calendar.getInstance();
        loadShadowUserDuration.add(Calendar.MINUTE, loadShadowUsersRetryMinutes);
        // Each tick only starts loadShadowUsers and does not wait for it. A failure is just logged
        // and retried on the next tick, and a success does not stop the schedule.
        scheduledFuture = taskScheduler.scheduleWithFixedDelay(() -> {
            loadShadowUsers().whenComplete((result, e) -> {
                if (e != null) {
                    log.error("Failed to load shadow users.", e);
                }
            });
            log.info("loadShadowUsersWithRetries... {}", loadShadowUsersRetryMinutes);
            if (Calendar.getInstance().after(loadShadowUserDuration)) {
                // This runs only after the deadline, by which time scheduleWithFixedDelay has
                // returned and the field is assigned.
                scheduledFuture.cancel(true);
            }
        }, Calendar.getInstance().getTime(), loadShadowUsersDelayMil);
    }

    private CompletableFuture<SeedClients> loadSeedData() {
        // The source is chosen on every call, so a changed brokerExecutingEnv applies to the next
        // load.
        return CompletableFuture.supplyAsync(() -> {
            if (StringUtils.equalsIgnoreCase("CLOUD_CSP", brokerExecutingEnv)) {
                return getSeedClientsForCspCloudDeployment();
            } else {
                return getSeedClientsForOnPremDeployment();
            }
        }, executor);
    }

    private SeedClients getSeedClientsForCspCloudDeployment() {
        final SeedClients seedClients = new SeedClients();
        log.info("Start seeding initial clients in CSP cloud");
        final List<SeedClients.SeedClient> clients = new ArrayList<>();
        // Exactly two entries are always added, even when the ids and secrets are still their
        // empty defaults.
        clients.add(new SeedClients.SeedClient(brokerServicesClientId, brokerServicesClientSecret, brokerServicesClientScopes));
        clients.add(new SeedClients.SeedClient(brokerOperatorClientId, brokerOperatorSecret, brokerOperatorClientScopes));
        seedClients.getClients().addAll(clients);
        return seedClients;
    }

    private SeedClients getSeedClientsForOnPremDeployment() {
        // FilenameUtils.normalize returns null for a null path or for one whose .. segments climb
        // above the root, such as ../seed.json; both give an empty set.
        final String path = FilenameUtils.normalize(seedClientsPath);
        if (path == null) {
            log.error("File path is null: {}", seedClientsPath);
            return new SeedClients();
        }

        SeedClients seedClients = null;

        try (FileReader fileReader = new FileReader(path);
             JsonReader jsonReader = new JsonReader(fileReader)) {

            final Gson gson = new Gson();
            // An empty file makes Gson return null, which leaves seedClients null for the check
            // below.
            final SeedClients parsedClients = gson.fromJson(jsonReader, SeedClients.class);

            if (parsedClients != null) {
                seedClients = parsedClients;
            }
        } catch (FileNotFoundException e) {
            log.info("Seed client file not found at path: '{}'. Returning empty clients list. Message: '{}'", path, e.getMessage());
        } catch (JsonSyntaxException ex) {
            log.error("Invalid JSON syntax in seed client file '{}'. Returning empty clients list.", path, ex);
        } catch (IOException e) {
            log.error("An I/O error occurred while reading seed client file '{}'. Returning empty clients list.", path, e);
        }

        // Reached with null for an empty file and for every caught error, so these all yield an
        // empty set instead of a failed future.
        if (seedClients == null) {
            log.info("Seed client file is empty. Returning empty clients list.");
            return new SeedClients();
        }

        log.info("Seed client file has been successfully loaded. Size {}", seedClients.getClients().size());
        return seedClients;
    }

    private List<OAuth2Client> constructOAuth2Clients(final SeedClients clients) {
        // Builds one client per seed entry, keeping the entry order.
        return clients.getClients().stream().map(this::constructOAuth2Client).toList();
    }

    private CompletableFuture<Void> deleteOAuth2ClientsSeedFile() {
        // Deletion runs whatever the environment, so a file at the configured path is removed in
        // CLOUD_CSP mode too. A failed delete is only logged, and loadSeedClients still completes
        // normally.
        return CompletableFuture.runAsync(() -> {
            final String seedFileStringPath = FilenameUtils.normalize(seedClientsPath);
            if (seedFileStringPath == null) {
                return;
            }

            Path seedFilePath = Paths.get(seedFileStringPath);

            // If the file is missing, for example because an earlier run already deleted it,
            // nothing is done.
            if (seedFilePath.toFile().exists()) {
                try {
                    log.info("Deleting the seed file.");
                    Files.delete(seedFilePath);
                } catch (Exception e) {
                    log.error("Failed to delete the seed file.", e);
                }
            }
        }, executor);
    }

    private OAuth2Client constructOAuth2Client(final SeedClients.SeedClient client) {
        // The tenant id is read from the supplier for each client; the display name repeats the
        // client id.
        return oAuth2ClientService.aOAuth2Client()
                .withClientId(client.getClientId())
                .withTenantId(rootTenantIdSupplier.get())
                .withDisplayName(client.getClientId())
                .withSecret(client.getClientSecret())
                .withScope(client.getScopes())
                .withGrantType(GrantType.CLIENT_CREDENTIALS.toString())
                .withIsInheritanceAllowed(true)
                .withAccessTokenTTL(DEFAULT_ACCESS_TOKEN_TTL)
                .withRefreshTokenTTL(DEFAULT_REFRESH_TOKEN_TTL);
    }

    private List<CompletableFuture<OAuth2Client>> createOrUpdateOAuth2Clients(final List<OAuth2Client> clientList) {
        final List<CompletableFuture<OAuth2Client>> completableFutureList = new ArrayList<>();
        // All lookups start at once, and no future waits on another.
        clientList.stream().forEach(oAuth2Client -> completableFutureList.add(this.createOrUpdateOAuth2Client(oAuth2Client)));
        return completableFutureList;
    }

    private CompletableFuture<OAuth2Client> createOrUpdateOAuth2Client(final OAuth2Client oauth2Client) {
        return getOAuth2Client(oauth2Client).thenComposeAsync((optionalClient) -> {
            if (optionalClient.isPresent()) {
                // The stored record keeps its own fields; only the legacy identifier is copied
                // here, and updateOAuth2Client replaces the secret.
                optionalClient.get().setLegacyUserIdentifier(oauth2Client.getLegacyUserIdentifier());
                return updateOAuth2Client(oauth2Client, optionalClient.get());
            } else {
                return createOAuth2Client(oauth2Client);
            }
        }, executor);
    }

    private CompletableFuture<OAuth2Client> createOAuth2Client(final OAuth2Client oauth2Client) {
        log.info("Client not present already, creating {}", oauth2Client.getClientId());
        return oAuth2ClientService.createOAuth2Client(oauth2Client, false);
    }

    private CompletableFuture<OAuth2Client> updateOAuth2Client(final OAuth2Client oauth2Client, OAuth2Client client) {
        log.info("Client present already, updating client secret {}", client.getClientId());
        // The stored record is sent with only its secret replaced, so stored scopes and TTLs are
        // not overwritten by seed values.
        return oAuth2ClientService.updateOAuth2Client(client.withSecret(oauth2Client.getSecret()), false, false);
    }

    private CompletableFuture<Optional<OAuth2Client>> getOAuth2Client(final OAuth2Client oauth2Client) {
        return oAuth2ClientService.getOAuth2ClientByClientId(oauth2Client.getTenantId(),
                        oauth2Client.getClientId())
                .thenApply(Optional::of).exceptionally((e) -> {
                    // The failure passes through ExceptionUtils.cleanseTop before the type check,
                    // because exceptionally can receive it wrapped in a CompletionException.
                    final Throwable throwable = ExceptionUtils.cleanseTop(e);
                    // there is no client record, return Optional.empty()
                    if (throwable instanceof OAuth2ClientNotFoundException) {
                        return Optional.empty();
                    } else {
                        log.error("Exception while fetching oauth2 client", throwable);
                        // Rethrowing fails this client's future, and with it the combined
                        // create/update or shadow-user future.
                        throw new CompletionException(throwable);
                    }
                });
    }

    @VisibleForTesting
    void setSeedClientsPath(String seedClientsPath) {
        this.seedClientsPath = seedClientsPath;
    }

    @VisibleForTesting
    void setRootTenantIdSupplier(Supplier<String> rootTenantIdSupplier) {
        this.rootTenantIdSupplier = rootTenantIdSupplier;
    }

    @VisibleForTesting
    void setCspClientDetails(final String brokerExecutingEnv,
                             final String brokerServicesClientId,
                             final String brokerServicesClientSecret,
                             final String brokerServicesClientScopes,
                             final String brokerOperatorClientId,
                             final String brokerOperatorSecret,
                             final String brokerOperatorClientScopes) {
        this.brokerExecutingEnv = brokerExecutingEnv;
        this.brokerServicesClientId = brokerServicesClientId;
        this.brokerServicesClientSecret = brokerServicesClientSecret;
        this.brokerServicesClientScopes = brokerServicesClientScopes;
        this.brokerOperatorClientId = brokerOperatorClientId;
        this.brokerOperatorSecret = brokerOperatorSecret;
        this.brokerOperatorClientScopes = brokerOperatorClientScopes;
    }

    @VisibleForTesting
    void setBrokerExecutingEnv(final String brokerExecutingEnv) {
        this.brokerExecutingEnv = brokerExecutingEnv;
    }
}
