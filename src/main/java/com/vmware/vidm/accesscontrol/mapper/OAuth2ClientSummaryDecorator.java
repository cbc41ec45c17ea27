/*
 * Adds the fields that the plain delegate mapping leaves out when OAuth2Client and role-assignment
 * records are turned into summary media. Each single-item method first asks the injected delegate
 * for a base object, then overwrites or fills fields on it. Each list method maps elements through
 * this class, so the additions apply per element. List methods return a new empty list for null or
 * empty input instead of null. roleAssignmentToSubjectRoleMedia stands apart and builds its media
 * directly, without the delegate.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientSummaryMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientSummaryMedia;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientRoleAssignmentList;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;
import com.vmware.vidm.accesscontrol.util.DateTimeUtil;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract class implementing additional mapping that the generated mapper cannot handle.
 * The generated default implementation is picked from the spring context by its "delegate" qualifier.
 */
public abstract class OAuth2ClientSummaryDecorator implements OAuth2ClientSummaryMapper {

    /**
     * Receives the OAuth2ClientSummaryMapper bean qualified as delegate, which among these mappers
     * is OAuth2ClientSummaryMapperImpl_. Without the qualifier, the primary bean, this class's own
     * subclass, would be the candidate.
     */
    @Autowired
    @Qualifier(value = "delegate")
    private OAuth2ClientSummaryMapper delegate;

    @Override
    public OAuth2ClientSummaryMedia toMedia(OAuth2Client oAuth2Client) {

        // Expects a non-null client, because the delegate's result is used directly below.
        OAuth2ClientSummaryMedia oAuth2ClientSummaryMedia = delegate.toMedia(oAuth2Client);

        // A client counts as activated once its activation secret is null.
        oAuth2ClientSummaryMedia.setIsActivated(oAuth2Client.getActivationSecret() == null);

        // For a uuid of abc, the self URI is /acs/oauth2clients/abc.
        oAuth2ClientSummaryMedia.withSelfUri(
                String.format("/acs/oauth2clients/%s", oAuth2Client.getUuid()));

        oAuth2ClientSummaryMedia.setInternal(oAuth2Client.getIsInternal());
        // Replaces the publicClient value the delegate copied from isPublicClient with the result
        // of OAuth2Util.isPublicOAuth2Client.
        oAuth2ClientSummaryMedia.setPublicClient(OAuth2Util.isPublicOAuth2Client(oAuth2Client));
        oAuth2ClientSummaryMedia.setGrantTypes(oAuth2Client.getGrantTypes());
        // Left unset when the client has no rotation time. Otherwise the local date-time is read
        // as UTC and reduced to epoch seconds, so 1970-01-01T00:01 gives 60.
        if (oAuth2Client.getLastSecretRotatedAt() != null) {
            oAuth2ClientSummaryMedia.setLastSecretRotatedAt(oAuth2Client.getLastSecretRotatedAt()
                    .toInstant(ZoneOffset.UTC)
                    .getEpochSecond());
        }
        return oAuth2ClientSummaryMedia;
    }

    @Override
    public List<OAuth2ClientSummaryMedia> toMedia(final List<OAuth2Client> oAuth2Clients) {
        if (oAuth2Clients == null || oAuth2Clients.isEmpty()) {
            return new ArrayList<>();
        }

        return oAuth2Clients.stream().map(this::toMedia).collect(Collectors.toList());
    }

    @Override
    public BrokerOAuth2ClientSummaryMedia oAuth2ClientToBrokerSummary(OAuth2Client oAuth2Client) {
        // The delegate fills the basic fields; scope, run through splitValuesBySpace, and the self
        // URI under /acs/broker/oauth2-clients/ are added here.
        BrokerOAuth2ClientSummaryMedia brokerOAuth2ClientSummaryMedia = delegate.oAuth2ClientToBrokerSummary(oAuth2Client);
        brokerOAuth2ClientSummaryMedia.setScope(OAuth2ClientMapperDecoratorUtil.splitValuesBySpace(oAuth2Client.getScopes()));
        brokerOAuth2ClientSummaryMedia.withSelfUri(String.format("/acs/broker/oauth2-clients/%s", oAuth2Client.getUuid()));

        return brokerOAuth2ClientSummaryMedia;
    }

    @Override
    public List<BrokerOAuth2ClientSummaryMedia> oAuth2ClientToBrokerSummaryList(final List<OAuth2Client> oAuth2Clients) {
        if (oAuth2Clients == null || oAuth2Clients.isEmpty()) {
            return new ArrayList<>();
        }

        return oAuth2Clients.stream().map(this::oAuth2ClientToBrokerSummary).collect(Collectors.toList());
    }

    @Override
    public List<BrokerOAuth2ClientSummaryMedia> oAuth2ClientRoleAssignmentListToBrokerSummaryList(List<OAuth2ClientRoleAssignmentList> oAuth2ClientRoleAssignmentList) {
        // CollectionUtils.isEmpty covers both null and empty input.
        if (CollectionUtils.isEmpty(oAuth2ClientRoleAssignmentList)) {
            return new ArrayList<>();
        }

        return oAuth2ClientRoleAssignmentList.stream()
                .map(this::oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientSummaryMedia)
                .collect(Collectors.toList());
    }

    @Override
    public BrokerOAuth2ClientSummaryMedia oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientSummaryMedia(final OAuth2ClientRoleAssignmentList roleAssignmentList) {
        // Passes straight through, so role-assignment summaries get no self URI or scope from this
        // class.
        return delegate.oAuth2ClientRoleAssignmentListToBrokerOAuth2ClientSummaryMedia(roleAssignmentList);
    }

    public SubjectRoleMedia roleAssignmentToSubjectRoleMedia(final RoleAssignment roleAssignment) {
        final SubjectRoleMedia subjectRoleMedia = new SubjectRoleMedia();
        // Name and display name stay null when the assignment has no role.
        subjectRoleMedia.setName(roleAssignment.getRole() != null ? roleAssignment.getRole().getRoleName() : null);
        subjectRoleMedia.setDisplayName(roleAssignment.getRole() != null ? roleAssignment.getRole().getDisplayName() : null);
        // Only ResourceGroup entries contribute a resource id. When the assignment has no resource
        // groups, resources is not set at all.
        if (CollectionUtils.isNotEmpty(roleAssignment.getResourceGroups())) {
            subjectRoleMedia.setResources(roleAssignment.getResourceGroups()
                    .stream()
                    .filter(ResourceGroup.class::isInstance)
                    .map(ResourceGroup.class::cast)
                    .map(ResourceGroup::getResourceId)
                    .collect(Collectors.toList()));
        }
        // An assignment without an expiry time gets 0.
        subjectRoleMedia.setExpiresAt(roleAssignment.getExpiresAt() != null ? DateTimeUtil.getUTCTimeInSeconds(roleAssignment.getExpiresAt()) : 0);
        return subjectRoleMedia;
    }
}
