/*
 * Maps directory business objects to their media form for responses, and media back to directories
 * for create and update requests. The self-link methods first build the plain media through the
 * abstract toDirectoryMedia(Directory), then attach a path that uriHelper builds from the routing
 * context. uriHelper must be injected before any link-building method runs. Create and update
 * differ only in that update copies the incoming version.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.DirectoryListMedia;
import com.vmware.vidm.usergroup.DirectoryMedia;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Mapper(uses = {EntityFactory.class, UtilMapper.class}, unmappedTargetPolicy = ReportingPolicy.WARN)
public abstract class DirectoryMapper {
    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;

    @Mapping(target = "links", ignore = true)
    public DirectoryMedia toDirectoryMedia(Directory directory, RoutingContext context) {
        // Delegates with the default directories collection path.
        return toDirectoryMedia(directory, context, "/usergroup/directories");
    }

    @Mapping(target = "links", ignore = true)
    public DirectoryMedia toDirectoryMedia(Directory directory, RoutingContext context, String path) {
        // The media is built first without selfUri or links, then only the path part of the built
        // URI is kept as the self URI, dropping scheme and host. The directory id is appended to
        // the given path. A directory with a null id fails with NullPointerException from
        // requireNonNull, and a null directory fails on getId.
        var directoryMedia = toDirectoryMedia(directory);
        return (DirectoryMedia) directoryMedia.withSelfUri(getUri(context, Objects.requireNonNull(directory.getId()).toString(), path).getPath());
    }

    // The list's self link is the collection path. Its items get no self link of their own,
    // because toDirectoriesMedia uses the link-free single-item mapping.
    public DirectoryListMedia toListMedia(List<Directory> directory, RoutingContext context) {
        var directoryMediaList = toDirectoriesMedia(directory);
        return (DirectoryListMedia) new DirectoryListMedia()
                .withItems(directoryMediaList)
                .withSelfUri(getUri(context).getPath());
    }

    protected URI getUri(RoutingContext context) {
        // Builds the collection URI for the request's host context, with no id appended.
        return uriHelper.createVidmUriBuilder(context).withPath("/usergroup/directories").build();
    }

    protected URI getUri(RoutingContext context, String id, String path) {
        // Appends the id to the caller's path, so the same helper serves any collection path
        // passed in.
        return uriHelper.createVidmUriBuilder(context).withPath(path).append(id).build();
    }

    public abstract List<DirectoryMedia> toDirectoriesMedia(List<Directory> directories);

    // selfUri and links are left unset here for the context-aware overloads to fill.
    @Mappings({
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "links", ignore = true),
    })
    public abstract DirectoryMedia toDirectoryMedia(Directory directory);

    // A create request's version is not copied. Audit dates, internal id and the deletion flag are
    // never taken from the request, and the tenant comes from the separate argument rather than
    // from the media.
    @Mappings({
            @Mapping(target = "tenantId", source = "tenantId"),
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "lastModifiedDate", ignore = true),
            @Mapping(target = "internalId", ignore = true),
            @Mapping(target = "markedForDeletion", ignore = true)
    })
    public abstract Directory fromCreateDirectoryMedia(DirectoryMedia directoryMedia, String tenantId);

    // Same as create, except that the request's version is copied onto the directory.
    @Mappings({
            @Mapping(target = "tenantId", source = "tenantId"),
            @Mapping(target = "createdDate", ignore = true),
            @Mapping(target = "lastModifiedDate", ignore = true),
            @Mapping(target = "internalId", ignore = true),
            @Mapping(target = "markedForDeletion", ignore = true)
    })
    public abstract Directory fromUpdateDirectoryMedia(DirectoryMedia directoryMedia, String tenantId);

}
