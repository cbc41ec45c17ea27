/*
 * Holds the user-side sync settings: container identifiers, exclude filters, attribute mappings
 * and identity user info. Container identifiers are upper-cased when set. Two methods derive
 * values from the mappings and filters. getUserAttributes gathers every attribute name the
 * mappings read or the filters test. getSourceAnchorAttributeName finds the source attribute
 * mapped to the sourceAnchor target. Other setters store the reference they are given, so the
 * derived methods see whatever the current lists hold when they run.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.config;

import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A data model class to represent the users configuration properties to be used while performing the Directory sync.
 */
public class UserQueryConfig {
    /**
     * The setter upper-cases entries, so "ou=Staff" is stored as "OU=STAFF".
     */
    private Set<String> userContainerIdentifiers = new HashSet<>();
    private List<UserFilter> excludeUserFilters = new ArrayList<>();
    private List<AttributeMapping> userAttributeMappings = new ArrayList<>();
    private Map<String, IdentityUserInfo> identityUserInfo = new HashMap<>();


    public Set<String> getUserContainerIdentifiers() {
        return userContainerIdentifiers;
    }

    public Map<String, IdentityUserInfo> getIdentityUserInfo() {
        return identityUserInfo;
    }

    public void setIdentityUserInfo(Map<String, IdentityUserInfo> identityUserInfo) {
        this.identityUserInfo = identityUserInfo;
    }

    /**
     * Builds a new set. A null set or a null element throws NullPointerException.
     */
    public void setUserContainerIdentifiers(Set<String> userContainerIdentifiers) {
        this.userContainerIdentifiers = userContainerIdentifiers.stream().map(String::toUpperCase).collect(Collectors.toSet());
    }

    public List<UserFilter> getExcludeUserFilters() {
        return excludeUserFilters;
    }

    public void setExcludeUserFilters(List<UserFilter> excludeUserFilters) {
        this.excludeUserFilters = excludeUserFilters;
    }

    public List<AttributeMapping> getUserAttributeMappings() {
        return userAttributeMappings;
    }

    public void setUserAttributeMappings(List<AttributeMapping> userAttributeMappings) {
        this.userAttributeMappings = userAttributeMappings;
    }

    /**
     * Fetches the set of user attribute names.
     * @return the set of user attribute names
     */
    public Set<String> getUserAttributes() {
        // A HashSet removes names that appear twice and keeps no order. A mapping from mail and a
        // filter testing mail give {"mail"}, but "mail" and "Mail" stay as two separate names.
        Set<String> attributeNames = new HashSet<>();
        for (AttributeMapping mapping: getUserAttributeMappings()) {
            attributeNames.add(mapping.getSourceAttribute());
        }

        // The names the exclude filters test against are added too, so the result covers both
        // mapped attributes and filter attributes.
        for (UserFilter filter: getExcludeUserFilters()) {
            attributeNames.add(filter.getTestAttribute());
        }

        return attributeNames;
    }

    /**
     * Fetches the name of the attribute mapped to sourceAnchor attribute.
     * @return the name of the attribute mapped to sourceAnchor attribute
     */
    @Nullable
    public String getSourceAnchorAttributeName() {
        // The search stops at the first mapping whose target equals "sourceAnchor", ignoring case.
        // With mappings [cn→name, objectGUID→sourceAnchor] it returns "objectGUID". With no match
        // it returns null. A mapping with a null target throws NullPointerException inside
        // isSourceAnchorAttribute.
        AttributeMapping sourceAnchorAttributeMapping = null;
        for (AttributeMapping attributeMapping : getUserAttributeMappings()) {
            if (attributeMapping.isSourceAnchorAttribute()) {
                sourceAnchorAttributeMapping = attributeMapping;
                break;
            }
        }
        return sourceAnchorAttributeMapping == null ? null : sourceAnchorAttributeMapping.getSourceAttribute();
    }

    /**
     * Only container identifiers and identity user info are printed.
     */
    @Override
    public String toString() {
        return "UserQueryConfig{" +
               "userContainerIdentifiers=" + userContainerIdentifiers +
               "identityUserInfo=" + identityUserInfo +
               '}';
    }
}
