/*
 * List resource that wraps DestinationMedia items, with the item handling inherited from
 * AbstractListingMedia.
 */
package com.vmware.vidm.messaging.media;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "Represents a list of destinations.")
public class Destinations extends AbstractListingMedia<DestinationMedia> {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.messaging.destination.list+json";

    @SuppressWarnings("unused")
    private Destinations() {
    }

    /**
     * Stores the items through setItems without chaining to this(); the private constructor has an
     * empty body, so the result is the same as in Consumers.
     */
    public Destinations(List<DestinationMedia> items) {
        setItems(items);
    }
}
