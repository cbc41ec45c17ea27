/*
 * Error thrown when fetching a directory's groups fails. Callers build it and chain
 * withGenericExceptionDuringGroupSearch to attach the generic message key as a formattable, and
 * the withFormatable override keeps the chained type.
 */
package com.vmware.vidm.dirsynclib.exception.groupsearch;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Exception to capture different type of Exceptions that might occur when fetching Groups for Directory.
 */
@SuppressWarnings({"squid:S2160", "squid:S2094"})
public class DirectoryGroupSearchException extends MultiFormattableRuntimeException
{

    public static final String KEY_GENERIC_EXCEPTION_GROUP_SEARCH
            = "dirsynclib.groups.query.invalid";

    // Only narrows the inherited return type for chaining; the cast succeeds only when the parent
    // returns an instance of this class.
    @Override
    public DirectoryGroupSearchException withFormatable(Formattable... formattables) {
        return (DirectoryGroupSearchException) super.withFormatable(formattables);
    }

    public DirectoryGroupSearchException withGenericExceptionDuringGroupSearch()
    {
        return withFormatable(new FormattableImpl(KEY_GENERIC_EXCEPTION_GROUP_SEARCH));
    }

}
