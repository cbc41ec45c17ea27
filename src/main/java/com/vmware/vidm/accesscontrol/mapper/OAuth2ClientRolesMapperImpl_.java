/*
 * Converts OAuth2ClientRoleAssignmentList records into BrokerOAuth2ClientRolesMedia objects,
 * either one at a time or as a list. The list method calls the single-item method for each
 * element, so both share the same field mapping and null handling. The class is registered as a
 * Spring component under the delegate qualifier.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientRolesMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(value = "delegate")
public class OAuth2ClientRolesMapperImpl_ implements OAuth2ClientRolesMapper {

    @Override
    public BrokerOAuth2ClientRolesMedia oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientRolesMedia(OAuth2ClientRoleAssignmentList oAuth2ClientRoleAssignmentList) {
        // A null record maps to null rather than to an empty media object.
        if ( oAuth2ClientRoleAssignmentList == null ) {
            return null;
        }

        BrokerOAuth2ClientRolesMedia brokerOAuth2ClientRolesMedia = new BrokerOAuth2ClientRolesMedia();

        // The record's uuid becomes clientUUID, and the remaining fields copy across under
        // matching names.
        brokerOAuth2ClientRolesMedia.setClientUUID( oAuth2ClientRoleAssignmentList.getUuid() );
        brokerOAuth2ClientRolesMedia.setClientId( oAuth2ClientRoleAssignmentList.getClientId() );
        brokerOAuth2ClientRolesMedia.setDisplayName( oAuth2ClientRoleAssignmentList.getDisplayName() );
        brokerOAuth2ClientRolesMedia.setDescription( oAuth2ClientRoleAssignmentList.getDescription() );
        brokerOAuth2ClientRolesMedia.setCreatedDate( oAuth2ClientRoleAssignmentList.getCreatedDate() );
        brokerOAuth2ClientRolesMedia.setModifiedDate( oAuth2ClientRoleAssignmentList.getModifiedDate() );
        brokerOAuth2ClientRolesMedia.setClientType( oAuth2ClientRoleAssignmentList.getClientType() );

        return brokerOAuth2ClientRolesMedia;
    }

    @Override
    public List<BrokerOAuth2ClientRolesMedia> oAuth2ClientRoleAssignmentListToBrokerSummaryList(List<OAuth2ClientRoleAssignmentList> oAuth2ClientRoleAssignmentList) {
        if ( oAuth2ClientRoleAssignmentList == null ) {
            return null;
        }

        // The result is sized to the input and filled in input order. A null element becomes a
        // null entry, and a null list returns null rather than an empty list.
        List<BrokerOAuth2ClientRolesMedia> list = new ArrayList<BrokerOAuth2ClientRolesMedia>( oAuth2ClientRoleAssignmentList.size() );
        for ( OAuth2ClientRoleAssignmentList oAuth2ClientRoleAssignmentList1 : oAuth2ClientRoleAssignmentList ) {
            list.add( oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientRolesMedia( oAuth2ClientRoleAssignmentList1 ) );
        }

        return list;
    }
}
