/*
 * Builds a canonical directory model in fixed steps. getModel casts the configuration to an LDAP
 * configuration and sets on it the user attribute mappings and the source anchor attribute name
 * from the query config. It then runs each subclass-supplied creator action, in list order,
 * against one shared SyncDataAccumulator. Last, it passes that accumulator to the subclass's
 * builder action. The accumulator is the only state passed between steps, so each action sees what
 * earlier actions added.
 */
package com.vmware.vidm.dirsynclib.sync.directory;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelBuilderAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelCreatorAction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLdapDirectoryDataFetcher implements LdapCanonicalDirectoryDataFetcher {

    private static final Logger    logger                                 = LoggerFactory.getLogger(AbstractLdapDirectoryDataFetcher.class);

    @Override
    public WithAlerts<CanonicalDirectory> getModel(DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfiguration) {
        long startTime = System.currentTimeMillis();
        // The cast throws ClassCastException if the configuration is not an
        // AbstractLdapConfiguration, before any action runs.
        AbstractLdapConfiguration ldapConfiguration = (AbstractLdapConfiguration)directoryConfiguration;
        // Reassigning the parameter means the actions receive the object returned by this chain,
        // not the caller's original argument.
        directoryConfiguration = ldapConfiguration
                .withUserAttributeMappings(
                directorySyncQueryConfig.getUserQueryConfig().getUserAttributes())
                .withSourceAnchorAttributeName(
                                directorySyncQueryConfig.getUserQueryConfig().getSourceAnchorAttributeName());

        // A new accumulator on every call keeps data from one fetch out of the next.
        SyncDataAccumulator syncDataAccumulator = new SyncDataAccumulator();
        List<ModelCreatorAction> modelActions = getModelActions();
        for (ModelCreatorAction modelAction : modelActions) {
            modelAction.doAction(directorySyncQueryConfig, directoryConfiguration, syncDataAccumulator);
        }

        ModelBuilderAction modelBuilderAction = getModelBuilderAction();
        WithAlerts<CanonicalDirectory> model = modelBuilderAction.buildModel(syncDataAccumulator);
        long endTime = System.currentTimeMillis();
        // Integer division truncates, so 1999 ms logs as 1 second and any run under 1000 ms logs
        // 0.
        logger.info("Time taken to fetch data from Active Directory: {} seconds", (endTime - startTime) / 1000);

        return model;
    }

    /**
     * The returned order is the run order, and each action works on the accumulator as left by the
     * ones before it.
     */
    protected abstract List<ModelCreatorAction> getModelActions();

    protected abstract ModelBuilderAction getModelBuilderAction();
}
