/*
 * Converts LDAP user attribute mappings between the business model and the media form, in both
 * directions. Each direction takes a future of attribute aliases, joins it and builds a lookup
 * keyed by alias name. Going out, the lookup supplies each mapping's required flag. Coming in, it
 * supplies the SCIM attribute name. Both methods block the calling thread on join and skip the
 * future entirely when there is nothing to convert.
 */
package com.vmware.vidm.usergroup.transformers;

import com.vmware.vidm.dirsynclib.model.LdapUserAttributeMapping;
import com.vmware.vidm.dirsynclib.model.LdapUserAttributeMappingList;
import com.vmware.vidm.usergroup.LdapUserAttributeMappingListMedia;
import com.vmware.vidm.usergroup.LdapUserAttributeMappingMedia;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.AttributeMapping;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class LdapUserAttributeMappingTransformer {

    /**
     * The mappings list must be non-null. A failed alias future surfaces from join as a
     * CompletionException, and two aliases with the same name make Collectors.toMap throw an
     * IllegalStateException.
     */
    public LdapUserAttributeMappingListMedia transformToLdapUserAttributeMappingMedia(final List<AttributeMapping> attributeMappings,
                                                                                      final CompletableFuture<List<AttributeAlias>> attributeAliasList ) {
        LdapUserAttributeMappingListMedia response = new LdapUserAttributeMappingListMedia();

        // Empty mappings return early, so the alias future is not waited on. When there are no
        // aliases, every mapping is returned as not required.
        if(attributeMappings.isEmpty()) return response;

        // For example, aliases {email: required=true} and mappings email and phone give email
        // required=true and phone required=false through getOrDefault. Items are added inside
        // thenAccept, and join waits for that stage to finish before the response is returned.
        attributeAliasList.thenApply(attributeAliases ->
                attributeAliases.stream().collect(Collectors.toMap(
                        AttributeAlias::getName, alias -> alias.getDefinition().getRequired())))
                .thenAccept( attributeNameToRequiredMap ->
                        attributeMappings.forEach(mapping ->
                                        response.addItem(toLdapUserAttributeMappingMedia(mapping,
                                                attributeNameToRequiredMap.getOrDefault(mapping.getAttrName(),
                                        false))))).join();
        return response;
    }

    /**
     * Copies five fields from the mapping; the required flag comes from the caller's alias lookup,
     * not from the mapping.
     */
    private LdapUserAttributeMappingMedia toLdapUserAttributeMappingMedia (AttributeMapping attributeMapping, boolean required) {
        LdapUserAttributeMappingMedia ldapUserAttributeMappingMedia = new LdapUserAttributeMappingMedia();
        ldapUserAttributeMappingMedia.setDirectoryConfigId(attributeMapping.getDirectoryConfigId());
        ldapUserAttributeMappingMedia.setAttrName(attributeMapping.getAttrName());
        ldapUserAttributeMappingMedia.setId(attributeMapping.getId());
        ldapUserAttributeMappingMedia.setRequired(required);
        ldapUserAttributeMappingMedia.setDirectoryName(attributeMapping.getDirectoryName());
        return ldapUserAttributeMappingMedia;
    }

    public LdapUserAttributeMappingList transformFromMediaToLdapUserAttributeMappingList (final LdapUserAttributeMappingListMedia ldapUserAttributeMappingListMedia,
                                                                                          final CompletableFuture<List<AttributeAlias>> attributeAliasList) {
        final LdapUserAttributeMappingList ldapUserAttributeMappingList = new LdapUserAttributeMappingList();

        // A null or empty item list returns an empty list without waiting on the alias future.
        if (CollectionUtils.isEmpty(ldapUserAttributeMappingListMedia.getItems())) return ldapUserAttributeMappingList;

        // This map holds alias name to attribute definition, built under the same duplicate-name
        // rule as the outbound direction. It is complete before the loop below reads from it.
        final Map<String, AttributeDefinition> mapAttributeNameToDefinition = attributeAliasList
                .thenApply(attributeAliases ->
                        attributeAliases.stream()
                                .collect(Collectors.toMap(
                                        AttributeAlias::getName,
                                        AttributeAlias::getAttributeDefinition)))
                .join();

        ldapUserAttributeMappingListMedia.getItems().forEach(ldapUserAttributeMappingMedia -> {
            // A name with no matching alias gives a null definition, which the helper handles.
            final AttributeDefinition attributeDefinition = mapAttributeNameToDefinition.get(ldapUserAttributeMappingMedia.getAttrName());
            ldapUserAttributeMappingList.addItem(transformToLdapUserAttributeMapping(ldapUserAttributeMappingMedia, attributeDefinition));
        });

        return ldapUserAttributeMappingList;
    }

    private LdapUserAttributeMapping transformToLdapUserAttributeMapping (LdapUserAttributeMappingMedia ldapUserAttributeMappingMedia,
                                                                     AttributeDefinition attributeDefinition) {

        final LdapUserAttributeMapping ldapUserAttributeMapping = new LdapUserAttributeMapping();
        ldapUserAttributeMapping.setAttrName(ldapUserAttributeMappingMedia.getAttrName());
        ldapUserAttributeMapping.setDirectoryConfigId(ldapUserAttributeMappingMedia.getDirectoryConfigId());
        ldapUserAttributeMapping.setDirectoryName(ldapUserAttributeMappingMedia.getDirectoryName());
        // Here required is taken from the media item as sent, not from the alias definition.
        ldapUserAttributeMapping.setRequired(ldapUserAttributeMappingMedia.isRequired());
        ldapUserAttributeMapping.setId(ldapUserAttributeMappingMedia.getId());
        // Attribute definition is null when no attribute alias matches the attribute name
        if (attributeDefinition != null) {
            ldapUserAttributeMapping.setScimAttributeName(attributeDefinition.getScimAttributeName());
        }

        return ldapUserAttributeMapping;
    }
}
