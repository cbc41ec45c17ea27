/*
 * Parses an encoded SAML logout response and exposes the request ID it answers, its issuer and
 * whether it reported success. tryParseSamlResponse is the entry point: it decodes the message,
 * and the private constructor then unmarshals it. The constructor throws SamlException when the
 * message is not a LogoutResponse or lacks InResponseTo or Issuer. Those exceptions are logged and
 * turned into a null return, as is blank input, so callers must check for null.
 */
package com.vmware.vidm.federation.utils.saml;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlLogoutResponse
{
	private static final Logger log = LoggerFactory.getLogger(SamlLogoutResponse.class);
	
	private String requestId = null;
	private String issuer = null;
	/**
	 * Stays false unless the status code is exactly Success; a missing status, a missing code and
	 * any other code all read as failure.
	 */
	private boolean isSuccess = false;

	private SamlLogoutResponse(String samlDecodedXml)
	{
		Object message = SamlUtilities.unmarshallMessage(samlDecodedXml);
		if (!(message instanceof LogoutResponse)) {
			throw new SamlException("Message is not a SAML logout response");
		}
		LogoutResponse logoutResponse = (LogoutResponse) message;
		
		// get "InResponseTo"
		String id = logoutResponse.getInResponseTo();
		if (id == null || id.length() <= 0) {
			throw new SamlException("No InResponseTo found");		
		}
		setRequestId(id);
		log.info("InResponseTo in SAMLResponse: {}", id);

		// A missing Issuer element and an empty issuer value are both rejected.
		String is = logoutResponse.getIssuer() != null ? logoutResponse.getIssuer().getValue() : null;
		if (is == null || is.length() <= 0) {
			throw new SamlException("No Issuer found");
		}
		setIssuer(is);
		Status status = logoutResponse.getStatus();
		if (status != null && status.getStatusCode()!=null) {
			String code = status.getStatusCode().getValue();
			if ("urn:oasis:names:tc:SAML:2.0:status:Success".equals(code)) {
				this.isSuccess = true;
			} else {
				log.debug("Received SAML SLO response with failure status code: {}", code);
			}
		}
	}
	
	@Nullable
	public static SamlLogoutResponse tryParseSamlResponse(String samlSloResponse){
		SamlLogoutResponse response = null;
		try{
			if (StringUtils.isBlank(samlSloResponse)){
				log.error("Received empty SAML SLO Response.");
				return response;
			}
			String samlResponse = SamlUtilities.decodeSamlMessage(samlSloResponse);
			response = new SamlLogoutResponse(samlResponse);
		}catch(SamlException e){
			log.error("Failed to process SAML logout response: {}", e.getMessage());
		}
		return response;
	}
	
	public String getRequestId() {
		return requestId;
	}
	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	public String getIssuer() {
		return issuer;
	}
	
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	
	public boolean isSuccess() {
		return isSuccess;
	}
	
	public void setSuccess(boolean success) {
		isSuccess = success;
	}
}
