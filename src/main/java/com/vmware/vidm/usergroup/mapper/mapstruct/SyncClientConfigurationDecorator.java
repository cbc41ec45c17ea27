/*
 * Wraps the plain configuration mapper to add self links and input defaults. Each call goes to the
 * injected delegate, and the decorator then adjusts the result. Single media and list media get a
 * self URI under /usergroup/syncclientconfigurations, and inbound media get an empty directory set
 * when none was sent. The per-item list mapping passes straight through, so items from
 * toSyncClientConfigurationsMedia or inside toListMedia carry no self URI of their own.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.SyncClientConfigurationListMedia;
import com.vmware.vidm.usergroup.SyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class SyncClientConfigurationDecorator implements SyncClientConfigurationMapper {

    /**
     * Builds the service's base URI from the request context.
     */
    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;

    /**
     * Bean that does the field-by-field mapping. The qualifier selects it over the primary bean,
     * which is this decorator's own subclass and would otherwise be injected into itself.
     */
    @Autowired
    @Qualifier("delegate")
    private SyncClientConfigurationMapper delegate;

    @Override
    public SyncClientConfigurationMedia toSyncClientConfigurationMedia(SyncClientConfiguration syncClientConfiguration,
                                                                       RoutingContext context, String tenantIdFromPath) {
        SyncClientConfigurationMedia syncClientConfigurationMedia = delegate.toSyncClientConfigurationMedia(
                syncClientConfiguration, context, tenantIdFromPath);
        // The self URI is the collection path followed by the client id, read from the input
        // configuration rather than from the mapped media.
        return (SyncClientConfigurationMedia) syncClientConfigurationMedia.withSelfUri(
                getUri(context, syncClientConfiguration.getClientId()));
    }

    @Override
    public List<SyncClientConfigurationMedia> toSyncClientConfigurationsMedia(List<SyncClientConfiguration> syncClientConfigurationList) {
        return delegate.toSyncClientConfigurationsMedia(syncClientConfigurationList);
    }

    @Override
    public SyncClientConfigurationListMedia toListMedia(List<SyncClientConfiguration> syncClientConfigurationList,
                                                        RoutingContext context, String tenantIdFromPath) {
        SyncClientConfigurationListMedia syncClientConfigurationListMedia = delegate.toListMedia(syncClientConfigurationList,
                context, tenantIdFromPath);
        // The list's self URI is the collection path with no id.
        return (SyncClientConfigurationListMedia) syncClientConfigurationListMedia.withSelfUri(getUri(context));
    }

    @Override
    public SyncClientConfiguration toSyncClientConfiguration(SyncClientConfigurationMedia syncClientConfigurationMedia) {
        // A missing directory set becomes an empty one before delegating, so the resulting
        // configuration has an empty set rather than none. The delegate copies the set, so the
        // immutable empty set itself is not stored.
        if (syncClientConfigurationMedia.getDirectoryIds() == null) {
            syncClientConfigurationMedia.setDirectoryIds(Collections.emptySet());
        }
        return delegate.toSyncClientConfiguration(syncClientConfigurationMedia);
    }

    /**
     * Only the path of the built value is kept, so the result is a relative, path-only URI with no
     * scheme or host.
     */
    protected URI getUri(RoutingContext context) {
        return URI.create(uriHelper.createVidmUriBuilder(context)
                .withPath("/usergroup/syncclientconfigurations")
                .build()
                .getPath());
    }

    /**
     * Same collection path, with the id appended after it.
     */
    protected URI getUri(RoutingContext context, String id) {
        return URI.create(uriHelper.createVidmUriBuilder(context)
                .withPath("/usergroup/syncclientconfigurations")
                .append(id)
                .build()
                .getPath());
    }
}
