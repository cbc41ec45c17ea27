package io.vertx.ext.web.templ.freemarker.impl;

import freemarker.cache.TemplateLoader;

import io.vertx.core.Vertx;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Loads FreeMarker templates through the Vert.x file system (files and class path resources).
 * Templates are read as UTF-8 and carry the file's modification time, so a template is read again
 * only after it changed and the configured update delay passed.
 */
public class CustomFreeMarkerTemplateLoader implements TemplateLoader {

  private final Vertx vertx;

  public CustomFreeMarkerTemplateLoader(Vertx vertx) {
    this.vertx = vertx;
  }

  @Override
  public Object findTemplateSource(String name) throws IOException {
    try {
      if (!vertx.fileSystem().existsBlocking(name)) {
        return null;
      }
      String template = vertx.fileSystem().readFileBlocking(name).toString(StandardCharsets.UTF_8);
      return new TemplateSource(name, template, lastModified(name));
    } catch (RuntimeException e) {
      throw new IOException(e);
    }
  }

  @Override
  public long getLastModified(Object templateSource) {
    return ((TemplateSource) templateSource).lastModified;
  }

  @Override
  public Reader getReader(Object templateSource, String encoding) {
    return new StringReader(((TemplateSource) templateSource).source);
  }

  @Override
  public void closeTemplateSource(Object templateSource) {
    // the source is held in memory, nothing to release
  }

  private long lastModified(String name) {
    try {
      return vertx.fileSystem().propsBlocking(name).lastModifiedTime();
    } catch (RuntimeException e) {
      // no file time known (e.g. a resource inside a jar): treat it as changed now
      return System.currentTimeMillis();
    }
  }

  private static final class TemplateSource {
    private final String name;
    private final String source;
    private final long lastModified;

    private TemplateSource(String name, String source, long lastModified) {
      this.name = name;
      this.source = source;
      this.lastModified = lastModified;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof TemplateSource && Objects.equals(name, ((TemplateSource) o).name);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(name);
    }
  }
}
