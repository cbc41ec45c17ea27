/*
 * Assembles a SAML 2.0 LogoutRequest for one user and can serialize it for sending. The
 * constructor fixes the issuer, user name, name ID format and destination, and optional with*
 * methods add a request ID, session index and SP name qualifier. build fills in a generated ID and
 * the unspecified name ID format when those are blank, then stamps the issue time and a
 * five-minute expiry. buildAsString marshals the result to XML and passes it through
 * SamlUtilities.compressAndEncode.
 */
package com.vmware.vidm.federation.utils.saml;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlLogoutRequestBuilder {
    public final static long DEFAULT_LOGOUT_REQUEST_LIFETIME_MILLI_SECONDS = TimeUnit.MINUTES.toMillis(5);
    private static Logger log = LoggerFactory.getLogger(SamlLogoutRequestBuilder.class);
    private SamlXmlObjectBuilder samlXmlObjectBuilder = new SamlXmlObjectBuilder();
    private String requestId;
    private String sessionIndex;
    private String issuer;
    private String username;
    private String nameQualifier;
    private String idType;
    private String destination;

    public SamlLogoutRequestBuilder(String issuer, String username, String idType, String destination) {
        this.issuer = issuer;
        this.username = username;
        this.idType = idType;
        this.destination = destination;
    }

    public SamlLogoutRequestBuilder withSessionIndex(String sessionIndex) {
        this.sessionIndex = sessionIndex;
        return this;
    }

	public SamlLogoutRequestBuilder withRequestId(String requestId) {
		this.requestId = requestId;
		return this;
	}
	
	public SamlLogoutRequestBuilder withNameQualifier(String nameQualifier) {
		this.nameQualifier = nameQualifier;
		return this;
	}

    public LogoutRequest build() {
        LogoutRequest logoutReq = samlXmlObjectBuilder.buildXmlObject(LogoutRequest.DEFAULT_ELEMENT_NAME);

        // The generated ID is written back to the field, so building again with the same builder
        // reuses it instead of creating a new one.
        if (StringUtils.isBlank(this.requestId)) {
            this.requestId = SamlUtilities.generateSecureIdentifier();
        }

        logoutReq.setID(this.requestId);

        // The expiry is derived from this instant: a request issued at T has NotOnOrAfter set to T
        // plus 300000 ms.
        Instant issueInstant = Instant.now(Clock.systemUTC());
        logoutReq.setIssueInstant(issueInstant);
        logoutReq.setNotOnOrAfter(issueInstant.plusMillis(DEFAULT_LOGOUT_REQUEST_LIFETIME_MILLI_SECONDS));
        logoutReq.setDestination(this.destination);

        Issuer issuerObject = samlXmlObjectBuilder.buildXmlObject(Issuer.DEFAULT_ELEMENT_NAME);
        issuerObject.setValue(this.issuer);
        logoutReq.setIssuer(issuerObject);

        NameID nameId = samlXmlObjectBuilder.buildXmlObject(NameID.DEFAULT_ELEMENT_NAME);
        // As with the request ID, the default format is stored in the field and persists into
        // later builds.
        if(StringUtils.isBlank(this.idType)) {
            this.idType = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
        }

        nameId.setFormat(this.idType);
        nameId.setValue(this.username);
        
        // A blank qualifier is omitted rather than written as an empty attribute.
        if (!StringUtils.isBlank(this.nameQualifier)) {
        	nameId.setSPNameQualifier(this.nameQualifier);
        }
        logoutReq.setNameID(nameId);

        // Only null skips this step: an empty string still adds an empty SessionIndex element,
        // unlike the blank checks used for the other optional values.
        if (null != this.sessionIndex) {
            SessionIndex sessionIndexObj = samlXmlObjectBuilder.buildXmlObject(SessionIndex.DEFAULT_ELEMENT_NAME);
            sessionIndexObj.setValue(sessionIndex);
            logoutReq.getSessionIndexes().add(sessionIndexObj);
        }

        return logoutReq;
    }

	/**
	 * Each call runs build again, so every string gets a fresh issue instant and expiry.
	 */
	public String buildAsString() {
		return asString(build());
	}

	private String asString(final XMLObject auth) throws SamlException {
		final String requestXml = SamlUtilities.marshallObject(auth);

		if (log.isDebugEnabled()) {
			log.debug("samlRequest= {}", requestXml);
		}

		return SamlUtilities.compressAndEncode(requestXml);
	}
    
    
}
