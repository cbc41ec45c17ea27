/*
 * Registers Hibernate Validator constraints on the SCIM library's SearchRequest in code, because
 * that class carries no annotations of its own. createConstraintMappings adds one type mapping and
 * passes each field, or each element of a collection field, to ConstraintContributorHelper with a
 * numeric limit and a message key. The filter limit comes from getScimFilterMaxLength, which is
 * evaluated each time the mappings are built.
 */
package com.vmware.vidm.usergroup.resource.util;

import com.unboundid.scim2.common.messages.SearchRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.cfg.context.ContainerElementConstraintMappingContext;
import org.hibernate.validator.cfg.context.TypeConstraintMappingContext;
import org.hibernate.validator.spi.cfg.ConstraintMappingContributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimSearchRequestConstraintContributor implements ConstraintMappingContributor {

    private static final Logger log = LoggerFactory.getLogger(ScimSearchRequestConstraintContributor.class);

    @Override
    public void createConstraintMappings(ConstraintMappingBuilder builder) {

        TypeConstraintMappingContext<SearchRequest> searchRequestType = builder.addConstraintMapping()
                .type(SearchRequest.class);

        // containerElementType(0) targets each element of the attributes collection rather than
        // the collection itself, so every requested attribute name is checked on its own.
        ContainerElementConstraintMappingContext attributesConstraint = searchRequestType.field("attributes")
                .containerElementType(0);
        ConstraintContributorHelper.attachSafeSingleLineConstraint(attributesConstraint,
                1024, "scim.error.included.attributes.invalid");

        // excludedAttributes is mapped the same way, with the same limit and its own message key.
        ContainerElementConstraintMappingContext excludedAttributesConstraint = searchRequestType.field("excludedAttributes")
                .containerElementType(0);
        ConstraintContributorHelper.attachSafeSingleLineConstraint(excludedAttributesConstraint,
                1024, "scim.error.excluded.attributes.invalid");

        // The filter limit is fixed when this mapping is built, so changing the system property
        // afterwards does not affect a validator that already exists.
        ConstraintContributorHelper.attachSizeConstraint("filter", searchRequestType, getScimFilterMaxLength(),
                "scim.error.filter.max.length");
        ConstraintContributorHelper.attachRangeConstraint("startIndex", searchRequestType,
                0, Integer.MAX_VALUE, "invalid.page.start.index");
        ConstraintContributorHelper.attachRangeConstraint("count", searchRequestType,
                0, 1000, "invalid.page.size");
        ConstraintContributorHelper.attachSafeSingleLineConstraint("sortBy", searchRequestType,
                128, "scim.error.sortby.invalid");
    }

    /**
     * Returns the system property scim.usergroup.filter.max.length as an int. If the property is
     * unset or blank, it returns 5000. A non-numeric value such as "abc" makes parseInt throw; the
     * exception is logged and the method also returns 5000. A value of "8000" returns 8000.
     */
    private int getScimFilterMaxLength() {
        try {
            String scimMaxLength = System.getProperty("scim.usergroup.filter.max.length");
            if (StringUtils.isNotBlank(scimMaxLength)) {
                log.info("scim.usergroup.filter.max.length found in env property {}", scimMaxLength);
                return Integer.parseInt(scimMaxLength);
            } else {
                log.info("scim.usergroup.filter.max.length not found in env property, returning default value");
                return 5000;
            }
        } catch (Exception e) {
            log.error("Error parsing ScimFilterMaxLength value from the property, returning default value", e);
            return 5000;
        }
    }
}
