/*
 * Contract for checking a SCIM attribute path, with rejection signalled by
 * InvalidPathOrFilterException.
 */
package com.vmware.vidm.usergroup.resource.scim2.validator;

import com.unboundid.scim2.common.Path;
import com.vmware.vidm.usergroup.resource.scim2.InvalidPathOrFilterException;

import jakarta.annotation.Nullable;

public interface ScimPathValidator {
    void validatePath(@Nullable final Path scimPath)
            throws InvalidPathOrFilterException;
}
