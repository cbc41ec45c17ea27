/*
 * Builds a runtime exception for failures during domain search, either while reading the root DSE
 * or while running a domain query. Callers chain with-methods; each wraps a message key in a
 * FormattableImpl and passes it through withFormatable.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Errors occured during domain search operations
 * This includes:
 * <ul>
 *     <li>Exception during requesting Root DSE</li>
 *     <li>Domain query exception</li>
 * </ul>
 */
public class DomainSearchException extends MultiFormattableRuntimeException {

    public static final String KEY_ROOT_DSE_INVALID
            = "dirsynclib.domains.rootDse.invalid";
    public static final String KEY_QUERY_INVALID
            = "dirsynclib.domains.query.invalid";

    @Override
    public DomainSearchException withFormatable(final Formattable... formattables) {
        // Narrowing cast, so that chained calls return DomainSearchException rather than the
        // superclass type.
        return (DomainSearchException) super.withFormatable(formattables);
    }

    @SuppressWarnings("WeakerAccess")
    public DomainSearchException withDseRootConfigurationFailure() {
        return withFormatable(new FormattableImpl(KEY_ROOT_DSE_INVALID));
    }
    public DomainSearchException withGenericLdapQueryFailureDuringDomainSearch() {
        return withFormatable(new FormattableImpl(KEY_QUERY_INVALID));
    }

}
