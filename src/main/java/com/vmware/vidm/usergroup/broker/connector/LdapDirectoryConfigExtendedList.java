/*
 * Binds the generic AbstractListingMedia base to ShortLdapDirectoryConfigUIMedia entries and adds
 * only the media type string for the extended listing.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a list of short LDAP directory configurations with domain users, groups and last sync")
public class LdapDirectoryConfigExtendedList extends AbstractListingMedia<ShortLdapDirectoryConfigUIMedia> {
    public static final String MEDIA_TYPE_EXTENDED = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list.extended+json";
}
