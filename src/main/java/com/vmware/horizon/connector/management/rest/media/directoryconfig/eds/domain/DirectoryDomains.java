/*
 * A JSON listing of one directory's domains whose item handling all comes from the inherited
 * listing media.
 */
package com.vmware.horizon.connector.management.rest.media.directoryconfig.eds.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractListingMedia;
import com.vmware.vidm.dirsynclib.model.DirectoryDomain;

import java.util.List;

/**
 * The domains configured under one directory.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryDomains extends AbstractListingMedia<DirectoryDomain> {

    /**
     * Used when reading the JSON.
     */
    @SuppressWarnings("unused")
    private DirectoryDomains() {
    }

    /**
     * Hands the list to the inherited setItems.
     */
    public DirectoryDomains(List<DirectoryDomain> items) {
        setItems(items);
    }
}
