/*
 * Lists the formats a user identifier may take, each linked to its key in UserAttributeName.
 */
package com.vmware.vidm.federation.user;

import java.util.Optional;
import java.util.stream.Stream;

public enum UserIdentifierFormat {
    USERNAME(UserAttributeName.USERNAME),
    EMAIL(UserAttributeName.EMAIL),
    UPN(UserAttributeName.USER_PRINCIPAL_NAME),
    EMPLOYEEID(UserAttributeName.EMPLOYEE_ID);

    private String userAttributeName;

    UserIdentifierFormat(String attributeName) {
        userAttributeName = attributeName;
    }

    public String getUserAttributeName() {
        return userAttributeName;
    }

    /**
     * Matches the attribute key, ignoring case, and not the constant name. For example, "EMAIL"
     * finds EMAIL, but "upn" finds nothing because UPN's key is userPrincipalName. A null value
     * gives empty.
     */
    public static Optional<UserIdentifierFormat> from(String value) {
        return Stream.of(UserIdentifierFormat.values())
                     .filter(format -> format.getUserAttributeName().equalsIgnoreCase(value))
                     .findFirst();
    }
}
