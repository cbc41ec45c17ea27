/*
 * Builds the username-and-domain pair for a token request, taking the domain from the request or,
 * when none is given, from the username's text after its last "@".
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.useridentifier.ResolvedUserIdentifier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RequestUserIdentifierService {

    public ResolvedUserIdentifier resolveRequestIdentifier(TokenRequest tokenRequest,
                                                           OAuth2Client oAuth2Client) {
        String username = tokenRequest.getUsername();
        // Without a username there is no domain to resolve.
        if (username == null || username.isBlank()) {
            return new ResolvedUserIdentifier(username, null);
        }
        String domain = tokenRequest.getDomain();
        // Only an absent or empty domain is replaced, so a whitespace-only domain is kept. For
        // example, username "a@b@c" with no domain gives domain "c"; a username without "@" leaves
        // the domain as given.
        if ((domain == null || domain.isEmpty()) && username.contains("@")) {
            domain = StringUtils.substringAfterLast(username, "@");
        }
        return new ResolvedUserIdentifier(username, domain);
    }
}
