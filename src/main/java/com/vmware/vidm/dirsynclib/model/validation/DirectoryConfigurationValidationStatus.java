/*
 * Lists the two outcomes a validation result can carry: valid or invalid.
 */
package com.vmware.vidm.dirsynclib.model.validation;

public enum DirectoryConfigurationValidationStatus
{
    VALID,
    INVALID
}
