/*
 * Requests an empty attribute map with a filter that matches any entry having an objectclass
 * value. The configuration is ignored, so which entries come back depends only on the base and
 * scope chosen by the caller.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request.openldap;

import com.google.common.collect.Maps;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapBaseDnObject;
import com.vmware.vidm.dirsynclib.datastore.transformers.request.AbstractRequestTransformer;

import java.util.Map;

public class OpenLdapBaseDnExistsRequestTransformer extends AbstractRequestTransformer<LdapBaseDnObject> {

	@Override
	public Map<String, Boolean> requiredAttributesWithPaginationOption(
			DirectoryConfiguration ldapDirectoryConfiguration) {
		return Maps.newHashMap();
	}

	@Override
	public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration) {
		return "(objectclass=*)";
	}

}
