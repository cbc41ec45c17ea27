/*
 * Shared string constants: SAML namespace prefixes, profile suffixes, the bearer confirmation
 * method, the X.509 subject name ID format and the at sign. The private constructor blocks
 * instantiation.
 */
package com.vmware.vidm.federation.utils.saml;

public class SamlConst {
	// Namespaces
	public static final String SAML_NAMESPACE_ASSERTION = "saml";
	public static final String SAML_NAMESPACE_PROTOCOL  = "samlp";

	// SAML PROFILE
	public static final String SAML_PROTOCOL  = ":protocol";
	public static final String SAML_ASSERTION = ":assertion";

	public static final String SUBJ_CONF_METHOD = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
	public static final String X509_SUBJECT = "urn:oasis:names:tc:SAML:1.1:nameid-format:x509SubjectName";
	public static final String AT_SYMBOL = "@";

	private SamlConst() {}
}
