/*
 * Picks the escaping strategy for a directory from its configuration type. OpenLdapConfigurable
 * configurations get an OpenLDAP filter; everything else, null included, gets the AD filter. A new
 * instance is created on each call.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;

/**
 * Factory class to return store based SpecialCharacterFilter instance
*/
public class SpecialCharacterFilterFactory {

    /**
     * Only static use is intended, so no instances can be created.
     */
    private SpecialCharacterFilterFactory() {

    }

    public static SpecialCharacterFilter getSpecialCharacterFilter(DirectoryConfiguration directoryConfiguration) {
        if (directoryConfiguration instanceof OpenLdapConfigurable) {
            return new OpenLdapSpecialCharacterFilter();
        }

        return new AdSpecialCharacterFilter();
    }

}
