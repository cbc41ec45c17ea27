/*
 * Lists user attribute definitions by binding the shared listing base to
 * UserAttributeDefinitionMedia. The class adds only its media type string, which names user
 * attribute aliases.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a List of UserAttributeDefinitions")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAttributeDefinitionListMedia extends AbstractListingMedia<UserAttributeDefinitionMedia> {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.userattributealias.list+json";
}
