/*
 * Parses a decoded SAML 2.0 protocol response on the given executor and keeps either its first
 * assertion, plain or decrypted through the EncryptionService, or, for a non-success status, a
 * NameID taken from the status detail. decodeXml must finish before any getter is used, because
 * the getters read the response and assertion fields it fills. getUserAttributes collects
 * attribute values lazily into maps that are cached on the instance, decrypting encrypted
 * attributes in parallel. getUserAttribute reads the format map that this step fills. verify adds
 * a time-window check on the assertion conditions after the superclass check.
 */
package com.vmware.vidm.federation.utils.saml;

import com.google.common.base.Preconditions;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.EncryptedAttribute;
import org.opensaml.saml.saml2.core.EncryptedElementType;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusDetail;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.core.impl.SubjectImpl;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.xmlsec.encryption.EncryptedKey;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SamlResponse extends SamlMessage {
    private static final Logger log = LoggerFactory.getLogger(SamlResponse.class);
    /**
     * Tolerance used by verify: NotBefore may be up to 15 seconds in the future and NotOnOrAfter
     * up to 15 seconds in the past.
     */
    private static final int SAML_TIME_VARIATION_ALLOWANCE = 15;  // seconds

    public static final int DEFAULT_REPLAY_CACHE_ENTRY_TTL_SECONDS = 5 * 60;  // 5 mins
    /**
     * 30 days, which is 2,592,000 seconds; getReplayCacheTtl never returns more than this.
     */
    public static final int MAX_REPLAY_CACHE_ENTRY_TTL = (int) TimeUnit.DAYS.toSeconds(30);

    /**
     * Has no encryption service, no executor and a null response, so isStatusSuccess returns false
     * for it, while getAssertion fails its null check.
     */
    public static final SamlResponse NULL_RESPONSE = new SamlResponse(null, null);
    // SAML response
    private Response response;
    /**
     * The first plain or decrypted assertion; null for a failure response.
     */
    private Assertion assertion;
    /**
     * Set only on the failure-status path of extractAssertion.
     */
    private NameID failureNameId;

    private EncryptionService encryptionService;
    private Executor executor;

    /**
     * Null until the first getUserAttributes call; after that it maps each attribute name to its
     * values. It is a concurrent map because decrypted attributes are saved from executor threads
     * while other decryptions run.
     */
    private Map<String, List<String>> userAttributes;
    /**
     * Holds the NameFormat per attribute name; the last non-null format seen for a name wins.
     */
    private Map<String, String> userAttributesFormat;


    private SamlResponse(EncryptionService encryptionService, Executor executor) {
        this.encryptionService = encryptionService;
        this.executor = executor;
    }

    /**
     * Blank input and text without the SAML 2.0 protocol namespace are rejected before
     * unmarshalling. Any error, including a ClassCastException when the message is not a Response,
     * ends the future exceptionally with a SamlException.
     */
    static CompletableFuture<SamlResponse> decodeXml(final @Nonnull String samlDecodedXml,
                                                     EncryptionService encryptionService, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            if (StringUtils.isBlank(samlDecodedXml)) {
                throw new SamlException("Blank SAML response.");
            }
            // This is a plain substring test, so the namespace may appear anywhere in the text.
            if (!samlDecodedXml.contains("urn:oasis:names:tc:SAML:2.0:protocol")) {
                throw new SamlException("Unsupported SAML protocol version");
            }

            SamlResponse response = new SamlResponse(encryptionService, executor);
            try {
                response.setResponse((Response) SamlUtilities.unmarshallMessage(samlDecodedXml));
                return response;
            } catch (Exception ex) {
                log.warn("Unable to parse SAML message", ex);
                throw new SamlException("Unable to parse SAML message - " + ex.getMessage(), ex);
            }
        }, executor).thenCompose(SamlResponse::extractAssertion);
    }

    /**
     * Checks in order: plain assertions, then encrypted assertions, then a non-success status. A
     * throw here runs inside thenCompose, so it surfaces as a failed future rather than reaching
     * the caller directly.
     */
    private CompletableFuture<SamlResponse> extractAssertion() {
        List<Assertion> assertionList = response.getAssertions();
        if (CollectionUtils.isNotEmpty(assertionList)) {
            // This implementation does not account for multiple assertions.
            assertion = assertionList.get(0);
            return CompletableFuture.completedFuture(this);
        }

        List<EncryptedAssertion> encryptedAssertions = response.getEncryptedAssertions();
        if (CollectionUtils.isNotEmpty(encryptedAssertions)) {
            // Decryption failures are normalised to SamlException by convertAndThrow.
            return decryptAndSaveElement(encryptedAssertions.get(0))
                    .exceptionally(this::convertAndThrow);
        }

        // Assertions are only supposed to be missing in the failure cases. For these failures we should have a status.
        if (response.getStatus() != null
                && !"urn:oasis:names:tc:SAML:2.0:status:Success".equals(response.getStatus().getStatusCode().getValue())) {
            failureNameId = getNameIdFromFailureResponse(response.getStatus());
            assertion = null;
            return CompletableFuture.completedFuture(this);
        }

        log.warn("Received SAML response with no assertion or failure status");
        throw new SamlException(this, "SAML response with no assertion or failure status");
    }

    /**
     * Returns a NameID only when the status detail holds exactly one Subject element that is a
     * SubjectImpl; in every other case it returns null.
     */
    private NameID getNameIdFromFailureResponse(@Nonnull Status status) {
        StatusDetail statusDetail = status.getStatusDetail();
        if (statusDetail == null) {
            return null;
        }
        List<XMLObject> xmlObjects = statusDetail.getUnknownXMLObjects(Subject.DEFAULT_ELEMENT_NAME);
        if (xmlObjects.size() == 1 && xmlObjects.get(0) instanceof SubjectImpl) {
            return ((SubjectImpl) xmlObjects.get(0)).getNameID();
        }
        return null;
    }

    /**
     * Takes the EncryptedKey children of the element, falling back to those in the EncryptedData
     * KeyInfo. It resolves credentials asynchronously and decrypts on the executor. An assertion
     * is stored in the field and an attribute goes to saveAttribute; any other element type is
     * left unchanged.
     */
    private CompletableFuture<SamlResponse> decryptAndSaveElement(EncryptedElementType encryptedElement) throws SamlException {

        List<EncryptedKey> encryptedKeys = encryptedElement.getEncryptedKeys();

        if (CollectionUtils.isEmpty(encryptedKeys)) {
            KeyInfo keyInfo = encryptedElement.getEncryptedData().getKeyInfo();
            if (keyInfo != null) {
                encryptedKeys = keyInfo.getEncryptedKeys();
            }
        }

        if (CollectionUtils.isEmpty(encryptedKeys)) {
            log.warn("Received SAML response with missing encryption keys");
            throw new SamlException(this, "SAML response with missing encryption keys");
        }
        // Get the shared key.
        String keyAlg = encryptedElement.getEncryptedData().getEncryptionMethod().getAlgorithm();
        return encryptionService.getDecryptionCredentials(encryptedKeys, keyAlg)
                .thenComposeAsync(sharedKeys -> {
                    StaticKeyInfoCredentialResolver staticResolver = new StaticKeyInfoCredentialResolver(sharedKeys);
                    // The static resolver supplies the shared keys directly as data-decryption
                    // credentials, so no key-encryption-key or encrypted-key resolver is given.
                    Decrypter samlDecrypter = new Decrypter(staticResolver, null, null);
                    samlDecrypter.setJCAProviderName(SecurityProviderHelper.getJceProviderName());
                    // The decrypted element becomes the root of its own new DOM document instead
                    // of staying under the encrypted wrapper.
                    samlDecrypter.setRootInNewDocument(true);

                    // Decrypt the element with the shared keys.
                    try {
                        if (encryptedElement instanceof EncryptedAssertion) {
                            assertion = samlDecrypter.decrypt((EncryptedAssertion) encryptedElement);
                        } else if (encryptedElement instanceof EncryptedAttribute) {
                            // saveAttribute writes into userAttributes, so this branch works only
                            // after getUserAttributes has created the maps.
                            saveAttribute(samlDecrypter.decrypt((EncryptedAttribute) encryptedElement));
                        }
                        return CompletableFuture.completedFuture(this);
                    } catch (DecryptionException e) {
                        log.error("Unable to decrypt SAML element", e);
                        // Thrown inside the composed stage, this completes the returned future
                        // exceptionally.
                        throw new SamlException(this, "Unable to decrypt SAML element", e);
                    }
                }, executor);
    }


    public Response getResponse() {
        return response;
    }

    private void setResponse(final @Nonnull Response response) {
        this.response = response;
    }

    /**
     * Uses the response signature when present; if it is absent and an assertion exists, uses the
     * assertion; otherwise returns the unsigned response.
     */
    @Override
    protected SignableSAMLObject getSignablePartOfMessage() {
        // Get the signature that was received with the message.
        // If there is no signature in the response, it could be in the assertion.
        return response.getSignature() == null && getAssertion() != null ? getAssertion() : response;
    }

    public Assertion getAssertion() {
        // checkNotNull because there should always be a response, but there
        // won't always be an assertion.
        Preconditions.checkNotNull(response);
        return assertion;
    }

    // Returns the id of the assertion, or null if there is no assertion.
    public String getResponseId() {
        return assertion == null ? null : assertion.getID();
    }

    /**
     * With NotOnOrAfter 120 seconds ahead this gives 120; 40 days ahead is capped at 2,592,000. A
     * past or current expiry, or no conditions at all, gives 300.
     */
    public int getReplayCacheTtl() {
        long ttlInSeconds = DEFAULT_REPLAY_CACHE_ENTRY_TTL_SECONDS;
        if (assertion != null && assertion.getConditions() != null && assertion.getConditions().getNotOnOrAfter() != null) {
            ttlInSeconds = Instant.now(Clock.systemUTC()).until(assertion.getConditions().getNotOnOrAfter(), ChronoUnit.SECONDS);
        }

        if (ttlInSeconds > MAX_REPLAY_CACHE_ENTRY_TTL) {
            ttlInSeconds = MAX_REPLAY_CACHE_ENTRY_TTL;
        }
        if (ttlInSeconds <= 0) {
            return DEFAULT_REPLAY_CACHE_ENTRY_TTL_SECONDS;
        }
        return (int) ttlInSeconds;
    }

    /**
     * Examine the  SAML Status and returns true if successful.
     *
     * @return SAML Status
     */
    public boolean isStatusSuccess() {
        // Success needs all three: a response, a Status that is absent or has the Success code,
        // and an assertion.
        return response != null &&
                (response.getStatus() == null
                        || "urn:oasis:names:tc:SAML:2.0:status:Success".equals(response.getStatus().getStatusCode().getValue())) &&
                getAssertion() != null;
    }

    /**
     * Examine the SAML Status and returns the status code string.
     *
     * @return SAML status code
     */
    public String getStatusCode() {
        // Returns null when the response carries no Status element.
        return response.getStatus() != null ? response.getStatus().getStatusCode().getValue() : null;
    }

    public NameID getFailureNameId() {
        return failureNameId;
    }

    public CompletableFuture<Map<String, List<String>>> getUserAttributes() {
        if (userAttributes != null) {
            return CompletableFuture.completedFuture(userAttributes);
        }
        // The maps are created before any decryption starts, because decryptAndSaveElement calls
        // saveAttribute, which writes into them.
        userAttributes = new ConcurrentHashMap<>();
        userAttributesFormat = new ConcurrentHashMap<>();
        List<EncryptedAttribute> encryptedAttributes = new ArrayList<>();
        // Requires an assertion; on a failure response assertion is null and this line throws.
        assertion.getAttributeStatements().forEach(attrStatement -> {
            attrStatement.getAttributes().forEach(this::saveAttribute);
            encryptedAttributes.addAll(attrStatement.getEncryptedAttributes());
        });

        if (encryptedAttributes.isEmpty()) {
            return CompletableFuture.completedFuture(userAttributes);
        }

        // Each encrypted attribute is decrypted concurrently. The combined future yields the
        // shared map once every decryption has saved its values.
        return CompletableFutures.allOf(encryptedAttributes.stream()
                .map(this::decryptAndSaveElement)
                .collect(Collectors.toList()))
                .thenApply(samlResponseList -> userAttributes)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Unwraps the failure with ExceptionUtils.cleanseTop and rethrows a SamlException unchanged,
     * wrapping anything else. The generic return type lets it serve as an exceptionally handler
     * for any future; it never returns normally.
     */
    private <T> T convertAndThrow(Throwable failure) {
        Throwable cause = ExceptionUtils.cleanseTop(failure);
        if (cause instanceof SamlException) {
            throw (SamlException) cause;
        } else {
            throw new SamlException(this, "Unexpected exception", cause);
        }
    }

    /**
     * Only the node value of the first child of each value's DOM is kept. Values with no DOM or no
     * children, attributes without a name, and null node values are skipped.
     */
    private void saveAttribute(Attribute attribute) {
        List<XMLObject> values = attribute.getAttributeValues();
        if (values == null) {
            return;
        }

        for (XMLObject value : values) {
            Element dom = value.getDOM();
            if (dom != null && dom.hasChildNodes()) {
                String attributeValue = dom.getFirstChild().getNodeValue();
                if (attribute.getName() != null && attributeValue != null) {
                    // Repeated attribute names accumulate: two Attribute elements named group with
                    // values a and b give group → [a, b].
                    userAttributes.compute(attribute.getName(),
                            (key, existingVal) -> addAttribute(existingVal, attributeValue));
                    if (attribute.getNameFormat() != null) {
                        userAttributesFormat.put(attribute.getName(), attribute.getNameFormat());
                    }
                }
            }
        }
    }

    /**
     * Called under compute, so each key's list is created and appended atomically.
     */
    private List<String> addAttribute(List<String> existingValue, String attributeValue) {
        if (existingValue == null) {
            existingValue = new ArrayList<>();
        }
        existingValue.add(attributeValue);

        return existingValue;
    }

    /**
     * Empty when the name was never collected; the format inside the result may be null.
     */
    public CompletableFuture<Optional<UserAttribute>> getUserAttribute(String attributeName) {

        return getUserAttributes().thenApply(userAttrs -> Optional.ofNullable(userAttrs.get(attributeName))
                .map(value -> new UserAttribute(attributeName, userAttributesFormat.get(attributeName), value)));
    }

    public String getAuthnContext() {
        if (assertion == null) {
            throw new SamlException(this, "Missing assertion while looking up AuthnContext.");
        }
        // Uses only the first AuthnStatement; an empty list throws IndexOutOfBoundsException.
        AuthnStatement authStatement = assertion.getAuthnStatements().get(0);
        return authStatement.getAuthnContext().getAuthnContextClassRef().getURI();
    }

    /**
     * Get name ID from subject.
     */
    public NameID getSubjectNameId() {
        // On success the assertion subject is used; otherwise it returns the failure NameID, which
        // may be null.
        return isStatusSuccess() ? getAssertion().getSubject().getNameID() : getFailureNameId();
    }

    /**
     * Get the SPNameQualifier of the SP requesting authN.
     */
    @Nullable
    public String getSubjectSpNameQualifier() {
        if (assertion == null) {
            throw new SamlException(this, "Missing assertion while looking up SPNameQualifier");
        }
        // A missing subject or NameID gives null instead of an exception.
        Subject subject = assertion.getSubject();
        NameID nameId = subject != null ? subject.getNameID() : null;

        return nameId != null ? nameId.getSPNameQualifier() : null;
    }

    /**
     * Get the ID of the SAML request.
     */
    @Nullable
    public String getInResponseTo() throws SamlException {
        return response.getInResponseTo();
    }

    /**
     * Get the Audience of the SAML assertion
     */
    @Nullable
    public String getAudience() throws SamlException {
        if (getAssertion() == null) {
            throw new SamlException(this, "Missing assertion while looking up audience");
        }
        String audience = null;
        // Always takes the first one.
        Conditions conditions = getAssertion().getConditions();

        if (conditions != null) {
            List<AudienceRestriction> audienceRestrictions = conditions.getAudienceRestrictions();
            if (!CollectionUtils.isEmpty(audienceRestrictions)) {
                List<Audience> audiences = audienceRestrictions.get(0).getAudiences();
                if (!CollectionUtils.isEmpty(audiences)) {
                    audience = audiences.get(0).getURI();
                }
            }
        }
        return audience;
    }

    /**
     * Get the recipient of the SAML assertion
     */
    @Nullable
    public String getRecipient() throws SamlException {
        if (getAssertion() == null) {
            throw new SamlException(this, "missing assertion while looking up recipient");
        }
        String recipient = null;
        Subject subject = getAssertion().getSubject();
        if (subject != null) {
            List<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
            if (!CollectionUtils.isEmpty(subjectConfirmations)) {
                // Only the first SubjectConfirmation is read.
                SubjectConfirmationData subjectConfirmationData = subjectConfirmations.get(0).getSubjectConfirmationData();
                if (subjectConfirmationData != null) {
                    recipient = subjectConfirmationData.getRecipient();
                }
            }
        }
        return recipient;
    }

    /**
     * Get session index
     */
    @Nullable
    public String getSessionIndex() {
        if (getAssertion() == null) {
            throw new SamlException(this, "missing assertion while looking up session Index");
        }

        List<AuthnStatement> authnStatements = getAssertion().getAuthnStatements();
        if (CollectionUtils.isEmpty(authnStatements)) {
            throw new SamlException(this, "No AuthnStatements found");
        }

        // Reads the first AuthnStatement, whose SessionIndex may itself be null.
        return getAssertion().getAuthnStatements().get(0).getSessionIndex();
    }

    /**
     * Get Authn instant in milliseconds
     */
    public long getAuthnInstantMillis() {
        if (getAssertion() == null) {
            throw new SamlException(this, "missing assertion while looking up authn instant");
        }

        // The first AuthnStatement must exist and carry an AuthnInstant, or a runtime exception
        // results.
        AuthnStatement authStatement = getAssertion().getAuthnStatements().get(0);
        return authStatement.getAuthnInstant().toEpochMilli();
    }

    /**
     * Get response IssueInstant in milliseconds
     */
    public long getIssueInstantMillis() {
        if (getAssertion() == null) {
            throw new SamlException(this, "missing assertion while looking up issue instant");
        }

        // The instant comes from the response element, not the assertion, yet an assertion is
        // still required above.
        Instant time = response.getIssueInstant();
        if (time == null) {
            throw new SamlException(this, "missing IssueInstant");
        } else {
            return time.toEpochMilli();
        }
    }

    /**
     * Runs the superclass check first, then the time window when conditions exist. With 15 seconds
     * of tolerance, NotBefore at now+15 passes and now+20 fails; NotOnOrAfter at now−10 passes and
     * now−20 fails.
     */
    @Override
    public void verify(List<X509Certificate> idpCertsFromMetadata) {
        super.verify(idpCertsFromMetadata);
        // Verify conditions
        if (getAssertion() != null && getAssertion().getConditions() != null) {
            Instant notBefore = getAssertion().getConditions().getNotBefore();
            if (notBefore != null && notBefore.minusSeconds(SAML_TIME_VARIATION_ALLOWANCE).isAfter(Instant.now(Clock.systemUTC()))) {
                throw new SamlException(this, "NotBefore condition is invalid. Assertion validation failed.");
            }

            Instant notAfter = getAssertion().getConditions().getNotOnOrAfter();
            if (notAfter != null && notAfter.plusSeconds(SAML_TIME_VARIATION_ALLOWANCE).isBefore(Instant.now(Clock.systemUTC()))) {
                throw new SamlException(this, "NotOnOrAfter condition is invalid. Assertion validation failed.");
            }
        }
    }
}
