/*
 * Registers a programmatic Hibernate Validator mapping that cascades validation into the items
 * field of AbstractListingMedia, so each listed element is checked against its own constraints.
 */
package com.vmware.vidm.usergroup.resource.util;

import com.vmware.vidm.common.media.AbstractListingMedia;

import org.hibernate.validator.spi.cfg.ConstraintMappingContributor;

public class AbstractListingMediaConstraintContributor implements ConstraintMappingContributor {

    @Override
    public void createConstraintMappings(ConstraintMappingBuilder builder) {
        builder
            .addConstraintMapping()
                .type(AbstractListingMedia.class)
                    .field("items")
                        .valid()
        ;
    }
}
