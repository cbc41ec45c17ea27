/*
 * Persists one LDAP sync profile entry for a directory config, keeping DN, mapping, safeguard and
 * filter settings as plain strings exposed through LdapDirectorySyncProfile. The mapping
 * annotations sit on the getters, so the provider works through the accessors. The unique
 * constraint allows at most one row for each pair of directoryConfigId and idSyncProfile, so
 * saving a second profile with the same pair fails at the database.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.UUID;

@Entity
@Table(name = "\"UGS_LDAP_DirectorySyncProfile\"",
        uniqueConstraints = @UniqueConstraint(name = "uc_ldapdirectorysyncprofiledb",
                columnNames = {"directoryConfigId", "idSyncProfile"}))
@SequenceGenerator(name = "idgen", sequenceName = "\"LDAP_Directory_Sync_Profile_id_seq\"", allocationSize = 51, initialValue = 101)
public class LdapDirectorySyncProfileDb extends VersionedDb<LdapDirectorySyncProfile>
        implements LdapDirectorySyncProfile {

    // Fields have package visibility, so code in the same package can set them directly; the
    // provider still reads them through the getters.
    Integer id;
    UUID uuid;
    Long idSyncProfile;
    String userDns;
    String mappedUsers;
    Integer directoryConfigId;
    String safeguards;
    String groupDns;
    String mappedGroups;
    String userFilters;
    // Primitive, so it defaults to false and cannot hold null.
    boolean includeNestedGroupsAndMembers;
    String photoSyncSchedule;
    String groupNameOnlyGroupDNs;
    String entitledGroupsGroupDNs;
    String allGroupsSelectedGroupDns;

    @Column(name = "id", updatable = false, nullable = false)
    @SuppressAudit
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    // Unlike id, uuid has no column constraints here, so updates write it too.
    @Override
    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) { this.uuid = uuid; }

    // Sync profile key kept as a plain Long rather than an entity reference; it is one half of the
    // unique pair.
    @JoinColumn(name = "idSyncProfile",
            table = "\"UGS_LDAP_SyncProfile\"", columnDefinition = "idSyncProfile")
    public Long getIdSyncProfile() {
        return idSyncProfile;
    }

    public void setIdSyncProfile(Long idSyncProfile) {
        this.idSyncProfile = idSyncProfile;
    }

    public String getUserDns() {
        return userDns;
    }

    public void setUserDns(String userDns) {
        this.userDns = userDns;
    }

    public String getMappedUsers() {
        return mappedUsers;
    }

    public void setMappedUsers(String mappedUsers) {
        this.mappedUsers = mappedUsers;
    }

    // Owning directory config key, the other half of the unique pair, declared not updatable after
    // insert.
    @JoinColumn(name = "directoryConfigId", updatable = false, table = "\"UGS_LDAP_Directory_config\"",
            columnDefinition = "internalId")
    public Integer getDirectoryConfigId() {
        return directoryConfigId;
    }

    public void setDirectoryConfigId(Integer directoryConfigId) {
        this.directoryConfigId = directoryConfigId;
    }

    public String getSafeguards() {
        return safeguards;
    }

    public void setSafeguards(String safeguards) {
        this.safeguards = safeguards;
    }

    public String getGroupDns() {
        return groupDns;
    }

    public void setGroupDns(String groupDns) {
        this.groupDns = groupDns;
    }

    public String getMappedGroups() {
        return mappedGroups;
    }

    public void setMappedGroups(String mappedGroups) {
        this.mappedGroups = mappedGroups;
    }

    public String getUserFilters() {
        return userFilters;
    }

    public void setUserFilters(String userFilters) {
        this.userFilters = userFilters;
    }

    public boolean getIncludeNestedGroupsAndMembers() {
        return includeNestedGroupsAndMembers;
    }

    public void setIncludeNestedGroupsAndMembers(boolean includeNestedGroupsAndMembers) {
        this.includeNestedGroupsAndMembers = includeNestedGroupsAndMembers;
    }

    public String getPhotoSyncSchedule() {
        return photoSyncSchedule;
    }

    public void setPhotoSyncSchedule(String photoSyncSchedule) {
        this.photoSyncSchedule = photoSyncSchedule;
    }

    public String getGroupNameOnlyGroupDNs() {
        return groupNameOnlyGroupDNs;
    }

    public void setGroupNameOnlyGroupDNs(String groupNameOnlyGroupDNs) {
        this.groupNameOnlyGroupDNs = groupNameOnlyGroupDNs;
    }

    public String getEntitledGroupsGroupDNs() {
        return entitledGroupsGroupDNs;
    }

    public void setEntitledGroupsGroupDNs(String entitledGroupsGroupDNs) {
        this.entitledGroupsGroupDNs = entitledGroupsGroupDNs;
    }

    public String getAllGroupsSelectedGroupDns() {
        return allGroupsSelectedGroupDns;
    }

    public void setAllGroupsSelectedGroupDns(String allGroupsSelectedGroupDns) {
        this.allGroupsSelectedGroupDns = allGroupsSelectedGroupDns;
    }
}
