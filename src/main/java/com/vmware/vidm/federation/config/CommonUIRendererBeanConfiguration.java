/*
 * Registers two DetailedErrorRenderer beans under the names held in the constants below.
 */
package com.vmware.vidm.federation.config;

import com.vmware.vidm.common.ui.DetailedErrorRenderer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class CommonUIRendererBeanConfiguration {
    public static final String UI_ERROR_PAGE_NO_BRANDING = "detailed-error-page-no-branding";
    public static final String UI_ERROR_PAGE_WITH_BRANDING = "detailed-error-page-with-branding";

    /**
     * Marked primary, so injection without a qualifier gets this instance built with the
     * no-argument constructor.
     */
    @Primary
    @Bean(UI_ERROR_PAGE_WITH_BRANDING)
    public DetailedErrorRenderer getDetailedErrorRendererWithBranding() {
        return new DetailedErrorRenderer();
    }
    /**
     * Callers must ask for this bean by its name; it is built with false.
     */
    @Bean(UI_ERROR_PAGE_NO_BRANDING)
    public DetailedErrorRenderer getDetailedErrorRendererWithNoBranding() {
        return new DetailedErrorRenderer(false);
    }
}
