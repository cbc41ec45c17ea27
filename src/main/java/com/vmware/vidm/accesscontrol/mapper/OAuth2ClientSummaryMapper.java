package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientSummaryMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientSummaryMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;

import jakarta.annotation.Nonnull;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

/**
 * Mapper used to transfer OAuth2Client model objects to media representation
 * the implementation of the mapping methods are generated at the compile time of the module
 * (target/generated-sources/annotations/*)
 * in order to complete the mapping we add custom logic for OAuth2 client media, check OAuth2ClientSummaryDecorator
 */
@Nonnull
@Mapper(uses = {OAuth2ClientService.class}, unmappedTargetPolicy = ReportingPolicy.IGNORE)
@DecoratedWith(value = OAuth2ClientSummaryDecorator.class)
public interface OAuth2ClientSummaryMapper {

    // scopes is copied unchanged into scope. lastSecretRotatedAt is ignored because the decorator
    // converts it to epoch seconds. createdDate stays unset in this summary.
    @Mappings({
            @Mapping(target = "scope", source = "scopes"),
            @Mapping(target = "lastSecretRotatedAt", ignore = true),
            @Mapping(target = "createdDate", ignore = true)
    })
    OAuth2ClientSummaryMedia toMedia(OAuth2Client oAuth2Client);

    // Each list form maps every element with the single-item method of the same kind. The
    // decorator returns an empty list instead of null.
    List<OAuth2ClientSummaryMedia> toMedia(List<OAuth2Client> oAuth2Clients);

    BrokerOAuth2ClientSummaryMedia oAuth2ClientToBrokerSummary(OAuth2Client oAuth2Client);

    List<BrokerOAuth2ClientSummaryMedia> oAuth2ClientToBrokerSummaryList(List<OAuth2Client> oAuth2Clients);

    // The role assignment list carries the id as uuid, while the broker summary names it
    // clientUUID.
    @Mapping(target = "clientUUID", source = "uuid")
    BrokerOAuth2ClientSummaryMedia oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientSummaryMedia(OAuth2ClientRoleAssignmentList oAuth2ClientRoleAssignmentList);

    List<BrokerOAuth2ClientSummaryMedia> oAuth2ClientRoleAssignmentListToBrokerSummaryList(List<OAuth2ClientRoleAssignmentList> oAuth2ClientRoleAssignmentList);

}
