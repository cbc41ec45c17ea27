/*
 * Validation group marker that also applies Default-group constraints, because it extends Default.
 */
package com.vmware.vidm.accesscontrol.annotation;

import jakarta.validation.groups.Default;

public interface OnAssign extends Default {

}
