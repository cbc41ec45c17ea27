/*
 * Plain field-by-field copy used as the "delegate" of the claims decorator. A null token gives
 * null; otherwise each mapped scalar is copied as is, and the group name, group id and role lists
 * and the audience array are copied into new containers so the media does not share them with the
 * token. Targets the interface ignores, such as emailVerified, preferredUsername and the profile
 * claims, are not set here.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.token.IdTokenClaimsMedia;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;
import com.vmware.vidm.accesscontrol.token.IDTokenClaims;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

//Suppresses sonarqube warning about non-public constructors.
@SuppressWarnings("java:S1118")
@Component
@Qualifier("delegate")
public class IDTokenClaimsMapperImpl_ implements IDTokenClaimsMapper {

    @Override
    public IdTokenClaimsMedia toMedia(IDTokenClaims source) {
        if ( source == null ) {
            return null;
        }

        IdTokenClaimsMedia idTokenClaimsMedia = new IdTokenClaimsMedia();

        idTokenClaimsMedia.setUpdatedAt( source.getUpdatedAt() );
        // The subject is written twice, here as subjectAlt and below as subject, from the explicit
        // mapping plus the same-name match.
        idTokenClaimsMedia.setSubjectAlt( source.getSubject() );
        List<String> list = source.getGroupNames();
        // A null list leaves the target unset rather than giving an empty list.
        if ( list != null ) {
            idTokenClaimsMedia.setGroupNames( new ArrayList<String>( list ) );
        }
        List<String> list1 = source.getGroupIds();
        if ( list1 != null ) {
            idTokenClaimsMedia.setGroupIds( new ArrayList<String>( list1 ) );
        }
        idTokenClaimsMedia.setExpires( source.getExpires() );
        idTokenClaimsMedia.setIssued( source.getIssued() );
        idTokenClaimsMedia.setIssuer( source.getIssuer() );
        idTokenClaimsMedia.setSubject( source.getSubject() );
        String[] audience = source.getAudience();
        if ( audience != null ) {
            // Copies the array contents so later changes to the token's audience don't reach the
            // media.
            idTokenClaimsMedia.setAudience( Arrays.copyOf( audience, audience.length ) );
        }
        idTokenClaimsMedia.setAuthTime( source.getAuthTime() );
        idTokenClaimsMedia.setNonce( source.getNonce() );
        idTokenClaimsMedia.setAuthenticationContextClassReference( source.getAuthenticationContextClassReference() );
        idTokenClaimsMedia.setAuthorizedParty( source.getAuthorizedParty() );
        idTokenClaimsMedia.setAccessTokenHash( source.getAccessTokenHash() );
        idTokenClaimsMedia.setCodeHash( source.getCodeHash() );
        idTokenClaimsMedia.setName( source.getName() );
        idTokenClaimsMedia.setGivenName( source.getGivenName() );
        idTokenClaimsMedia.setFamilyName( source.getFamilyName() );
        idTokenClaimsMedia.setEmail( source.getEmail() );
        idTokenClaimsMedia.setAccount( source.getAccount() );
        idTokenClaimsMedia.setUserName( source.getUserName() );
        idTokenClaimsMedia.setObjectId( source.getObjectId() );
        List<SubjectRoleMedia> list2 = source.getRoles();
        if ( list2 != null ) {
            // Shallow copy: the list is new but the SubjectRoleMedia elements are the same
            // instances.
            idTokenClaimsMedia.setRoles( new ArrayList<SubjectRoleMedia>( list2 ) );
        }

        return idTokenClaimsMedia;
    }
}
