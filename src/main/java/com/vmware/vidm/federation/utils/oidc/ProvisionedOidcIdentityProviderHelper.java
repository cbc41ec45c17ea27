/*
 * Applies fixed defaults to identity providers that are provisioned OIDC providers.
 * setProvisionedOidcIdpDefaults turns on JIT and marks the provider PROVISIONED, then branches on
 * the provider name. The provider named "ws1-support-idp" gets READONLY_ADMIN_RULESET_ID, and only
 * when it has no rule set yet. Every other provider is overwritten with SUPER_ADMIN_RULESET_ID,
 * the standard claim mapping and admins-only access.
 * updateProvisionedIdpReadOnlyFieldsOnIdpIfNecessary is the update path: it copies the stored
 * external org identifier onto the incoming provider and reapplies those defaults.
 */
package com.vmware.vidm.federation.utils.oidc;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.ProvisionedType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class ProvisionedOidcIdentityProviderHelper
{
	static final String ID_TOKEN_CLAIM_USERNAME = "username";
	static final String ID_TOKEN_CLAIM_FIRST_NAME = "given_name";
	static final String WS1_SUPPORT_ID_TOKEN_CLAIM_FIRST_NAME = "givenName";
	static final String ID_TOKEN_CLAIM_LAST_NAME = "family_name";
	static final String WS1_SUPPORT_ID_TOKEN_CLAIM_LAST_NAME = "familyName";
	static final String ID_TOKEN_CLAIM_EMAIL = "email";
	static final String ID_TOKEN_CLAIM_SUBJECT = "sub";
	static final String ID_TOKEN_CLAIM_DOMAIN = "domain";
	static final String ID_TOKEN_CLAIM_GROUP = "groups";
	public static final UUID SUPER_ADMIN_RULESET_ID = UUID.fromString("1d0b09a1-8744-4f85-8c4f-ac104e586010");
	public static final UUID READONLY_ADMIN_RULESET_ID = UUID.fromString("4059b5ba-6e77-4826-9b26-874ebe5daae4");
	
	/**
	 * Keys are user attribute names and values are ID token claim names. A new map is built on
	 * every call, so no two profiles receive the same map instance.
	 */
	private Map<String, String> createOidcUserAttributeMapping() {
		Map<String, String> oidcUserAttributeMapping = new HashMap<String, String>();
    	oidcUserAttributeMapping.put("userName", ID_TOKEN_CLAIM_USERNAME);
    	oidcUserAttributeMapping.put("firstName", ID_TOKEN_CLAIM_FIRST_NAME);
    	oidcUserAttributeMapping.put("lastName", ID_TOKEN_CLAIM_LAST_NAME);
    	oidcUserAttributeMapping.put("email", ID_TOKEN_CLAIM_EMAIL);
    	oidcUserAttributeMapping.put("ExternalId", ID_TOKEN_CLAIM_SUBJECT);
    	oidcUserAttributeMapping.put("groups", ID_TOKEN_CLAIM_GROUP);
    	return oidcUserAttributeMapping;
	}
	
	public IdentityProvider setProvisionedOidcIdpDefaults (IdentityProvider  identityProvider) {
		// The result of the with* chain is what later steps read. Because the type is already
		// PROVISIONED here, the isWs1SupportIdentityProvider check below is decided by the
		// provider name alone.
		identityProvider = identityProvider.withJitEnabled(Boolean.TRUE)
				.withProvisionedType(ProvisionedType.PROVISIONED);
	    IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();	    
	    if (!isWs1SupportIdentityProvider(identityProvider)) {
	    	idpOidcProfile.setJitUserRuleSetId(SUPER_ADMIN_RULESET_ID);				
	    	idpOidcProfile.setOidcUserAttributeMapping(createOidcUserAttributeMapping());
	    	idpOidcProfile.withAllowAdminsOnly(Boolean.TRUE);
	    }
	    else {
	    	// A rule set already stored on the support provider is kept; only a null value gets
	    	// the read-only admin default.
	    	if (idpOidcProfile.getJitUserRuleSetId() == null) {
	    		idpOidcProfile.setJitUserRuleSetId(READONLY_ADMIN_RULESET_ID);
	    	}
	    }
	    return identityProvider.withIdpOidcProfile(idpOidcProfile);
	}
	
	public IdentityProvider updateProvisionedIdpReadOnlyFieldsOnIdpIfNecessary(IdentityProvider identityProvider, IdentityProvider currentIdp, boolean copyExistingProvisionedIdpFields) {
		// Both conditions must hold, otherwise the incoming provider is returned untouched.
		// currentIdp must be non-null whenever the flag is true, since its type is read.
		if (copyExistingProvisionedIdpFields && (currentIdp.getProvisionedType() == ProvisionedType.PROVISIONED)) {
			// The stored external org identifier overrides whatever the incoming profile holds.
			// Both providers must have a non-null OIDC profile here.
			IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile().withExternalOrgIdentifier(currentIdp.getIdpOidcProfile().getExternalOrgIdentifier());  
			identityProvider = identityProvider.withIdpOidcProfile(idpOidcProfile);
			return setProvisionedOidcIdpDefaults(identityProvider);
		}
		return identityProvider;
	}
	
	public boolean isWs1SupportIdentityProvider(IdentityProvider idp) {
		// The name must match exactly, including case. A null name throws NullPointerException,
		// but only when the type is PROVISIONED, because && skips the name check otherwise.
		return (idp.getProvisionedType() == ProvisionedType.PROVISIONED) && (idp.getIdpName().equals("ws1-support-idp"));
	}
}
