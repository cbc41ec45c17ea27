package com.vmware.vidm.federation.authenticator.saml;

import com.vmware.vidm.cache.CachedObject;

/**
 * Dummy cache object to track message-id in the saml response for replay
 * prevention.
 */
public class CachedSamlResponseReplay extends CachedObject {

}
