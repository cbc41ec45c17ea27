/*
 * Declares the mapping from an incoming authorization-code request body to the internal
 * AuthorizeRequest model; fields the body does not carry are excluded explicitly.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.AuthorizationCodeRequestMedia;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface AuthorizationRequestMapper {

    /**
     * These six targets get no value from the request body and stay at whatever AuthorizeRequest
     * defaults them to.
     */
    @Mappings({
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "clientInfo", ignore = true),
            @Mapping(target = "granted", ignore = true),
            @Mapping(target = "failureContextId", ignore = true),
            @Mapping(target = "acrValues", ignore = true),
            @Mapping(target = "deviceRegistration", ignore = true)
    })
    AuthorizeRequest fromAuthorizationRequest(AuthorizationCodeRequestMedia authorizationCodeRequestMedia);
}
