/*
 * Wraps the roles mapper so that each broker roles result also carries its role assignments. The
 * delegate copies the simple fields, and this class fills in the roles.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientRolesMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;
import com.vmware.vidm.accesscontrol.util.RoleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class OAuth2ClientRolesDecorator implements OAuth2ClientRolesMapper {
    
    @Autowired
    @Qualifier("delegate")
    private OAuth2ClientRolesMapper delegate;

    @Override
    public List<BrokerOAuth2ClientRolesMedia> oAuth2ClientRoleAssignmentListToBrokerSummaryList(List<OAuth2ClientRoleAssignmentList> oAuth2ClientRoleAssignmentList) {
        // A null or empty input gives a new empty list instead of null.
        if (CollectionUtils.isEmpty(oAuth2ClientRoleAssignmentList)) {
            return new ArrayList<>();
        }
        // Each element goes through this class's own single-item method rather than the
        // delegate's, so every item gets its roles filled in.
        return oAuth2ClientRoleAssignmentList.stream()
                .map(this::oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientRolesMedia)
                .collect(Collectors.toList());
    }

    @Override
    public BrokerOAuth2ClientRolesMedia oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientRolesMedia(OAuth2ClientRoleAssignmentList roleAssignmentList) {
        BrokerOAuth2ClientRolesMedia brokerOAuth2ClientRolesMedia = delegate.oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientRolesMedia(roleAssignmentList);
        // Replaces the roles with each assignment converted by RoleUtil. They are collected into a
        // Set, so equal mapped entries appear only once.
        brokerOAuth2ClientRolesMedia.setRoles(roleAssignmentList.getRoleAssignments().stream().map(RoleUtil::mapToSubjectRoleMedia).collect(Collectors.toSet()));
        return brokerOAuth2ClientRolesMedia;
    }
    
}
