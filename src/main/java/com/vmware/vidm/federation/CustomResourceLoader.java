package com.vmware.vidm.federation;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * Custom resource loader to use. Resolves paths as class path resources
 * relative to this class.
 *
 */
public class CustomResourceLoader extends DefaultResourceLoader {
    /**
     * DefaultResourceLoader falls back here for locations with no URL or classpath prefix. Paths
     * resolve against the runtime class's package unless they start with "/".
     */
    @Override
    protected Resource getResourceByPath(final String path) {
        return new ClassPathResource(path, this.getClass());
    }
}
