package com.vmware.vidm.dirsynclib.datastore.transformers.request;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;

import java.util.Map;

/**
 * Request part of transformation used to search in LDAP Server
 */
public interface RequestTransformer<T> {

    Map<String, Boolean> requiredAttributesWithPaginationOption(DirectoryConfiguration ldapDirectoryConfiguration);

    String searchFilter(DirectoryConfiguration ldapDirectoryConfiguration);
}
