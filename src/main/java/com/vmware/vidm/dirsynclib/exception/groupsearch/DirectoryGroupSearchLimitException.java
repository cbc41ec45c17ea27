/*
 * Error for a group search that went past a size limit, carrying one message key with the exceeded
 * value attached as a named parameter.
 */
package com.vmware.vidm.dirsynclib.exception.groupsearch;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class DirectoryGroupSearchLimitException extends FormattableRuntimeException {

    public static final String EXCEPTION_KEY = "dirsynclib.groups.size.limit.exceeded";
    public static final String EXCEEDED_RESULT = "exceededResult";

    public DirectoryGroupSearchLimitException(String key) {
        super(key);
    }

    /**
     * Factory that fixes the key to EXCEPTION_KEY and stores the given value under
     * EXCEEDED_RESULT; the cast succeeds only if addParameter returns an instance of this class.
     */
    public static DirectoryGroupSearchLimitException withExceededResult(String exceededResult) {
        return (DirectoryGroupSearchLimitException) new DirectoryGroupSearchLimitException(EXCEPTION_KEY)
                .addParameter(EXCEEDED_RESULT, exceededResult);
    }
}
