/*
 * Filters and converts OpenLDAP users for sync. Users matched by the exclude filters are dropped
 * on a parallel stream. Each remaining user becomes a User copy with an upper-cased distinguished
 * name, and transformDisabledAttribute rewrites its pwdAccountLockedTime as an active flag.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.FilterEngine;
import com.vmware.vidm.dirsynclib.utils.DateUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CanonicalOpenLdapUserTransformer implements CanonicalFilteredObjectTransformer<LdapUser, User> {
    private static final Logger logger = LoggerFactory.getLogger(CanonicalOpenLdapUserTransformer.class);

    /**
     * Compared by exact equality before the format check. It is not fourteen digits plus Z, so
     * testing it first keeps it out of the malformed-value warning while it still yields false.
     */
    private static final String DISABLED_USER_VALUE = "000001010000Z";


    @Override
    public List<User> filterAndTransform(final List<LdapUser> from,
                                         final DirectorySyncQueryConfig directorySyncQueryConfig,
                                         final DirectoryConfiguration directoryConfiguration) {
        // One engine is built per call from the user exclude filters, and every worker thread of
        // the parallel stream uses that same instance.
        FilterEngine<LdapUser> filterEngine = new FilterEngine<>(
                directorySyncQueryConfig
                        .getUserQueryConfig()
                        .getExcludeUserFilters());

        return from
                .parallelStream()
                .filter(ldapUser -> !filterEngine.excluded(ldapUser))
                .map(ldapUser -> {
                    final User newUser = new User(ldapUser);
                    newUser.setOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name(),
                            newUser.getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name()).toUpperCase());
                    transformDisabledAttribute(newUser);
                    return newUser;
                }).collect(Collectors.toList());
    }

    /**
     * Replaces pwdAccountLockedTime with an active flag: missing means active,
     * the permanent lock value or a malformed time means locked.
     */
    @VisibleForTesting
    void transformDisabledAttribute(final User user) {
        final String disabled = user.getOneAttributeValue("pwdAccountLockedTime");
        String activeAttrValue;

        if (Objects.isNull(disabled)) {
            activeAttrValue = String.valueOf(true);
        } else if (DISABLED_USER_VALUE.equals(disabled)) {
            activeAttrValue = String.valueOf(false);
        } else if (!disabled.matches("\\d{14}Z")) {
            logger.warn("Malformed pwdAccountLockedTime, treating as locked: {}", disabled);
            activeAttrValue = String.valueOf(false);
        } else {
            // Well-formed timestamps are handed to DateUtils, and its returned string is stored as
            // the flag unchanged.
            activeAttrValue = DateUtils.evaluateLockStatus(disabled);
        }

        // The attribute keeps its name but now holds the flag string: an absent value becomes
        // "true", and "abc" becomes "false".
        user.setOneAttributeValue("pwdAccountLockedTime", activeAttrValue);
    }
}
