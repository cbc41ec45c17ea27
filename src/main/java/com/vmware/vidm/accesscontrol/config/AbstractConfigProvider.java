/*
 * Base for providers that look up config values from CDS. It holds the executor, the names and
 * defaults of known config items, and three maps recording which items may be fetched and which
 * service owns each. The constructor fills those maps before any subclass constructor body runs,
 * so subclasses can read them at once. Subclasses send lookup failures through
 * handleConfigException, which turns a missing item into null and any other error into
 * CDSServiceConfigException. Subclasses also decide, through isConfigItemAllowed, which names they
 * serve.
 */
package com.vmware.vidm.accesscontrol.config;

import com.vmware.vidm.accesscontrol.exceptions.CDSServiceConfigException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigProvider {
    private static final Logger log = LoggerFactory.getLogger(AbstractConfigProvider.class);

    // Should not start periodic refresh and refresh on get
    protected static final boolean DO_NOT_REFRESH_ON_EXPIRY = false;
    // Fail on the first time and retry only once
    protected static final int RETRY_ONCE = 1;
    /**
     * A retry count of zero, the counterpart of RETRY_ONCE.
     */
    protected static final int NO_RETRY = 0;

    /**
     * Value used when a config item has no value. It is null, so callers must allow null.
     */
    protected static final String DEFAULT_CONFIG_VALUE = null;

    /**
     * Feature flags default to off.
     */
    protected static final Boolean DEFAULT_FEATURE_VALUE = Boolean.FALSE;

    /**
     * Owner names, stored as values in the allowed maps below.
     */
    public static final String SERVICE_VIDM = "vidm";
    public static final String SERVICE_ACS = "acs";

    /* GLOBAL CONFIG VALUES */
    public static final String AUDIT_CRUD = "acs.audit.crud";
    public static final String AUDIT_PROTOCOL = "acs.audit.protocol";
    public static final String FETCH_POLICY_FROM_FEDERATION_SERVICE = "fetchPolicyFromFederationForACS";

    /* GLOBAL FEATURES */
    public static final String LAUNCHER_LIVE = "isLauncherLive";

    /* TENANT CONFIG VALUES */
    public static final String FORCE_AUTHN_ENABLED = "orgForceAuthWithAuthenticationContextEnabled";
    public static final String CDSKEY_USE_PASS_WORD_CACHE_TENANT = "orgAlwaysCacheUserPassword";
    public static final String TENANT_EXPECTS_PLAIN_SECRET = "tenantExpectsPlainSecret";
    public static final String ORG_ENABLE_TOKEN_FINGERPRINT = "orgEnableTokenFingerprint";
    public static final String TOKEN_FINGERPRINT_CONFIG = "tokenFingerprintConfig";
    public static final String ORG_RESILIENCY_CONFIGURATION = "orgACSResiliencyConfiguration";
    public static final String ORG_ENABLE_USERGROUP_SERVICE_INTEGRATION = "orgEnableUserGroupServiceIntegration";
    public static final String REST_TOKEN_PUBLISHING_ENABLED = "restTokenPublishingEnabled";
    public static final String ORG_ENABLE_PKCE_SUPPORT = "orgEnablePKCESupport";

    /* Default values */
    public static final String DEFAULT_FETCH_POLICY_FROM_FEDERATION_SERVICE = null;
    /**
     * Defaults are strings, matching the String values that config items carry here.
     */
    public static final String DEFAULT_REST_TOKEN_PUBLISHING_ENABLED = "false";

    public static final String DEFAULT_AUDIT_CRUD = "false";
    public static final String DEFAULT_AUDIT_PROTOCOL = "false";

    public static final String ORG_CONTENT_SECURITY_POLICY_ARTIFACT = "orgContentSecurityPolicyParams";
    public static final String ORG_ENABLE_RBAC_SUPPORT = "orgEnableRBACSupport";


    public static final String ORG_INTELLIGENCE_INSTANCE = "orgIntelligenceInstance";

    // Config items interested in, mapped to the service that owns them
    protected final Map<String, String> allowedGlobalConfigMap = new HashMap<>();
    /**
     * Keys are config item names and values are the owning service. The maps are filled once in
     * the constructor and only read after that.
     */
    protected final Map<String, String> allowedTenantConfigMap = new HashMap<>();
    protected final Map<String, String> allowedGlobalFeatureMap = new HashMap<>();

    /**
     * Stored for subclasses; this class itself only keeps it.
     */
    protected final ContextPassingExecutor executor;

    public AbstractConfigProvider(final ContextPassingExecutor executor) {
        this.executor = executor;
        // Runs inside the superclass constructor, so the maps are filled before subclass field
        // initializers and constructor bodies run.
        this.poplulateConfigMap();
    }

    @Nullable
    /*
     * Handles all the CDS service exceptions
     * Returns null for a missing config item and rethrows all others as CDSServiceConfigException
     * This method is used by all subclasses of this abstract class
     */
    protected <T> T handleConfigException(final String service, final String configName, final Throwable ex) {
        Throwable cleansedException = ExceptionUtils.cleanseTop(ex);
        // for an CDS config item not added
        if (cleansedException instanceof ScNotFoundException) {
            log.info("Service {} config item {} does not exist in CDS", service, configName);
            // A missing item is an expected case. It is logged at info and returned as null, so a
            // caller can fall back to a default.
            return null;
        }

        if (cleansedException instanceof HttpServerException) {
            // The guard skips deserializing the response body when error logging is off.
            if (log.isErrorEnabled()) {
                log.error("Failed to get service {} Config item {} from CDS: {}", service, configName,
                        ((HttpServerException) cleansedException).getResponse().deserialize(String.class), cleansedException);
            }
        } else {
            // For errors that are not HTTP server errors, only the message and the exception
            // itself are logged.
            log.error("Failed to get service {} Config item {} from CDS: {}", service, configName, cleansedException.getMessage(), cleansedException);
        }

        // Every case other than not-found ends here, so this method never returns a non-null
        // value.
        throw new CDSServiceConfigException(cleansedException);
    }

    /* Populate the global, tenant, feature config items that ACS looks up from CDS */
    private void poplulateConfigMap() {
        // GLOBAL CONFIG
        allowedGlobalConfigMap.put(AUDIT_CRUD, SERVICE_VIDM);
        allowedGlobalConfigMap.put(AUDIT_PROTOCOL, SERVICE_VIDM);
        allowedGlobalConfigMap.put(FETCH_POLICY_FROM_FEDERATION_SERVICE, SERVICE_ACS);
        // Registered in the global map, so it is treated as a global item even though its constant
        // is listed among the tenant names.
        allowedGlobalConfigMap.put(TENANT_EXPECTS_PLAIN_SECRET, SERVICE_ACS);
        allowedGlobalConfigMap.put(REST_TOKEN_PUBLISHING_ENABLED, SERVICE_ACS);

        // GLOBAL FEATURE
        allowedGlobalFeatureMap.put(LAUNCHER_LIVE, SERVICE_VIDM);

        // TENANT CONFIG
        allowedTenantConfigMap.put(FORCE_AUTHN_ENABLED, SERVICE_VIDM);
        allowedTenantConfigMap.put(CDSKEY_USE_PASS_WORD_CACHE_TENANT, SERVICE_VIDM);
        allowedTenantConfigMap.put(ORG_ENABLE_TOKEN_FINGERPRINT, SERVICE_VIDM);
        allowedTenantConfigMap.put(TOKEN_FINGERPRINT_CONFIG, SERVICE_VIDM);
        allowedTenantConfigMap.put(ORG_ENABLE_USERGROUP_SERVICE_INTEGRATION, SERVICE_VIDM);
        allowedTenantConfigMap.put(ORG_CONTENT_SECURITY_POLICY_ARTIFACT, SERVICE_VIDM);
        // These two tenant items are owned by acs; every other tenant item here belongs to vidm.
        allowedTenantConfigMap.put(ORG_RESILIENCY_CONFIGURATION, SERVICE_ACS);
        allowedTenantConfigMap.put(ORG_ENABLE_PKCE_SUPPORT, SERVICE_ACS);
        allowedTenantConfigMap.put(ORG_ENABLE_RBAC_SUPPORT, SERVICE_VIDM);
        allowedTenantConfigMap.put(ORG_INTELLIGENCE_INSTANCE, SERVICE_VIDM);
    }

    // Whether the named config item may be looked up from CDS
    abstract boolean isConfigItemAllowed(String name);
}
