package com.vmware.vidm.usergroup.transformers;

import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.JitPreProvisioningGroupsTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningType;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectorySourceType;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.util.BrokerDirectorySwitchProvisioningUtils;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Updates a BrokerDirectory in place for a provisioning switch; both public methods return the
 * same instance they were given.
 */
@Component
public class DirectoryTransformer {

    /**
     * Set the required directory properties for JIT Provisioning Directories
     *
     * @param provisioningType
     *         The type of the target Authentication Provisioning.
     * @param jitPreProvisioningGroupsTO
     *         Instance that includes all the required data for handling the pre-provision of groups
     *          when Provisioning Type is JIT
     *
     * @return Returns an updated {@link BrokerDirectory} instance
     */
    public BrokerDirectory setRequiredJitDirectoryProperties(final ProvisioningType provisioningType,
                                                             final JitPreProvisioningGroupsTO jitPreProvisioningGroupsTO,
                                                             final BrokerDirectory currentBrokerDirectory) {
        // A null source type leaves the directory's current source unchanged.
        return updateBrokerDirectoryProperties(provisioningType, jitPreProvisioningGroupsTO,
            currentBrokerDirectory, null);
    }

    /**
     * Set the required directory properties for LDAP Provisioning Directories
     *
     * @param provisioningType
     *        The type of the target Authentication Provisioning.
     * @param syncClientConfiguration
     *        The sync client configuration to apply, if not null.
     *
     * @return Returns an updated {@link BrokerDirectory} instance
     */
    public BrokerDirectory setRequiredLdapDirectoryProperties(final ProvisioningType provisioningType,
                                                              final BrokerDirectory currentBrokerDirectory,
                                                              final SyncClientConfiguration syncClientConfiguration) {

        // Passing no JIT groups clears the pre-provisioned groups and disables them.
        BrokerDirectory brokerDirectory = updateBrokerDirectoryProperties(provisioningType,
            null, currentBrokerDirectory, DirectorySourceType.LDAP);

        // A null configuration keeps the existing sync client configuration.
        if (syncClientConfiguration != null) {
            brokerDirectory.setSyncClientConfiguration(syncClientConfiguration);
        }

        return brokerDirectory;
    }

    private BrokerDirectory updateBrokerDirectoryProperties(final ProvisioningType provisioningType,
                                                            final JitPreProvisioningGroupsTO jitPreProvisioningGroupsTO,
                                                            final BrokerDirectory currentBrokerDirectory,
                                                            final DirectorySourceType sourceType) {
        Directory directory = currentBrokerDirectory.getDirectory();
        // The directory type is always replaced, based on the provisioning type.
        directory.setType(BrokerDirectorySwitchProvisioningUtils.resolveDirectoryType(provisioningType));
        if (sourceType != null) {
            directory.setSource(sourceType);
        }
        // Groups are copied only when the list is non-empty and enabled is true; otherwise the
        // directory keeps its previous groups and flag.
        if (jitPreProvisioningGroupsTO != null && !CollectionUtils.isEmpty(jitPreProvisioningGroupsTO.getPreProvisionedGroups())
            && Boolean.TRUE.equals(jitPreProvisioningGroupsTO.getPreProvisionedGroupsEnabled())) {
			directory.setPreProvisionedGroupsEnabled(jitPreProvisioningGroupsTO.getPreProvisionedGroupsEnabled());
			directory.setPreProvisionedGroups(jitPreProvisioningGroupsTO.getPreProvisionedGroups());
		}
		// A null transfer object, as the LDAP path always passes, resets the group settings.
		if (jitPreProvisioningGroupsTO == null) {
			directory.setPreProvisionedGroupsEnabled(false);
			directory.setPreProvisionedGroups(null);
		}
        // The directory was changed in place; this sets back the same object.
        currentBrokerDirectory.setDirectory(directory);
        return currentBrokerDirectory;
    }
}
