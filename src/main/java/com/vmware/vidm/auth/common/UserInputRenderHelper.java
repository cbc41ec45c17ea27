/*
 * Renders the login pages that ask for a user identifier, a domain, or both. Each is an
 * asynchronous chain that first loads tenant configuration or a domain list, then passes a form
 * model to a renderer on the injected executor. The renderUsernameForm overloads all end in the
 * eight-argument version; the shorter ones look up the tenant's identifier attribute or supply no
 * error key and status 200. Hint text comes from tenant configuration when it is non-blank,
 * otherwise from a localized message keyed by the identifier attribute. Each form's action is the
 * path of an absolute URI for its endpoint.
 */
package com.vmware.vidm.auth.common;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.auth.common.config.VidmConfigProvider;
import com.vmware.vidm.auth.common.domain.DirectoryDomainFetcher;
import com.vmware.vidm.auth.common.resource.Paths;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.ui.DomainSelectionRenderer;
import com.vmware.vidm.common.ui.MessageResourceWrapper;
import com.vmware.vidm.common.ui.UserNameDomainFormRenderer;
import com.vmware.vidm.common.ui.UserNameFormRenderer;
import com.vmware.vidm.common.ui.model.DomainSelectionData;
import com.vmware.vidm.common.ui.model.UserNameDomainFormData;
import com.vmware.vidm.common.ui.model.UserNameFormData;

import io.vertx.ext.web.RoutingContext;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
class UserInputRenderHelper {
    private static final Logger log = LoggerFactory.getLogger(UserInputRenderHelper.class);

    /**
     * Prefix, attribute and ".label" are joined into a message key, so attribute "email" gives
     * "auth.login.identifier.hintkey.email.label".
     */
    @VisibleForTesting
    static final String HINT_MESSAGE_KEY_PREFIX = "auth.login.identifier.hintkey.";

    @Autowired
    private UserNameFormRenderer userNameFormRender;

    @Autowired
    private UserNameDomainFormRenderer userNameDomainFormRenderer;

    @Autowired
    private DomainSelectionRenderer domainSelectionRenderer;

    @Autowired
    private AuthCommonServiceProvider authCommonServiceProvider;

    @Autowired
    private DirectoryDomainFetcher directoryDomainFetcher;

    @Autowired
    private VidmConfigProvider vidmConfigProvider;

    /**
     * Runs the stages that build form models and look up the localized hint. getLocalizedValue
     * reads a thread-local request context on this executor's thread, so that lookup depends on
     * the context being present there.
     */
    @Autowired
    @Qualifier("authCommonExecutor")
    private ContextPassingExecutor executor;

    @Autowired
    private MessageResourceWrapper messageResourceWrapper;

    /**
     * Resolves the tenant's user identifier attribute, then renders with the caller's error key
     * and status code, so a form can show an error message with a status other than 200.
     */
    public CompletableFuture<Void> renderUsernameFormWithStatusCode(RoutingContext routingContext, String tenantId,
            String contextId, boolean loadGroupInfo, Optional<String> errorKey, int statusCode,
            UUID clearIdentifierContextParam) {
        return vidmConfigProvider.getUserIdentifierAttributeName(tenantId)
        .thenCompose(userIdentifierAttribute -> renderUsernameForm(routingContext, tenantId, userIdentifierAttribute,
            contextId, errorKey, loadGroupInfo, statusCode, clearIdentifierContextParam));
    }

    /**
     * Resolves the tenant's user identifier attribute, then renders through the overload that uses
     * no error key and status 200.
     */
    public CompletableFuture<Void> renderUsernameForm(RoutingContext routingContext, String tenantId,
            String contextId, boolean loadGroupInfo, UUID clearIdentifierContextParam) {
        return vidmConfigProvider.getUserIdentifierAttributeName(tenantId)
        .thenCompose(userIdentifierAttribute -> renderUsernameForm(routingContext, tenantId, userIdentifierAttribute,
            contextId, loadGroupInfo, clearIdentifierContextParam));
    }

    /**
     * For callers that already hold the attribute; fixes the error key to empty and the status to
     * 200.
     */
    public CompletableFuture<Void> renderUsernameForm(RoutingContext routingContext, String tenantId,
            String userIdentifierAttribute, String contextId, boolean loadGroupInfo, UUID clearIdentifierContextParam) {
        return renderUsernameForm(routingContext, tenantId, userIdentifierAttribute, contextId, Optional.empty(),
                loadGroupInfo, 200, clearIdentifierContextParam);
    }

    /**
     * Loads the hint text first and only then builds the form model on the executor, so a failed
     * hint lookup skips rendering and fails the returned future; on success the returned future
     * follows the renderer's own future.
     */
    public CompletableFuture<Void> renderUsernameForm(RoutingContext routingContext, String tenantId,
            String userIdentifierAttribute, String contextId, Optional<String> errorKey, boolean loadGroupInfo,
            int statusCode, UUID clearIdentifierContextParam) {
        log.info("User identifier input requested for login context: {}", contextId);
        return getUserIdentifierHintText(tenantId, userIdentifierAttribute)
                .thenComposeAsync(hintText -> {
                    // The form posts back to LOGIN_USER_ID_INPUT. An absent error key becomes
                    // null, and a null clear parameter becomes an empty string, while a UUID is
                    // sent in its 36-character text form.
                    final UserNameFormData userNameFormData = new UserNameFormData(authCommonServiceProvider
                            .createAbsoluteUri(routingContext, Paths.LOGIN_USER_ID_INPUT).getPath(),
                            UserInputProcessor.getContextIdForRender(contextId, loadGroupInfo), null,
                            errorKey.orElse(null), clearIdentifierContextParam == null ? "" :
                                String.valueOf(clearIdentifierContextParam)).withUserNameHintText(hintText);
                    return userNameFormRender.render(routingContext, userNameFormData, statusCode);
                }, executor);
    }

    /**
     * Fetches the tenant's displayable domains, then renders a selection page that posts to
     * DOMAIN_SELECTION. Unlike the username forms, the context id is passed as given rather than
     * through getContextIdForRender.
     */
    public CompletableFuture<Void> renderDomainSelection(RoutingContext routingContext, String tenantId,
                                                         String contextId) {
        log.info("Domain input requested for login context: {}", contextId);
        return directoryDomainFetcher.fetchDomainsToDisplay(tenantId)
                .thenComposeAsync(domainList -> {
                    final DomainSelectionData domainSelectionData = new DomainSelectionData(authCommonServiceProvider
                            .createAbsoluteUri(routingContext, Paths.DOMAIN_SELECTION).getPath(),
                            contextId, domainList);
                    return domainSelectionRenderer.render(routingContext, domainSelectionData);
                }, executor);
    }

    /**
     * Runs two lookups in order: first the hide-change-username-link flag, then, on the executor,
     * the domain list. The form posts to DOMAIN_SELECTION_USER, is prefilled with the entered
     * identifier, and uses the flag to decide the change link.
     */
    public CompletableFuture<Void> renderUsernameDomainForm(RoutingContext routingContext, String tenantId,
                                                            String contextId, String userIdentifierInput,
                                                            boolean loadGroupInfo,
                                                            UUID clearIdentifierContextParam) {
        log.info("User identifier domain input requested for login context [{}]", contextId);

        return vidmConfigProvider.isHideChangeUsernameLink(tenantId)
                .thenComposeAsync(hideChangeLink -> directoryDomainFetcher.fetchDomainsToDisplay(tenantId)
                        .thenCompose(domains -> userNameDomainFormRenderer.render(routingContext,
                                new UserNameDomainFormData(
                                        authCommonServiceProvider.createAbsoluteUri(routingContext,
                                                Paths.DOMAIN_SELECTION_USER).getPath(),
                                        UserInputProcessor.getContextIdForRender(contextId, loadGroupInfo),
                                        userIdentifierInput, domains, hideChangeLink,
                                        clearIdentifierContextParam == null ? "":
                                                String.valueOf(clearIdentifierContextParam)
                                ))), executor);
    }

    /**
     * Prefers the tenant's custom hint. An absent, empty or whitespace-only value falls back to
     * the localized default for the identifier attribute, which is computed on the executor.
     */
    private CompletableFuture<String> getUserIdentifierHintText(String tenantId, String userIdentifierAttribute) {
       return vidmConfigProvider.getUserIdentifierHintText(tenantId)
               .thenApplyAsync(customHintText -> customHintText.filter(StringUtils::isNotBlank)
                               .orElseGet((() -> getLocalizedValue(userIdentifierAttribute))),
               executor);
    }

    /**
     * Formats the request locale as a BCP 47 language tag, for example en-US, and passes it with
     * the built key to the message lookup.
     */
    private String getLocalizedValue(String userIdentifierAttribute) {
        final Locale locale = RequestContextThreadLocal.get().getLocale();
        return messageResourceWrapper.getMessage(HINT_MESSAGE_KEY_PREFIX + userIdentifierAttribute + ".label",
                Optional.of(locale.toLanguageTag()));
    }

}
