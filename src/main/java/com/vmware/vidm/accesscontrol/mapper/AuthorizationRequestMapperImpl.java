/*
 * Implements the authorization-request mapping as a Spring bean by copying each request-body field
 * into a fresh AuthorizeRequest, while the six excluded fields are left untouched.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.AuthorizationCodeRequestMedia;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AuthorizationRequestMapperImpl implements AuthorizationRequestMapper {

    public AuthorizationRequestMapperImpl() {
    }

    public AuthorizeRequest fromAuthorizationRequest(AuthorizationCodeRequestMedia authorizationCodeRequestMedia) {
        // Null input yields null rather than an empty request.
        if (authorizationCodeRequestMedia == null) {
            return null;
        } else {
            AuthorizeRequest authorizeRequest = new AuthorizeRequest();
            authorizeRequest.setClientId(authorizationCodeRequestMedia.getClientId());
            // The response-type and scope lists are copied into new ArrayLists so later changes to
            // the media's lists do not show through in the request; a null list is skipped and the
            // target keeps its default.
            List<String> list = authorizationCodeRequestMedia.getResponseType();
            if (list != null) {
                authorizeRequest.setResponseType(new ArrayList<>(list));
            }
            list = authorizationCodeRequestMedia.getScope();
            if (list != null) {
                authorizeRequest.setScope(new ArrayList<>(list));
            }
            // The remaining scalar fields are copied as is, nulls included.
            authorizeRequest.setRedirectUri(authorizationCodeRequestMedia.getRedirectUri());
            authorizeRequest.setPrompt(authorizationCodeRequestMedia.getPrompt());
            authorizeRequest.setUsername(authorizationCodeRequestMedia.getUsername());
            authorizeRequest.setDomain(authorizationCodeRequestMedia.getDomain());
            authorizeRequest.setLoginHint(authorizationCodeRequestMedia.getLoginHint());
            authorizeRequest.setMaxAge(authorizationCodeRequestMedia.getMaxAge());
            return authorizeRequest;
        }
    }
}
