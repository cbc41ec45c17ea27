package com.vmware.vidm.usergroup.resource.util;

import com.vmware.vidm.usergroup.scim2.WorkspaceGroupSchemaExtension;

import jakarta.validation.Valid;

import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Validated
public class ScimGroupExtensionsValidator {

    // Validation is done by method validation on the @Valid argument
    public void validate(@Valid WorkspaceGroupSchemaExtension workspaceGroupSchemaExtension) {
    }
}
