/*
 * Builds the optional login_hint for an identity provider and appends it to the authorization URI.
 * A hint is produced only when the feature flag is on and the relevant domain is not in a
 * comma-separated disabled list. That domain is the explicit domain hint if given, else the part
 * after "@" in the user identifier. createLoginHintParameter produces the value that
 * getUriWithLoginHint adds as a query parameter.
 */
package com.vmware.vidm.federation.utils;

import com.vmware.vidm.federation.user.UserIdentifier;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LoginHintResolverService {

    private static final Logger log = LoggerFactory.getLogger(LoginHintResolverService.class);

    @Value("${federation.login.hint.to.idp.enabled:false}")
    private boolean loginHintEnabled;

    /**
     * The raw property text is re-parsed by parseLoginHintDisabledDomains on every domain check,
     * not cached as a set.
     */
    @Value("${federation.login.hint.disabled.domains:null}")
    private String loginHintDisabledDomainList;

    /**
     * Create hint for the IDP. The hint will be the login name possibly appended with the domain.
     */
    public Optional<String> createLoginHintParameter(Optional<UserIdentifier> userIdentifier,
                                                    Optional<String> domainHint) {
        if (!loginHintEnabled) {
            log.info("login_hint is disabled");
            return Optional.empty();
        }

        // An explicit domain hint takes precedence, and the identifier's own domain is checked
        // only when no hint is given.
        if (domainHint.isPresent()) {
            String domain = domainHint.get();
            if (isLoginHintDisabledForDomain(domain)) {
                log.info("login_hint is disabled for domain : {}", domain);
                return Optional.empty();
            }
        } else {
            Optional<String> domainFromUserId = getDomain(userIdentifier);

            if (domainFromUserId.isPresent() && isLoginHintDisabledForDomain(domainFromUserId.get())) {
                log.info("login_hint is disabled for domain : {}", domainFromUserId.get());
                return Optional.empty();
            }
        }

        return userIdentifier.map(UserIdentifier::getIdentifier)
                .filter(StringUtils::isNotBlank)
                .map(loginHint -> domainHint.filter(StringUtils::isNotBlank)
                        .filter(domain -> !StringUtils.endsWithIgnoreCase(loginHint,"@" + domain))
                        .map(domain -> loginHint + "@" + domain)
                        .orElse(loginHint)
                );
    }


    /**
     * Without a hint, or when building the URI fails, the original URI is returned unchanged, and
     * the failure is only logged as a warning; URIBuilder keeps existing query parameters and
     * appends login_hint.
     */
    public URI getUriWithLoginHint(URI idpUrl,Optional<String> loginHint) {

        URI authUriWithLoginHint = idpUrl;
        if (loginHint.isPresent()) {
            try {
                authUriWithLoginHint = new URIBuilder(idpUrl).addParameter("login_hint", loginHint.get()).build();
            } catch (URISyntaxException uriSyntaxException) {
                log.warn("Appending login hint to URI failed.", uriSyntaxException);
            }

        }

        return authUriWithLoginHint;
    }

    public Set<String> parseLoginHintDisabledDomains(String domainList) {
        if (StringUtils.isBlank(domainList)) {
            return new HashSet<>();
        }

        // Entries are trimmed, so "a.com, b.com" disables both, but membership tests later are
        // case-sensitive, so "A.com" is not matched by "a.com".
        return Arrays.stream(domainList.split(","))
            .map(String::trim)
            .collect(Collectors.toSet());
    }

    private boolean isLoginHintDisabledForDomain(String domain) {
        return StringUtils.isNotBlank(domain)
                && parseLoginHintDisabledDomains(loginHintDisabledDomainList).contains(domain);
    }

    private Optional<String> getDomain(Optional<UserIdentifier> userIdentifier) {
        return userIdentifier.isPresent() ?
                userIdentifier.map(UserIdentifier::getIdentifier)
                        .filter(StringUtils::isNotBlank)
                        .map(userId -> StringUtils.substringAfter(userId, "@"))
                        .filter(StringUtils::isNotBlank)
                : Optional.empty();
    }

}
