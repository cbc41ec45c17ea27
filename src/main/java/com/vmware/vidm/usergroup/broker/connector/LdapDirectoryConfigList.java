/*
 * Binds AbstractListingMedia to ShortLdapDirectoryConfigMedia entries and names the media type for
 * this plain listing.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
        description = "Represents a list of short LDAP directory configurations")
public class LdapDirectoryConfigList extends AbstractListingMedia<ShortLdapDirectoryConfigMedia> {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list+json";
}
