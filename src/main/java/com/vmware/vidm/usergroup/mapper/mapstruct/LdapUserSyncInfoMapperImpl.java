/*
 * Implements both directions of LdapUserSyncInfoMapper with two separate chains of helpers. The
 * unsuffixed helpers turn broker types into model types, and the helpers ending in "1" turn model
 * types back into broker types. Each chain goes down from the keyed map to IdentityUserInfo, then
 * to its user list, then to each LdapUserData, copying the user fields and numTotal into new
 * objects. A null at any level gives null at that level, and map keys keep their source order. The
 * class holds no state, so one Spring component instance can be shared.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserData;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserSyncInfoResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class LdapUserSyncInfoMapperImpl implements LdapUserSyncInfoMapper {

    @Override
    public LdapUserSyncInfoResult toLdapUserSyncInfoResult(LdapUsersInfoMedia ldapUsersInfoMedia) {
        if ( ldapUsersInfoMedia == null ) {
            return null;
        }

        // The result object takes its map through its constructor, so the map must be fully
        // converted before construction. A null media map passes null into the constructor.
        Map<String, IdentityUserInfo> identityUserInfo = null;

        identityUserInfo = stringIdentityUserInfoMapToStringIdentityUserInfoMap( ldapUsersInfoMedia.getIdentityUserInfo() );

        LdapUserSyncInfoResult ldapUserSyncInfoResult = new LdapUserSyncInfoResult( identityUserInfo );

        return ldapUserSyncInfoResult;
    }

    @Override
    public LdapUsersInfoMedia toLdapUserSyncInfoMedia(LdapUserSyncInfoResult ldapUserInfoResult) {
        if ( ldapUserInfoResult == null ) {
            return null;
        }

        LdapUsersInfoMedia ldapUsersInfoMedia = new LdapUsersInfoMedia();

        // This is the model-to-broker direction, so it uses the "1" chain. Calling the unsuffixed
        // helper here would not type-check.
        ldapUsersInfoMedia.setIdentityUserInfo( stringIdentityUserInfoMapToStringIdentityUserInfoMap1( ldapUserInfoResult.getIdentityUserInfo() ) );

        return ldapUsersInfoMedia;
    }

    /**
     * This is broker to model. The model LdapUserData is imported, and the broker type is named in
     * full. The user fields, including the admin and selected flags, are copied one by one.
     */
    protected LdapUserData ldapUserDataToLdapUserData(com.vmware.vidm.usergroup.broker.connector.user.LdapUserData ldapUserData) {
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

    protected List<LdapUserData> ldapUserDataListToLdapUserDataList(List<com.vmware.vidm.usergroup.broker.connector.user.LdapUserData> list) {
        if ( list == null ) {
            return null;
        }

        // The new list is sized to the source. A null element becomes a null entry at the same
        // position.
        List<LdapUserData> list1 = new ArrayList<LdapUserData>( list.size() );
        for ( com.vmware.vidm.usergroup.broker.connector.user.LdapUserData ldapUserData : list ) {
            list1.add( ldapUserDataToLdapUserData( ldapUserData ) );
        }

        return list1;
    }

    protected IdentityUserInfo identityUserInfoToIdentityUserInfo(com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo identityUserInfo) {
        if ( identityUserInfo == null ) {
            return null;
        }

        IdentityUserInfo identityUserInfo1 = new IdentityUserInfo();

        // The users list and numTotal are copied separately, so numTotal is not recalculated from
        // the converted list.
        identityUserInfo1.setUsers( ldapUserDataListToLdapUserDataList( identityUserInfo.getUsers() ) );
        identityUserInfo1.setNumTotal( identityUserInfo.getNumTotal() );

        return identityUserInfo1;
    }

    protected Map<String, IdentityUserInfo> stringIdentityUserInfoMapToStringIdentityUserInfoMap(Map<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo> map) {
        if ( map == null ) {
            return null;
        }

        // The capacity avoids rehashing under the 0.75 load factor. For example, 12 entries give
        // (int)(12/0.75)+1 = 17, while a map of 3 uses the minimum of 16. LinkedHashMap keeps the
        // source key order.
        Map<String, IdentityUserInfo> map1 = new LinkedHashMap<String, IdentityUserInfo>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        for ( Map.Entry<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo> entry : map.entrySet() ) {
            String key = entry.getKey();
            // Keys are shared, not copied. Values go through the broker-to-model converter, and
            // null values stay null.
            IdentityUserInfo value = identityUserInfoToIdentityUserInfo( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }

    /**
     * This is the reverse of the unsuffixed converter: it copies the same six fields from the
     * model type into a new broker LdapUserData. A field added to LdapUserData has to be added to
     * both converters.
     */
    protected com.vmware.vidm.usergroup.broker.connector.user.LdapUserData ldapUserDataToLdapUserData1(LdapUserData ldapUserData) {
        if ( ldapUserData == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.user.LdapUserData ldapUserData1 = new com.vmware.vidm.usergroup.broker.connector.user.LdapUserData();

        ldapUserData1.setUserId( ldapUserData.getUserId() );
        ldapUserData1.setUser( ldapUserData.getUser() );
        ldapUserData1.setUserDn( ldapUserData.getUserDn() );
        ldapUserData1.setMail( ldapUserData.getMail() );
        ldapUserData1.setAdmin( ldapUserData.isAdmin() );
        ldapUserData1.setSelected( ldapUserData.isSelected() );

        return ldapUserData1;
    }

    /**
     * This mirrors the unsuffixed list converter in the model-to-broker direction. It keeps the
     * size and order and maps null elements to null.
     */
    protected List<com.vmware.vidm.usergroup.broker.connector.user.LdapUserData> ldapUserDataListToLdapUserDataList1(List<LdapUserData> list) {
        if ( list == null ) {
            return null;
        }

        List<com.vmware.vidm.usergroup.broker.connector.user.LdapUserData> list1 = new ArrayList<com.vmware.vidm.usergroup.broker.connector.user.LdapUserData>( list.size() );
        for ( LdapUserData ldapUserData : list ) {
            list1.add( ldapUserDataToLdapUserData1( ldapUserData ) );
        }

        return list1;
    }

    /**
     * This builds a broker IdentityUserInfo from the model type. The users are converted through
     * the "1" chain, and numTotal is copied as it is.
     */
    protected com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo identityUserInfoToIdentityUserInfo1(IdentityUserInfo identityUserInfo) {
        if ( identityUserInfo == null ) {
            return null;
        }

        com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo identityUserInfo1 = new com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo();

        identityUserInfo1.setUsers( ldapUserDataListToLdapUserDataList1( identityUserInfo.getUsers() ) );
        identityUserInfo1.setNumTotal( identityUserInfo.getNumTotal() );

        return identityUserInfo1;
    }

    protected Map<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo> stringIdentityUserInfoMapToStringIdentityUserInfoMap1(Map<String, IdentityUserInfo> map) {
        if ( map == null ) {
            return null;
        }

        // This uses the same capacity rule as the other map converter, for example 30 entries give
        // (int)40.0+1 = 41. It keeps the source order while building broker-type values.
        Map<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo> map1 = new LinkedHashMap<String, com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
        for ( Map.Entry<String, IdentityUserInfo> entry : map.entrySet() ) {
            String key = entry.getKey();
            com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo value = identityUserInfoToIdentityUserInfo1( entry.getValue() );
            map1.put( key, value );
        }

        return map1;
    }
}
