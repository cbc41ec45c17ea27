package com.vmware.vidm.usergroup.transformers;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectoriesConfigurationTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningOperationTracker;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectorySwitchProvisioningStatus;
import com.vmware.vidm.usergroup.model.broker.provisioning.JitPreProvisioningGroupsTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningType;
import com.vmware.vidm.usergroup.model.business.Directory;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Builds directory-switch provisioning responses and tracker properties; every method returns new
 * objects and only reads its inputs.
 */
@Component
public class BrokerDirectorySwitchProvisioningTransformer {

    /**
     * Returns a new {@link BrokerDirectorySwitchProvisioningResponse} instance for JIT Directories
     *
     * @param brokerDirectory
     *         entity that contains all the details required to create a JIT Directory
     * @param provisioningType
     *         The type of the target Authentication Provisioning.
     * @param idpId
     *         {@link UUID} instance that represents the related Identity Provider's id
     *
     * @return A new {@link BrokerDirectorySwitchProvisioningResponse} instance for JIT Directories
     *        based on the received parameters.
     */
    public BrokerDirectorySwitchProvisioningResponse transformToDirectorySwitchProvisioningResponseForJit(
        final BrokerDirectory brokerDirectory,
        final ProvisioningType provisioningType,
        final UUID idpId) {
        // JIT responses are always COMPLETED and carry no preview flag or directory
        // configurations. The broker directory and its directory must be non-null.
        return new BrokerDirectorySwitchProvisioningResponse()
            .withBrokerDirectoryId(brokerDirectory.getDirectory().getId())
            .withStatus(DirectorySwitchProvisioningStatus.COMPLETED)
            .withJitPreProvisioningGroups(transformJitPreProvisioningGroupsTO(brokerDirectory.getDirectory()))
            .withIdpId(idpId)
            .withProvisioningType(provisioningType);
    }

    /**
     * Returns a new {@link BrokerDirectorySwitchProvisioningResponse} instance for LDAP Directories
     *
     * @param request
     *        A {@link BrokerDirectorySwitchProvisioningRequest} instance
     * @param brokerDirectoryConfigurationList
     *        the related list to the Broker Directory Configuration
     *
     * @return A new {@link BrokerDirectorySwitchProvisioningResponse} instance for LDAP Directories
     *        based on the received parameter.
     */
    public BrokerDirectorySwitchProvisioningResponse transformToDirectorySwitchProvisioningResponseForLdap(
        final BrokerDirectorySwitchProvisioningRequest request,
        final List<BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration> brokerDirectoryConfigurationList) {

        // Only a non-blank warning counts: null, empty or whitespace-only messages leave the
        // status COMPLETED. The list and its entries may be null.
        boolean hasError = hasDirectoryConfigWarningMessage(brokerDirectoryConfigurationList);

        // Unlike the JIT response, no broker directory id or pre-provisioning groups are set here.
        return new BrokerDirectorySwitchProvisioningResponse()
            .withStatus(hasError ? DirectorySwitchProvisioningStatus.ERROR : DirectorySwitchProvisioningStatus.COMPLETED)
            .withPreview(request.getPreview())
            .withProvisioningType(request.getTargetProvisioningType())
            .withIdpId(request.getIdentityProvider().getIdpId())
            .withDirectoriesConfiguration(brokerDirectoryConfigurationList);
    }

    /**
     * Returns a new {@link BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration} instance for LDAP Directories Configurations
     *
     * @param ldapConfigUUid
     *        the related {@link UUID} instance to the LDAP config
     * @param brokerDirectoryId
     *        additional information to apply for the BrokerDirectoryConfiguration
     * @param directoryConfigWarningMessage
     *        additional information to apply for the directoryConfigWarningMessage
     * @param domain
     *        additional information to apply for the domain
     *
     * @return A new {@link BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration} instance for LDAP Directories Configurations
     *        based on the received parameters.
     */
    public BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration transformToBrokerDirectoryConfiguration(
        final UUID ldapConfigUUid,
        final UUID brokerDirectoryId,
        final String directoryConfigWarningMessage,
        final String domain) {
        // Any non-null message, even an empty one, marks this entry ERROR; only null gives
        // IN_PROGRESS.
        return new BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration()
            .withBrokerDirectoryId(brokerDirectoryId)
            .withDomain(domain)
            .withMigrationStatus(directoryConfigWarningMessage != null ? DirectoryConfigMigrationStatus.ERROR
                : DirectoryConfigMigrationStatus.IN_PROGRESS)
            .withDirectoryConfigWarningMessage(directoryConfigWarningMessage)
            .withLdapConfigUUid(ldapConfigUUid);
    }

    /**
     * Returns a new {@link BrokerDirectorySwitchProvisioningResponse} instance for JIT and LDAP Directories for a failure
     *
     * @param brokerDirectory
     *        entity that contains all the details required to create a JIT Directory
     * @param request
     *        A {@link BrokerDirectorySwitchProvisioningRequest} instance
     * @param errorMessage
     *        additional information to apply for the error message
     *
     * @return A new {@link BrokerDirectorySwitchProvisioningResponse} instance for JIT and LDAP Directories for a failure
     *        based on the received parameters.
     */
    public BrokerDirectorySwitchProvisioningResponse transformToDirectorySwitchProvisioningResponseWithError(
        final BrokerDirectory brokerDirectory,
        final BrokerDirectorySwitchProvisioningRequest request,
        final String errorMessage) {
        // Every failure response is ERROR overall, and each requested directory configuration is
        // echoed back as ERROR too, whatever caused the failure.
        return new BrokerDirectorySwitchProvisioningResponse()
            .withBrokerDirectoryId(brokerDirectory.getDirectory().getId())
            .withStatus(DirectorySwitchProvisioningStatus.ERROR)
            .withIdpId(request.getIdentityProvider().getIdpId())
            .withPreview(request.getPreview())
            .withJitPreProvisioningGroups(transformJitPreProvisioningGroupsTO(brokerDirectory.getDirectory()))
            .withProvisioningType(request.getTargetProvisioningType())
            .withDirectoriesConfiguration(
                transformToBrokerDirectoryConfigurationList(request.getDirectoriesConfiguration())
            )
            .withErrorMessage(errorMessage);
    }

    private List<BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration> transformToBrokerDirectoryConfigurationList(
        final List<BrokerDirectoriesConfigurationTO> directoriesConfigurationList) {

        // Null or empty request configuration yields an empty list, never null.
        if (CollectionUtils.isEmpty(directoriesConfigurationList)) {
            return Collections.emptyList();
        }

        return directoriesConfigurationList
            .stream()
            .map(this::transformToBrokerDirectoryConfigurationWithError)
            .collect(Collectors.toList());
    }

    private BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration transformToBrokerDirectoryConfigurationWithError(
        final BrokerDirectoriesConfigurationTO brokerDirectoriesConfigurationTO) {

        // Only id, status and domain are copied; no warning message or LDAP config UUID is set.
        // getDirectory() must be non-null.
        return new BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration()
            .withBrokerDirectoryId(brokerDirectoriesConfigurationTO.getDirectory().getBrokerDirectoryId())
            .withMigrationStatus(DirectoryConfigMigrationStatus.ERROR)
            .withDomain(brokerDirectoriesConfigurationTO.getDirectory().getTargetDomain());
    }

    /**
     * Returns null when the directory has no pre-provisioned groups, so the enabled flag is then
     * left out of the response even if set.
     */
    private JitPreProvisioningGroupsTO transformJitPreProvisioningGroupsTO(final Directory directory) {
        if (CollectionUtils.isEmpty(directory.getPreProvisionedGroups())){
            return null;
        }
        return new JitPreProvisioningGroupsTO()
            .withPreProvisionedGroups(directory.getPreProvisionedGroups())
            .withPreProvisionedGroupsEnabled(directory.isPreProvisionedGroupsEnabled());
    }

    /**
     * Return A new {@link BrokerDirectorySwitchProvisioningOperationTracker.IdentityProviderProperties} instance based on the received {@code identityProvider} parameter
     *
     * @param identityProvider
     *        The provider whose input data will be used as a source of the output data
     *
     * @return A new {@link BrokerDirectorySwitchProvisioningOperationTracker.IdentityProviderProperties} instance based on the received {@code identityProvider} parameter
     */
    public BrokerDirectorySwitchProvisioningOperationTracker.IdentityProviderProperties toIdentityProviderProperties(final IdentityProvider identityProvider) {
        // Takes the provider's id, JIT flag and directory ids as its getters return them.
        return new BrokerDirectorySwitchProvisioningOperationTracker.IdentityProviderProperties()
            .withIdentityProviderId(identityProvider.getIdpId())
            .withJitEnabled(identityProvider.getJitEnabled())
            .withDirectoryIds(identityProvider.getDirectoryIds());
    }

    /**
     * @param brokerDirectoryConfigurationList
     *        the related list to the Broker Directory Configuration
     *
     * @return true if any configuration has a non-blank directory warning message, otherwise false.
     */
    private boolean hasDirectoryConfigWarningMessage(final List<BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration> brokerDirectoryConfigurationList) {
        // trim() makes a message of only spaces count as blank. A null list and null entries are
        // skipped, so empty input yields false.
        return Optional.ofNullable(brokerDirectoryConfigurationList).orElse(Collections.emptyList())
            .stream()
            .filter(Objects::nonNull)
            .map(BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration::getDirectoryConfigWarningMessage)
            .filter(Objects::nonNull)
            .anyMatch(msg -> !msg.trim().isEmpty());
    }
}
