/*
 * Lists the two directory types, PROVISIONED and JIT; Directory requires one of them.
 */
package com.vmware.vidm.usergroup.model.business;

public enum DirectoryType {
    PROVISIONED,
    JIT
}
