/*
 * List resource that wraps ConsumerMedia items, with the item handling inherited from
 * AbstractListingMedia.
 */
package com.vmware.vidm.messaging.media;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "Represents a list of consumers.")
public class Consumers extends AbstractListingMedia<ConsumerMedia> {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.messaging.consumer.list+json";

    @SuppressWarnings("unused")
    private Consumers() {
    }

    /**
     * Chains to the private no-arg constructor and then stores the items through the inherited
     * setItems.
     */
    public Consumers(List<ConsumerMedia> items) {
        this();
        setItems(items);
    }
}
