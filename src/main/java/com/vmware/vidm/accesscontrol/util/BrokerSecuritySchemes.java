/*
 * Declares two OpenAPI security schemes, admin and operator, for generated API docs; both read an
 * API key from the Authorization header.
 */
package com.vmware.vidm.accesscontrol.util;

import io.swagger.v3.oas.annotations.enums.SecuritySchemeIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.security.SecuritySchemes;

@SecuritySchemes(
        {
                // Both entries share type and header and differ only in name.
                @SecurityScheme(name = "admin",
                        type = SecuritySchemeType.APIKEY,
                        in = SecuritySchemeIn.HEADER,
                        paramName = "Authorization"),
                @SecurityScheme(name = "operator",
                        type = SecuritySchemeType.APIKEY,
                        in = SecuritySchemeIn.HEADER,
                        paramName = "Authorization")
        }
)
public interface BrokerSecuritySchemes {
}
