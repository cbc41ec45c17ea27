/*
 * Two-value outcome of an app rule-set evaluation, held by AppRuleSetResolutionTO as its action
 * field.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AppPolicyResolutionAction", description = "Resolution action of rule set evaluation")
@JsonIgnoreProperties(ignoreUnknown = true)
public enum AppPolicyResolutionActionTO {
    ALLOW,
    DENY;
}
