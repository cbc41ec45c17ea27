/*
 * Asynchronous data access for directory records. Each public method checks its arguments, runs
 * one blocking repository call on the shared executor, and casts the returned DirectoryDb entities
 * to the business Directory type. Failures in most chains pass through the inherited
 * convertAndThrow. Tenant listings, modification windows and internal-id batches read from the
 * read-only repository, while single lookups and tenant-domain queries use the writable one.
 * Writes go through the custom repository. Update first reloads the stored directory through get,
 * so that it can pair each renamed domain's old name with its new one before writing.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryDb;
import com.vmware.vidm.usergroup.datastore.entity.SyncClientConfigurationDb;
import com.vmware.vidm.usergroup.model.TenantDomains;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.readonly.datastore.DirectoryReadOnlyRepository;

import jakarta.annotation.Nullable;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@ParametersAreNonnullByDefault
@TraceSubsegment
public class DirectoryRdsDataService extends AbstractRdsDataService implements DirectoryDataService {

	private static final Logger log = LoggerFactory.getLogger(DirectoryRdsDataService.class);

	/**
	 * Writable JPA repository, used for lookups by UUID, by tenant and name, by tenant list, and
	 * for turning UUIDs into internal ids.
	 */
	private final DirectoryRepository repository;
	/**
	 * Read-only repository, used for tenant listings, last-modified windows and batches of
	 * internal ids.
	 */
	private final DirectoryReadOnlyRepository readOnlyRepository;
	/**
	 * Performs save, update and delete together with the optional sync client configuration.
	 */
	private final DirectoryCustomRepository customRepository;
	/**
	 * The "dbOperationsExecutor" bean; each blocking repository call is submitted here, so callers
	 * get a future instead of waiting.
	 */
	private final ContextPassingExecutor executor;

	@Autowired
	public DirectoryRdsDataService(DirectoryRepository repository, DirectoryReadOnlyRepository readOnlyRepository,
			DirectoryCustomRepository customRepository,
			@Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
		this.repository = repository;
		this.readOnlyRepository = readOnlyRepository;
		this.customRepository = customRepository;
		this.executor = executor;
	}

	/**
	 * The lookup is by UUID alone, and the tenant filter is applied afterwards. A directory owned
	 * by tenant "b" and requested for tenant "a" yields an empty Optional, not an error. The
	 * tenant comparison is case-sensitive.
	 */
	@Override
	public CompletableFuture<Optional<Directory>> get(String tenantId, UUID directoryId) {
		// Bad input comes back as a failed future, not a thrown exception, so the caller's future
		// chain handles it.
		if (StringUtils.isBlank(tenantId)) {
			return CompletableFutures.failed(new IllegalArgumentException("Tenant id cannot be null nor empty."));
		}
		return CompletableFuture.supplyAsync(() -> repository.findById(directoryId), executor)
				.thenApply(optional -> optional.filter(directoryDb -> tenantId.equals(directoryDb.getTenantId())))
				.exceptionally(this::convertAndThrow)
				.thenApply(optional -> optional.map(Directory.class::cast));
	}

	@Override
	public CompletableFuture<Optional<Directory>> getByTenantAndName(String tenantId, String name) {
		// The name is checked with isEmpty, so a whitespace-only name passes, while the tenant id
		// must also be non-blank.
		if (StringUtils.isEmpty(name)) {
			return CompletableFutures.failed(new IllegalArgumentException("Name could not be empty."));
		}
		if (StringUtils.isBlank(tenantId)) {
			return CompletableFutures.failed(new IllegalArgumentException("Tenant id cannot be null nor empty."));
		}
		return CompletableFuture.supplyAsync(() -> repository.findByTenantIdAndName(tenantId, name), executor)
				.exceptionally(this::convertAndThrow)
				.thenApply(optional -> optional.map(Directory.class::cast));
	}

	/**
	 * The tenant id is not validated here. The cast to Directory runs before exceptionally, so a
	 * cast failure is also converted.
	 */
	@Override
	@Transactional(readOnly = true)
	public CompletableFuture<List<Directory>> getAllIncludingPendingDelete(String tenantId) {
		return CompletableFuture.supplyAsync(() -> readOnlyRepository.findByTenantId(tenantId), executor)
				.thenApply(directories -> directories.stream().map(Directory.class::cast).toList())
				.exceptionally(this::convertAndThrow);
	}

	@Override
	public CompletableFuture<Directory> save(Directory directory,
			Optional<SyncClientConfiguration> syncClientConfigurationOpt) {
		// Only directories without an internal id are accepted; update handles those that already
		// have one.
		if (directory.getInternalId() != null) {
			return CompletableFutures
					.failed(new IllegalArgumentException("Directory being saved can not have internal id already present."));
		}
		// One UTC timestamp fills both dates on the directory and on the sync configuration, so
		// all four values are equal.
		LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
		// The cast needs a DirectoryDb, such as one built by EntityFactoryRds. Any other type
		// throws ClassCastException from this call instead of failing the future.
		DirectoryDb directoryDb = (DirectoryDb) directory.withCreatedDate(now).withLastModifiedDate(now);
		Optional<SyncClientConfigurationDb> syncClientConfigurationDbOpt = syncClientConfigurationOpt.map(
				syncClientConfig -> (SyncClientConfigurationDb) syncClientConfig.withCreatedDate(now).withLastModifiedDate(now));
		return saveDirectory(directoryDb, syncClientConfigurationDbOpt);
	}

	@Override
	public CompletableFuture<Directory> update(Directory directory, boolean renameDomainOnEntities,
			Optional<SyncClientConfiguration> syncClientConfigurationOpt) {
		// Update requires an internal id, the reverse of save's rule.
		if (directory.getInternalId() == null) {
			return CompletableFutures
					.failed(new IllegalArgumentException("Directory being updated can not have internal id absent."));
		}
		LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
		// The reload is tenant-scoped, so a directory owned by another tenant surfaces as
		// DirectoryNotFoundException, like a missing one. Only the last-modified date is
		// refreshed; the created date is left as the caller supplied it.
		return get(directory.getTenantId(), directory.getId())
				.thenApply(fetchedDirectoryOptional -> fetchedDirectoryOptional.orElseThrow(() ->
						DirectoryNotFoundException.withId(String.valueOf(directory.getId()))))
				.thenApply(fetchedDirectory -> {
					if (renameDomainOnEntities) {
						// Compares the stored domains with the incoming ones. When either set is
						// empty, the helper returns null, and that null is what
						// customRepository.update receives.
						return getRenamedDomainsMap(fetchedDirectory.getDomains(), directory.getDomains());
					}
					return Collections.<String, String>emptyMap();
				})
				.thenApplyAsync(domainNamesMap -> customRepository.update(
						(DirectoryDb) directory.withLastModifiedDate(now).withTenantIdOnDomains(), domainNamesMap,
						syncClientConfigurationOpt.map(syncClientConfig ->
								(SyncClientConfigurationDb) syncClientConfig.withLastModifiedDate(now))),
						executor)
				.exceptionally(this::convertAndThrow)
				.thenApply(Function.identity());
	}

	/**
	 * The directory must be a DirectoryDb; the cast happens on the executor thread, so a wrong
	 * type fails the returned future.
	 */
	@Override
	public CompletableFuture<Void> delete(Directory directory) {
		return CompletableFuture.runAsync(() -> customRepository.delete((DirectoryDb) directory), executor)
				.exceptionally(this::convertAndThrow);
	}

	@Override
	@Transactional(readOnly = true)
	public CompletableFuture<List<Directory>> findEntitiesLastModifiedBetween(String tenantId,
			LocalDateTime beginDateTime,
			LocalDateTime endDateTime, Optional<Long> rowBegin, int limit) {
		// rowBegin defaults to 0 and is narrowed with intValue. The query takes the first page of
		// size limit, and PageRequest.of rejects a limit below 1 inside the future. This chain has
		// no exceptionally, so errors reach the caller unconverted.
		return CompletableFuture.supplyAsync(() ->
						readOnlyRepository.findLastModifiedBetweenBeginningWithRowId(tenantId, beginDateTime, endDateTime,
								rowBegin.map(Long::intValue).orElse(0), PageRequest.of(0, limit)),
				executor)
				.thenApply(directoryDbs -> directoryDbs.stream().map(Directory.class::cast).collect(
						Collectors.toList()));
	}


	@Override
	@Transactional(readOnly = true)
	public CompletableFuture<List<Directory>> findEntitiesToProcessByInternalIds(String tenantId,
			Set<Long> internalIds) {
		// Internal ids are narrowed to int for the query. Duplicates collapse in the resulting
		// set.
		return CompletableFuture.supplyAsync(
				() -> readOnlyRepository.findAllByTenantIdAndInternalIdIn(
						tenantId, internalIds.stream().map(Long::intValue).collect(Collectors.toSet())),
				executor).thenApply(
				directoryDbs -> directoryDbs.stream().map(Directory.class::cast).collect(
						Collectors.toList()));
	}

	@Override
	public CompletableFuture<List<TenantDomains>> findAllTenantDomainsByTenantIds(List<String> tenantIds) {
		// Tenant ids are upper-cased to match the query's UPPER(d.tenantId) comparison, so any
		// case of "acme" finds the same rows.
		return CompletableFuture.supplyAsync(
				() -> repository.findAllByTenantIds(tenantIds.stream().map(String::toUpperCase).collect(Collectors.toList())),
				executor).thenApply(directoryDbs -> {
			// Results are grouped by the tenant id exactly as stored, so stored ids differing only
			// in case give separate entries.
			Map<String, TenantDomains> tenantDomainsMap = new HashMap<>();
			directoryDbs.forEach(directoryDb -> addTenantDomainsToMap(directoryDb, tenantDomainsMap));
			return tenantDomainsMap.values().stream().collect(Collectors.toList());
		}).exceptionally(this::convertAndThrow).thenApply(Function.identity());
	}

	@Transactional(readOnly = true)
	@Override
	public CompletableFuture<List<Integer>> getByTenantIdAndDirectoryIds(String tenantId, List<UUID> directoryIds) {
		// Only the internal ids of matching directories come back; UUIDs that are unknown or owned
		// by another tenant are simply absent.
		log.info("Fetch directories by tenant {} and list of directory ids", tenantId);
		return CompletableFuture.supplyAsync(
						() -> repository.findByTenantIdAndIdIn(tenantId, directoryIds), executor)
				.exceptionally(this::convertAndThrow);

	}


	/**
	 * The first directory of a tenant creates its TenantDomains entry. Each later one appends its
	 * domain names to that entry's list, so the list must accept additions, and repeated names are
	 * kept.
	 */
	private void addTenantDomainsToMap(DirectoryDb directoryDb, Map<String, TenantDomains> tenantDomainsMap) {
		if (tenantDomainsMap.containsKey(directoryDb.getTenantId())) {
			List<String> newDomains = directoryDb.getDomains().stream().map(Domain::getName).collect(
					Collectors.toList());
			tenantDomainsMap.get(directoryDb.getTenantId()).getDomains().addAll(newDomains);
		}
		else {
			tenantDomainsMap.put(directoryDb.getTenantId(),
					new TenantDomains(directoryDb.getTenantId(), directoryDb.getDomains()));
		}
	}

	// Maps the saved name of each renamed domain to its new name
	@Nullable
	private Map<String, String> getRenamedDomainsMap(Set<Domain> savedDomains, Set<Domain> domainsToBeUpdated) {
		// Returns null, not an empty map, when either set is null or empty.
		if (!CollectionUtils.isEmpty(savedDomains) && !CollectionUtils.isEmpty(domainsToBeUpdated)) {
			// Collectors.toMap throws IllegalStateException if two stored domains share an id.
			Map<UUID, String> domainIdToNameMap = savedDomains.stream()
					.collect(Collectors.toMap(Domain::getId, Domain::getName));
			// Example: stored domain X named "corp.com" and incoming X named "corp.org" give
			// {"corp.com" -> "corp.org"}. A case-only change such as "Corp.com" is skipped, as are
			// new domain ids. Two incoming domains mapping to the same old name make toMap throw.
			return domainsToBeUpdated.stream()
					.filter(domain -> domainIdToNameMap.containsKey(domain.getId()) && !domainIdToNameMap.get(domain.getId())
							.equalsIgnoreCase(domain.getName()))
					.collect(Collectors.toMap(domain -> domainIdToNameMap.get(domain.getId()), Domain::getName));
		}
		return null;
	}

	private CompletableFuture<Directory> saveDirectory(DirectoryDb directoryDb,
			Optional<SyncClientConfigurationDb> syncClientConfigurationOpt) {
		// Tenant ids are copied onto the domains before the entity is persisted.
		return CompletableFuture.supplyAsync(() -> customRepository
				.save((DirectoryDb) directoryDb.withTenantIdOnDomains(), syncClientConfigurationOpt), executor)
				.exceptionally(
						this::convertAndThrow).thenApply(Function.identity());
	}

}
