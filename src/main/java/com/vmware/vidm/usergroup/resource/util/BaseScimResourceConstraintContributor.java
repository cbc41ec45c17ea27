/*
 * Registers Hibernate Validator constraints shared by SCIM resources: externalId and id on
 * BaseScimResource, plus resourceType and version on the nested Meta object, reached by cascading.
 * Each constraint is attached through ConstraintContributorHelper with a length limit from
 * ValidationConstants.
 */
package com.vmware.vidm.usergroup.resource.util;

import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorHelper.attachExternalIdConstraint;
import static com.vmware.vidm.usergroup.resource.util.ConstraintContributorHelper.attachSafeSingleLineConstraint;

import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.types.Meta;
import com.vmware.vidm.usergroup.validation.ValidationConstants;

import org.hibernate.validator.cfg.context.TypeConstraintMappingContext;
import org.hibernate.validator.spi.cfg.ConstraintMappingContributor;

public class BaseScimResourceConstraintContributor implements ConstraintMappingContributor {
    /**
     * Message keys passed as the message parameter of each constraint, one per validated field.
     */
    public static final String KEY_INVALID_EXTERNAL_ID = "resource.error.externalid.invalid";
    public static final String KEY_INVALID_ID_FIELD = "scim.error.id.invalid";
    public static final String KEY_INVALID_META_RESOURCE_TYPE = "scim.error.meta.resource.type.invalid";
    public static final String KEY_INVALID_META_VERSION = "scim.error.meta.version.invalid";

    @Override
    public void createConstraintMappings(ConstraintMappingBuilder builder) {
        // Both mappings are added to the same builder; constraints declared on BaseScimResource
        // fields are inherited by its subclasses.
        final TypeConstraintMappingContext<BaseScimResource> typeConstraint =
            builder.addConstraintMapping()
            .type(BaseScimResource.class);

        // Unlike the single line helper, this helper takes the message before the size.
        attachExternalIdConstraint("externalId", typeConstraint, KEY_INVALID_EXTERNAL_ID, ValidationConstants.MAX_EXTERNAL_ID_LENGTH);
        attachSafeSingleLineConstraint("id", typeConstraint, ValidationConstants.MAX_ID_LENGTH, KEY_INVALID_ID_FIELD);
        // Cascading into meta is what makes the Meta mapping below run on a resource's meta
        // object; without it the resourceType and version checks would be skipped during resource
        // validation.
        typeConstraint.field("meta").valid();
        final TypeConstraintMappingContext<Meta> metaConstraint =
            builder.addConstraintMapping().type(Meta.class);

        attachSafeSingleLineConstraint(
            "resourceType", metaConstraint, ValidationConstants.MAX_SCIM_RESOURCE_TYPE_LENGTH, KEY_INVALID_META_RESOURCE_TYPE);
        attachSafeSingleLineConstraint(
            "version", metaConstraint, ValidationConstants.MAX_VERSION_LENGTH, KEY_INVALID_META_VERSION);
    }
}
