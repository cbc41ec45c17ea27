/*
 * Decides whether the user in an authorize request's token is the user the request names, and
 * fails the request when it is not. handleIfSuiteTokenOfDifferentUser picks one comparison by what
 * the request carries: a login hint first, then a username, then a domain alone, and otherwise
 * treats the token as matching. Login hint checks read the tenant's orgLoginUserSearchAttribute
 * setting and compare the hint with the token's email, its username, or the user principal name
 * fetched through ScimOperations. Username checks may also ask ScimOperations for the user's
 * domain. Config and SCIM lookup failures resolve to false, so they end as a forced login rather
 * than as their own error.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.FailedPromptException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ForceAuthException;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequestContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Prompt;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimOperations;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.config.ConfigOperations;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * LoginHintService implementation for getting CompletableFuture<Void> for authorize request
 */
@Service
public class LoginHintService {
    private static final Logger log = LoggerFactory.getLogger(LoginHintService.class);
    /**
     * Tenant config key read for the login hint check; its value is matched with String.equals
     * against EMAIL, USER_PRINCIPAL_NAME and USERNAME.
     */
    protected static final String ORG_LOGIN_USER_SEARCH_ATTRIBUTE = "orgLoginUserSearchAttribute";
    protected static final String EMAIL = "email";
    protected static final String USER_PRINCIPAL_NAME = "userPrincipalName";
    protected static final String USERNAME = "userName";
    public static final String SERVICE_VIDM = "vidm";
    /**
     * Passed as the last argument of getTenantConfigItem for the orgLoginUserSearchAttribute
     * lookup.
     */
    private static final boolean DEFAULTS_ALLOWED = true;

    /**
     * False when the property is unset; when true, a login hint containing "@" is compared with
     * username@domain built from the token instead of with the bare username.
     */
    @Value("${accesscontrol.loginhint.username.domaininclusion:false}")
    private boolean userNameDomainIncluded;

    private ScimOperations scimOperations;
    
    /**
     * Runs the login hint branch after the tenant config arrives.
     */
    private ContextPassingExecutor executor;

    private ConfigOperations configOperations;

    @Autowired
    public LoginHintService(ScimOperations scimOperations,
                            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                            ConfigOperations configOperations) {
        this.scimOperations = scimOperations;
        this.executor = executor;
        this.configOperations = configOperations;
    }

    /**
     * Completes normally when the token is judged to belong to the requested user. Otherwise it
     * fails with FailedPromptException if the request's prompt equals the string form of
     * OAuth2Prompt.NONE, and with ForceAuthException for any other prompt. Both are thrown inside
     * thenAccept, so a caller that joins sees them wrapped in CompletionException.
     */
    public CompletableFuture<Void> handleIfSuiteTokenOfDifferentUser(AuthorizeRequestContext authorizeRequestContext,
                                                                     AuthorizeRequest authorizeRequest) {

        return verifySuiteTokenOfSameUser(authorizeRequest, authorizeRequestContext.getToken())
                .thenAccept(isSuiteTokenOfSameUser -> {
                    // The prompt check must come before the plain mismatch branch; swapping them
                    // would turn every prompt-none mismatch into ForceAuthException.
                    if(Boolean.TRUE.equals(!isSuiteTokenOfSameUser)
                            && OAuth2Prompt.NONE.toString().equals(authorizeRequest.getPrompt())) {
                        log.warn("Authorize request : Suite Token is not for same user and prompt=None");
                        throw new FailedPromptException();
                    } else if (Boolean.FALSE.equals(isSuiteTokenOfSameUser)) {
                        log.warn("Authorize request : Suite Token is not for same user, redirect to login");
                        throw new ForceAuthException();
                    }

                });
    }

    /**
     * Only the first non-blank field is compared: a request with both a login hint and a username
     * is judged by the hint alone.
     */
    private CompletableFuture<Boolean> verifySuiteTokenOfSameUser(AuthorizeRequest authorizeRequest, AuthToken token) {

        if(StringUtils.isNotBlank(authorizeRequest.getLoginHint())) {
            return verifySuiteTokenOfSameUserForLoginHint(authorizeRequest, token);
        } else if(StringUtils.isNotBlank(authorizeRequest.getUsername())) {
            return verifySuiteTokenOfSameUserForUserName(authorizeRequest, token);
        } else if(StringUtils.isBlank(authorizeRequest.getUsername()) && StringUtils.isNotBlank(authorizeRequest.getDomain())) {
            return verifySuiteTokenOfSameUserForDomain(authorizeRequest, token);
        } else {
            // With no hint, username or domain there is nothing to compare, so the existing token
            // is accepted.
            return CompletableFuture.completedFuture(true);
        }
    }

    private CompletableFuture<Boolean> verifySuiteTokenOfSameUserForLoginHint(AuthorizeRequest authorizeRequest, AuthToken token) {

        return configOperations.forTenant(authorizeRequest.getTenantId())
                .getTenantConfigItem(
                        SERVICE_VIDM,
                        authorizeRequest.getTenantId(),
                        ORG_LOGIN_USER_SEARCH_ATTRIBUTE,
                        DEFAULTS_ALLOWED)
                .thenComposeAsync(usersearchAttribute -> {
                    // String.equals is case-sensitive, so a stored value of "Email" falls through
                    // to the unsupported branch and yields false.
                    if(EMAIL.equals(usersearchAttribute.getValue())) {
                        log.debug("orgLoginUserSearchAttribute is email, redirect to login if compare fails");
                        log.debug("login_hint: {}", authorizeRequest.getLoginHint());
                        return CompletableFuture.completedFuture(StringUtils.equalsIgnoreCase(token.getEmail(),
                                authorizeRequest.getLoginHint()));
                    } else if(USER_PRINCIPAL_NAME.equals(usersearchAttribute.getValue())){
                        log.debug("orgLoginUserSearchAttribute is user principal name, redirect to login if compare fails");
                        return validateLoginHintWithUpnSearchAttribute(authorizeRequest, token);
                    } else if(USERNAME.equals(usersearchAttribute.getValue())){
                        return validateLoginHintWithUsernameSearchAttribute(authorizeRequest, token);
                    } else {
                        log.debug("orgLoginUserSearchAttribute is unsupported: {}, redirect to login", usersearchAttribute.getValue());
                        return CompletableFuture.completedFuture(false);
                    }
                }, executor)
                .exceptionally(e -> {
                    // Because this stage follows thenComposeAsync, it also turns failures from the
                    // branch futures into false, for example a token subject that is not a UUID.
                    log.error("Exception during tenant config fetch request", e);
                    return false; // Redirect to login in case of any failure in fetching vIDM config
                });
    }

    /**
     * Fetches the token subject's SCIM user, asking only for the workspace userPrincipalName
     * attribute, and compares that UPN with the login hint, ignoring case. UUID.fromString throws
     * before any future exists when the subject is not a UUID, so that error reaches the caller
     * directly and skips the exceptionally stage below.
     */
    private CompletableFuture<Boolean> validateLoginHintWithUpnSearchAttribute(AuthorizeRequest authorizeRequest, AuthToken token){

        return scimOperations.getScimUserInfo(
                authorizeRequest.getTenantId(),
                UUID.fromString(token.getSubject()),
                Collections.singletonList("urn:scim:schemas:extension:workspace:1.0:userPrincipalName"))
                .thenApply(scimUser -> {
                        // A null SCIM response counts as a mismatch.
                        if(null != scimUser) {
                            String userPrincipalName = scimUser.getWorkspaceExtensions().getUserPrincipalName();
                            log.debug("login_hint: {}, user.upn: {}", authorizeRequest.getLoginHint(), userPrincipalName);
                            return StringUtils.equalsIgnoreCase(userPrincipalName, authorizeRequest.getLoginHint());
                        } else {
                            log.debug("Returned scim user response is null");
                            return false;
                        }
                })
                .exceptionally(e -> {
                    log.error("Exception during scim request", e);
                    return false; // Redirect to login in case of any failure in scim
                });
    }

    private CompletableFuture<Boolean> validateLoginHintWithUsernameSearchAttribute(
            AuthorizeRequest authorizeRequest, AuthToken token){

        log.debug("orgLoginUserSearchAttribute is username, redirect to login if compare fails");

        String userName = token.getUserName();
        // A blank token username rejects the request at once, without trying the email or UPN.
        if(StringUtils.isBlank(userName)) {
            log.debug("Could not parse username from token. Redirect to login.");
            return CompletableFuture.completedFuture(false);
        }
        String email = token.getEmail();
        String loginHint = authorizeRequest.getLoginHint();

        // The login hint is non-blank here because the dispatcher only takes this path for a
        // non-blank hint, so contains cannot see null.
        if(loginHint.contains("@") && userNameDomainIncluded) {
            String domain = token.getDomain();
            // A username@domain form cannot be built without the token's domain, so a blank domain
            // means a mismatch.
            if(StringUtils.isBlank(domain)) {
                log.debug("Could not parse domain from token. Redirect to login.");
                return CompletableFuture.completedFuture(false);
            }
            String formattedUsername = userName + "@" + domain;
            // || short-circuits, so the SCIM UPN lookup runs only when both string comparisons
            // fail. join blocks this executor thread until the lookup ends, and that lookup's own
            // exceptionally stage turns its failures into false.
            return CompletableFuture.completedFuture(
                    StringUtils.equalsIgnoreCase(formattedUsername, loginHint) ||
                            StringUtils.equalsIgnoreCase(email, loginHint)||
                            validateLoginHintWithUpnSearchAttribute(authorizeRequest, token).join());
        } else {
            return CompletableFuture.completedFuture(
                    StringUtils.equalsIgnoreCase(userName, loginHint) ||
                            StringUtils.equalsIgnoreCase(email, loginHint) ||
                            validateLoginHintWithUpnSearchAttribute(authorizeRequest, token).join());
        }

    }

    /**
     * Reached only with a non-blank request domain, so a token without a domain never matches; the
     * comparison ignores case.
     */
    private CompletableFuture<Boolean> verifySuiteTokenOfSameUserForDomain(AuthorizeRequest authorizeRequest, AuthToken token) {

        return CompletableFuture.completedFuture(StringUtils.equalsIgnoreCase(authorizeRequest.getDomain(), token.getDomain()));
    }

    private CompletableFuture<Boolean> verifySuiteTokenOfSameUserForUserName(AuthorizeRequest authorizeRequest, AuthToken token) {

        // With both username and domain present, both must match the token, ignoring case. For
        // example, "jdoe"/"corp" against token "JDOE"/"CORP" passes, while a different domain
        // fails.
        if(StringUtils.isNotBlank(authorizeRequest.getDomain())) {

            log.debug("Both userName and domain present, redirect to login if compare fails");
            log.debug("u: {}, token.username: {}, domain: {}, token.domain: {}",
                    authorizeRequest.getUsername(),
                    token.getUserName(),
                    authorizeRequest.getDomain(),
                    token.getDomain());
            return CompletableFuture.completedFuture(
                    StringUtils.equalsIgnoreCase(authorizeRequest.getUsername(),token.getUserName()) &&
                        StringUtils.equalsIgnoreCase(authorizeRequest.getDomain(),token.getDomain()));
        } else {

            // With no domain in the request, a matching username alone is not enough: the user's
            // domain is read from SCIM and compared with the token's domain.
            if(StringUtils.equalsIgnoreCase(authorizeRequest.getUsername(),token.getUserName())) {
                log.debug("Matching userName present, redirect to login if domain compare fails");
                log.debug("u: {}", authorizeRequest.getUsername());
                // Searches SCIM by the token username, which equals the request username ignoring
                // case, and asks only for the workspace domain attribute.
                return scimOperations.getScimUserInfo(
                        authorizeRequest.getTenantId(),
                        token.getUserName(),
                        null,
                        Collections.singletonList("urn:scim:schemas:extension:workspace:1.0:domain"))
                        .thenApply(users -> {
                            // The user must be unique: zero or several SCIM matches give false.
                            if(users.getUsers().size() == 1) {
                                ScimUser scimUser = users.getUsers().get(0);
                                String domain = scimUser.getWorkspaceExtensions().getDomain();
                                log.debug("domain: {}, token.domain: {}", domain, token.getDomain());
                                // Compares the directory domain with the token's domain, because
                                // the request carried none.
                                return StringUtils.equalsIgnoreCase(domain, token.getDomain());
                            } else {
                                log.debug("Returned scim user response has {} matches, redirecting to login", users.getUsers().size());
                                return false;
                            }
                        })
                        .exceptionally(e -> {
                            log.error("Exception during scim request", e);
                            return false; // Redirect to login in case of any failure in scim
                        });
            } else {
                log.debug("Non-matching userName present, redirect to login ");
                log.debug("u: {}, token.username: {}", authorizeRequest.getUsername(),token.getUserName());
                // A username that differs from the token's fails without any SCIM call.
                return CompletableFuture.completedFuture(false);
            }
        }
    }

    /**
     * Lets tests set the domain inclusion flag without the Spring property.
     */
    @VisibleForTesting
    void setUserNameDomainIncluded(boolean userNameDomainIncluded) {
        this.userNameDomainIncluded = userNameDomainIncluded;
    }
    
}
