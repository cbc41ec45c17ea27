package com.vmware.vidm.usergroup.datastore;

import java.util.Set;

/**
 * RDS side of the user data service. So far it holds the rule for which filter keys are matched
 * against columns of the user table itself, as opposed to user attributes reached through an
 * attribute alias.
 */
public class UserRdsDataService extends AbstractRdsDataService {

    /**
     * User table properties a filter may name directly: the user's id and its user name.
     */
    private static final Set<String> ALLOWED_DIRECT_USER_DB_FIELDS = Set.of("id", "username");

    /**
     * True when the (already normalized) filter key is a property of the user table that may be
     * filtered on directly; any other key is looked up as an attribute alias.
     */
    public static boolean isAllowedDirectUserDbField(String property) {
        return property != null && ALLOWED_DIRECT_USER_DB_FIELDS.contains(property);
    }
}
