/*
 * Declares how an IDTokenClaims becomes IdTokenClaimsMedia. Same-named fields are copied
 * implicitly, and the subject goes both to subject and to subjectAlt. The ignored targets stay
 * unset here: the decorator later fills emailVerified and preferredUsername and adds the custom
 * claims, while the other ignored profile claims remain absent.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.auth.token.IdTokenClaimsMedia;
import com.vmware.vidm.accesscontrol.token.IDTokenClaims;

import jakarta.annotation.Nonnull;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Nonnull
@JsonIgnoreProperties(ignoreUnknown = true)
@Mapper
@DecoratedWith(IDTokenClaimsMapperDecorator.class)
public interface IDTokenClaimsMapper {

	@Mappings({
			@Mapping(target = "updatedAt", source = "updatedAt"),
			@Mapping(target = "authenticationMethodsReferences", ignore = true),
			@Mapping(target = "middleName", ignore = true),
			@Mapping(target = "nickname", ignore = true),
			@Mapping(target = "preferredUsername", ignore = true),
			@Mapping(target = "profile", ignore = true),
			@Mapping(target = "picture", ignore = true),
			@Mapping(target = "website", ignore = true),
			@Mapping(target = "gender", ignore = true),
			@Mapping(target = "birthdate", ignore = true),
			@Mapping(target = "zoneinfo", ignore = true),
			@Mapping(target = "locale", ignore = true),
			@Mapping(target = "phoneNumber", ignore = true),
			@Mapping(target = "phoneNumberVerified", ignore = true),
			@Mapping(target = "emailVerified", ignore = true),
			@Mapping(target = "customClaims", ignore = true),
			@Mapping(target = "subjectAlt",  source = "subject"),
			@Mapping(target = "groupNames", source = "groupNames"),
			@Mapping(target = "groupIds", source = "groupIds")
	})
	IdTokenClaimsMedia toMedia(final IDTokenClaims token);
}
