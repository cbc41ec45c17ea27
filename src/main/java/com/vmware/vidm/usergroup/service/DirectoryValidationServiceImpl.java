/*
 * Checks a Directory before it is persisted, returning a future that completes with the same
 * directory or fails with a directory-specific exception. The single-argument validateDirectory
 * applies the domain and pre-provisioned group rules, then loads every directory of the tenant,
 * including those pending delete, and rejects name or domain clashes. The creation overload first
 * rejects restricted names unless the caller allows them. The update overload compares against the
 * stored directory. Both overloads end by chaining into the single-argument method, so every path
 * finishes with the clash check against stored directories.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainCaseInsensitiveException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainNotFoundOnDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainsMissingException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainsNotAllowedInDynamicDomainDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.PreProvisionedGroupsNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.PreProvisionedGroupsNotEnabledException;
import com.vmware.vidm.usergroup.model.exceptions.directory.RestrictedDirectoryEditNotAllowedException;
import com.vmware.vidm.usergroup.service.broker.DirectoryDomainsValidator;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class DirectoryValidationServiceImpl implements DirectoryValidationService {
    /**
     * Exact, case-sensitive directory names that are reserved; an existing directory with one of
     * these names may not be renamed or have its domains changed.
     */
    private static final List<String> RESTRICTED_DIRECTORY_NAMES = List.of("ws1-support", "vcs_oidc_jit_directory");

    /**
     * Lowercased here because getDomainNamesLowerCase lowercases the candidate's domains, so "VCS"
     * and "vcs" both match.
     */
    private static final List<String> RESTRICTED_DOMAIN_NAMES = List.of("ws1-support".toLowerCase(), "VCS".toLowerCase());
    private static final boolean DENY_RESTRICTED_NAMES = false;
    private static final Logger log = LoggerFactory.getLogger(DirectoryValidationServiceImpl.class);
    /**
     * Only source of the tenant's existing directories, read once per validation in
     * validateDirectory.
     */
    private final DirectoryDataService directoryDataService;

    /**
     * DirectoryValidationServiceImpl constructor
     */
    @Autowired
    public DirectoryValidationServiceImpl(DirectoryDataService directoryDataService) {
        this.directoryDataService = directoryDataService;
    }

    /**
     * Validate the directory before persisting
     *
     * @param directoryToValidate
     */
    @Override
    public CompletableFuture<Directory> validateDirectory(@Valid Directory directoryToValidate) {
        // A dynamic-domain directory must carry no domains, and any other directory must carry at
        // least one; these two checks are exclusive and together cover every directory.
        if (directoryToValidate.isDynamicDomainSupported() && !CollectionUtils.isEmpty(directoryToValidate.getDomains())) {
            String domainNames = String.join(", ", getDomainNames(directoryToValidate));
            log.error("Domain(s): {} is not allowed for DynamicDomainSupported directory with id: {}", domainNames, directoryToValidate.getId());
            return CompletableFutures.failed(DomainsNotAllowedInDynamicDomainDirectoryException.withDomainNames(domainNames));
        }
        if (!directoryToValidate.isDynamicDomainSupported() && CollectionUtils.isEmpty(directoryToValidate.getDomains())) {
            log.error("Domain is missing for directory with id: {}", directoryToValidate.getId());
            return CompletableFutures.failed(DomainsMissingException.withMissingDomains());
        }

        // A PROVISIONED directory may never turn pre-provisioned groups on; a null or false flag
        // passes.
        if (DirectoryType.PROVISIONED.equals(directoryToValidate.getType())
            && directoryToValidate.isPreProvisionedGroupsEnabled() != null
            && Boolean.TRUE.equals(directoryToValidate.isPreProvisionedGroupsEnabled()))  {
            return CompletableFutures.failed(new PreProvisionedGroupsNotAllowedException().withNotAllowedOnProvisionedDirectory());
        }

        // A JIT directory that lists pre-provisioned groups must also have the flag set to true;
        // null counts as off.
        if (DirectoryType.JIT.equals(directoryToValidate.getType())
            && (directoryToValidate.isPreProvisionedGroupsEnabled() == null || !directoryToValidate.isPreProvisionedGroupsEnabled())
            && !CollectionUtils.isEmpty(directoryToValidate.getPreProvisionedGroups())) {
            return CompletableFutures.failed(
                PreProvisionedGroupsNotEnabledException.withPreProvisionedGroupsEnabledRequired());
        }

        // Each pre-provisioned group's domain must be one of the directory's own domains, compared
        // case-sensitively; only the first mismatch is reported, e.g. domains {a.com} and groups
        // in a.com and b.com fail with b.com.
        if (DirectoryType.JIT.equals(directoryToValidate.getType())
            && Boolean.TRUE.equals(directoryToValidate.isPreProvisionedGroupsEnabled())
            && !CollectionUtils.isEmpty(directoryToValidate.getPreProvisionedGroups()))  {
            Set<String> dirDomains = getDomainNames(directoryToValidate);
            Optional<PreProvisionedGroups> optInvalidDomain = directoryToValidate.getPreProvisionedGroups().stream()
                .filter(ppg -> !dirDomains.contains(ppg.getDomain())).findFirst();
            if (optInvalidDomain.isPresent()) {
                return CompletableFutures.failed(DomainNotFoundOnDirectoryException.withMissingDomain(optInvalidDomain.get().getDomain()));
            }
        }

        // Unlike the checks above, this throws instead of returning a failed future, so a direct
        // caller gets the exception at call time; when reached through thenCompose it becomes a
        // failed future.
        if (DirectoryDomainsValidator.hasCaseInsensitiveDuplicatesInDomains(directoryToValidate.getDomains())) {
            throw DomainCaseInsensitiveException.withDomainNames(directoryToValidate.getDomains().stream()
                    .filter(Objects::nonNull)
                    .map(Domain::getName)
                    .collect(Collectors.toSet()));
        }
        // Pending-delete directories are included, so their names and domains still block new
        // ones.
        return directoryDataService.getAllIncludingPendingDelete(directoryToValidate.getTenantId())
                .thenApply(existingDirectories -> validateAgainstExistingDirectories(directoryToValidate, existingDirectories));
    }

    @Override
    public CompletableFuture<Directory> validateDirectory(@Valid Directory directoryToValidate, boolean allowRestrictedNames) {
        // Restricted names are checked first; that method throws directly, so with
        // allowRestrictedNames false this overload can throw before any future is returned.
        return validateRestrictedDirectoryNameAndDomainName(directoryToValidate, allowRestrictedNames)
                .thenCompose(this::validateDirectory);
    }

    @Override
    public CompletableFuture<Directory> validateDirectory(@Valid Directory directoryToValidate, Directory existingDirectory, boolean preProvisionedGroupsPatchAllowed) {
        // A directory that already has a restricted name keeps it: the name must stay identical
        // and the domain set must be equal ignoring case, e.g. "VCS" to "vcs" passes while adding
        // a domain fails.
        if (RESTRICTED_DIRECTORY_NAMES.contains(existingDirectory.getName())) {
            if (!existingDirectory.getName().equals(directoryToValidate.getName())) {
                log.error("Directory name {} cannot be changed (restricted directory name can not be changed).", existingDirectory.getName());
                return CompletableFutures.failed(RestrictedDirectoryEditNotAllowedException.withName(directoryToValidate.getName()));
            }
            if (!getDomainNamesLowerCase(existingDirectory).equals(getDomainNamesLowerCase(directoryToValidate))) {
                String updatedDomainNames = String.join(", ", getDomainNames(directoryToValidate));
                String initialDomainNames = String.join(", ", getDomainNames(existingDirectory));
                log.error("Domain names [{}] cannot be changed to [{}] (restricted domain name can not be changed).", initialDomainNames, updatedDomainNames);
                return CompletableFutures.failed(RestrictedDirectoryEditNotAllowedException.withDomains(updatedDomainNames));
            }
            // Restricted directories skip the restricted-name check, since their own name would
            // otherwise fail it.
            return validatePreProvisionedGroupsUpdate(directoryToValidate, existingDirectory, preProvisionedGroupsPatchAllowed)
                .thenCompose(dir -> validateDirectory(directoryToValidate));
        }

        // Other directories go through the restricted-name check with no exemption, so renaming
        // one to a reserved name is rejected; here the check runs inside thenCompose, so its
        // exception surfaces as a failed future.
        return validatePreProvisionedGroupsUpdate(directoryToValidate, existingDirectory, preProvisionedGroupsPatchAllowed)
            .thenCompose(dir -> validateDirectory(directoryToValidate, false));
    }

    private CompletableFuture<Directory> validatePreProvisionedGroupsUpdate(@Valid Directory directoryToValidate,
                                                                            Directory existingDirectory,
                                                                            boolean preProvisionedGroupsPatchAllowed) {
        // When the patch is allowed, the pre-provisioned group settings are accepted as given.
        if (preProvisionedGroupsPatchAllowed) {
            return CompletableFuture.completedFuture(directoryToValidate);
        }

        // Null flags count as disabled on both sides.
        boolean existingEnabled = existingDirectory.isPreProvisionedGroupsEnabled() != null
            && existingDirectory.isPreProvisionedGroupsEnabled();
        boolean patchingEnabled = directoryToValidate.isPreProvisionedGroupsEnabled() != null
            && directoryToValidate.isPreProvisionedGroupsEnabled();
        // Without patch permission, a directory that does not already have the feature on may
        // neither switch it on nor list groups; e.g. stored null with incoming true fails, while
        // stored true passes whatever the incoming values are.
        if (!existingEnabled &&
            (patchingEnabled || !CollectionUtils.isEmpty(directoryToValidate.getPreProvisionedGroups()))) {
            return CompletableFutures.failed(
                PreProvisionedGroupsNotEnabledException.withCannotEnablePreProvisionedGroups());
        }

        return CompletableFuture.completedFuture(directoryToValidate);
    }

    /**
     * Validate restricted name and throw an exception if either the domain name or directory name is restricted.
     **/
    private CompletableFuture<Directory> validateRestrictedDirectoryNameAndDomainName(Directory directoryToValidate, boolean allowRestrictedNames) {
        if (allowRestrictedNames) {
            return CompletableFuture.completedFuture(directoryToValidate);
        }
        // Directory names are compared case-sensitively, while domain names below are compared in
        // lower case.
        if (RESTRICTED_DIRECTORY_NAMES.contains(directoryToValidate.getName())) {
            log.error("Directory name is reserved {}.", directoryToValidate.getName());
            throw DirectoryNameNotAllowedException.withName(directoryToValidate.getName());
        }

        Set<String> domainNamesLowerCase = getDomainNamesLowerCase(directoryToValidate);
        // Reports only the first reserved domain found, in the order of RESTRICTED_DOMAIN_NAMES.
        for (String restrictedDomainName : RESTRICTED_DOMAIN_NAMES) {
            if (domainNamesLowerCase.contains(restrictedDomainName)) {
                log.error("Domain name is reserved {}.", restrictedDomainName);
                throw DomainNameNotAllowedException.withDomains(restrictedDomainName);
            }
        }
        return CompletableFuture.completedFuture(directoryToValidate);
    }

    /**
     * Returns an empty set when the directory has no domain list, so comparisons with an empty set
     * hold for null domains.
     */
    private Set<String> getDomainNamesLowerCase(Directory directoryToValidate) {
        if (directoryToValidate.getDomains() == null) {
            return Set.of();
        }
        return directoryToValidate.getDomains().stream()
                .map(Domain::getName)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
    }

    /**
     * Check if a directory with the same name or the same domain already exists
     *
     * @param directoryToValidate
     * @param existingDirectories
     */
    private Directory validateAgainstExistingDirectories(
            Directory directoryToValidate, List<Directory> existingDirectories) {

        if (directoryNameAlreadyExists(directoryToValidate, existingDirectories)) {
            log.warn("Directory validation failed, directory with name {} already exist", directoryToValidate.getName());
            throw DirectoryAlreadyExistsException.withName(directoryToValidate.getName());
        }

        final Set<String> conflictDomains = getConflictingDomains(directoryToValidate, existingDirectories);
        if (!CollectionUtils.isEmpty(conflictDomains)) {
            final String conflictingDomains = String.join(", ", conflictDomains);
            log.warn("Directory validation for {} failed, domain with name {} already exists", directoryToValidate.getName(), conflictDomains);
            throw DomainAlreadyExistsException.withDomain(conflictingDomains);
        }

        return directoryToValidate;
    }

    private boolean directoryNameAlreadyExists(Directory directoryToValidate, List<Directory> existingDirectories) {

        // The directory itself is skipped by id, so an update keeping its name passes; a new
        // directory with a null id is compared against all stored ones. Names are compared
        // case-sensitively.
        return existingDirectories.stream()
                .filter(existingDirectory -> !Objects.equals(existingDirectory.getId(), directoryToValidate.getId()))
                .map(Directory::getName)
                .anyMatch(directoryToValidate.getName()::equals);
    }

    private Set<String> getConflictingDomains(Directory directoryToValidate, List<Directory> existingDirectories) {
        if (directoryToValidate.getDomains() == null) {
            return Set.of();
        }
        // Domains of all other directories, lowercased so that e.g. stored "Corp.com" conflicts
        // with incoming "corp.com".
        Set<String> existingDomains = existingDirectories.stream()
                .filter(existingDirectory -> !Objects.equals(existingDirectory.getId(), directoryToValidate.getId()))
                .map(Directory::getDomains)
                .flatMap(Collection::stream)
                .map(Domain::getName)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());

        // The vcfsso.local domain is never reported as a conflict
        return directoryToValidate.getDomains().stream()
                .map(Domain::getName)
                .filter(name -> !name.equals("vcfsso.local") && existingDomains.contains(name.toLowerCase()))
                .collect(Collectors.toSet());
    }

    private Set<String> getDomainNames(Directory directoryToValidate) {
        return directoryToValidate.getDomains().stream()
                .map(Domain::getName).collect(Collectors.toSet());
    }
}
