/*
 * Maps each supported OAuth2 grant type to the Spring-injected granter that handles it, so a token
 * request can be dispatched by its grant_type. The constructor fills a mutable map with seven
 * entries and then freezes it into an immutable copy. getTokenGranter looks the type up in that
 * map and throws InvalidGrantTypeException for any type without an entry. The map never changes
 * after construction, so lookups share it without locking.
 */
package com.vmware.vidm.accesscontrol.factory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.vmware.vidm.accesscontrol.TokenGranter;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantTypeException;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.tokengranter.APITokenGranter;
import com.vmware.vidm.accesscontrol.tokengranter.AuthorizationCodeTokenGranter;
import com.vmware.vidm.accesscontrol.tokengranter.ClientCredentialsTokenGranter;
import com.vmware.vidm.accesscontrol.tokengranter.JWTBearerTokenGranter;
import com.vmware.vidm.accesscontrol.tokengranter.RefreshTokenGranter;
import com.vmware.vidm.accesscontrol.tokengranter.TokenExchangeGranter;
import com.vmware.vidm.accesscontrol.tokengranter.password.DelegatePasswordTokenGranter;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides different implementation of {@link TokenGranter} interface based on user's "grant_type" in tokenRequest
 *
 */
@Service
public class OAuth2GrantFactory {
   /**
    * Assigned once in the constructor and only read afterwards; holds exactly one granter per
    * grant type put below.
    */
   private Map<GrantType, TokenGranter> tokenGranters;

   @Autowired
   public OAuth2GrantFactory(ClientCredentialsTokenGranter clientCredentialsTokenGranter,
         JWTBearerTokenGranter jwtBearerTokenGranter,
         AuthorizationCodeTokenGranter authorizationCodeTokenGranter,
         DelegatePasswordTokenGranter passwordTokenGranter,
         RefreshTokenGranter refreshTokenGranter,TokenExchangeGranter tokenExchangeGranter,
         APITokenGranter apiTokenGranter) {
      // Built as a mutable HashMap first so entries can be added one by one before the final
      // immutable copy is taken.
      Map<GrantType, TokenGranter> tokenGrantersMap = Maps.newHashMap();
      tokenGrantersMap.put(GrantType.CLIENT_CREDENTIALS, clientCredentialsTokenGranter);
      tokenGrantersMap.put(GrantType.JWT_BEARER, jwtBearerTokenGranter);
      tokenGrantersMap.put(GrantType.AUTHORIZATION_CODE, authorizationCodeTokenGranter);
      tokenGrantersMap.put(GrantType.PASSWORD, passwordTokenGranter);
      tokenGrantersMap.put(GrantType.REFRESH_TOKEN,refreshTokenGranter);
      tokenGrantersMap.put(GrantType.TOKEN_EXCHANGE,tokenExchangeGranter);
      tokenGrantersMap.put(GrantType.API_TOKEN,apiTokenGranter);
      // ImmutableMap.copyOf makes the mapping read-only and throws on a null key or value, so
      // every granter stored here is non-null.
      tokenGranters = ImmutableMap.copyOf(tokenGrantersMap);
   }

   /**
    * Get instance of {@link TokenGranter} based on grantType
    *
    * @param grantType
    * @return the TokenGranter implementation
    * @throws InvalidGrantTypeException
    *            when the grantType is not supported
    */
   public TokenGranter getTokenGranter(GrantType grantType) {
      // For example, GrantType.PASSWORD returns the DelegatePasswordTokenGranter; any GrantType
      // constant not put in the constructor falls to the else branch and raises the
      // unsupported-grant exception.
      if (tokenGranters.containsKey(grantType)) {
         return tokenGranters.get(grantType);
      } else {
         throw InvalidGrantTypeException.unsupportedGrantType(grantType.toString());
      }
   }

}
