/*
 * Registers X-Ray tracing beans through Spring Boot auto-configuration, but only when
 * xray.tracing.enabled is true. The beans are an HTTP instrumentor named by xray.service.name, an
 * initializer built on that instrumentor, and a Vert.x aspect. Each bean is skipped if the
 * application already defines a bean of the checked type, so an application can supply its own.
 */
package com.vmware.vidm.common.tracing.config;

import com.vmware.vidm.common.tracing.IdmXRayInitializer;
import com.vmware.vidm.common.tracing.aop.AbstractXRayAspect;
import com.vmware.vidm.common.tracing.aop.vertx.XRayVertxAspect;
import com.vmware.vidm.common.tracing.http.IdmXRayHttpInstrumentor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class TraceAutoConfiguration {
	/**
	 * Falls back to Unknown_Service when xray.service.name is unset, and is handed to the
	 * instrumentor.
	 */
	@Value("${xray.service.name:Unknown_Service}")
	private String serviceName;

	@Value("${xray.tracing.enabled:false}")
	public boolean tracingEnabled;

	// disabled by default
	@Value("${csp.tracing.enabled:false}")
	public boolean cspTracingEnabled;

	@Bean
	@ConditionalOnMissingBean(IdmXRayHttpInstrumentor.class)
	@ConditionalOnProperty(name = "xray.tracing.enabled", havingValue = "true")
	public IdmXRayHttpInstrumentor getIdmXRayHttpInstrumentor() {
		return new IdmXRayHttpInstrumentor(serviceName);
	}

	/**
	 * Spring passes in whichever IdmXRayHttpInstrumentor bean exists: the one above or one defined
	 * by the application.
	 */
	@Bean
	@ConditionalOnMissingBean(IdmXRayInitializer.class)
	@ConditionalOnProperty(name = "xray.tracing.enabled", havingValue = "true")
	public IdmXRayInitializer getIdmXRayInitializer(IdmXRayHttpInstrumentor httpInstrumentor) {
		return new IdmXRayInitializer(httpInstrumentor);
	}

	/**
	 * Backs off if any AbstractXRayAspect bean exists, not only an XRayVertxAspect.
	 */
	@Bean
	@ConditionalOnMissingBean(AbstractXRayAspect.class)
	@ConditionalOnProperty(name = "xray.tracing.enabled", havingValue = "true")
	public XRayVertxAspect getXRayVertxAspect() {
		return new XRayVertxAspect();
	}
}
