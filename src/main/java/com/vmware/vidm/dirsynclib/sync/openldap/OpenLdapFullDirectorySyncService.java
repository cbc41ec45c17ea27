/*
 * Plugs OpenLDAP-specific collaborators into the full directory sync flow inherited from
 * AbstractDirectorySyncService. Each overridden hook returns a Spring-injected bean: a full-sync
 * fetcher for the service side, the complete-sync LDAP fetcher and the group sync config
 * pre-processor. The LDAP data processor hook is the only one that chooses between two beans,
 * based on the sync execution method it is given.
 */
package com.vmware.vidm.dirsynclib.sync.openldap;

import com.vmware.vidm.dirsynclib.sync.AbstractDirectorySyncService;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.dirsynclib.sync.directory.LdapCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.OpenLdapCompleteSyncDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.GroupSyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.SyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.processors.OpenLdapDirectoryCompleteBatchDiffSyncDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.processors.OpenLdapDirectoryCompleteBatchSyncDataProcessor;
import com.vmware.vidm.dirsynclib.sync.service.FullSyncIdmServiceDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.service.IdmServiceCanonicalDirectoryDataFetcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapFullDirectorySyncService extends AbstractDirectorySyncService {

	@Autowired
	private FullSyncIdmServiceDirectoryDataFetcher fullSyncIdmServiceDirectoryDataFetcher;
	
	@Autowired
	private OpenLdapDirectoryCompleteBatchSyncDataProcessor openLdapDirectoryCompleteBatchSyncDataProcessor;
	
	/**
	 * Both processor beans are injected up front, and processLdapDirectoryData only picks one of
	 * them per call.
	 */
	@Autowired
	private OpenLdapDirectoryCompleteBatchDiffSyncDataProcessor openLdapDirectoryCompleteBatchDiffSyncDataProcessor;
	
	@Autowired
	private OpenLdapCompleteSyncDataFetcher ldapDirectoryCompleteSyncDataFetcher;
	
	@Autowired
	private GroupSyncConfigPreProcessor groupSyncConfigPreProcessor;

	@Override
	protected IdmServiceCanonicalDirectoryDataFetcher getIdmServiceDataFetcher() {
		return this.fullSyncIdmServiceDirectoryDataFetcher;
	}

	@Override
	protected LdapDirectoryDataProcessor processLdapDirectoryData(SyncExecutionMethod overrideSyncMethod) {
		LdapDirectoryDataProcessor ldapDirectoryDataProcessor = null;
		// Calling equals on the constant keeps a null override from throwing. BATCH_DIFF gives the
		// batch-diff processor, while null or any other method falls through to the plain batch
		// processor.
		if (SyncExecutionMethod.BATCH_DIFF.equals(overrideSyncMethod)) {
			ldapDirectoryDataProcessor = this.openLdapDirectoryCompleteBatchDiffSyncDataProcessor;
		} else {
			ldapDirectoryDataProcessor = this.openLdapDirectoryCompleteBatchSyncDataProcessor;
		}
		return ldapDirectoryDataProcessor;
	}

	@Override
	protected LdapCanonicalDirectoryDataFetcher getLdapDirectoryDataFetcher() {
		return this.ldapDirectoryCompleteSyncDataFetcher;
	}

	/**
	 * This is the full-sync pre-processor; the selected-groups service returns
	 * GroupSyncNowConfigPreProcessor instead.
	 */
	@Override
	protected SyncConfigPreProcessor getSyncConfigPreProcessor() {
		return this.groupSyncConfigPreProcessor;
	}

}
