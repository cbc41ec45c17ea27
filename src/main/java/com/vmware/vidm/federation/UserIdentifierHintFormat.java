/*
 * Lists the formats a user identifier hint may take. Jackson reads and writes these values by
 * constant name.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "userIdentifierHint", description = "Define the format of User identifier hint")
@JsonIgnoreProperties(ignoreUnknown = true)
public enum UserIdentifierHintFormat {
    USERNAME,
    EMAIL,
    UPN,
    EMPLOYEE_ID
}
