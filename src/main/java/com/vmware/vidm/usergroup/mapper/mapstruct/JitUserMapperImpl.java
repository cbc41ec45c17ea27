/*
 * Concrete Spring bean for the JIT user mapping. It copies the scalar fields, the attribute map
 * and the group list, and then calls the inherited after-mapping hook, which relies on the
 * validator the parent class has injected.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.GroupTO;
import com.vmware.vidm.usergroup.JitUserInfoMedia;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.JitGroupInfo;
import com.vmware.vidm.usergroup.model.business.JitUserInfo;

import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class JitUserMapperImpl extends JitUserMapper {

    @Override
    public JitUserInfo toBusinessModel(JitUserInfoMedia userInfoMedia, List<AttributeAlias> jitProfileAttributes, RoutingContext context) {
        // A null media object returns null before the hook runs, so callers must handle a null
        // result.
        if ( userInfoMedia == null ) {
            return null;
        }
        
        JitUserInfo jitUserInfo = new JitUserInfo();
        
        jitUserInfo.setId( userInfoMedia.getId() );
        jitUserInfo.setUserName( userInfoMedia.getUserName() );
        jitUserInfo.setDomain( userInfoMedia.getDomain() );
        // The map is copied into a new LinkedHashMap, which keeps the source's iteration order and
        // separates the model's map from the media's. A null map leaves attributes unset.
        Map<String, String> map = userInfoMedia.getAttributes();
        if ( map != null ) {
            jitUserInfo.setAttributes( new LinkedHashMap<String, String>( map ) );
        }
        jitUserInfo.setAccessInternalUserId( userInfoMedia.getAccessInternalUserId() );
        jitUserInfo.setLastLoginTime( userInfoMedia.getLastLoginTime() );
        // Groups are converted one at a time, and a null group list stays null rather than
        // becoming empty.
        jitUserInfo.setGroups( groupTOListToJitGroupInfoList( userInfoMedia.getGroups(), jitProfileAttributes, context ) );
        
        // The hook must run last: it sets the admin rule set ids, which no setter above copies,
        // and it passes the attributes through the validator.
        postMappingJitUser( userInfoMedia, jitUserInfo, jitProfileAttributes );

        return jitUserInfo;
    }

    /**
     * Copies only the id and the name of each group.
     */
    protected JitGroupInfo groupTOToJitGroupInfo(GroupTO groupTO, List<AttributeAlias> jitProfileAttributes, RoutingContext context) {
        if ( groupTO == null ) {
            return null;
        }
        
        JitGroupInfo jitGroupInfo = new JitGroupInfo();
        
        jitGroupInfo.setId( groupTO.getId() );
        jitGroupInfo.setName( groupTO.getName() );
        
        return jitGroupInfo;
    }

    /**
     * Keeps the input order in a list sized to the input, and turns each null element into a null
     * entry, so [g1, null] becomes [info1, null].
     */
    protected List<JitGroupInfo> groupTOListToJitGroupInfoList(List<GroupTO> list, List<AttributeAlias> jitProfileAttributes, RoutingContext context) {
        if ( list == null ) {
            return null;
        }

        List<JitGroupInfo> list1 = new ArrayList<JitGroupInfo>( list.size() );
        for ( GroupTO groupTO : list ) {
            list1.add( groupTOToJitGroupInfo( groupTO, jitProfileAttributes, context ) );
        }

        return list1;
    }

}
