/*
 * Implements the abstract directory mappings as a Spring bean by copying fields one by one.
 * Directory to media copies domains through per-element helpers into insertion-ordered sets and
 * translates the type enum between the business and media enums. The reverse path builds each
 * directory through the injected EntityFactory and then sets the tenant id. Null inputs give null
 * at every level, and a type constant with no counterpart throws IllegalArgumentException.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.DirectoryMedia;
import com.vmware.vidm.usergroup.DomainTO;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.EntityFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectoryMapperImpl extends DirectoryMapper {

    /**
     * Supplies the Directory instances that both reverse mappings fill.
     */
    @Autowired
    private EntityFactory entityFactory;

    @Override
    public List<DirectoryMedia> toDirectoriesMedia(List<Directory> directories) {
        if ( directories == null ) {
            return null;
        }

        List<DirectoryMedia> list = new ArrayList<DirectoryMedia>( directories.size() );
        for ( Directory directory : directories ) {
            list.add( toDirectoryMedia( directory ) );
        }

        return list;
    }

    @Override
    public DirectoryMedia toDirectoryMedia(Directory directory) {
        if ( directory == null ) {
            return null;
        }

        DirectoryMedia directoryMedia = new DirectoryMedia();

        directoryMedia.setMarkedForDeletion( directory.isMarkedForDeletion() );
        directoryMedia.setId( directory.getId() );
        directoryMedia.setName( directory.getName() );
        directoryMedia.setType( directoryTypeToDirectoryType( directory.getType() ) );
        directoryMedia.setDomains( domainSetToDomainTOSet( directory.getDomains() ) );
        directoryMedia.setVersion( directory.getVersion() );
        directoryMedia.setDynamicDomainSupported( directory.isDynamicDomainSupported() );

        return directoryMedia;
    }

    @Override
    public Directory fromCreateDirectoryMedia(DirectoryMedia directoryMedia, String tenantId) {
        // Returns null only when both arguments are null. A null media with a tenant id still
        // yields a directory carrying just that tenant id.
        if ( directoryMedia == null && tenantId == null ) {
            return null;
        }

        Directory directory = entityFactory.createDirectory();

        if ( directoryMedia != null ) {
            directory.setId( directoryMedia.getId() );
            directory.setDomains( domainTOSetToDomainSet( directoryMedia.getDomains() ) );
            directory.setName( directoryMedia.getName() );
            directory.setType( directoryTypeToDirectoryType1( directoryMedia.getType() ) );
            directory.setDynamicDomainSupported( directoryMedia.getDynamicDomainSupported() );
        }
        // Set outside the media check so the tenant id is applied even when there is no media.
        directory.setTenantId( tenantId );

        return directory;
    }

    @Override
    public Directory fromUpdateDirectoryMedia(DirectoryMedia directoryMedia, String tenantId) {
        if ( directoryMedia == null && tenantId == null ) {
            return null;
        }

        Directory directory = entityFactory.createDirectory();

        if ( directoryMedia != null ) {
            // The only difference from create: the client's version is carried onto the directory.
            directory.setVersion( directoryMedia.getVersion() );
            directory.setId( directoryMedia.getId() );
            directory.setDomains( domainTOSetToDomainSet( directoryMedia.getDomains() ) );
            directory.setName( directoryMedia.getName() );
            directory.setType( directoryTypeToDirectoryType1( directoryMedia.getType() ) );
            directory.setDynamicDomainSupported( directoryMedia.getDynamicDomainSupported() );
        }
        directory.setTenantId( tenantId );

        return directory;
    }

    protected DirectoryMedia.DirectoryType directoryTypeToDirectoryType(DirectoryType directoryType) {
        if ( directoryType == null ) {
            return null;
        }

        DirectoryMedia.DirectoryType directoryType1;

        // PROVISIONED and JIT map to the same-named media constants; any other business constant
        // reaches the default branch and throws.
        switch ( directoryType ) {
            case PROVISIONED: directoryType1 = DirectoryMedia.DirectoryType.PROVISIONED;
                break;
            case JIT: directoryType1 = DirectoryMedia.DirectoryType.JIT;
                break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + directoryType );
        }

        return directoryType1;
    }

    protected DomainTO domainToDomainTO(Domain domain) {
        if ( domain == null ) {
            return null;
        }

        DomainTO domainTO = new DomainTO();

        domainTO.setId( domain.getId() );
        domainTO.setName( domain.getName() );

        return domainTO;
    }

    protected Set<DomainTO> domainSetToDomainTOSet(Set<Domain> set) {
        if ( set == null ) {
            return null;
        }

        // Capacity is size/0.75 + 1, at least 16, so the set can hold every element under the
        // default load factor without resizing. For example, 30 domains give (int) 40.0 + 1 = 41.
        // Iteration order follows the source set.
        Set<DomainTO> set1 = new LinkedHashSet<DomainTO>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( Domain domain : set ) {
            set1.add( domainToDomainTO( domain ) );
        }

        return set1;
    }

    protected Domain domainTOToDomain(DomainTO domainTO) {
        if ( domainTO == null ) {
            return null;
        }

        // Domains are created directly with new, while directories come from EntityFactory.
        Domain domain = new Domain();

        domain.setId( domainTO.getId() );
        domain.setName( domainTO.getName() );

        return domain;
    }

    protected Set<Domain> domainTOSetToDomainSet(Set<DomainTO> set) {
        if ( set == null ) {
            return null;
        }

        // Same sizing rule as above: for example, 3 domains give (int) 4.0 + 1 = 5, which is
        // raised to the minimum of 16.
        Set<Domain> set1 = new LinkedHashSet<Domain>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( DomainTO domainTO : set ) {
            set1.add( domainTOToDomain( domainTO ) );
        }

        return set1;
    }

    protected DirectoryType directoryTypeToDirectoryType1(DirectoryMedia.DirectoryType directoryType) {
        if ( directoryType == null ) {
            return null;
        }

        DirectoryType directoryType1;

        // Mirror of the outbound type mapping for requests; a media type other than PROVISIONED or
        // JIT throws IllegalArgumentException.
        switch ( directoryType ) {
            case PROVISIONED: directoryType1 = DirectoryType.PROVISIONED;
                break;
            case JIT: directoryType1 = DirectoryType.JIT;
                break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + directoryType );
        }

        return directoryType1;
    }
}
