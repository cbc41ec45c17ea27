/*
 * The two operation kinds, POST and DELETE, that an association request carries.
 */
package com.vmware.vidm.accesscontrol;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AssociationMethod", description = "The type of association. Allowed Values: POST, DELETE")
public enum AssociationMethodTO {

    POST,
    DELETE
}
