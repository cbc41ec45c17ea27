/*
 * Checks asynchronously whether a candidate LDAP directory configuration may be accepted. It loads
 * every existing configuration for the candidate's tenant and rejects the candidate if another
 * configuration already uses its name or, when asked, its id. It can then also require a
 * connection to the directory to succeed. Each check either returns the same candidate object or
 * throws, so a failure ends as an exceptionally completed future and the later checks do not run.
 * The name check skips configurations with the candidate's own id, so an existing configuration
 * can be checked again under its current name and still pass.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.usergroup.datastore.LdapDirectoryConfigDataService;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigAlreadyExistsException;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Contains methods to validate if an {@link LdapDirectoryConfig} can be created.
 * The validations that are performed include checking if a directory exists with the same name
 * and id for the same tenant.
 */
@Service
public class LdapDirectoryConfigValidationServiceImpl implements LdapDirectoryConfigValidationService {
    private static final Logger log = LoggerFactory.getLogger(LdapDirectoryConfigValidationServiceImpl.class);

    private final LdapDirectoryConfigDataService ldapDirectoryConfigDataService;
    private final ActiveDirectoryService activeDirectoryService;

    @Autowired
    public LdapDirectoryConfigValidationServiceImpl(LdapDirectoryConfigDataService ldapDirectoryConfigDataService,
                                                    ActiveDirectoryService activeDirectoryService) {
        this.ldapDirectoryConfigDataService = ldapDirectoryConfigDataService;
        this.activeDirectoryService = activeDirectoryService;
    }

    /**
     * The uniqueness stage runs before the connectivity stage, so a candidate that has a duplicate
     * name and an unreachable server reports the duplicate and no connection is tried. When
     * mustEstablishConnectionToConsiderValid is false, the second stage passes the candidate
     * through untouched. An exception thrown inside either stage completes the returned future
     * exceptionally rather than propagating to the caller.
     */
    @Override
    public CompletableFuture<LdapDirectoryConfig> validateDirectory(@Valid LdapDirectoryConfig ldapDirectoryConfigToValidate,
                                                                    boolean mustEstablishConnectionToConsiderValid,
                                                                    boolean shouldValidateIdUniqueness) {
        return ldapDirectoryConfigDataService.getAll(ldapDirectoryConfigToValidate.getTenantId())
                .thenApply(existingDirectories -> validateAgainstExistingDirectoryConfigs(ldapDirectoryConfigToValidate, existingDirectories, shouldValidateIdUniqueness))
                .thenApply(uniqueDirectory -> mustEstablishConnectionToConsiderValid ? validateConnectivityToDirectoryConfig(uniqueDirectory) : uniqueDirectory);
    }

    private LdapDirectoryConfig validateAgainstExistingDirectoryConfigs(LdapDirectoryConfig ldapDirectoryConfigToValidate,
                                                                        List<LdapDirectoryConfig> existingLdapDirectoryConfigs,
                                                                        boolean shouldValidateIdUniqueness) {

        // The name is checked before the id, so a candidate that duplicates both is reported as a
        // name conflict.
        if (doesLdapDirectoryConfigNameExist(ldapDirectoryConfigToValidate, existingLdapDirectoryConfigs)) {
            log.warn("LDAP directory validation failed, an ldap directory configuration with name {} and tenant id {} already exists",
                    ldapDirectoryConfigToValidate.getName(),
                    ldapDirectoryConfigToValidate.getTenantId());
            throw LdapDirectoryConfigAlreadyExistsException.withName(ldapDirectoryConfigToValidate.getName());
        }

        // Because of the short-circuit, the id lookup is not evaluated when
        // shouldValidateIdUniqueness is false, and a candidate whose id is already stored passes
        // this step.
        if (shouldValidateIdUniqueness && doesLdapDirectoryConfigIdExist(ldapDirectoryConfigToValidate, existingLdapDirectoryConfigs)) {
            log.warn("LDAP directory validation failed, an ldap directory configuration with id {} and tenant id {} already exists",
                    ldapDirectoryConfigToValidate.getUuid(),
                    ldapDirectoryConfigToValidate.getTenantId());
            throw LdapDirectoryConfigAlreadyExistsException.withId(ldapDirectoryConfigToValidate.getUuid());
        }

        return ldapDirectoryConfigToValidate;
    }

    /**
     * Example: with existing configurations {id A, "corp"} and {id B, "lab"}, a candidate {id A,
     * "corp"} drops A from the comparison, leaves only "lab", and gets false. A candidate {id C,
     * "corp"} matches and gets true. Names are compared with String.equals, so the match is exact
     * and case-sensitive. An empty list gives false.
     */
    private boolean doesLdapDirectoryConfigNameExist(LdapDirectoryConfig ldapDirectoryConfigToValidate,
                                                     List<LdapDirectoryConfig> existingLdapDirectoryConfigs) {
        return existingLdapDirectoryConfigs.stream()
                .filter(existingDirectory -> !Objects.equals(existingDirectory.getUuid(), ldapDirectoryConfigToValidate.getUuid()))
                .map(LdapDirectoryConfig::getName)
                .anyMatch(ldapDirectoryConfigToValidate.getName()::equals);
    }

    /**
     * Ids are compared with Objects.equals against every existing configuration of the tenant. An
     * empty list gives false.
     */
    private boolean doesLdapDirectoryConfigIdExist(LdapDirectoryConfig ldapDirectoryConfigToValidate,
                                                   List<LdapDirectoryConfig> existingLdapDirectoryConfigs) {
        return existingLdapDirectoryConfigs.stream()
                .anyMatch(existingDirectory -> Objects.equals(existingDirectory.getUuid(), ldapDirectoryConfigToValidate.getUuid()));
    }

    /**
     * The return value of validateConnectToLdap is not used, so only an exception thrown by it
     * makes this check fail. Otherwise the candidate is returned as it is.
     */
    private LdapDirectoryConfig validateConnectivityToDirectoryConfig(LdapDirectoryConfig directoryConfigToConnectTo) {
        activeDirectoryService.validateConnectToLdap(directoryConfigToConnectTo);
        return directoryConfigToConnectTo;
    }

}
