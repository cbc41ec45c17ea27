/*
 * Stores and loads LDAP directory configurations for a tenant, running each repository call on the
 * dbOperationsExecutor and returning a CompletableFuture. Writes copy the entity and encrypt the
 * bind DN password through the crypto gateway before saving. get,
 * getByBrokerDirectoryInternalIdAndTenantId and the save/update results decrypt it again in place,
 * while getAll blanks it. Argument checks fail fast with an already-failed future, and errors
 * raised during the asynchronous database work are routed through the inherited convertAndThrow.
 * delete removes dependent sync profile rows and then the config inside one programmatic
 * transaction.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.ICryptoGatewayService;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectoryConfigDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectorySyncProfileDb;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class LdapDirectoryConfigRdsDataService extends AbstractRdsDataService implements
        LdapDirectoryConfigDataService {

    /**
     * Every read and write of LdapDirectoryConfigDb in this class goes through this repository.
     */
    private final LdapDirectoryConfigRepository repository;
    /**
     * Used only by delete, to find the sync profile attached to the config being removed.
     */
    private final LdapDirectorySyncProfileRepository ldapDirectorySyncProfileRepository;
    private final LdapSyncProfileRepository ldapSyncProfileRepository;
    /**
     * All database calls of this class run on this executor, keeping blocking JPA work off the
     * caller's thread.
     */
    private final ContextPassingExecutor executor;
    /**
     * encryptPassword and decryptPassword join the gateway's futures, so the thread running that
     * stage waits for each crypto call.
     */
    private final ICryptoGatewayService cryptoGateway;

    /**
     * Unlike the constructor dependencies, this is field-injected. Only delete uses it, to build a
     * TransactionTemplate.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    public LdapDirectoryConfigRdsDataService(LdapDirectoryConfigRepository repository,
                                             LdapDirectorySyncProfileRepository ldapDirectorySyncProfileRepository,
                                             LdapSyncProfileRepository ldapSyncProfileRepository,
                                             @Qualifier("dbOperationsExecutor")
                                                     ContextPassingExecutor executor, ICryptoGatewayService cryptoGateway) {
        this.repository = repository;
        this.ldapDirectorySyncProfileRepository = ldapDirectorySyncProfileRepository;
        this.ldapSyncProfileRepository = ldapSyncProfileRepository;
        this.executor = executor;
        this.cryptoGateway = cryptoGateway;
    }

    @Override
    public CompletableFuture<Optional<LdapDirectoryConfig>> get(String tenantId, UUID id) {
        // Reuses the undecrypted lookup and then decrypts the password in place, so the Optional
        // carries the same instance now holding plaintext. An empty result passes through
        // unchanged.
        return getWithoutPasswordDecrypt(tenantId, id).thenCompose(
                optionalDirConfig -> {
                    optionalDirConfig.ifPresent(this::decryptPassword);
                    return CompletableFuture.completedFuture(optionalDirConfig);
                }
        );
    }

    @Override
    public CompletableFuture<Optional<LdapDirectoryConfig>> getWithoutPasswordDecrypt(String tenantId, UUID id) {
        // A blank tenant or a null id returns a failed future at once without using the executor,
        // so callers see the error only through the future.
        if (StringUtils.isBlank(tenantId)) {
            return CompletableFutures.failed(new IllegalArgumentException("Tenant id cannot be null nor empty."));
        }
        if (id == null) {
            return CompletableFutures.failed(new IllegalArgumentException("Id cannot be null nor empty."));
        }

        // Keeps only a config whose stored tenantId equals the requested one ignoring case, so a
        // returned row with a different tenant becomes an empty Optional. Failures are converted
        // before the cast to the interface type.
        return CompletableFuture.supplyAsync(() -> repository.findByUuidAndTenantId(id, tenantId), executor)
                .thenApply(optional -> optional.filter(configDb -> tenantId.equalsIgnoreCase(configDb
                        .getTenantId())))
                .exceptionally(this::convertAndThrow)
                .thenApply(optional -> optional.map(LdapDirectoryConfig.class::cast));
    }

    @Override
    public CompletableFuture<List<LdapDirectoryConfig>> getAll(String tenantId) {
        if (StringUtils.isBlank(tenantId)) {
            return CompletableFutures.failed(new IllegalArgumentException("Cannot fetch a collection of ldap " +
                    "directory configurations without a tenant id."));
        }

        return CompletableFuture.supplyAsync(() -> repository.findByTenantId(tenantId), executor)
                .thenApply(directories -> directories.stream().map(ldapDirectoryConfig -> {
                    // Clears bindDNPassword on every loaded entity, so list results never expose
                    // the stored value. Callers that need the password must load a single config
                    // through get.
                    ldapDirectoryConfig.setBindDNPassword(null);
                    return (LdapDirectoryConfig) ldapDirectoryConfig;
                }).collect(Collectors.toList()))
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<LdapDirectoryConfig> save(LdapDirectoryConfig ldapDirConfig) {
        // Validation happens before any async work, so a missing uuid fails the future
        // immediately.
        if (ldapDirConfig.getUuid() == null) {
            return CompletableFutures.failed(new IllegalArgumentException("Cannot save an ldap directory " +
                    "configuration without an id."));
        }

        // Set the created/modified fields to now in UTC, set the timestamp to milliseconds since epoch
        // and set the optimistic lock field to 1.
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        // Stamps both dates with the same UTC instant, sets the millisecond timestamp and
        // overwrites any version with 1. The cast runs on the caller's thread, so an argument that
        // does not yield an LdapDirectoryConfigDb throws ClassCastException directly instead of
        // failing the future.
        LdapDirectoryConfigDb dirConfigDb = (LdapDirectoryConfigDb) ldapDirConfig.withCreatedDate(now)
                .withLastModifiedDate(now)
                .withTimestamp(System.currentTimeMillis())
                .withVersion(1L);
        // encryptPassword works on a copy, so the caller's object keeps its plaintext password.
        // The entity returned by the repository is then decrypted in place before being handed
        // back.
        return CompletableFuture.supplyAsync(() ->
                repository.save(encryptPassword(dirConfigDb)), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity())
                .thenApply(this::decryptPassword);
    }

    @Override
    public CompletableFuture<LdapDirectoryConfig> update(LdapDirectoryConfig ldapDirConfig) {
        if (ldapDirConfig.getUuid() == null) {
            return CompletableFutures.failed(new IllegalArgumentException("Cannot update an ldap directory " +
                    "configuration without an id."));
        }

        // Set modified fields to now in UTC and the timestamp field to milliseconds since epoch
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        // Only the timestamp and last-modified date are refreshed on the encrypted copy, and the
        // copied created date and version are kept. The casts run inside the executor task, so a
        // wrong type ends up in convertAndThrow rather than being thrown directly.
        return CompletableFuture.supplyAsync(() ->
                        repository.save((LdapDirectoryConfigDb)
                                encryptPassword((LdapDirectoryConfigDb) ldapDirConfig)
                                .withTimestamp(System.currentTimeMillis())
                                .withLastModifiedDate(now)), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Function.identity())
                .thenApply(this::decryptPassword);
    }

    /**
     * Transactions are bound to a thread, so this annotation covers only scheduling the task. The
     * database work runs on the executor thread inside the TransactionTemplate, which commits on
     * normal return and rolls back when the lambda throws.
     */
    @Transactional
    @Override
    public CompletableFuture<Void> delete(LdapDirectoryConfig dirConfig) {
        return CompletableFuture.runAsync(() -> new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            // Only the argument's uuid and tenantId are read, for this lookup and the sync profile
            // lookup.
            Optional<LdapDirectoryConfigDb> dirConfigToDelete = repository.findByUuidAndTenantId(dirConfig.getUuid(),
                    dirConfig.getTenantId());

            // Dependent sync profile rows are deleted by idSyncProfile before the config row in
            // the same transaction, so a failure in either step leaves every row in place.
            if (dirConfigToDelete.isPresent()) {
                //get LdapDirectorySyncProfileDb associated with to be deleted LdapDirectoryConfigDb
                Optional<LdapDirectorySyncProfileDb> ldapDirectorySyncProfile =
                        ldapDirectorySyncProfileRepository.getByDirectoryUuid(dirConfig.getTenantId(),
                                dirConfig.getUuid());
                //delete LdapSyncProfileDbs and LdapDirectorySyncProfileDb associated with
                //to be deleted LdapDirectoryConfigDb
                ldapDirectorySyncProfile.ifPresent(ldapDirectorySyncProfileDb ->
                        ldapSyncProfileRepository.deleteByIdSyncProfile(ldapDirectorySyncProfileDb.getIdSyncProfile()));
                repository.delete(dirConfigToDelete.get());
            } else {
                // A missing config throws NoSuchElementException, which rolls the transaction back
                // and surfaces through convertAndThrow.
                throw new NoSuchElementException();
            }

        }), executor).exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Optional<LdapDirectoryConfig>> getByBrokerDirectoryInternalIdAndTenantId(
            Integer brokerDirectoryInternalId, String tenantId) {

        // Only the directory id is checked; a null or blank tenantId goes straight to the
        // repository.
        if (brokerDirectoryInternalId == null) {
            return CompletableFutures.failed(new IllegalArgumentException("brokerDirectoryInternalId cannot be null."));
        }

        // Unlike get, no case-insensitive tenant filter follows the lookup. A present config has
        // its password decrypted in place before being returned.
        return CompletableFuture.supplyAsync(() ->
                repository.findByBrokerDirectoryInternalIdAndTenantId(brokerDirectoryInternalId, tenantId), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(optional -> optional.map(LdapDirectoryConfig.class::cast))
                .thenCompose(optionalDirConfig -> {
                    optionalDirConfig.ifPresent(this::decryptPassword);
                    return CompletableFuture.completedFuture(optionalDirConfig);
                });

    }

    @Override
    public CompletableFuture<Optional<LdapDirectoryConfig>> getLdapDirectoryConfigWithProvisioningChanged(String tenantId, UUID dirConfigId) {
        // Returns the config only if its migrationStatus is set, and leaves the password in its
        // stored form without decryption.
        return CompletableFuture.supplyAsync(() ->
                        repository.findByTenantIdAndUuidAndMigrationStatusIsNotNull(tenantId, dirConfigId), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(optional -> optional.map(LdapDirectoryConfig.class::cast));
    }

    @Override
    public CompletableFuture<List<UUID>> getDirectoryConfigIdsWhenProvisioningChanged(String tenantId,
                                                                                      List<Integer> brokerDirectoryInternalIds) {
        // Yields the uuids of the tenant's configs that have a migrationStatus and whose broker
        // directory id is in the list.
        return CompletableFuture.supplyAsync(() ->
                        repository.findDirConfigIdsWhenProvisioningChanged(tenantId, brokerDirectoryInternalIds),
                executor).exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Integer> updateRetentionPeriodForDirConfigIds(String tenantId, List<UUID> dirConfigIds,
                                                                           Period retentionPeriod) {
        // String.valueOf renders the Period in ISO-8601 form, for example Period.ofDays(30)
        // becomes "P30D", and that text is stored; a null period becomes the literal "null". The
        // future carries the count of updated rows, which includes only configs with a
        // migrationStatus.
        return CompletableFuture.supplyAsync(() ->
                        repository.updateRetentionPeriodForDirConfigIds(tenantId, dirConfigIds,
                                String.valueOf(retentionPeriod)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<LdapDirectoryConfig>> getByTenantIdAndUuidInAndRetentionPeriod(String tenantId,
                                                                                                 List<UUID> dirConfigIds,
                                                                                                 Period retentionPeriod) {
        // The period is matched as the same ISO-8601 text, so Period.ofMonths(1) finds only rows
        // stored as "P1M", not rows stored as "P30D".
        return CompletableFuture.supplyAsync(() ->
                        repository.findByTenantIdAndUuidInAndRetentionPeriod(tenantId, dirConfigIds,
                                String.valueOf(retentionPeriod)), executor)
                .thenApply(ldapDirectoryConfigDbs -> ldapDirectoryConfigDbs.stream()
                        .map(LdapDirectoryConfig.class::cast)
                        .toList())
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<LdapDirectoryConfig>> getAllByMigrationStatusNotNull(int pageNumber, int pageSize) {
        // PageRequest.of uses zero-based pages and rejects a negative page or a size below 1.
        // Because it is built inside the task, that IllegalArgumentException fails the future
        // instead of reaching the caller.
        return CompletableFuture.supplyAsync(() ->
                        repository.findAllByMigrationStatusNotNull(PageRequest.of(pageNumber, pageSize)), executor)
                .thenApply(ldapDirectoryConfigDbs -> ldapDirectoryConfigDbs.stream()
                        .map(LdapDirectoryConfig.class::cast)
                        .toList())
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> updateMigrationStatus(UUID dirConfigId, DirectoryConfigMigrationStatus migrationStatus) {
        // Updates by uuid alone, with no tenant condition.
        return CompletableFuture.runAsync(() ->
                repository.updateMigrationStatus(dirConfigId, migrationStatus), executor).exceptionally(this::convertAndThrow);
    }

    /**
     * Copies every bean property into a new entity, so the argument is not modified. Only a
     * non-empty password is replaced with the gateway's ciphertext for the config's tenant, and
     * join blocks until encryption finishes.
     */
    private LdapDirectoryConfigDb encryptPassword(LdapDirectoryConfigDb ldapDirectoryConfig) {
        LdapDirectoryConfigDb encryptedDirConfig = new LdapDirectoryConfigDb();
        BeanUtils.copyProperties(ldapDirectoryConfig, encryptedDirConfig);
        if(StringUtils.isNotEmpty(ldapDirectoryConfig.getBindDNPassword())){
            encryptedDirConfig.setBindDNPassword(cryptoGateway.encryptText(encryptedDirConfig.getTenantId(),
                    ldapDirectoryConfig.getBindDNPassword()).join());
        }
        return encryptedDirConfig;
    }

    /**
     * Mutates the argument in place and returns the same instance. An empty or null password is
     * left as is, and a decryption failure surfaces from join as a CompletionException.
     */
    private LdapDirectoryConfig decryptPassword(LdapDirectoryConfig ldapDirectoryConfig) {
        if(StringUtils.isNotEmpty(ldapDirectoryConfig.getBindDNPassword())){
        ldapDirectoryConfig.setBindDNPassword(cryptoGateway.decryptText(ldapDirectoryConfig.getTenantId(),
                ldapDirectoryConfig.getBindDNPassword()).join());
        }
        return ldapDirectoryConfig;
    }
}
