/*
 * Implements the migration mapping as a Spring bean and fixes the call order. The directory is
 * mapped and then finished by setDirectoryAttributes, and each user is mapped and then validated
 * through setUserAttributeAndValidate. Only after the user list is set does setUsersDomain stamp
 * the domain on every user. A null request gives null, and the user lookup passes null along when
 * the directory or its users are missing.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.DirectoryMigrationMedia;
import com.vmware.vidm.usergroup.VcsJitDirectory;
import com.vmware.vidm.usergroup.VcsJitUser;
import com.vmware.vidm.usergroup.model.DirectoryMigration;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.JitUserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectoryMigrationMapperImpl extends DirectoryMigrationMapper {

    /**
     * Creates the Directory instance that toDirectory fills.
     */
    @Autowired
    private EntityFactory entityFactory;

    @Override
    public DirectoryMigration toDirectoryMigration(String tenantId, List<AttributeAlias> attributeAliases, DirectoryMigrationMedia directoryMigrationMedia) {
        if ( directoryMigrationMedia == null ) {
            return null;
        }

        DirectoryMigration directoryMigration = new DirectoryMigration();

        directoryMigration.setAllUsersGroupId( directoryMigrationMedia.getAllUsersGroupUuid() );
        // tenantId is passed on so setDirectoryAttributes can stamp it; a request without a
        // directory yields a null directory here.
        directoryMigration.setDirectory( toDirectory( directoryMigrationMedia.getVcsJitDirectory(), tenantId ) );
        // Null-safe walk to the nested user set: null when the directory or its users are absent.
        Set<VcsJitUser> set = directoryMigrationMediaVcsJitDirectoryUsers( directoryMigrationMedia );
        directoryMigration.setJitUsers( vcsJitUserSetToJitUserInfoList( set, tenantId, attributeAliases ) );

        // Must follow setJitUsers, since it iterates the users. When the request has no directory
        // or no users the list is null, and this call throws NullPointerException.
        setUsersDomain( directoryMigrationMedia, directoryMigration );

        return directoryMigration;
    }

    @Override
    protected Directory toDirectory(VcsJitDirectory jitDirectory, String tenantId) {
        if ( jitDirectory == null ) {
            return null;
        }

        // Only id and name are copied before the hook sets tenant, domain and type.
        Directory directory = entityFactory.createDirectory();

        directory.setId( jitDirectory.getId() );
        directory.setName( jitDirectory.getName() );

        setDirectoryAttributes( tenantId, jitDirectory, directory );

        return directory;
    }

    @Override
    protected JitUserInfo toJitUserInfo(VcsJitUser user, List<AttributeAlias> attributeAliases) {
        if ( user == null ) {
            return null;
        }

        JitUserInfo jitUserInfo = new JitUserInfo();

        jitUserInfo.setId( user.getId() );
        jitUserInfo.setUserName( user.getUserName() );
        // The attributes are first copied into a new LinkedHashMap that keeps their order. The
        // hook then adds externalId to the request's map and replaces this copy with the
        // validator's result. When the map is null the copy is skipped, and the hook's put then
        // fails.
        Map<String, String> map = user.getAttributes();
        if ( map != null ) {
            jitUserInfo.setAttributes( new LinkedHashMap<String, String>( map ) );
        }

        setUserAttributeAndValidate( user, jitUserInfo, attributeAliases );

        return jitUserInfo;
    }

    private Set<VcsJitUser> directoryMigrationMediaVcsJitDirectoryUsers(DirectoryMigrationMedia directoryMigrationMedia) {
        if ( directoryMigrationMedia == null ) {
            return null;
        }
        VcsJitDirectory vcsJitDirectory = directoryMigrationMedia.getVcsJitDirectory();
        if ( vcsJitDirectory == null ) {
            return null;
        }
        Set<VcsJitUser> users = vcsJitDirectory.getUsers();
        if ( users == null ) {
            return null;
        }
        return users;
    }

    protected List<JitUserInfo> vcsJitUserSetToJitUserInfoList(Set<VcsJitUser> set, String tenantId, List<AttributeAlias> attributeAliases) {
        if ( set == null ) {
            return null;
        }

        // Sized to the set; entries follow the set's iteration order, which depends on the set
        // implementation the request supplies.
        List<JitUserInfo> list = new ArrayList<JitUserInfo>( set.size() );
        for ( VcsJitUser vcsJitUser : set ) {
            list.add( toJitUserInfo( vcsJitUser, attributeAliases ) );
        }

        return list;
    }
}
