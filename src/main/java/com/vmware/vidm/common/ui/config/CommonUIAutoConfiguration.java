/*
 * Spring Boot auto-configuration that applies only when a MessageSource bean exists. It supplies
 * the shared UI infrastructure: a ForkJoinPool-backed executor, the message-resource wrapper, the
 * FreeMarker template engine and one instance of each page renderer. Every bean except
 * CookieValidationRunner backs off when the application already defines one of the same type (or,
 * for the executor, the same name), so any of them can be replaced by declaring your own. Creating
 * the MessageResourceWrapper bean also registers the UI message bundle on the shared
 * MessageSource.
 */
package com.vmware.vidm.common.ui.config;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.internal.FormSubmitRenderer;
import com.vmware.vidm.common.ui.AccessDeniedRenderer;
import com.vmware.vidm.common.ui.AuthChoiceRenderer;
import com.vmware.vidm.common.ui.AutoSubmitFormRenderer;
import com.vmware.vidm.common.ui.CustomAccessDeniedRenderer;
import com.vmware.vidm.common.ui.DetailedErrorRenderer;
import com.vmware.vidm.common.ui.DeviceDetectionFormRenderer;
import com.vmware.vidm.common.ui.DomainSelectionRenderer;
import com.vmware.vidm.common.ui.DynamicFormRenderer;
import com.vmware.vidm.common.ui.FallbackAuthenticationUserPromptRenderer;
import com.vmware.vidm.common.ui.LocalPasswordFormRenderer;
import com.vmware.vidm.common.ui.LoginDisclaimerRenderer;
import com.vmware.vidm.common.ui.LogoutRenderer;
import com.vmware.vidm.common.ui.MessageResourceWrapper;
import com.vmware.vidm.common.ui.UserNameDomainFormRenderer;
import com.vmware.vidm.common.ui.UserNameFormRenderer;
import com.vmware.vidm.common.utils.CookieValidationRunner;

import io.vertx.core.Vertx;
import io.vertx.ext.web.templ.freemarker.FreeMarkerTemplateEngine;
import io.vertx.ext.web.templ.freemarker.impl.VidmFreeMarkerTemplateEngineImpl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.AbstractResourceBasedMessageSource;

@AutoConfiguration
@ConditionalOnBean(MessageSource.class)
public class CommonUIAutoConfiguration {

	/**
	 * Basename that getMessageResourceWrapper adds to a resource-based MessageSource, so UI
	 * message keys resolve through the application's existing source.
	 */
	public static final String UI_MESSAGE_RESOURCES = "/UIMessageResources";
	/**
	 * Bean name of the executor. The missing-bean check on executor() matches by this name, so an
	 * application bean registered under it replaces the pool entirely.
	 */
	public static final String UI_EXECUTOR = "common-ui-executor";

	private static final Logger log = LoggerFactory.getLogger(CommonUIAutoConfiguration.class);

	/**
	 * Passed unchanged to the template engine. When the property is absent, the value defaults to
	 * Long.MAX_VALUE milliseconds.
	 */
	@Value("${freemarker.cache.update.delay.millis:" + Long.MAX_VALUE + "}")
	private long freemarkerTemplateUpdateDelayInMillis;

	/**
	 * Registers a single common-ui executor for the application, backed by a ForkJoinPool.
	 *
	 * @return {@link ContextPassingExecutor}
	 */
	@Bean(UI_EXECUTOR)
	@ConditionalOnMissingBean(name = UI_EXECUTOR)
	public ContextPassingExecutor executor() {
		// Wraps the default worker factory only to rename threads. For example, the worker at pool
		// index 0 becomes common-ui-pool-0, which tells these threads apart from other pools in
		// thread dumps and logs.
		final ForkJoinPool.ForkJoinWorkerThreadFactory threadFactory = (ForkJoinPool pool) -> {
			final ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
			worker.setName("common-ui-pool-" + worker.getPoolIndex());
			return worker;
		};

		// Sends any throwable that escapes a pool thread to the error log, with the thread name
		// and the stack trace.
		final Thread.UncaughtExceptionHandler exceptionHandler = (Thread th, Throwable ex) ->
				log.error("ALERT!! Common-UI thread '{}' threw an uncaught exception.", th.getName(), ex);

		// Parallelism equals the processor count, so a machine reporting 8 processors gets up to 8
		// workers. The final true selects asyncMode, which runs forked tasks that are never joined
		// in FIFO order.
		final ForkJoinPool pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors(), threadFactory,
				exceptionHandler, true);
		// Callers receive the pool through ContextPassingExecutor rather than as a raw
		// ForkJoinPool.
		return new ContextPassingExecutor(pool);
	}

	@Bean
	@ConditionalOnMissingBean(MessageResourceWrapper.class)
	public MessageResourceWrapper getMessageResourceWrapper(MessageSource messageSource) {
		// Only resource-based sources offer addBasenames, so any other MessageSource is left
		// untouched. Because the registration happens as a side effect of creating this bean, an
		// application-supplied MessageResourceWrapper skips it.
		if (messageSource instanceof AbstractResourceBasedMessageSource) {
			((AbstractResourceBasedMessageSource) messageSource)
					.addBasenames(UI_MESSAGE_RESOURCES);
		}
		return new MessageResourceWrapper();
	}

	@Bean
	@ConditionalOnMissingBean(FreeMarkerTemplateEngine.class)
	public FreeMarkerTemplateEngine templateEngine(Vertx vertx) {
		// Needs a Vertx bean in the context. The configured update delay is handed to the engine
		// as the second argument.
		return new VidmFreeMarkerTemplateEngineImpl(vertx, freemarkerTemplateUpdateDelayInMillis);
	}


	/**
	 * The renderer beans from here on share one pattern: a no-argument instance, created only when
	 * the application has not defined a bean of that type.
	 */
	@Bean
	@ConditionalOnMissingBean(AccessDeniedRenderer.class)
	public AccessDeniedRenderer getAccessDeniedRenderer() {
		return new AccessDeniedRenderer();
	}


	@Bean
	@ConditionalOnMissingBean(CustomAccessDeniedRenderer.class)
	public CustomAccessDeniedRenderer getCustomAccessDeniedRenderer() {
		return new CustomAccessDeniedRenderer();
	}


	@Bean
	@ConditionalOnMissingBean(AutoSubmitFormRenderer.class)
	public AutoSubmitFormRenderer getAutoSubmitFormRenderer() {
		return new AutoSubmitFormRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(DeviceDetectionFormRenderer.class)
	public DeviceDetectionFormRenderer getDeviceDetectionFormRenderer() {
		return new DeviceDetectionFormRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(UserNameFormRenderer.class)
	public UserNameFormRenderer getUserNameFormRenderer() {
		return new UserNameFormRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(UserNameDomainFormRenderer.class)
	public UserNameDomainFormRenderer getUserNameDomainFormRenderer() {
		return new UserNameDomainFormRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(LogoutRenderer.class)
	public LogoutRenderer getLogoutRenderer() {
		return new LogoutRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(LocalPasswordFormRenderer.class)
	public LocalPasswordFormRenderer getLocalPasswordFormRenderer() {
		return new LocalPasswordFormRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(DomainSelectionRenderer.class)
	public DomainSelectionRenderer getDomainSelectionRenderer() {
		return new DomainSelectionRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(DetailedErrorRenderer.class)
	public DetailedErrorRenderer getDetailedErrorRenderer() {
		return new DetailedErrorRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(DynamicFormRenderer.class)
    public DynamicFormRenderer getDynamicFormRenderer() {
        return new DynamicFormRenderer();
    }

	@Bean
	@ConditionalOnMissingBean(FormSubmitRenderer.class)
	public FormSubmitRenderer getFormSubmitRenderer() {
		return new FormSubmitRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(LoginDisclaimerRenderer.class)
	public LoginDisclaimerRenderer getLogonBannerRenderer() {
		return new LoginDisclaimerRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(FallbackAuthenticationUserPromptRenderer.class)
	public FallbackAuthenticationUserPromptRenderer getFallbackAuthenticationUserPromptRenderer() {
		return new FallbackAuthenticationUserPromptRenderer();
	}

	@Bean
	@ConditionalOnMissingBean(AuthChoiceRenderer.class)
	public AuthChoiceRenderer getAuthChoiceRenderer() {
		return new AuthChoiceRenderer();
	}

	/**
	 * Unlike the beans above, this one has no missing-bean condition, so it is registered whenever
	 * this configuration is active.
	 */
	@Bean
	public CookieValidationRunner getCookieValidationRunner() {
		return new CookieValidationRunner();
	}

}
