/*
 * Lists CalculationJobMedia items under its own MEDIA_TYPE by extending AbstractListingMedia.
 */
package com.vmware.vidm.calculators.management;

import com.vmware.vidm.common.media.AbstractListingMedia;

import java.util.List;

public class CalculationJobsMedia extends AbstractListingMedia<CalculationJobMedia> {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.calculator.jobs+json";

    private CalculationJobsMedia() {

    }

    /**
     * Hands the given list to the inherited setItems.
     */
    public CalculationJobsMedia(List<CalculationJobMedia> items) {
        setItems(items);
    }
}
