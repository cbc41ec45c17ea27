/*
 * Listing of LDAP user attribute mappings, built up one entry at a time through addItem.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;

@Schema(description = "Represents a List of LdapUserAttributeMappingMedia")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapUserAttributeMappingListMedia extends AbstractListingMedia<LdapUserAttributeMappingMedia> {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapuserattributemappinglist+json";

    public void addItem(LdapUserAttributeMappingMedia mappingMedia){
        // Replaces the list when it is null or empty before adding, so the first call works even
        // if the base class left items null.
        if (CollectionUtils.isEmpty(items)) {
            items = new ArrayList<>();
        }

        items.add(mappingMedia);
    }
}
