/*
 * Resolves one directory user from a login string. fetchUserByGivenAttribute calls
 * fetchUsersByAttribute, which searches through the dynamic user service the subclass supplies. It
 * searches with the full string and, if the string has an "@", also with the part before the last
 * "@". When that yields several users, a global catalog keeps those whose DN domain matches the
 * part after "@", and any other directory searches again with only the full string. Any count
 * other than exactly one then fails as an AuthenticationException.
 */
package com.vmware.vidm.dirsynclib.authentication;

import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapDynamicUserService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of user query service for processing the functional
 * scope of operations that involve Active Directory and OpenLDAP
 * implementations.
 */
public abstract class AbstractUserQueryService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractUserQueryService.class);

    /**
     * Package-private hook, so only subclasses in this package choose which directory backend the
     * shared lookup runs against; it is called again for the second search, so it should return
     * the same service each time.
     */
    abstract LdapDynamicUserService getDynamicUserService();

    public LdapUser fetchUserByGivenAttribute(
            final LdapConfigurable ldapConfigurable,
            final String userSearchAttribute
    ) throws AuthenticationException,
            DirectoryConnectionException {
        final List<LdapUser> users = fetchUsersByAttribute(ldapConfigurable, userSearchAttribute);

        // Zero matches and two or more matches both fall through to the same failure.
        if (1 == users.size()) {
            return users.get(0);
        }

        logger.error(
                "Found ({}) user(s) having the ({}) attribute under base distinguished name ({}) - FAILURE.",
                users.size(),
                userSearchAttribute,
                ldapConfigurable.getBaseDN());
        // The same message key is used for not-found and ambiguous results, so callers cannot tell
        // the two cases apart from the exception.
        throw new AuthenticationException(
                "error.password.authFailed"
        );
    }

    /**
     * Fetches users having the passed in userSearchAttribute as the value of an
     * attribute.
     *
     * @param ldapConfigurable    the configured info for the domain
     * @param userSearchAttribute the value of the attribute to match in the directory
     * @return the list of LdapUsers
     */
    private List<LdapUser> fetchUsersByAttribute(
            final LdapConfigurable ldapConfigurable,
            final String userSearchAttribute
    ) throws AuthenticationException, DirectoryConnectionException {

        // The full search string always sits at index 0; index 1 exists only when an "@" was
        // found, which the later size check and remove(1) depend on.
        final List<String> userIdentifiers = new ArrayList<>();
        userIdentifiers.add(userSearchAttribute);
        final String inputDomain;
        if (StringUtils.contains(userSearchAttribute, "@")) {
            inputDomain = StringUtils.substringAfterLast(userSearchAttribute, "@");
            userIdentifiers.add(StringUtils.substringBeforeLast(userSearchAttribute, "@"));
        } else {
            // The empty domain is never compared, because the domain filter runs only when a
            // second identifier was added.
            inputDomain = "";
        }

        try {
            final List<LdapUser> users = getDynamicUserService().getUsersForIdentifiers(ldapConfigurable,
                    userIdentifiers);

            // Narrowing happens only when several users came back and the short form was also
            // searched; zero or one result is returned unchanged.
            if (users.size() > 1 && userIdentifiers.size() > 1) {
                logger.debug(
                        "Found ({}) user(s) match search ({}) or ({}) under base DN {}",
                        users.size(),
                        userIdentifiers.get(0),
                        userIdentifiers.get(1),
                        ldapConfigurable.getBaseDN());
                // In a global catalog, keep only the users whose DN domain
                // matches the domain part of the search string.
                if (ldapConfigurable.isGlobalCatalog()) {
                    // The comparison ignores case, and the filtered list may still be empty or
                    // hold several users, which fetchUserByGivenAttribute then rejects.
                    return users.stream()
                            .filter(user -> inputDomain
                                    .equalsIgnoreCase(
                                            LdapUtils.getDomainFromDn(user.getDistinguishedName())
                                    )
                            ).toList();
                } else {
                    // drop the part before "@" and search again with
                    // only the full search string
                    userIdentifiers.remove(1);
                    // The result of the second search is returned without further narrowing.
                    return getDynamicUserService().getUsersForIdentifiers(
                            ldapConfigurable, userIdentifiers
                    );
                }
            }

            return users;
        } catch (final AuthenticationException e) {
            logger.error(
                    "Authentication exception when searching for user with the attribute ({}) in Active Directory.",
                    userSearchAttribute);
            throw e;
        } catch (final DirectoryConnectionException e) {
            logger.error("Could not establish a connection with the Active Directory server.");
            throw e;
        } catch (final QueryException e) {
            logger.error(
                    "Exception when searching for user with the attribute ({}) in Active Directory.",
                    userSearchAttribute);
            // QueryException is wrapped so callers only ever see the two declared exception types.
            throw new AuthenticationException(e);
        }
    }
}
