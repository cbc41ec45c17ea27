/*
 * Maps group SCIM attributes to the class and field whose validation constraints apply, and hands
 * filter values on as plain strings. Attributes without a schema count as core Group attributes.
 * Core meta and members go to Meta and Member by sub-attribute, other core attributes go to
 * GroupResource, and extension attributes go to WorkspaceGroupSchemaExtension.
 */
package com.vmware.vidm.usergroup.resource.scim2.validator;

import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.Member;
import com.unboundid.scim2.common.types.Meta;
import com.vmware.vidm.usergroup.resource.util.GroupFieldTrimmer;
import com.vmware.vidm.usergroup.scim2.WorkspaceGroupSchemaExtension;

import jakarta.annotation.Nullable;
import jakarta.validation.Validator;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class GroupScimPathAndFilterValidator extends AbstractScimPathAndFilterValidator {

    public GroupScimPathAndFilterValidator(final Validator validator,
                                           final GroupFieldTrimmer groupFieldTrimmer) {
        super(validator, groupFieldTrimmer);
    }

    @Override
    @Nullable
    protected FieldAndClass getResourceClassAndFieldName(final PathComponents pathComponents) {
        // A missing schema URN is treated as the core Group schema, so a bare attribute and its
        // schema-qualified form resolve alike.
        final String schemaUrn = Optional.ofNullable(pathComponents.getAttributeSchema())
                .orElse("urn:ietf:params:scim:schemas:core:2.0:Group");
        final String attributeName = pathComponents.getAttributeName();
        if (schemaUrn.equals("urn:ietf:params:scim:schemas:core:2.0:Group")) {
            if (attributeName.equals("meta")) {
                // Example: "meta.lastModified" gives Meta.lastModified, while bare "meta" falls
                // back to created.
                return new FieldAndClass(Meta.class, getSubAttribute(pathComponents, "created"));
            } else if (attributeName.equals("members")) {
                // Both "members.value" and bare "members" resolve to Member.value.
                return new FieldAndClass(Member.class, getSubAttribute(pathComponents));
            } else {
                return new FieldAndClass(GroupResource.class, pathComponents.getAttributeWithSubAttribute());
            }
        } else if (schemaUrn.equals("urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group")) {
            return new FieldAndClass(WorkspaceGroupSchemaExtension.class, pathComponents.getAttributeWithSubAttribute());
        }
        // Any other schema yields null, which the base class reports as a conversion failure.
        return null;
    }

    @Override
    @Nullable
    protected Object convertResourceAttributeValue(final FieldAndClass fieldAndClass,
                                                   final PathComponents attributePathComponents,
                                                   @Nullable final String attributeValue) {
        // Non-null Meta created and lastModified values are already parsed to Calendar by the base
        // class before this point.
        return attributeValue;
    }
}
