/*
 * Turns a directory migration request into a DirectoryMigration holding a JIT directory, the
 * all-users group id and the migrated JIT users. The tenant id and attribute aliases are context
 * values that are passed down into the nested directory and user mappings. After-mapping hooks
 * finish each object: the directory gets the tenant, a single domain and the JIT type, and each
 * user gets its attributes validated against the aliases. Finally every user gets the directory's
 * domain. The user hook depends on the injected JitUserAttributeValidator.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.DirectoryMigrationMedia;
import com.vmware.vidm.usergroup.VcsJitDirectory;
import com.vmware.vidm.usergroup.VcsJitUser;
import com.vmware.vidm.usergroup.model.DirectoryMigration;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.JitUserInfo;
import com.vmware.vidm.usergroup.resource.scim2.validator.JitUserAttributeValidator;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mapstruct.AfterMapping;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Mapper(uses = EntityFactory.class, unmappedTargetPolicy = ReportingPolicy.WARN)
public abstract class DirectoryMigrationMapper {
    /**
     * Key under which each user's external id is added to its attributes before validation.
     */
    private static final String EXTERNAL_ID = "externalId";
    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;
    @Autowired
    private JitUserAttributeValidator jitUserAttributeValidator;

    /**
     * allUsersGroupUuid becomes allUsersGroupId, and the users are read from the nested directory
     * rather than from a top-level field.
     */
    @Mappings({
            @Mapping(target = "allUsersGroupId", source = "directoryMigrationMedia.allUsersGroupUuid"),
            @Mapping(target = "directory", source = "directoryMigrationMedia.vcsJitDirectory"),
            @Mapping(target = "jitUsers", source = "directoryMigrationMedia.vcsJitDirectory.users")
    })
    public abstract DirectoryMigration toDirectoryMigration(@Context String tenantId,
                                                             @Context List<AttributeAlias> attributeAliases,
                                                             DirectoryMigrationMedia directoryMigrationMedia);

    @AfterMapping
    protected void setUsersDomain(DirectoryMigrationMedia directoryMigrationMedia,
                                  @MappingTarget DirectoryMigration directoryMigration) {
        // Every user takes the request directory's domain string. The user list and the request's
        // directory must both be non-null here, or this throws NullPointerException.
        directoryMigration.getJitUsers().forEach(user ->
                user.setDomain(directoryMigrationMedia.getVcsJitDirectory().getDomain())
        );
    }

    protected abstract Directory toDirectory(VcsJitDirectory jitDirectory, @Context String tenantId);

    @AfterMapping
    protected void setDirectoryAttributes(@Context String tenantId, VcsJitDirectory jitDirectory, @MappingTarget Directory directory) {
        // Overrides whatever the field copy produced: the tenant comes from context, and there is
        // exactly one domain, which carries only a name and no id.
        directory.setTenantId(tenantId);
        directory.withDomains(Collections.singleton(new Domain().withName(jitDirectory.getDomain())));
        // Type is always JIT, whatever the request holds.
        directory.withType(DirectoryType.JIT);
    }

    /**
     * Only the aliases are passed as context; the tenant id is not a parameter here.
     */
    protected abstract JitUserInfo toJitUserInfo(VcsJitUser user, @Context List<AttributeAlias> attributeAliases);

    /**
     * Adds the external id to the user's attributes, then validates them and matches them against the attribute aliases.
     */
    @AfterMapping
    protected void setUserAttributeAndValidate(VcsJitUser user,
                                               @MappingTarget JitUserInfo jitUserInfo,
                                               @Context List<AttributeAlias> attributeAliases) {
        // The put goes into the map returned by the request's getAttributes. An existing
        // externalId entry is replaced, and a null attribute map makes this throw
        // NullPointerException.
        Map<String, String> userAttributes = user.getAttributes();
        userAttributes.put(EXTERNAL_ID, user.getExternalId());
        //transform and validate the attribute key and attribute value
        jitUserInfo.setAttributes(jitUserAttributeValidator.validateAndMatchUserAttributes(userAttributes, attributeAliases));
    }
}
