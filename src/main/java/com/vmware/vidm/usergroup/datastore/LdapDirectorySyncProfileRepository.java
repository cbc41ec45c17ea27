package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.LdapDirectoryConfigDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectorySyncProfileDb;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JPA repository for LDAP directory sync profile
 */
@Repository
public interface LdapDirectorySyncProfileRepository extends JpaRepository<LdapDirectorySyncProfileDb, Integer> {

   /**
    * Get by directory config, joined on the fk to {@link LdapDirectoryConfigDb}
    *
    * @param tenantId tenant id
    * @param dirConfigId unique id of {@link LdapDirectoryConfigDb}
    * @return return an optional of the object found
    */
   @Query("SELECT s FROM LdapDirectorySyncProfileDb s "
   + "INNER JOIN LdapDirectoryConfigDb d ON s.directoryConfigId = d.id "
   + "AND d.tenantId = :tenantId "
   + "WHERE d.uuid = :dirConfigId")
   Optional<LdapDirectorySyncProfileDb> getByDirectoryUuid(
         @Param("tenantId") String tenantId,
         @Param("dirConfigId") UUID dirConfigId);

   /**
    * Get the directory config by idSyncProfile
    *
    * @param idSyncProfile unique id of {@link LdapDirectorySyncProfileDb}
    * @return return an optional of the object found
    */
   @Query("SELECT b FROM LdapDirectorySyncProfileDb a INNER JOIN LdapDirectoryConfigDb b ON a.directoryConfigId = b.id AND a.idSyncProfile = :idSyncProfile")
   Optional<LdapDirectoryConfigDb> getLdapDirectoryConfigByIdSyncProfile(
         @Param("idSyncProfile") Long idSyncProfile);

   /**
    * Get by idSyncProfile
    * 
    * @param idSyncProfile unique id of {@link LdapDirectorySyncProfileDb}
    * @return return an optional of the object found
    */
   @Query("SELECT a FROM LdapDirectorySyncProfileDb a INNER JOIN LdapDirectoryConfigDb b ON a.directoryConfigId = b.id AND a.idSyncProfile = :idSyncProfile")
   Optional<LdapDirectorySyncProfileDb> getLdapDirectorySyncProfileByIdSyncProfile(
           @Param("idSyncProfile") Long idSyncProfile);
}
