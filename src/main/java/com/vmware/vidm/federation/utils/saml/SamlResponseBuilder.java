/*
 * Builds a SAML 2.0 Response as a CompletableFuture from values gathered by chained with-style
 * setters, optionally with one Assertion that is signed, encrypted, or both. build() first decides
 * whether any assertion data was set; if so, buildAssertion assembles conditions, issuer,
 * attribute and authn statements and the subject, and signs the assertion asynchronously when a
 * signed assertion was requested. The response envelope, status and issuer are filled in once that
 * future completes, and the whole response is then passed to the inherited signSaml. Encryption of
 * the assertion or of individual attributes goes through getEncrypter, which makes a fresh
 * symmetric key each call and wraps it with the configured certificate's public key.
 */
package com.vmware.vidm.federation.utils.saml;

import static com.vmware.vidm.federation.utils.saml.SamlUtilities.generateSecureIdentifier;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.vidm.federation.utils.saml.signing.SigningService;

import jakarta.annotation.Nonnull;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.crypto.KeyGenerator;
import javax.xml.namespace.QName;

import org.apache.xml.security.algorithms.JCEMapper;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.EncryptedAttribute;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusDetail;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.SecurityConfigurationSupport;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.EncryptionException;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.keyinfo.KeyInfoGeneratorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlResponseBuilder extends SamlMessageBuilder<SamlResponse, Response, SamlResponseBuilder> {

   private static final Logger log = LoggerFactory.getLogger(SamlResponseBuilder.class);
   public static final String ENCRYPTION_ALGORITHM = EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128;
   public static final String KEY_ENCRYPTION_ALGORITHM = EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSA15;
   /**
    * Hold the objects from the most recent build() so the builder keeps the last produced response
    * and assertion.
    */
   private Response response;
   private Assertion assertion;
   /**
    * Set only by withEncryptedAssertion, so a certificate given through
    * withAttributesEncryptedUsing encrypts marked attributes but leaves the assertion in clear.
    */
   private boolean encryptAssertion;
   private boolean wantSignedAssertion;
   private X509Certificate encryptionCertificate;

   /**
    * Overwritten by each getEncrypter call, so it holds the symmetric key of the last encryption
    * this builder performed.
    */
   private Credential encryptionCredential;

   private List<SamlAttribute> attributes = new ArrayList<>();
   private String authContextClassRef;
   private String issuer;
   private String recipient;
   private String audience;
   private String subject;
   private String subjectQualifier;
   private Date notBefore;
   private Date notAfter;
   private String subjectFormat;
   private String inResponseTo;
   /**
    * Defaults to success, so a response carries a success status code unless a caller replaces it;
    * a blank value suppresses the Status element entirely.
    */
   private String status = StatusCode.SUCCESS;
   private String statusDetailName;

   @Override
   protected SamlResponseBuilder that() {
      return this;
   }

   public SamlResponseBuilder(String tenantId, SigningService signingService, Executor executor) {
      super(tenantId, signingService, executor);
   }

   /**
    * Drops every attribute whose name equals the given one, null included, then appends the new
    * one, so the replaced attribute moves to the end: with [a, b], replacing a gives [b, a'].
    */
   public SamlResponseBuilder withReplacedAttribute(String name, String value) {
      attributes.removeIf(attribute -> Objects.equals(attribute.getName(), name));
      return withAttribute(name, value);
   }

   public SamlResponseBuilder withAttribute(String name, String value) {
      SamlAttribute attribute = new SamlAttribute();
      attribute.setName(name);
      attribute.setValue(value);
      attributes.add(attribute);
      return this;
   }

   public SamlResponseBuilder withAttribute(SamlAttribute samlAttribute) {
      attributes.add(samlAttribute);
      return this;
   }

   public SamlResponseBuilder withAuthContextClassRef(String ref) {
      this.authContextClassRef = ref;
      return this;
   }

   public SamlResponseBuilder withIssuer(String issuer) {
      this.issuer = issuer;
      return this;
   }

   public SamlResponseBuilder withSubject(String subject) {
      this.subject = subject;
      return this;
   }

   public SamlResponseBuilder withSubjectFormat(final String subjectFormat) {
      this.subjectFormat = subjectFormat;
      return this;
   }

   public SamlResponseBuilder withSubjectNameQualifier(final String qualifier) {
      this.subjectQualifier = qualifier;
      return this;
   }

   public SamlResponseBuilder withAudience(String audience) {
      this.audience = audience;
      return this;
   }

   public SamlResponseBuilder withRecipient(String recipient) {
      this.recipient = recipient;
      return this;
   }

   public SamlResponseBuilder notBefore(Date notBefore) {
      this.notBefore = notBefore;
      return this;
   }

   public SamlResponseBuilder notAfter(Date notAfter) {
      this.notAfter = notAfter;
      return this;
   }

   public SamlResponseBuilder withInResponseTo(String value) {
      this.inResponseTo = value;
      return this;
   }

   public SamlResponseBuilder withStatus(final String status) {
      this.status = status;
      return this;
   }

   public SamlResponseBuilder withStatusDetailName(final String name) {
      this.statusDetailName = name;
      return this;
   }
   public SamlResponseBuilder withEncryptedAssertion(X509Certificate encryptionCertificate) {
      this.encryptAssertion = true;
      this.encryptionCertificate = encryptionCertificate;
      return this;
   }

   /**
    * Supplies the certificate used by encryptAttribute for attributes whose isEncrypted flag is
    * set; it does not turn on whole-assertion encryption.
    */
   public SamlResponseBuilder withAttributesEncryptedUsing(X509Certificate encryptionCertificate) {
      this.encryptionCertificate = encryptionCertificate;
      return this;
   }

   public SamlResponseBuilder withWantSignedAssertion() {
      this.wantSignedAssertion = true;
      return this;
   }

   @Override
   public CompletableFuture<Response> build() {
      // One instant, taken in UTC, is shared by the response, the assertion and the authn
      // statement so their timestamps agree.
      Instant now = Instant.now(Clock.systemUTC());

      // The assertion may need signing, which completes asynchronously
      CompletableFuture<Assertion> assertionFuture = haveAssertionData()
            ? buildAssertion(now)
            : completedFuture(null);

      // buildAssertion runs synchronously before this point, so a failure while encrypting an
      // attribute escapes build() directly, while a failure encrypting the assertion here
      // completes the returned future exceptionally.
      return assertionFuture.thenApply(builtAssertion -> {
         response = getXmlBuilder().buildResponse();
         response.setID(generateSecureIdentifier());
         response.setIssueInstant(now);
         response.setVersion(SAMLVersion.VERSION_20);

         assertion = builtAssertion;

         // Add assertion
         if (assertion != null && encryptAssertion) {
            response.getEncryptedAssertions().add(encryptAssertion(assertion));
         } else if (assertion != null) {
            response.getAssertions().add(assertion);
         }

         if (isNotBlank(inResponseTo)) {
            response.setInResponseTo(inResponseTo);
         }

         if (isNotBlank(status)) {
            Status statusElement = getXmlBuilder().buildXmlObject(Status.DEFAULT_ELEMENT_NAME);
            StatusCode statusCode = getXmlBuilder().buildXmlObject(StatusCode.DEFAULT_ELEMENT_NAME);
            statusCode.setValue(status);
            statusElement.setStatusCode(statusCode);

            // The detail name is carried as an unspecified-format NameID, qualified by the issuer,
            // wrapped in a Subject placed inside StatusDetail.
            if (isNotBlank(statusDetailName)) {
               NameID nameID = getXmlBuilder().buildXmlObject(NameID.DEFAULT_ELEMENT_NAME);
               nameID.setNameQualifier(issuer);
               nameID.setValue(statusDetailName);
               nameID.setFormat(NameIDType.UNSPECIFIED);

               Subject buildSubject = getXmlBuilder().buildXmlObject(Subject.DEFAULT_ELEMENT_NAME);
               buildSubject.setNameID(nameID);

               StatusDetail statusDetailElement =  getXmlBuilder().buildXmlObject(StatusDetail.DEFAULT_ELEMENT_NAME);
               statusDetailElement.getUnknownXMLObjects().add(buildSubject);
               statusElement.setStatusDetail(statusDetailElement);
            }
            response.setStatus(statusElement);
         }
         // The issuer is also written into the assertion; here it is added to the response only
         // when set.
         if (issuer != null) {
            Issuer responseIssuer = getXmlBuilder().buildIssuerObject();
            responseIssuer.setValue(issuer);
            response.setIssuer(responseIssuer);
         }

         return response;
      }).thenCompose(this::signSaml);
   }

   @VisibleForTesting
   public Credential getEncryptionCredential() {
      return encryptionCredential;
   }

   @VisibleForTesting
   public String getInResponseTo() {
      return inResponseTo;
   }

   /**
    * Any one of these fields is enough to produce an assertion; an issuer alone therefore yields
    * an assertion with only conditions, issuer and an empty subject, while subjectQualifier,
    * status or encryption settings alone do not.
    */
   private boolean haveAssertionData() {
      return audience != null
            || notBefore != null
            || notAfter != null
            || issuer != null
            || !attributes.isEmpty()
            || authContextClassRef != null
            || recipient != null
            || subject != null
            || subjectFormat != null;
   }

   /**
    * An AudienceRestriction holding the audience value is always added, and the Subject is always
    * attached even when neither recipient nor name is set.
    */
   private CompletableFuture<Assertion> buildAssertion(Instant now) {
      // conditions
      Audience audienceObj = getXmlBuilder().buildXmlObject(Audience.DEFAULT_ELEMENT_NAME);
      audienceObj.setURI(audience);
      AudienceRestriction condition = getXmlBuilder().buildXmlObject(AudienceRestriction.DEFAULT_ELEMENT_NAME);
      condition.getAudiences().add(audienceObj);
      Conditions conditions = getXmlBuilder().buildXmlObject(Conditions.DEFAULT_ELEMENT_NAME);
      conditions.getConditions().add(condition);
      if (notBefore != null) {
         conditions.setNotBefore(notBefore.toInstant());
      }
      if (notAfter != null) {
         conditions.setNotOnOrAfter(notAfter.toInstant());
      }

      // Issuer
      Issuer issuerElement = getXmlBuilder().buildXmlObject(Issuer.DEFAULT_ELEMENT_NAME);
      issuerElement.setValue(issuer);

      // Assertion
      Assertion buildAssertion = getXmlBuilder().buildAssertionObject();
      // The assertion ID is the inherited requestId rather than a newly generated identifier.
      buildAssertion.setID(requestId);
      buildAssertion.setIssuer(issuerElement);
      buildAssertion.setIssueInstant(now);
      buildAssertion.setVersion(SAMLVersion.VERSION_20);
      buildAssertion.setConditions(conditions);

      // Attribute statement
      if (!attributes.isEmpty()) {
         buildAssertion.getAttributeStatements().add(buildAttributeStatement());
      }

      // Authn statement
      if (authContextClassRef != null) {
         // AuthNStatement
         AuthnStatement authnStmt = getXmlBuilder().buildAuthnStatementObject();
         authnStmt.setAuthnInstant(now);
         // Each authn statement gets a fresh session index from the XML builder.
         authnStmt.setSessionIndex(getXmlBuilder().generateIdentifier());
         AuthnContext authnContext = getXmlBuilder().buildXmlObject(AuthnContext.DEFAULT_ELEMENT_NAME);
         AuthnContextClassRef classRef = getXmlBuilder().buildXmlObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
         classRef.setURI(authContextClassRef);
         authnContext.setAuthnContextClassRef(classRef);
         authnStmt.setAuthnContext(authnContext);
         buildAssertion.getAuthnStatements().add(authnStmt);
      }

      // Subject
      Subject samlSubject = getXmlBuilder().buildXmlObject(Subject.DEFAULT_ELEMENT_NAME);
      // Subject > SubjectConfirmation
      if (recipient != null) {
         // Subject > SubjectConfirmation
         SubjectConfirmation subjConf = getXmlBuilder().buildSubjConfObject();
         subjConf.setMethod(SubjectConfirmation.METHOD_BEARER);
         // SubjectConfirmationData is built from an explicit QName in the SAML 2.0 assertion
         // namespace and prefix.
         QName qname = new QName(SAMLConstants.SAML20_NS, "SubjectConfirmationData", SAMLConstants.SAML20_PREFIX);
         SubjectConfirmationData subjectCD = getXmlBuilder().buildXmlObject(qname);
         subjectCD.setRecipient(recipient);
         subjConf.setSubjectConfirmationData(subjectCD);
         samlSubject.getSubjectConfirmations().add(subjConf);
      }

      // A NameID is created when either the value or the format is set, so a format without a
      // value produces a NameID with a null value.
      if (subject != null || subjectFormat != null) {
         // Subject > Subject name
         NameID subjectNameId = getXmlBuilder().buildNameIDObject();
         subjectNameId.setValue(subject);
         subjectNameId.setFormat(subjectFormat);
         // The qualifier is written as SPNameQualifier and only when a NameID is being created.
         if (subjectQualifier != null) {
            subjectNameId.setSPNameQualifier(subjectQualifier);
         }
         samlSubject.setNameID(subjectNameId);
      }

      buildAssertion.setSubject(samlSubject);

      // Signing is delegated to the inherited signSamlObject, which supplies the asynchronous
      // completion that build() chains on.
      return wantSignedAssertion
            ? signSamlObject(buildAssertion)
            : completedFuture(buildAssertion);
   }

   private EncryptedAssertion encryptAssertion(Assertion assertion) {
      Encrypter encrypter = getEncrypter();
      try {
         return encrypter.encrypt(assertion);
      } catch (IllegalArgumentException | EncryptionException e) {
         log.error("Unable to encrypt assertion: {}", e.getMessage());
         throw new SamlException("Unable to encrypt assertion");
      }
   }

   private EncryptedAttribute encryptAttribute(Attribute attribute) {
      Encrypter encrypter = getEncrypter();
      try {
         return encrypter.encrypt(attribute);
      } catch (IllegalArgumentException | EncryptionException e) {
         log.error("Unable to encrypt attribute: {}", e.getMessage());
         throw new SamlException("Unable to encrypt attribute");
      }
   }

   /**
    * Each call builds a new Encrypter with a newly generated data key, so every encrypted
    * attribute and the assertion each get their own key, all wrapped for the single configured
    * certificate.
    */
   private Encrypter getEncrypter() {
      List<KeyEncryptionParameters> keyEncryptionParameters = new ArrayList<>();
      keyEncryptionParameters.add(buildKeyEncryptionParameter(encryptionCertificate));

      DataEncryptionParameters encParams = new DataEncryptionParameters();
      encParams.setAlgorithm(ENCRYPTION_ALGORITHM);
      encryptionCredential = new BasicCredential(createKeyGenerator().generateKey());
      encParams.setEncryptionCredential(encryptionCredential);

      KeyInfoGeneratorFactory kigf = SecurityConfigurationSupport.getGlobalEncryptionConfiguration()
            .getDataKeyInfoGeneratorManager().getDefaultManager().getFactory(encryptionCredential);
      encParams.setKeyInfoGenerator(kigf.newInstance());

      Encrypter encrypter = new Encrypter(encParams, keyEncryptionParameters);

      // Use the configured JCE provider for encryption
      encrypter.setJCAProviderName(SecurityProviderHelper.getJceProviderName());

      // INLINE places the encrypted key inside the EncryptedData's KeyInfo rather than as a
      // sibling element.
      encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);

      return encrypter;
   }

   private static KeyGenerator createKeyGenerator() {
      KeyGenerator newKeyGenerator = null;
      try {
         // Maps the XML Encryption algorithm URI to its JCE key algorithm name so the generated
         // key matches ENCRYPTION_ALGORITHM; init with only a SecureRandom leaves the key size to
         // the provider's default for that algorithm.
         String jceAlgorithmName = JCEMapper.getJCEKeyAlgorithmFromURI(ENCRYPTION_ALGORITHM);
         newKeyGenerator = KeyGenerator.getInstance(jceAlgorithmName);
         newKeyGenerator.init(new SecureRandom());
      } catch (NoSuchAlgorithmException e) {
         log.error("Failed to create SAML key generator.", e);
         // A missing algorithm is treated as a configuration error and rethrown unchecked, with
         // the cause kept.
         throw new IllegalStateException(e);
      }

      return newKeyGenerator;
   }

   @Nonnull
   private static KeyEncryptionParameters buildKeyEncryptionParameter(
         @Nonnull final X509Certificate encryptionCert) {
      KeyEncryptionParameters kekParamsRsa = new KeyEncryptionParameters();
      kekParamsRsa.setAlgorithm(KEY_ENCRYPTION_ALGORITHM);
      // Only the certificate's public key is used, marked for encryption, to wrap the data key
      // with the RSA key-transport algorithm.
      BasicCredential credential = new BasicCredential(encryptionCert.getPublicKey());
      credential.setUsageType(UsageType.ENCRYPTION);
      kekParamsRsa.setEncryptionCredential(credential);

      return kekParamsRsa;
   }

   private AttributeStatement buildAttributeStatement() {
      AttributeStatement attributeStatement =
            getXmlBuilder().buildXmlObject(AttributeStatement.DEFAULT_ELEMENT_NAME);
      // Attributes keep their insertion order; each is built fully, values included, before the
      // encrypted-or-plain decision, so an encrypted attribute contains all its values.
      for (SamlAttribute attr : attributes) {
         Attribute samlAttr = getXmlBuilder().buildXmlObject(Attribute.DEFAULT_ELEMENT_NAME);
         samlAttr.setName(attr.getName());
         samlAttr.setNameFormat(attr.getNameFormat());

         // A null value list yields an attribute with no AttributeValue elements rather than an
         // error.
         if (attr.getValue() != null) {
            for (String value : attr.getValue()) {
               XSString attribValue = getXmlBuilder().anXsString();
               attribValue.setValue(value);
               samlAttr.getAttributeValues().add(attribValue);
            }
         }

         if (attr.isEncrypted()) {
            attributeStatement.getEncryptedAttributes().add(encryptAttribute(samlAttr));
         } else {
            attributeStatement.getAttributes().add(samlAttr);
         }
      }

      return attributeStatement;
   }
}
