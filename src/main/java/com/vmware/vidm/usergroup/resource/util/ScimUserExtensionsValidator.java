package com.vmware.vidm.usergroup.resource.util;

import com.unboundid.scim2.common.types.EnterpriseUserExtension;
import com.vmware.vidm.usergroup.scim2.WorkspaceUserSchemaExtension;

import jakarta.validation.Valid;

import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Triggers bean validation of SCIM user extension objects through
 * Spring method validation (@Component and @Validated with @Valid parameters).
 */
@Component
@Validated
public class ScimUserExtensionsValidator {
  public void validate(@Valid EnterpriseUserExtension enterpriseUserExtension) {
  }

  public void validate(@Valid WorkspaceUserSchemaExtension workspaceUserSchemaExtension) {
  }
}
