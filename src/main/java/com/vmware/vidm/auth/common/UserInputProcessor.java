/*
 * Handles the submitted login forms that identify a user and decides what happens next. Each
 * public handler first lets the matching renderer parse the request. It then splits the submitted
 * context id into the bare id and a load-groups flag. Next it looks up the tenant's identifier
 * attribute, and the user through ScimUserFetcher, on the injected executor. Lookup outcomes are
 * audited. A found user or a fetch failure goes to AuthUserInputConsumer, while invalid or
 * ambiguous input re-renders a form through UserInputRenderHelper. A suffix written by
 * getContextIdForRender must be read back with parseContextId.
 */
package com.vmware.vidm.auth.common;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_OK;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.vmware.vidm.auth.common.AuthUserInputResult.UserIdentifier;
import com.vmware.vidm.auth.common.audit.UserInputAuditService;
import com.vmware.vidm.auth.common.config.VidmConfigProvider;
import com.vmware.vidm.auth.common.user.AbstractUserFetchException;
import com.vmware.vidm.auth.common.user.MultipleUsersMatchedException;
import com.vmware.vidm.auth.common.user.NoMatchingUserFoundException;
import com.vmware.vidm.auth.common.user.ScimUserFetcher;
import com.vmware.vidm.auth.common.user.User;
import com.vmware.vidm.auth.common.user.UserDisabledException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.ui.DomainSelectionRenderer;
import com.vmware.vidm.common.ui.UserNameDomainFormRenderer;
import com.vmware.vidm.common.ui.UserNameFormRenderer;

import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Processes user input on the Vidm login UI, and prompts the user for information - if necessary.
 *
 */
@Component
@ParametersAreNonnullByDefault
public class UserInputProcessor {

   @VisibleForTesting
   protected static Logger log = LoggerFactory.getLogger(UserInputProcessor.class);
   private static final String EMAIL_USER_ATTRIBUTE = "email";
   private static final String EMAIL_VALIDATION_REGEX = "^(.+)@(.+)$";
   /**
    * \P{C} matches any character outside the Unicode Other category, which covers control, format,
    * private-use and unassigned code points.
    */
   private static final String PRINTABLE_CHARS_REGEX = "^\\P{C}*$"; // only printable characters
   private static final boolean IS_FAILURE = false;
   private static final boolean IS_SUCCESS = true;
   /**
    * Shared empty Optional passed to the consumer when a lookup succeeded.
    */
   private static final Optional<AbstractUserFetchException> NO_USERINPUT_EXCEPTION = Optional.empty();
   static final Set<Character> INVALID_CHARACTERS = Sets.newHashSet('\n', '\t', '\r');
   /**
    * Inputs longer than this many chars are rejected before any lookup.
    */
   private static final int MAX_USER_IDENTIFIER_LENGTH = 256;
   /**
    * Request-context attribute holding a JSON map of validation failures; logFailedValidations
    * reads it.
    */
   protected static final String FAILED_VALIDATIONS = "_failedVALs";
   static final String INVALID_IDENTIFIER_ERROR_KEY = "auth.login.identifier.invalid";
   static final String AMBIGUOUS_USER_ERROR_KEY = "auth.login.identifier.ambiguous";

   /**
    * Separates the context id from the load-groups flag in the value carried through the forms.
    * The legacy separator is still accepted when parsing.
    */
   static final String CONTEXT_ID_SEPARATOR = "::";
   static final String LEGACY_CONTEXT_ID_SEPARATOR = "##";

   static final String CONTEXT_ID = "contextId";

   @Autowired
   private ScimUserFetcher scimUserFetcher;

   @Autowired
   private UserInputRenderHelper userInputRenderHelper;

   @Autowired
   private UserInputAuditService userInputAuditService;

   @Autowired
   private UserNameFormRenderer userNameFormRender;

   @Autowired
   private UserNameDomainFormRenderer userNameDomainFormRenderer;

   @Autowired
   private DomainSelectionRenderer domainSelectionRenderer;

   @Autowired
   private AuthUserInputConsumer authUserInputConsumer;

   @Autowired
   private VidmConfigProvider vidmConfigProvider;

   @Autowired
   @Qualifier("authCommonExecutor")
   private ContextPassingExecutor executor;

   /**
    * Processes the domain selection form subsequent to user selecting a domain
    */
   public CompletableFuture<Void> processDomainSelection(RoutingContext context, String tenantId, String contextId,
         String selectedDomain) {
      // The parse result is ignored. No user lookup happens on this path: the selected domain,
      // stored as empty if null, goes straight to the consumer with no fetch exception.
      domainSelectionRenderer.parse(context);

      return authUserInputConsumer.handleUserInput(context,
            new AuthUserInputResult(tenantId, contextId).withDomainName(selectedDomain), Optional.empty());
   }

   public CompletableFuture<Void> handleUserIdentifierInput(RoutingContext context, String tenantId, String contextId,
         String userIdentifierInput, UUID clearIdentifierContext) {
      userNameFormRender.parse(context);
      // For example, "abc::true" becomes ("abc", true). The bare id is what the lookup, the audit
      // and the consumer see.
      Pair<String, Boolean> contextInfo = parseContextId(contextId);
      return processUserIdentifierInput(tenantId, context, userIdentifierInput, contextInfo.getLeft(),
            contextInfo.getRight(), clearIdentifierContext);
   }

   public CompletableFuture<Void> handleUserIdentifierDomainSelection(RoutingContext context, String tenantId,
         String contextId, String userIdentifier, String selectedDomain) {
      userNameDomainFormRenderer.parse(context);
      Pair<String, Boolean> contextInfo = parseContextId(contextId);
      // Fetch failures come back inside the pair rather than as a failed future, so the consumer
      // runs for both found and not-found users. Any other failure skips the consumer and fails
      // the returned future.
      return processUserIdentifierDomainSelection(tenantId, userIdentifier, selectedDomain, contextInfo.getLeft(),
            contextInfo.getRight()).thenComposeAsync(resultPair -> authUserInputConsumer.handleUserInput(context,
            resultPair.getLeft(), resultPair.getRight()), executor);
   }

   public CompletableFuture<Void> renderUsernameFormOnInvalidInput(String tenantId, RoutingContext context,
         String contextId, Optional<String> errorMessageKey, UUID clearIdentifierContext) {
      Pair<String, Boolean> contextInfo = parseContextId(contextId);
      // The flag is taken from the suffix of contextId. The username form is then rendered with
      // HTTP 400 and the optional error key.
      boolean loadGroupInfo = contextInfo.getRight();
      return userInputRenderHelper.renderUsernameFormWithStatusCode(context, tenantId, contextId, loadGroupInfo,
            errorMessageKey, HTTP_BAD_REQUEST, clearIdentifierContext);
   }

   /**
    * Handles the username form after username input
    *
    * @param tenantId
    *       Tenant Id for the user.
    * @param context
    *       Routing context.
    * @param userIdentifierInput
    *       User identifier input.
    * @param contextId
    *       Context id of the login request.
    * @param loadGroupInfo
    *       load the user with group attribute.
    */
   private CompletableFuture<Void>
   processUserIdentifierInput(String tenantId, RoutingContext context, String userIdentifierInput, String contextId,
         boolean loadGroupInfo, UUID clearIdentifierContext) {

      return vidmConfigProvider.getUserIdentifierAttributeName(tenantId).thenComposeAsync(userIdentifierAttribute -> {

         // Invalid input never reaches ScimUserFetcher: the username form is re-rendered with HTTP
         // 400 and the invalid-identifier key, and nothing is audited.
         if (!isUserIdentifierValid(userIdentifierAttribute, userIdentifierInput)) {
            return userInputRenderHelper
                  .renderUsernameForm(context, tenantId, userIdentifierAttribute, contextId,
                        Optional.of(INVALID_IDENTIFIER_ERROR_KEY), loadGroupInfo, HTTP_BAD_REQUEST,
                        clearIdentifierContext);
         }

         AuthUserInputResult authInputResult = new AuthUserInputResult(tenantId, contextId)
               .withUserIdentifierInput(userIdentifierAttribute, userIdentifierInput);

         // No domains are passed here. The domain-selection path, by contrast, passes the single
         // domain the user chose.
         return scimUserFetcher.fetchNonInternalDomainUser(tenantId, userIdentifierAttribute, userIdentifierInput,
               Collections.emptyList(), loadGroupInfo).thenApply(user -> {
            // Because exceptionally is chained after this thenApply, an exception thrown while
            // auditing, logging or calling the consumer here also goes to handleError.
            // thenCompose(Function.identity()) then flattens the nested future from either branch.
            userInputAuditService.auditUserInput(tenantId, contextId, IS_SUCCESS, userIdentifierInput,
                  Optional.empty(), Optional.of(user),
                  "User found by identifier '" + userIdentifierInput + "'");
            // Runs only after a successful lookup and warns if identifier-related validation
            // failures were recorded for this request.
            logFailedValidations();
            // The domain given to the consumer is the found user's display domain, not anything
            // the user typed.
            return authUserInputConsumer.handleUserInput(context,
                  authInputResult.withDomainName(user.getDisplayDomain()).withUser(user), NO_USERINPUT_EXCEPTION);
         }).exceptionally(
               ex -> handleError(ex, tenantId, context, contextId,
                     new UserIdentifier(userIdentifierAttribute, userIdentifierInput), authInputResult, loadGroupInfo, clearIdentifierContext))
               .thenCompose(Function.identity());
      }, executor);
   }

   /**
    * Turns a failed lookup into the next step, based on the cleansed cause. Ambiguity re-renders a
    * form. Every other AbstractUserFetchException goes to the consumer with the exception
    * attached, after an extra audit for no-match and disabled users.
    */
   private CompletableFuture<Void> handleError(Throwable ex, String tenantId, RoutingContext context, String contextId,
         UserIdentifier userIdentifier, AuthUserInputResult authInputResult, boolean loadGroupInfo,
         UUID clearIdentifierContext) {
      Throwable cause = ExceptionUtils.cleanseTop(ex);
      if (cause instanceof AbstractUserFetchException) {
         if (cause instanceof MultipleUsersMatchedException) {
            log.debug("Multiple users found :{}", contextId);
            userInputAuditService.auditUserInput(tenantId, contextId, IS_FAILURE,
                  userIdentifier.getUserIdentifierInput(), Optional.empty(), Optional.empty(),
                  "Multiple users found by input - " + userIdentifier.getUserIdentifierInput());
            // If the tenant allows it, the user picks a domain in the username-domain form.
            // Otherwise the username form is shown again with the ambiguous-user key and HTTP 200.
            // The consumer is not called on this path.
            return vidmConfigProvider.isShowDomainSelectionForAmbiguousIdentifier(tenantId).thenCompose(
                  isShowDomainEnabled -> {
                     if (isShowDomainEnabled) {
                        return userInputRenderHelper.renderUsernameDomainForm(context, tenantId, contextId,
                              userIdentifier.getUserIdentifierInput(), loadGroupInfo, clearIdentifierContext);
                     } else {
                        return userInputRenderHelper.renderUsernameForm(context, tenantId,
                              userIdentifier.getUserIdentifierAttribute(), contextId,
                              Optional.of(AMBIGUOUS_USER_ERROR_KEY), loadGroupInfo, HTTP_OK,
                              clearIdentifierContext);
                     }
                  });
         }
         if (cause instanceof NoMatchingUserFoundException) {
            log.debug("No matching user found.", cause);
            // The identifier is logged Base64-encoded at info level, while the audit record below
            // receives it as typed.
            log.info("No matching user found with attribute: {} and identifier(encoded): {}",
                  userIdentifier.getUserIdentifierAttribute(),
                  getBase64EncodedString(userIdentifier.getUserIdentifierInput()));
            userInputAuditService.auditUserInput(tenantId, contextId, IS_FAILURE,
                  userIdentifier.getUserIdentifierInput(), Optional.empty(), Optional.empty(),
                  String.format("No user found by %s '%s'", userIdentifier.getUserIdentifierAttribute(),
                        userIdentifier.getUserIdentifierInput()));
         } if (cause instanceof UserDisabledException) {
            log.debug("User is disabled.", cause);
            userInputAuditService.auditUserInput(tenantId, contextId, IS_FAILURE,
                  userIdentifier.getUserIdentifierInput(), Optional.empty(), Optional.empty(),
                  String.format("Disabled user found by %s '%s'", userIdentifier.getUserIdentifierAttribute(),
                        userIdentifier.getUserIdentifierInput()));
         }
         // Reached for no-match, disabled and any other fetch subclass. The result keeps the typed
         // identifier but has no user and no domain.
         return authUserInputConsumer.handleUserInput(context, authInputResult,
               Optional.<AbstractUserFetchException> of((AbstractUserFetchException) cause));
      } else {
         // Any other failure is rethrown so that the future returned to the caller fails instead
         // of completing normally.
         throw new CompletionException(cause);
      }
   }

   private CompletableFuture<Pair<AuthUserInputResult, Optional<AbstractUserFetchException>>>
   processUserIdentifierDomainSelection(String tenantId, String userIdentifier, String domainSelected,
         String contextId, boolean loadGroupInfo) {
      return vidmConfigProvider.getUserIdentifierAttributeName(tenantId).thenComposeAsync(userIdentifierAttribute -> {
         AuthUserInputResult authUserInputResult =
               new AuthUserInputResult(tenantId, contextId).withUserIdentifierInput(userIdentifierAttribute, userIdentifier).withDomainName(domainSelected);
         // The lookup is restricted to the single domain the user chose.
         return scimUserFetcher.fetchUser(tenantId, userIdentifierAttribute, userIdentifier, Collections.singletonList(domainSelected), loadGroupInfo)
               .thenApply(userResource -> {
                  userInputAuditService.auditUserInput(tenantId, contextId, IS_SUCCESS, userIdentifier,
                        Optional.of(domainSelected), Optional.of(userResource),
                        "User lookup successful for identifier '" + userIdentifier + "' and domain '" + domainSelected + "'");
                  return Pair.of(authUserInputResult.withUser(userResource), NO_USERINPUT_EXCEPTION);
               })
               .exceptionally(e -> {
                  // Fetch failures are audited with the domain and returned as the second element
                  // of the pair. Anything else is rethrown so that this stage fails.
                  Throwable cause = ExceptionUtils.cleanse(e);
                  if (cause instanceof AbstractUserFetchException) {
                     userInputAuditService.auditUserInput(tenantId, contextId, IS_FAILURE,
                           userIdentifier, Optional.of(domainSelected), Optional.empty(),
                           "Failed to identify user with identifier '" + userIdentifier + "' and domain '" + domainSelected + "'");
                     log.warn("Invalid input in domain selection form with user identifier", cause);
                     return Pair.<AuthUserInputResult, Optional<AbstractUserFetchException>> of(authUserInputResult,
                           Optional.of((AbstractUserFetchException) cause));
                  } else {
                     throw new CompletionException(cause);
                  }
               });
      }, executor);

   }

   public static String getContextIdForRender(String contextId, boolean loadGroupInfo) {
      // The flag is appended only when true: ("abc", true) gives "abc::true" and ("abc", false)
      // gives "abc".
      return contextId + (loadGroupInfo ? (CONTEXT_ID_SEPARATOR + loadGroupInfo) : "");
   }

   /**
    * Reverses getContextIdForRender, and contextIdValue must not be null. The legacy "##"
    * separator is checked first, so "abc##true" and "abc::true" both give ("abc", true). The flag
    * is false when there is no separator or when the second part is anything but a
    * case-insensitive "true". Parts after the second are ignored.
    */
   public static Pair<String, Boolean> parseContextId(String contextIdValue) {
      String[] contextIdContents;
      if (contextIdValue.contains(LEGACY_CONTEXT_ID_SEPARATOR)) {
         contextIdContents = contextIdValue.split(LEGACY_CONTEXT_ID_SEPARATOR);
      } else {
         contextIdContents = contextIdValue.split(CONTEXT_ID_SEPARATOR);
      }
      String contextId = contextIdContents[0];
      boolean loadGroupInfo = contextIdContents.length > 1 && Boolean.valueOf(contextIdContents[1]);
      return Pair.of(contextId, loadGroupInfo);
   }

   /**
    * Checks run in order and return false on the first failure: blank input, more than 256 chars,
    * a newline, tab or carriage return, or a non-printable character. The email pattern is
    * required only when the tenant's attribute is email; for example, "bob" is valid for a
    * username attribute but not for email.
    */
   private boolean isUserIdentifierValid(String userIdentifierAttribute, String userIdentifierInput) {
      if (StringUtils.isBlank(userIdentifierInput)) {
         return false;
      }
      if (userIdentifierInput.length() > MAX_USER_IDENTIFIER_LENGTH) {
         return false;
      }
      if (userIdentifierInput.chars().anyMatch(ch -> INVALID_CHARACTERS.contains((char) ch))) {
         return false;
      }
      if (!Pattern.matches(PRINTABLE_CHARS_REGEX, userIdentifierInput)) {
         return false;
      }

      return !EMAIL_USER_ATTRIBUTE.equals(userIdentifierAttribute) ||
            Pattern.matches(EMAIL_VALIDATION_REGEX, userIdentifierInput);
   }

   private void logFailedValidations() {
      if (RequestContextThreadLocal.get() != null) {
         // The attribute is expected to be a JSON object. A decode failure is caught and only
         // logged, so this check does not fail a successful lookup.
         String validationFailures = RequestContextThreadLocal.getAttribute(FAILED_VALIDATIONS);
         if (validationFailures != null) {
            try {
               @SuppressWarnings("unchecked")
               Map<String, String> validationFailuresMap = Json.decodeValue(validationFailures, Map.class);
               Map<String, String> userIdentifierFailures = validationFailuresMap.entrySet().stream()
                  .filter(entry -> entry.getKey().toLowerCase().contains("useridentifier"))
                  .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
               String userIdentifierFailuresString = Json.encode(userIdentifierFailures);
               if (!userIdentifierFailures.isEmpty()) {
                  log.warn("Successfully fetched user when there was validation failures: {}", userIdentifierFailuresString);
               }
            } catch (Exception e) {
               log.warn("Unable to parse validation failures", e);
            }
         }
      }
   }

   /**
    * Masks a string by using Base 64 Encoding.
    * @param string to be masked.
    * @return base 64 encoded string.
    */
   @VisibleForTesting
   String getBase64EncodedString(String string) {
      // Null and empty strings are returned unchanged; otherwise the UTF-8 bytes are encoded, so
      // "ab" becomes "YWI=".
      return StringUtils.isEmpty(string) ?
         string : Base64.getEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8));
   }
}
