/*
 * Performs the field-by-field copies behind OAuth2ClientSummaryMapper, and the decorator reaches
 * it through the delegate qualifier. Single-item methods return null for null input and otherwise
 * build a fresh media object from getters. List methods return null for a null list and otherwise
 * call the single-item method per element, keeping order. Client metadata is copied into a
 * ClientMetadataTO array through two helpers that follow the same null rule.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ClientMetadataTO;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientSummaryMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientSummaryMedia;
import com.vmware.vidm.accesscontrol.model.ClientMetadata;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(value = "delegate")
public class OAuth2ClientSummaryMapperImpl_ implements OAuth2ClientSummaryMapper {

    @Override
    public OAuth2ClientSummaryMedia toMedia(OAuth2Client oAuth2Client) {
        // A null client maps to null.
        if (oAuth2Client == null) {
            return null;
        }

        OAuth2ClientSummaryMedia oAuth2ClientSummaryMedia = new OAuth2ClientSummaryMedia();

        // Scopes are copied as they are. Activation state, self URI, secret rotation time and
        // created date are not set here.
        oAuth2ClientSummaryMedia.setScope(oAuth2Client.getScopes());
        oAuth2ClientSummaryMedia.setClientId(oAuth2Client.getClientId());
        oAuth2ClientSummaryMedia.setDisplayName(oAuth2Client.getDisplayName());
        oAuth2ClientSummaryMedia.setPkceEnforced(oAuth2Client.isPkceEnforced());
        // publicClient comes from the model's own flag here, and the decorator later overwrites
        // it.
        oAuth2ClientSummaryMedia.setPublicClient(oAuth2Client.isPublicClient());
        oAuth2ClientSummaryMedia.setGrantTypes(oAuth2Client.getGrantTypes());
        oAuth2ClientSummaryMedia.setSecretTTL(oAuth2Client.getSecretTTL());
        oAuth2ClientSummaryMedia.setMetadata(clientMetadataListToClientMetadataTOArray(oAuth2Client.getMetadata()));

        return oAuth2ClientSummaryMedia;
    }

    @Override
    public List<OAuth2ClientSummaryMedia> toMedia(List<OAuth2Client> oAuth2Clients) {
        // A null list maps to null, unlike the decorator, which returns an empty list.
        if (oAuth2Clients == null) {
            return null;
        }

        List<OAuth2ClientSummaryMedia> list = new ArrayList<OAuth2ClientSummaryMedia>(oAuth2Clients.size());
        for (OAuth2Client oAuth2Client : oAuth2Clients) {
            list.add(toMedia(oAuth2Client));
        }

        return list;
    }

    @Override
    public BrokerOAuth2ClientSummaryMedia oAuth2ClientToBrokerSummary(OAuth2Client oAuth2Client) {
        if (oAuth2Client == null) {
            return null;
        }

        // Only the six copied fields are set; clientUUID, scope and self URI stay unset.
        BrokerOAuth2ClientSummaryMedia brokerOAuth2ClientSummaryMedia = new BrokerOAuth2ClientSummaryMedia();

        brokerOAuth2ClientSummaryMedia.setClientId(oAuth2Client.getClientId());
        brokerOAuth2ClientSummaryMedia.setDisplayName(oAuth2Client.getDisplayName());
        brokerOAuth2ClientSummaryMedia.setDescription(oAuth2Client.getDescription());
        brokerOAuth2ClientSummaryMedia.setCreatedDate(oAuth2Client.getCreatedDate());
        brokerOAuth2ClientSummaryMedia.setModifiedDate(oAuth2Client.getModifiedDate());
        brokerOAuth2ClientSummaryMedia.setClientType(oAuth2Client.getClientType());

        return brokerOAuth2ClientSummaryMedia;
    }

    @Override
    public List<BrokerOAuth2ClientSummaryMedia> oAuth2ClientToBrokerSummaryList(List<OAuth2Client> oAuth2Clients) {
        if (oAuth2Clients == null) {
            return null;
        }

        List<BrokerOAuth2ClientSummaryMedia> list = new ArrayList<BrokerOAuth2ClientSummaryMedia>(oAuth2Clients.size());
        for (OAuth2Client oAuth2Client : oAuth2Clients) {
            list.add(oAuth2ClientToBrokerSummary(oAuth2Client));
        }

        return list;
    }

    @Override
    public BrokerOAuth2ClientSummaryMedia oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientSummaryMedia(OAuth2ClientRoleAssignmentList oAuth2ClientRoleAssignmentList) {
        if (oAuth2ClientRoleAssignmentList == null) {
            return null;
        }

        BrokerOAuth2ClientSummaryMedia brokerOAuth2ClientSummaryMedia = new BrokerOAuth2ClientSummaryMedia();

        // Unlike the OAuth2Client mapping, this one sets clientUUID, taken from the record's uuid.
        brokerOAuth2ClientSummaryMedia.setClientUUID(oAuth2ClientRoleAssignmentList.getUuid());
        brokerOAuth2ClientSummaryMedia.setClientId(oAuth2ClientRoleAssignmentList.getClientId());
        brokerOAuth2ClientSummaryMedia.setDisplayName(oAuth2ClientRoleAssignmentList.getDisplayName());
        brokerOAuth2ClientSummaryMedia.setDescription(oAuth2ClientRoleAssignmentList.getDescription());
        brokerOAuth2ClientSummaryMedia.setCreatedDate(oAuth2ClientRoleAssignmentList.getCreatedDate());
        brokerOAuth2ClientSummaryMedia.setModifiedDate(oAuth2ClientRoleAssignmentList.getModifiedDate());
        brokerOAuth2ClientSummaryMedia.setClientType(oAuth2ClientRoleAssignmentList.getClientType());

        return brokerOAuth2ClientSummaryMedia;
    }

    @Override
    public List<BrokerOAuth2ClientSummaryMedia> oAuth2ClientRoleAssignmentListToBrokerSummaryList(List<OAuth2ClientRoleAssignmentList> oAuth2ClientRoleAssignmentList) {
        if (oAuth2ClientRoleAssignmentList == null) {
            return null;
        }

        // The output keeps input order and size, and null elements become null entries.
        List<BrokerOAuth2ClientSummaryMedia> list = new ArrayList<BrokerOAuth2ClientSummaryMedia>(oAuth2ClientRoleAssignmentList.size());
        for (OAuth2ClientRoleAssignmentList oAuth2ClientRoleAssignmentList1 : oAuth2ClientRoleAssignmentList) {
            list.add(oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientSummaryMedia(oAuth2ClientRoleAssignmentList1));
        }

        return list;
    }

    /**
     * Copies key and value into a new transfer object; a null entry maps to null.
     */
    protected ClientMetadataTO clientMetadataToClientMetadataTO(ClientMetadata clientMetadata) {
        if (clientMetadata == null) {
            return null;
        }

        ClientMetadataTO clientMetadataTO = new ClientMetadataTO();

        clientMetadataTO.setKey(clientMetadata.getKey());
        clientMetadataTO.setValue(clientMetadata.getValue());

        return clientMetadataTO;
    }

    protected ClientMetadataTO[] clientMetadataListToClientMetadataTOArray(List<ClientMetadata> list) {
        if (list == null) {
            return null;
        }

        // The array has one slot per list element, and i tracks the next slot because the list is
        // walked with an iterator. A two-item list fills slots 0 and 1, and null items leave null
        // slots.
        ClientMetadataTO[] clientMetadataTOTmp = new ClientMetadataTO[list.size()];
        int i = 0;
        for (ClientMetadata clientMetadata : list) {
            clientMetadataTOTmp[i] = clientMetadataToClientMetadataTO(clientMetadata);
            i++;
        }

        return clientMetadataTOTmp;
    }

}
