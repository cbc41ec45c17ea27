/*
 * Registers Hibernate Validator constraints for SCIM group payloads: displayName on GroupResource,
 * each Member in members through cascading, and the domain, distinguished name, description and
 * directory uuid fields of WorkspaceGroupSchemaExtension. Limits and message keys are written as
 * literals here.
 */
package com.vmware.vidm.usergroup.resource.util;

import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorHelper.attachDistinguishedNameConstraint;
import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorHelper.attachDomainConstraint;
import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorHelper.attachHttpUriConstraint;
import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorHelper.attachSafeSingleLineConstraint;
import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorHelper.attachSingleLineAndSizeConstraint;

import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.Member;
import com.vmware.vidm.usergroup.scim2.WorkspaceGroupSchemaExtension;

import org.hibernate.validator.cfg.context.TypeConstraintMappingContext;
import org.hibernate.validator.spi.cfg.ConstraintMappingContributor;

public class GroupResourceConstraintContributor implements ConstraintMappingContributor {

    @Override
    public void createConstraintMappings(ConstraintMappingBuilder builder) {
        final TypeConstraintMappingContext<GroupResource> typeConstraint =
                builder.addConstraintMapping().type(GroupResource.class);

        // displayName gets a single-line check plus a Size limit of 256 characters, and both
        // report group.invalid.name.
        attachSingleLineAndSizeConstraint(
            "displayName", typeConstraint, 256, "group.invalid.name");
        // Cascading into members lets the Member mapping below run for every member in the list;
        // without it the member checks are skipped.
        typeConstraint.field("members").valid();
        final TypeConstraintMappingContext<Member> memberContextConstraint =
                builder.addConstraintMapping().type(Member.class);

        attachSafeSingleLineConstraint(
            "value", memberContextConstraint, 36, "group.member.value.invalid");
        attachSafeSingleLineConstraint(
            "display", memberContextConstraint, 1024, "group.member.display.name.invalid");
        // ref is checked as an HTTP URI of at most 1024 characters instead of as plain text.
        attachHttpUriConstraint(
            "ref", memberContextConstraint, 1024, "group.member.ref.invalid");
        // The extension gets its own mapping, which applies whenever a
        // WorkspaceGroupSchemaExtension object is validated, since no GroupResource field cascades
        // to it here.
        final TypeConstraintMappingContext<WorkspaceGroupSchemaExtension> workspaceGroupConstraint =
                builder.addConstraintMapping().type(WorkspaceGroupSchemaExtension.class);

        // Unlike the other helpers used here, the domain helper takes the message before the
        // maximum length of 100.
        attachDomainConstraint("domain", workspaceGroupConstraint, "group.invalid.domain", 100);
        attachDistinguishedNameConstraint(
            "distinguishedName",
            workspaceGroupConstraint,
            1024,
            "group.distinguished.name.invalid");
        attachSafeSingleLineConstraint(
            "description", workspaceGroupConstraint, 256, "group.invalid.description");
        attachSafeSingleLineConstraint(
            "directoryUuid", workspaceGroupConstraint, 36, "group.directory.uuid.invalid");
    }
}
