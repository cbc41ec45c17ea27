/*
 * Carries the single message key for a directory whose type is not the expected JIT type; the
 * private constructor leaves withJitTypeExpected as the only way to build one.
 */
package com.vmware.vidm.usergroup.model.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class DirectoryTypeIncompatibleException extends FormattableRuntimeException {

    public static final String MSG_KEY_DIRECTORY_EXPECTED_TYPE_JIT = "jit.user.directory.type.invalid";

    private DirectoryTypeIncompatibleException(String key) {
        super(key);
    }

    public static DirectoryTypeIncompatibleException withJitTypeExpected() {
        return new DirectoryTypeIncompatibleException(MSG_KEY_DIRECTORY_EXPECTED_TYPE_JIT);
    }
}
