/*
 * Error for a failed count of a directory's users. Callers build it and then chain one of two
 * helpers, one for a naming failure and one for any other failure. Each helper attaches its own
 * message key as a formattable through withFormatable, whose override keeps the chained type.
 */
package com.vmware.vidm.dirsynclib.exception.usercount;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Exception to capture different type of Exceptions that might occur when counting number of users for the Directory.
 */
@SuppressWarnings({"squid:S2160", "squid:S2094"})
public class UserCountSearchException extends MultiFormattableRuntimeException
{
    public static final String KEY_GENERIC_EXCEPTION_USER_COUNT_SEARCH
            = "dirsynclib.user.count.unknown.error";
    public static final String KEY_NAMING_EXCEPTION_USER_COUNT_SEARCH
            = "dirsynclib.user.count.naming.error";

    // Only narrows the return type so helper chains stay typed; the cast succeeds when the parent
    // returns an instance of this class.
    @Override
    public UserCountSearchException withFormatable(Formattable... formattables) {
        return (UserCountSearchException) super.withFormatable(formattables);
    }

    public UserCountSearchException withNamingExceptionDuringUserCountSearch()
    {
        Formattable formattable = new FormattableImpl(KEY_NAMING_EXCEPTION_USER_COUNT_SEARCH);
        return withFormatable(formattable);
    }

    public UserCountSearchException withUnexpectedExceptionDuringUserCountSearch()
    {
        Formattable formattable = new FormattableImpl(KEY_GENERIC_EXCEPTION_USER_COUNT_SEARCH);
        return withFormatable(formattable);
    }
}
