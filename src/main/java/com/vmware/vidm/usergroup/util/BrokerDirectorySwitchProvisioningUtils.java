/*
 * Maps a broker directory's type and source to a ProvisioningType, and maps a ProvisioningType
 * back to a DirectoryType. Either mapping throws a
 * BrokerDirectorySwitchProvisioningTransitionException when no case applies. The two mappings are
 * not exact inverses, because LDAP and SCIM both map back to PROVISIONED. The remaining helpers
 * read a switch request's directory configurations: one detects global catalog mode, and the
 * others pick the first configuration that carries a broker directory id.
 */
package com.vmware.vidm.usergroup.util;

import com.vmware.vidm.usergroup.broker.TargetProvisioningType;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectoriesConfigurationTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningType;
import com.vmware.vidm.usergroup.model.business.DirectorySourceType;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningTransitionException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class BrokerDirectorySwitchProvisioningUtils {

    private BrokerDirectorySwitchProvisioningUtils() {}

    public static ProvisioningType resolveProvisioningType(
            final BrokerDirectory brokerDirectory) {
        final DirectoryType currentDirectoryType = brokerDirectory.getDirectory().getType();
        final DirectorySourceType currentDirectorySourceType =
                brokerDirectory.getDirectory().getSource();

        // The LDAP case must be checked before the plain PROVISIONED branch, or an LDAP-sourced
        // provisioned directory would resolve to SCIM. So PROVISIONED with source LDAP gives LDAP,
        // PROVISIONED with any other source gives SCIM, and JIT gives JIT whatever its source.
        if (DirectoryType.PROVISIONED.equals(currentDirectoryType)
                && DirectorySourceType.LDAP.equals(currentDirectorySourceType)) {
            return ProvisioningType.LDAP;
        } else if (DirectoryType.JIT.equals(currentDirectoryType)) {
            return ProvisioningType.JIT;
        } else if (DirectoryType.PROVISIONED.equals(currentDirectoryType)) {
            return ProvisioningType.SCIM;
        }

        // Reached for any other directory type, including a null type.
        throw new BrokerDirectorySwitchProvisioningTransitionException()
                .forFailedToResolveProvisioningTypeException();
    }

    public static DirectoryType resolveDirectoryType(final ProvisioningType provisioningType) {
        if (ProvisioningType.SCIM.equals(provisioningType)
                || ProvisioningType.LDAP.equals(provisioningType)) {
            return DirectoryType.PROVISIONED;
        } else if (ProvisioningType.JIT.equals(provisioningType)) {
            return DirectoryType.JIT;
        }

        // Reached for a null provisioningType or for any value other than SCIM, LDAP or JIT.
        throw new BrokerDirectorySwitchProvisioningTransitionException()
                .forFailedToResolveDirectoryTypeException();
    }

    public static boolean isGlobalCatalogMode(
            final List<BrokerDirectoriesConfigurationTO> brokerDirectoriesConfiguration) {
        // Compares enum names as strings. Returns true if any configuration's LDAP config type is
        // named ACTIVE_DIRECTORY_GLOBAL_CATALOG. An empty list gives false.
        return brokerDirectoriesConfiguration.stream()
                .anyMatch(directoriesConfiguration -> LdapDirectoryConfigType
                        .ACTIVE_DIRECTORY_GLOBAL_CATALOG
                        .name()
                        .equals(directoriesConfiguration.getLdapDirectoryConfig()
                                .getType()
                                .name()));
    }

    public static UUID getBrokerDirectoryId(
            final BrokerDirectorySwitchProvisioningRequest request) {
        // JIT targets take the id straight from the request. Every other target uses the first
        // directory configuration whose broker directory id is non-null, and gets null if there is
        // none.
        if (TargetProvisioningType.JIT.name()
                .equals(request.getTargetProvisioningType().name())) {
            return request.getBrokerDirectoryId();
        }

        Optional<BrokerDirectoriesConfigurationTO> directoriesConfigurationTO =
                request.getDirectoriesConfiguration()
                        .stream()
                        .filter(brokerDirectoriesConfigurationTO -> brokerDirectoriesConfigurationTO
                                .getDirectory()
                                .getBrokerDirectoryId() != null)
                        .findFirst();
        return directoriesConfigurationTO
                .map(brokerDirectoriesConfigurationTO -> brokerDirectoriesConfigurationTO
                        .getDirectory()
                        .getBrokerDirectoryId())
                .orElse(null);
    }

    /**
     * Uses the same filter as getBrokerDirectoryId but returns the whole configuration, or null if
     * none matches. Unlike getBrokerDirectoryId, it does not look at the target provisioning type.
     */
    public static BrokerDirectoriesConfigurationTO getBrokerDirectoriesConfiguration(
            final BrokerDirectorySwitchProvisioningRequest request) {
        return request.getDirectoriesConfiguration().stream()
                .filter(brokerDirectoriesConfigurationTO -> brokerDirectoriesConfigurationTO
                        .getDirectory()
                        .getBrokerDirectoryId() != null)
                .findFirst()
                .orElse(null);
    }
}
