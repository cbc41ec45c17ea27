/*
 * Resolves a single directory user for a tenant, either by an attribute search or by id, and
 * completes the returned future with that user or with one of the user fetch exceptions. An
 * attribute search first loads the tenant's directory domain associations. It then runs the user
 * search on the shared executor, dropping the domain filter when it names a global catalog,
 * narrows the results locally for global catalog domains and pairs them with the associations. The
 * public fetch methods then require exactly one match, set its display domain from the
 * associations and reject inactive users.
 */
package com.vmware.vidm.auth.common.user;

import com.vmware.horizon.connector.management.rest.media.directoryconfig.DirectoryDomainAssociations;
import com.vmware.vidm.auth.common.OperationsProvider;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class ScimUserFetcher {
    private static final Logger log = LoggerFactory.getLogger(ScimUserFetcher.class);
    private static final boolean DO_NOT_INCLUDE_GROUPS = false;

    /**
     * Both providers resolve their operations per tenant asynchronously, so each lookup below
     * starts with forTenant(tenantId) and composes on its future.
     */
    private final OperationsProvider<UserOperations> userOperationsProvider;
    private final OperationsProvider<DirectoryDomainOperations> directoryDomainOperationsProvider;

    /**
     * Runs the user-search stage of an attribute search and the disabled-user check of
     * getUserById.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public ScimUserFetcher(
            @Qualifier("userOperationsProvider") OperationsProvider<UserOperations> userOperationsProvider,
            @Qualifier("directoryDomainOperationsProvider") OperationsProvider<DirectoryDomainOperations> directoryDomainOperationsProvider,
            @Qualifier("authCommonExecutor") ContextPassingExecutor executor
    ) {
        this.directoryDomainOperationsProvider = directoryDomainOperationsProvider;
        this.userOperationsProvider = userOperationsProvider;
        this.executor = executor;
    }

    /**
     * Get user by user attribute: userName, userPrincipalName, or email
     *
     * @param tenantId The tenant ID in which request is made, need to get preferences from this tenant
     * @param userAttributeName The userAttribute by which to filter.
     * @param userAttributeValue The value of the userAttribute to filter with.
     * @param filterInDomains Filter user with domains in this list.  Empty query parameter for no filter.
     * @return Fetched user after applying filter parameters.
     * @throws MultipleUsersMatchedException if multiple users are found
     * @throws UserDisabledException if user is a disabled user
     * @throws NoMatchingUserFoundException if no user is found
     * @throws UserFetchFailureException if fetching failed in whole
     */
    public CompletableFuture<User> fetchNonInternalDomainUser(
            final String tenantId,
            final String userAttributeName,
            final String userAttributeValue,
            final List<String> filterInDomains,
            boolean includeGroups
    ) {
        // get directory domain associations
        return getDirectoryDomainAssociationsAndFetchedUsers(tenantId,
                userAttributeName,
                userAttributeValue,
                filterInDomains,
                includeGroups)
                .thenApply( directoryDomainOptAndUsersPair -> {
                    // directory domain associations optional, left side of the pair
                    final Optional<DirectoryDomainAssociations> directoryDomainOpt = directoryDomainOptAndUsersPair.getLeft();
                    // filter out searched fetched users with internal domain, ws1-support
                    final List<FetchedUser> nonInternalDomainUsers =
                            filterOutUsersWithInternalDomain(directoryDomainOptAndUsersPair.getRight());
                    // find any final user if it's found
                    return findSingleFetchedUser(userAttributeName,
                            userAttributeValue,
                            directoryDomainOpt,
                            nonInternalDomainUsers);
                });
    }
    /**
     * Get user by user attribute: userName, userPrincipalName, or email
     *
     * @param tenantId The tenant ID in which request is made, need to get preferences from this tenant
     * @param userAttributeName The userAttribute by which to filter.
     * @param userAttributeValue The value of the userAttribute to filter with.
     * @param filterInDomains Filter user with domains in this list.  Empty query parameter for no filter.
     * @return Fetched user after applying filter parameters.
     * @throws MultipleUsersMatchedException if multiple users are found
     * @throws UserDisabledException if user is a disabled user
     * @throws NoMatchingUserFoundException if no user is found
     * @throws UserFetchFailureException if fetching failed in whole
     */
    public CompletableFuture<User> fetchUser(
            final String tenantId,
            final String userAttributeName,
            final String userAttributeValue,
            final List<String> filterInDomains,
            boolean includeGroups
    ) {
        // Unlike fetchNonInternalDomainUser, keeps users of every domain when checking for a
        // single match. The exceptions listed above are thrown inside future stages, so a caller
        // sees them as the cause of the returned future's failure rather than as direct throws.
        return getDirectoryDomainAssociationsAndFetchedUsers(tenantId,
                userAttributeName,
                userAttributeValue,
                filterInDomains,
                includeGroups)
                .thenApply(directoryDomainsOptUsersPair -> findSingleFetchedUser(userAttributeName,
                        userAttributeValue,
                        directoryDomainsOptUsersPair.getLeft(),
                        directoryDomainsOptUsersPair.getRight()));
    }

    public CompletableFuture<User> fetchUser(
            final String tenantId,
            final String userAttributeName,
            final String userAttributeValue,
            final List<String> filterInDomains
    ) {
        // Delegates with DO_NOT_INCLUDE_GROUPS as the includeGroups flag.
        return fetchUser(tenantId, userAttributeName, userAttributeValue, filterInDomains, DO_NOT_INCLUDE_GROUPS);
    }

    /**
     * Serves as the exceptionally handler for the directory association fetch; the type parameter
     * lets its empty result stand for an Optional of associations. Returning empty lets the user
     * search go on without associations, which skips global catalog handling and display-domain
     * lookup; throwing fails the whole fetch.
     */
    public <T> Optional<T> handleDirectoryFetchException(
            final List<String> filterInDomains,
            final String userAttributeName,
            final String userAttributeValue,
            final Throwable ex) {
        // Tolerated only when the filter is exactly the one literal "System Domain", compared
        // case-sensitively; a list such as ["System Domain", "d1"] or ["system domain"] takes the
        // error branch.
        if (filterInDomains.size() == 1 && filterInDomains.contains("System Domain")) {
            log.warn("Ignoring error for System Domain", ex);
            return Optional.empty();
        } else {
            log.error("Unexpected failure while "
                            + "fetching directory for user with attribute name as {} "
                            + "and value as: {}",
                    userAttributeName,
                    userAttributeValue,
                    ex);
            // Runs inside a future stage, so the fetch completes exceptionally with
            // UserFetchFailureException wrapping the cleansed cause.
            throw new UserFetchFailureException(ExceptionUtils.cleanseTop(ex));
        }
    }

    /**
     * Looks a user up by id and sets its display domain from the tenant's associations, which here
     * must load: unlike the attribute search, an association failure is not tolerated. The
     * exceptionally handler below follows the association, user-operations and getUser stages, so
     * a failure in any of them is translated; a failure of the directory provider's own forTenant
     * is not. The active check then runs on the executor and is skipped when the lookup already
     * failed.
     */
    public CompletableFuture<User> getUserById(final String tenantId, final String userId, final boolean includeGroups) {
        return directoryDomainOperationsProvider.forTenant(tenantId)
                .thenCompose( directoryOperations -> directoryOperations
                        .getDirectoryDomainAssociationsForTenant(tenantId)
                        .thenCompose(directoryDomains  ->
                                userOperationsProvider.forTenant(tenantId)
                                    .thenCompose( userOperationsInterface -> userOperationsInterface.getUser(tenantId, userId, includeGroups))
                                    .thenApply( user -> setDisplayDomain(user, Optional.of(directoryDomains))))
                        .exceptionally(e -> {
                            Throwable ex = ExceptionUtils.cleanseTop(e);
                            // A not-found reply from either call becomes UserNotFoundException and
                            // is logged only as a warning.
                            if (ex instanceof ScNotFoundException) {
                                log.warn("User not found for Id: {}", userId);
                                throw new UserNotFoundException(userId);
                            } else if (ex instanceof HttpServerException) {
                                HttpServerException httpServerException = (HttpServerException) ex;
                                // The server's response body, when present, is deserialized as a
                                // string so the log shows the server's message; with no response
                                // an empty string is logged.
                                log.error("Unexpected failure when getting user by Id: {}, include groups: {}, response {}",
                                        userId,
                                        includeGroups,
                                        Optional.ofNullable(httpServerException.getResponse())
                                                .map(resp -> resp.deserialize(String.class))
                                                .orElse(""),
                                        ex);
                            } else {
                                log.error("Unexpected failure when getting user by Id: {}, include groups: {}",
                                        userId,
                                        includeGroups,
                                        ex);
                            }
                            // Both non-not-found branches reach here after logging, failing the
                            // future with the cleansed cause.
                            throw new UserFetchFailureException(ex);
                        })
                        .thenApplyAsync(this::checkIfUserIsDisabled, executor));
    }

    /**
     * Returns the associations, empty when their fetch failed for a lone "System Domain" filter,
     * paired with the matched users. The search stage is composed on the executor after the
     * associations settle and depends on them twice: removeGlobalCatalogDomains picks the domain
     * filter sent to findUsers, and filterForGlobalCatalog narrows what comes back.
     */
    private CompletableFuture<Pair<Optional<DirectoryDomainAssociations>, List<FetchedUser>>> getDirectoryDomainAssociationsAndFetchedUsers(
            final String tenantId,
            final String userAttributeName,
            final String userAttributeValue,
            final List<String> filterInDomains,
            final boolean includeGroups
    ) {
        return directoryDomainOperationsProvider.forTenant(tenantId)
                // map of association of all visible directories to its domains and global catalog domain (if there is an non-empty global directory)
                .thenCompose( directoryDomainOperations -> directoryDomainOperations
                        .getDirectoryDomainAssociationsForTenant(tenantId)
                        .thenApply(Optional::of)
                        .exceptionally(ex -> handleDirectoryFetchException(filterInDomains, userAttributeName, userAttributeValue, ex))
                        .thenComposeAsync(directoryDomainsOpt ->
                                userOperationsProvider.forTenant(tenantId)
                                    .thenCompose(userOperationsInterface -> userOperationsInterface
                                            .findUsers(
                                                tenantId,
                                                userAttributeName,
                                                userAttributeValue,
                                                removeGlobalCatalogDomains(directoryDomainsOpt, filterInDomains),
                                                includeGroups)
                                    .exceptionally(e -> {
                                        // The logged message is the exception message, replaced
                                        // for HTTP server errors by the server's response body, or
                                        // by "No response body" when that error carries no
                                        // response.
                                        Throwable cause = ExceptionUtils.cleanseTop(e);
                                        String message = cause.getMessage();
                                        if (cause instanceof HttpServerException) {
                                            HttpServerException httpServerException = (HttpServerException) cause;
                                            message = Optional.ofNullable(httpServerException.getResponse())
                                                    .map(resp -> resp.deserialize(String.class))
                                                    .orElse("No response body");
                                        }
                                        log.error("Unexpected failure when fetching user by attribute name: {}, "
                                                        + "attribute value: {}, domains: {}, message: {}",
                                                userAttributeName,
                                                userAttributeValue,
                                                StringUtils.join(filterInDomains, ","),
                                                message,
                                                e);
                                        // Throwing here skips the filter and pairing stages, so
                                        // the caller's future fails with
                                        // UserFetchFailureException.
                                        throw new UserFetchFailureException(cause);
                                    }
                            )
                                    .thenApply(resources -> filterForGlobalCatalog(
                                            resources,
                                            filterInDomains,
                                            directoryDomainsOpt,
                                            userAttributeName)
                                    )
                            .thenApply(userResources -> Pair.of(directoryDomainsOpt, userResources))
                            ),
                                executor));
    }

    /**
     * Turns the filtered list into one user or an exception: an empty list throws
     * NoMatchingUserFoundException, two or more throw MultipleUsersMatchedException carrying the
     * searched value, and a single user gets its display domain and is then checked for being
     * active.
     */
    private FetchedUser findSingleFetchedUser(
            String userAttributeName,
            String userAttributeValue,
            Optional<DirectoryDomainAssociations> directoryDomainsOpt,
            List<FetchedUser> userResources
    ) {
        FetchedUser fetchedUser;
        if (userResources.isEmpty()) {
            log.debug("No matching users when fetching user by attribute name: {}", userAttributeName);
            throw new NoMatchingUserFoundException();
        } else if (userResources.size() > 1) {
            log.debug("Found multiple users when fetching user by attribute name: {}", userAttributeName);
            throw new MultipleUsersMatchedException(userAttributeValue);
        } else {
            fetchedUser = userResources.get(0);
            // The display domain is set before the active check, so it is already on the object
            // even when the check then throws UserDisabledException.
            setDisplayDomain(fetchedUser, directoryDomainsOpt);
            checkIfUserIsDisabled(fetchedUser);

            return fetchedUser;
        }
    }


    /**
     * Used only by fetchNonInternalDomainUser, before the single-match check: users whose domain
     * equals "ws1-support" ignoring case are dropped. For example, matches in domains "d1" and
     * "WS1-Support" leave one user, which is returned instead of raising
     * MultipleUsersMatchedException.
     */
    private List<FetchedUser> filterOutUsersWithInternalDomain(List<FetchedUser> users) {
        return users.stream()
                .filter( user -> !"ws1-support".equalsIgnoreCase(user.getUserDomain()))
                .toList();
    }

    /**
     * The display domain is the global catalog name mapped to the user's directory UUID if there
     * is one, otherwise the user's own domain; with no associations it is always the user's
     * domain. For example, a user in domain "d1" of a directory mapped to "gc" displays "gc".
     */
    private FetchedUser setDisplayDomain(FetchedUser user, Optional<DirectoryDomainAssociations> directoryDomainAssociationsOptional) {
        final String userDomain =
                directoryDomainAssociationsOptional
                        .map(directoryDomainAssociations -> directoryDomainAssociations
                                .getGlobalCatalogDomains()
                                .getOrDefault(user.getDirectoryUuid(), user.getUserDomain()))
                        .orElse(user.getUserDomain());
        // Mutates and returns the same object, so callers may ignore the return value as
        // findSingleFetchedUser does.
        user.withDisplayDomain(userDomain);
        return user;
    }

    /**
     * Returns the user unchanged when active, so it can serve directly as a mapping stage.
     */
    private FetchedUser checkIfUserIsDisabled(FetchedUser fetchedUser) {
        if (!fetchedUser.isActive()) {
            log.debug("User is disabled : {}", fetchedUser.getId());
            throw new UserDisabledException();
        }
        return fetchedUser;
    }

    /**
     * Chooses the domain filter sent to findUsers. If any global catalog name matches a requested
     * domain, ignoring case, the empty list is sent, which requests no domain filter, and
     * filterForGlobalCatalog narrows the results locally instead. For example, filter ["d1", "GC"]
     * with global catalog names {"gc"} sends [], while ["d1"] is sent unchanged.
     */
    private List<String> removeGlobalCatalogDomains(
            Optional<DirectoryDomainAssociations> directoryDomainAssociationsOptional,
            List<String> domainsToFilter
    ) {
        if (domainsToFilter.isEmpty()) {
            return domainsToFilter;
        }

        // Case-insensitive ordering makes contains ignore case, so "GC" and "gc" count as the same
        // domain.
        Set<String> uniqueDomainsToFilter = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        uniqueDomainsToFilter.addAll(domainsToFilter);

        // Without associations no global catalog is known and the filter is sent as given.
        return directoryDomainAssociationsOptional
                .map(directoryDomainAssociations -> directoryDomainAssociations
                        .getGlobalCatalogDomains()
                        .values()
                        .stream()
                        .anyMatch(uniqueDomainsToFilter::contains)
                                ? Collections.<String>emptyList()
                                : domainsToFilter)
                .orElse(domainsToFilter);
    }

    /**
     * Narrows server results for filters naming a global catalog. Its set of matching catalog
     * directories is non-empty exactly when removeGlobalCatalogDomains cleared the filter, so only
     * those unfiltered searches are narrowed here; otherwise the server's filtered results pass
     * unchanged.
     */
    private List<FetchedUser> filterForGlobalCatalog(
            final List<FetchedUser> userResources,
            final List<String> domainsRequestedInFilter,
            Optional<DirectoryDomainAssociations> directoryDomainAssociationsOptional,
            final String userAttributeName
    ) {
        log.debug("Count of users returned for fetch user by attribute name: {} is {}",
                userAttributeName, userResources.size());

        if (domainsRequestedInFilter.isEmpty()) {
            return userResources;
        }

        Set<String> uniqueDomainsInFilter = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        uniqueDomainsInFilter.addAll(domainsRequestedInFilter);

        return directoryDomainAssociationsOptional
                .map( directoryDomainAssociations -> {
                    // Collects the directory UUIDs whose global catalog name is one of the
                    // requested domains, ignoring case.
                    final Set<UUID> globalCatalogDirectoriesInFilterDomains =
                            directoryDomainAssociations
                                    .getGlobalCatalogDomains()
                                    .entrySet()
                                    .stream()
                                    .filter(entry -> uniqueDomainsInFilter.contains(entry.getValue()))
                                    .map(Map.Entry::getKey)
                                    .collect(Collectors.toSet());
                    if (globalCatalogDirectoriesInFilterDomains.isEmpty()) {
                        return userResources;
                    } else {
                        // Keeps a user whose own domain was requested or whose directory is a
                        // requested global catalog. For example, with filter ["d1", "gc"] and
                        // catalog directory U named "gc", users in "D1" or in directory U stay,
                        // while a user in "d2" of another directory is dropped.
                        return userResources
                                .stream()
                                .filter(userResource -> uniqueDomainsInFilter.contains(userResource.getUserDomain())
                                        || globalCatalogDirectoriesInFilterDomains.contains(userResource.getDirectoryUuid()))
                                .toList();
                    }
                })
                .orElse(userResources);
    }

}
