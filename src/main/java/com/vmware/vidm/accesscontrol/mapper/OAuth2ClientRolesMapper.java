/*
 * MapStruct definition for turning client role assignment lists into broker roles media. Calls go
 * through OAuth2ClientRolesDecorator because of @DecoratedWith, and unmapped target properties are
 * ignored without warnings.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientRolesMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;

import jakarta.annotation.Nonnull;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

@Nonnull
@Mapper(uses = OAuth2ClientService.class,
        unmappedTargetPolicy = ReportingPolicy.IGNORE)
@DecoratedWith(OAuth2ClientRolesDecorator.class)
public interface OAuth2ClientRolesMapper {
    /**
     * Copies the source uuid into the target's clientUUID property.
     */
    @Mapping(target = "clientUUID", source = "uuid")
    BrokerOAuth2ClientRolesMedia oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientRolesMedia(OAuth2ClientRoleAssignmentList roleAssignmentList);

    List<BrokerOAuth2ClientRolesMedia> oAuth2ClientRoleAssignmentListToBrokerSummaryList(List<OAuth2ClientRoleAssignmentList> oAuth2ClientRoleAssignmentList);
}
