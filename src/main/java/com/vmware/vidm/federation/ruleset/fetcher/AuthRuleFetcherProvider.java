/*
 * Chooses the rule fetcher that serves an access-control request, using request headers and the
 * resource ID. App-catalog evaluation, signalled by the IS_APP_CATALOG_POLICY header, is checked
 * first and goes to AppCatalogRuleFetcher. Otherwise a request with a resource ID goes to the
 * local-admin fetcher when its local-admin header is true, and to the WS1 support decorator when
 * it is not. Requests without a resource ID fall back to the inherited provider.
 */
package com.vmware.vidm.federation.ruleset.fetcher;

import com.amazonaws.util.CollectionUtils;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcher;
import com.vmware.vidm.common.accesscontrol.retrieval.RuleFetcherProvider;
import com.vmware.vidm.common.http.client.HttpClientProvider;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class AuthRuleFetcherProvider extends RuleFetcherProvider {

    private static final Logger log = LoggerFactory.getLogger(AuthRuleFetcherProvider.class);

    private final LocalAdminAuthRulesFetcher localAdminAuthRulesFetcher;
    private final Ws1SupportAuthRulesFetcherDecorator ws1SupportAuthRulesFetcherDecorator;
    private final AppCatalogRuleFetcher appCatalogRuleFetcher;

    @Autowired
    public AuthRuleFetcherProvider(
            LocalAdminAuthRulesFetcher localAdminAuthRulesFetcher,
            Ws1SupportAuthRulesFetcherDecorator ws1SupportAuthRulesFetcherDecorator,
            HttpClientProvider httpClientProvider,
            AppCatalogRuleFetcher appCatalogRuleFetcher) {
        super(httpClientProvider);
        this.localAdminAuthRulesFetcher = localAdminAuthRulesFetcher;
        this.ws1SupportAuthRulesFetcherDecorator = ws1SupportAuthRulesFetcherDecorator;
        this.appCatalogRuleFetcher = appCatalogRuleFetcher;
    }

    /**
     * Order matters here. The app-catalog check runs first, so a request flagged both app-catalog
     * and local-admin receives the app-catalog fetcher.
     */
    @Override
    public RuleFetcher getRuleFetcher(ResourceRequest resourceRequest) {
        if (isAppCatalogPolicyEvaluation(resourceRequest)) {
            return appCatalogRuleFetcher;
        }

        if (resourceRequest.getResourceId() != null) {
            if (LocalAdminAuthRulesFetcher.isLocalAdminLogin(resourceRequest)) {
                return localAdminAuthRulesFetcher;
            }
            return ws1SupportAuthRulesFetcherDecorator;
        }
        // With no resource ID, the inherited choice applies.
        return super.getRuleFetcher(resourceRequest);
    }

    /**
     * Reads only the first header value. Boolean.parseBoolean treats anything but case-insensitive
     * "true" as false, so "yes" returns false. A true flag with a null resource ID throws
     * IllegalStateException instead of being routed elsewhere, because the app-catalog fetcher
     * looks up rule sets by that ID.
     */
    private boolean isAppCatalogPolicyEvaluation(final ResourceRequest resourceRequest) {
        final List<String> appCatalogPolicyFlagHeader = resourceRequest.getHeaders().get(
                AppCatalogRuleFetcher.IS_APP_CATALOG_POLICY);

        // A missing header and an empty value list both count as absent.
        final boolean appCatalogPolicyFlagPresent = !CollectionUtils.isNullOrEmpty(appCatalogPolicyFlagHeader);

        if (appCatalogPolicyFlagPresent) {
            final boolean appCatalogPolicyEvaluation = Boolean.parseBoolean(appCatalogPolicyFlagHeader.get(0));

            if (appCatalogPolicyEvaluation && resourceRequest.getResourceId() == null) {
                log.error("App catalog policy evaluation requested but ResourceRequest#getResourceId returned null");

                throw new IllegalStateException("auth.rule.fetcher.inconsistent.resource.request.bad.resource.id");
            }

            return appCatalogPolicyEvaluation;
        } else {
            return false;
        }
    }
}
