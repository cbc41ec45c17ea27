/*
 * Base for directory endpoints. It keeps the DirectoryService and DirectoryMapper given by
 * subclasses and supplies one shared failure handler for directory creation.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.usergroup.mapper.mapstruct.DirectoryMapper;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainsMissingException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainsNotAllowedInDynamicDomainDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.RestrictedAttributeException;
import com.vmware.vidm.usergroup.service.DirectoryService;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.util.function.Function;

public abstract class BaseDirectoryResource extends AbstractBaseResource {

  protected final DirectoryService service;

  protected final DirectoryMapper mapper;

  protected BaseDirectoryResource(DirectoryService service, DirectoryMapper mapper) {
    this.service = service;
    this.mapper = mapper;
  }

  /**
   * Builds a handler for use with exceptionally(). DirectoryAlreadyExistsException becomes 409
   * Conflict. The domain, directory-name, domains-missing, dynamic-domain and restricted-attribute
   * exceptions become 400. Any other throwable is left to Response.failure's own handling. Each
   * call binds a new mapping to the given context, so a handler must not be reused across
   * requests.
   */
  protected static Function<Throwable, Void> mapDirectoryCreationFailures(RoutingContext context) {
    final var completer = com.vmware.vidm.common.vertx.Response
      .failure(context)
      .withMapping(DirectoryAlreadyExistsException.class, Response.Status.CONFLICT)
      .withMapping(DomainAlreadyExistsException.class, Response.Status.BAD_REQUEST)
      .withMapping(DomainsNotAllowedInDynamicDomainDirectoryException.class, Response.Status.BAD_REQUEST)
      .withMapping(DomainsMissingException.class, Response.Status.BAD_REQUEST)
      .withMapping(RestrictedAttributeException.class, Response.Status.BAD_REQUEST)
      .withMapping(DirectoryNameNotAllowedException.class, Response.Status.BAD_REQUEST)
      .withMapping(DomainNameNotAllowedException.class, Response.Status.BAD_REQUEST);

    // The method reference turns the completer into the Function<Throwable, Void> that
    // exceptionally() expects.
    return completer::fail;
  }

}
