/*
 * Renders FreeMarker templates for Vert.x Web, caching templates in the Vert.x template cache on
 * top of FreeMarker's own soft cache. The constructor builds one Configuration with a Vert.x
 * object wrapper, an update delay and a custom loader. On each render the Vert.x cache is checked
 * first; on a miss the template is loaded through that Configuration and stored. The template is
 * then processed into a buffer that goes to the handler. Any exception from loading or processing
 * reaches the handler as a failed future.
 */
package io.vertx.ext.web.templ.freemarker.impl;

import freemarker.cache.SoftCacheStorage;
import freemarker.template.Configuration;
import freemarker.template.Template;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.common.template.CachingTemplateEngine;
import io.vertx.ext.web.common.template.impl.TemplateHolder;
import io.vertx.ext.web.templ.freemarker.FreeMarkerTemplateEngine;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         Modification in freemarker config
 *
 */
public class VidmFreeMarkerTemplateEngineImpl extends CachingTemplateEngine<Template> implements FreeMarkerTemplateEngine {
  private final static Logger log = LoggerFactory.getLogger(VidmFreeMarkerTemplateEngineImpl.class);
  private static final String FREEMARKER_EXTENSION = "ftl";

  private final Configuration config;

  public VidmFreeMarkerTemplateEngineImpl(Vertx vertx, long templateUpdateDelayInMillis) {
    super(vertx, FREEMARKER_EXTENSION);
    config = new Configuration(Configuration.VERSION_2_3_28);
    config.setObjectWrapper(new VertxWebObjectWrapper(config.getIncompatibleImprovements()));
    log.info("Freemarker config - delay in millis (for checking whether there is a newer version of a template than the cached one): {}", templateUpdateDelayInMillis);
    // The delay sets how often FreeMarker checks the loader for a newer source of a cached
    // template.
    config.setTemplateUpdateDelayMilliseconds(templateUpdateDelayInMillis);
    // cached templates may be reclaimed by the garbage collector under memory pressure
    config.setCacheStorage(new SoftCacheStorage());
    // templates are looked up without locale-specific variants
    config.setLocalizedLookup(false);
    config.setTemplateLoader(new CustomFreeMarkerTemplateLoader(vertx));
  }

  public FreeMarkerTemplateEngine setExtension(String ext) {
    this.extension = ext;
    return this;
  }

  /**
   * Returns the FreeMarker Configuration cast to whatever type the caller expects, so a wrong type
   * fails with ClassCastException at the caller.
   */
  public <T> T unwrap() {
    return (T) config;
  }

  @Override
  public void render(Map<String, Object> context, String templateFile, Handler<AsyncResult<Buffer>> handler) {
    try {
      TemplateHolder<Template> templateHolder = getTemplate(templateFile);
      Template template = Objects.nonNull(templateHolder) ? templateHolder.template() : null;
      if (Objects.isNull(template)) {
        // Configuration lookups are serialized on this engine instance.
        synchronized (this) {
          template = config.getTemplate(adjustLocation(templateFile));
        }
        // The cache key is the name as passed in, not the adjusted location.
        putTemplate(templateFile, new TemplateHolder<>(template));
      }
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        template.process(context, new OutputStreamWriter(baos));
        // The output is copied into one buffer only after processing has finished.
        handler.handle(Future.succeededFuture(Buffer.buffer(baos.toByteArray())));
      }
    } catch (Exception ex) {
      handler.handle(Future.failedFuture(ex));
    }
  }
}
