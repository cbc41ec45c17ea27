/*
 * Declares for OpenAPI an API key scheme named admin, sent in the Authorization header; the
 * interface has no members.
 */
package com.vmware.vidm.usergroup.resource.broker;

import io.swagger.v3.oas.annotations.enums.SecuritySchemeIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

@SecurityScheme(
        type = SecuritySchemeType.APIKEY,
        in = SecuritySchemeIn.HEADER,
        paramName = "Authorization",
        name = "admin"
)
public interface BrokerSecuritySchemes {
}
