/*
 * Converts LDAP user search inputs into an LdapUserQuery model, and converts an LdapUsersResult
 * model into the broker-side LdapUsersInfoMedia. The result path goes down level by level: a keyed
 * map of IdentityUserInfo, then each entry's user list, then each LdapUserData, with every level
 * copied into a new broker-package object. A null at any level gives null at the same level, never
 * an empty container. The class holds no state, so one Spring component instance can serve all
 * callers.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUserData;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUserQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserQuery;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUsersResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class LdapUserMapperImpl implements LdapUserMapper {

    @Override
    public LdapUserQuery toLdapUserQuery(LdapUserQueryMedia ldapUserQueryMedia, UUID dirConfigId, String userName, Integer thresholdLimit, String tenantId) {
        // Null comes back only when all five arguments are null. If any one is set, a query is
        // built and the other fields stay null.
        if ( ldapUserQueryMedia == null && dirConfigId == null && userName == null && thresholdLimit == null && tenantId == null ) {
            return null;
        }

        LdapUserQuery ldapUserQuery = new LdapUserQuery();

        if ( ldapUserQueryMedia != null ) {
            List<String> list = ldapUserQueryMedia.getSearchDns();
            if ( list != null ) {
                // The search DN list is copied into a new ArrayList, so later changes to the
                // media's list do not reach the query. A null list leaves searchDns unset.
                ldapUserQuery.setSearchDns( new ArrayList<String>( list ) );
            }
        }
        ldapUserQuery.setDirConfigId( dirConfigId );
        ldapUserQuery.setUserName( userName );
        ldapUserQuery.setThresholdLimit( thresholdLimit );
        ldapUserQuery.setTenantId( tenantId );

        return ldapUserQuery;
    }

    @Override
    public LdapUsersInfoMedia toLdapUsersMedia(LdapUsersResult ldapUsersResult) {
        if ( ldapUsersResult == null ) {
            return null;
        }

        LdapUsersInfoMedia ldapUsersInfoMedia = new LdapUsersInfoMedia();

        // Only the identityUserInfo map is carried over. A null map in the result gives a null map
        // in the media.
        ldapUsersInfoMedia.setIdentityUserInfo( stringIdentityUserInfoMapToStringIdentityUserInfoMap( ldapUsersResult.getIdentityUserInfo() ) );

        return ldapUsersInfoMedia;
    }

    /**
     * The parameter is the model-package LdapUserData, named in full because the imported
     * LdapUserData is the broker type being built. The user fields, including the admin and
     * selected flags, are copied one by one.
     */
    protected LdapUserData ldapUserDataToLdapUserData(com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData ldapUserData) {
        if ( ldapUserData == null ) {
            return null;
        }

        LdapUserData ldapUserData1 = new LdapUserData();

        ldapUserData1.setUserId( ldapUserData.getUserId() );
        ldapUserData1.setUser( ldapUserData.getUser() );
        ldapUserData1.setUserDn( ldapUserData.getUserDn() );
        ldapUserData1.setMail( ldapUserData.getMail() );
        ldapUserData1.setAdmin( ldapUserData.isAdmin() );
        ldapUserData1.setSelected( ldapUserData.isSelected() );

        return ldapUserData1;
    }

    protected List<LdapUserData> ldapUserDataListToLdapUserDataList(List<com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData> list) {
        if ( list == null ) {
            return null;
        }

        // The new list is sized to the source. A null element becomes a null entry at the same
        // position, so indexes line up with the source list.
        List<LdapUserData> list1 = new ArrayList<LdapUserData>( list.size() );
        for ( com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData ldapUserData : list ) {
            list1.add( ldapUserDataToLdapUserData( ldapUserData ) );
        }

        return list1;
    }

    protected IdentityUserInfo identityUserInfoToIdentityUserInfo(com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo identityUserInfo) {
        if ( identityUserInfo == null ) {
            return null;
        }

        IdentityUserInfo identityUserInfo1 = new IdentityUserInfo();

        // The users list and numTotal are copied separately, so numTotal is taken from the source
        // as it is and is not recounted from the list.
        identityUserInfo1.setUsers( ldapUserDataListToLdapUserDataList( identityUserInfo.getUsers() ) );
        identityUserInfo1.setNumTotal( identityUserInfo.getNumTotal() );

        return identityUserInfo1;
    }

    protected Map<String, IdentityUserInfo> stringIdentityUserInfoMapToStringIdentityUserInfoMap(Map<String, com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo> map) {
        if ( map == null ) {
            return null;
        }

        // The capacity lets n entries fit under the 0.75 load factor without a resize. For
        // example, 24 entries give (int)(24/0.75)+1 = 33, and small maps use the floor of 16.
        // LinkedHashMap keeps the source's iteration order.
        Map<String, IdentityUserInfo> map1 = new LinkedHashMap<String, IdentityUserInfo>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        for ( Map.Entry<String, com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo> entry : map.entrySet() ) {
            String key = entry.getKey();
            // Keys are reused as they are. Values are converted, and a null value stays null under
            // its key.
            IdentityUserInfo value = identityUserInfoToIdentityUserInfo( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }
}
