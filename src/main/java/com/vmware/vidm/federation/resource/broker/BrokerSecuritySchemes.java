/*
 * Declares an OpenAPI API-key security scheme named admin, read from the Authorization request
 * header, for operations to reference by name.
 */
package com.vmware.vidm.federation.resource.broker;

import io.swagger.v3.oas.annotations.enums.SecuritySchemeIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

@SecurityScheme(
    type = SecuritySchemeType.APIKEY,
    in = SecuritySchemeIn.HEADER,
    paramName = "Authorization",
    name = "admin")
public interface BrokerSecuritySchemes {}
