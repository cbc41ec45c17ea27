/*
 * Supplies the dry-run sync flow inherited from DryRunSyncService with the OpenLDAP complete-sync
 * data fetcher, as a Spring bean.
 */
package com.vmware.vidm.dirsynclib.sync.openldap;

import com.vmware.vidm.dirsynclib.sync.DryRunSyncService;
import com.vmware.vidm.dirsynclib.sync.directory.AbstractLdapDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.OpenLdapCompleteSyncDataFetcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapDryRunSyncService extends DryRunSyncService {
	@Autowired
	private OpenLdapCompleteSyncDataFetcher ldapDirectoryCompleteSyncDataFetcher;

	/**
	 * Spring sets this fetcher by field injection, so it stays null outside a Spring container.
	 */
	@Override
	protected AbstractLdapDirectoryDataFetcher getLdapDirectoryDataFetcher() {
		return this.ldapDirectoryCompleteSyncDataFetcher;
	}
}
