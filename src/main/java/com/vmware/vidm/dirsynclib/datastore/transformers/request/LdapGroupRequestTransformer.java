/*
 * Describes a group search whose filter matches every entry of class group. Its attribute map
 * extends the parent's with the configured group external ID attribute, sAMAccountName and every
 * configured user attribute, all unpaginated. Both casts need a configuration implementing
 * LdapConfigurable and throw ClassCastException otherwise.
 */
package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapGroupRequestTransformer extends AbstractRequestTransformer<LdapGroup> {
	
	private static final Logger logger = LoggerFactory.getLogger(LdapGroupRequestTransformer.class);

	@Override
    public Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration) {
        Map<String, Boolean> inheritedAttributes = super.requiredAttributesWithPaginationOption(ldapDirectoryConfiguration);

        LdapConfigurable ldapConfigurable = (LdapConfigurable)ldapDirectoryConfiguration;
        inheritedAttributes.put(ldapConfigurable.getGroupExternalIdAttributeName(), false);
        inheritedAttributes.put(LdapObject.DefaultFields.sAMAccountName.name(), false);

        LdapConfigurable ldapConfig = (LdapConfigurable) ldapDirectoryConfiguration;

        // User attributes are requested for groups as well. A name already present keeps its key,
        // with its flag reset to false.
        for (String requiredUserAttr : ldapConfig.getUserAttributes()) {
            inheritedAttributes.put(requiredUserAttr, false);
        }

        logger.debug("LdapGroup attributes to fetch from AD: {} ", inheritedAttributes);
        return inheritedAttributes;
    }

    @Override
    public String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration) {
        return "(objectClass=group)";
    }
}
