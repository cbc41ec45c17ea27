/*
 * Serves the admin REST endpoints for broker directories: creating a directory, listing
 * directories, and switching an existing directory's provisioning type. Each handler builds a
 * CompletableFuture chain that maps media to service input with the injected mappers, calls a
 * service, maps the result back to media, and writes it to the Vert.x RoutingContext under an
 * endpoint-specific vendor media type. A failure in any stage skips the remaining stages and
 * reaches an exceptionally step, which hands the error to Response.failure(routingContext)::fail,
 * and for the create and switch endpoints first maps known exception classes to HTTP statuses.
 * Handlers return a Void future because the response is written to the RoutingContext as a side
 * effect, not returned. The text-block constants are used only as OpenAPI example bodies in the
 * annotations.
 */
package com.vmware.vidm.usergroup.resource.broker;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.BrokerDirectoryList;
import com.vmware.vidm.usergroup.broker.BrokerDirectoryMedia;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningRequestMedia;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningResponseMedia;
import com.vmware.vidm.usergroup.broker.TargetProvisioningType;
import com.vmware.vidm.usergroup.mapper.mapstruct.BrokerDirectoryMapper;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapDirectoryConfigMapper;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningTransitionException;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningValidationRequestException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainCaseInsensitiveException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainNotFoundOnDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainsMissingException;
import com.vmware.vidm.usergroup.model.exceptions.directory.InvalidDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.PreProvisionedGroupsNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.PreProvisionedGroupsNotEnabledException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationInvalidStateException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.resource.validator.provisioning.BrokerDirectorySwitchProvisioningRequestValidatorFactory;
import com.vmware.vidm.usergroup.service.DirectoryService;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectorySwitchProvisioningService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Validated
@Component
@Path("/usergroup/broker/directories")
@RolesAllowed("admin")
@Tags({ @Tag(name = "administration", description = "Identity Broker API management endpoints"), @Tag(name = "directories", description = "Endpoints for managing directory configurations") })
public class BrokerDirectoriesResource extends AbstractBaseResource implements BrokerSecuritySchemes {

  // Serves as both the request example and the 201 response example for a JIT directory in
  // createNewDirectory's annotations. Its pre-provisioned group entry names domain1, which also
  // appears in domains and as default_domain.
  private static final String JIT_DIRECTORY_REQUEST_RESPONSE = """
      {
        "name": "my_dir_1",
        "domains": [
          "domain1"
        ],
        "default_domain": "domain1",
        "source": "OKTA",
        "type": "JIT",
        "pre_provisioned_groups_enabled": true,
        "pre_provisioned_groups_list": [
          {
            "domain" : "domain1",
            "groups" : ["group1", "group2"]
          }
        ]
      }
      """;

  // Provisioned-directory example used for both the request and the response of
  // createNewDirectory; unlike the JIT example it carries no pre-provisioned group fields.
  private static final String PROVISIONED_DIRECTORY_REQUEST_RESPONSE = """
      {
        "name": "my_dir_2",
        "domains": [
          "domain1"
        ],
        "default_domain": "domain1",
        "source": "AZURE",
        "type": "PROVISIONED"
      }
      """;

  // Example JIT switch request for switchProvisioningMethod. Its targetProvisioningType selects
  // the validator, and it has no directoriesConfiguration, so the LDAP config mapping step in that
  // method is skipped for it.
  private static final String JIT_PROVISIONING_TYPE_REQUEST = """
      {
          "targetProvisioningType": "JIT",
          "brokerDirectoryId": "cb7acbfb-8202-4621-ad51-ade0ad49e2d1",
          "jitPreProvisioningGroups": {
              "preProvisionedGroupsEnabled": true,
              "preProvisionedGroups": [
                  {
                      "domain": "domain1",
                      "groups": [
                          "group1",
                          "group2"
                      ]
                  }
              ]
          },
          "identityProvider": {
                "idpId": "f4d49163-1cb3-4a8b-b966-03528c747097",
                "oidcProfile": {
                    "oidcUserAttributeMapping": {
                        "email": "user_email"
                    }
                },
                "samlProfile": {
                    "jitGroupMembershipAttrName": "groups"
                }
            }
      }
      """;

  // Example LDAP switch request. It has one directoriesConfiguration entry that pairs an LDAP
  // config with a broker directory id and target domain, so the switch handler replaces the mapped
  // request's directoriesConfiguration with the output of ldapDirectoryConfigMapper.
  private static final String LDAP_PROVISIONING_TYPE_REQUEST = """
        {
            "targetProvisioningType": "LDAP",
             "preview": false,
             "retentionPeriod": "P2D",
            "directoriesConfiguration": [
                {
                    "ldapDirectoryConfig": {
                        "name": "example_ldap_dir_config_name",
                        "domainControllerHost": "string",
                        "domainControllerPort": 636,
                        "domainControllerSecondaryHost": "string",
                        "domainControllerSecondaryPort": 636,
                        "type": "ACTIVE_DIRECTORY_LDAP",
                        "certificate": {
                            "filename": "server.crt",
                            "certificate": "[\\"-----BEGIN CERTIFICATE-----\\\\n<encoded-certificate>\\\\n-----END CERTIFICATE-----\\\\"
                        },
                        "secondaryServerCertificate": {
                            "filename": "server.crt",
                            "certificate": "[\\"-----BEGIN CERTIFICATE-----\\\\n<encoded-certificate>\\\\n-----END CERTIFICATE-----\\\\"
                        },
                        "bindDn": "uid=admin,ou=system",
                        "baseDn": "dc=example,dc=org",
                        "directorySearchAttribute": "sAMAccountName",
                        "communicationMode": "SSL",
                        "groupsFilterQuery": "(objectClass=group)",
                        "usersFilterQuery": "(objectClass=user)",
                        "objectUuidAttribute": "entryUUID",
                        "bindUserFilterQuery": "(objectClass=user)",
                        "openLdapConfigurations": {
                            "directorySearchUserAttribute": "uid",
                            "directorySearchGroupAttribute": "memberOf",
                            "uniquelyIdentifiableAttributeForUser": "distinguishedName",
                            "uniquelyIdentifiableAttributeForGroup": "distinguishedName",
                            "userMembershipsFilterQuery": "uid",
                            "membershipAttribute": "member"
                        },
                        "bindDnPassword": "sample_password",
                        "useForAuthentication": true
                    },
                    "directory": {
                        "brokerDirectoryId": "cb7acbfb-8202-4621-ad51-ade0ad49e2d1",
                        "targetDomain": "myDomain.com"
                    }
                }
            ],
            "identityProvider": {
                  "idpId": "f4d49163-1cb3-4a8b-b966-03528c747097",
                  "oidcProfile": {
                      "openIdUserIdentifierAttribute": "sub",
                      "internalUserIdentifierAttribute": "ExternalId"
                  },
                  "samlProfile": {
                      "samlNameIdUserAttributeMapping": {
                          "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified": "useName"
                      },
                      "samlIdentityUserAttributeMapping": {
                          "samlAttributeFormat": "urn:oasis:names:tc:SAML:2.0:attrname-format:basic",
                          "samlAttributeName": "uid",
                          "idmAttribute": "userName"
                      },
                      "requestNameIdFormatType": "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"
                  }
              }
        }
      """;

  // Passed as the second argument to directoryService.getAll when listing, so the list call always
  // sends true for that flag.
  public static final boolean INCLUDE_DIRECTORIES_MARKED_FOR_DELETION = true;
  // Converts in both directions between API media and service objects: the directory create input
  // and output, the directory list, and the switch-provisioning request and response.
  @Autowired
  private BrokerDirectoryMapper brokerDirectoryMapper;

  // Used only by createNewDirectory, whose configureDirectory call returns a stage that the chain
  // composes on.
  @Autowired
  private BrokerDirectoryService brokerDirectoryService;

  // Used only by getAllDirectories to fetch a tenant's directories.
  @Autowired
  private DirectoryService directoryService;

  // Runs the actual provisioning switch, and only after validation and mapping have completed.
  @Autowired
  private BrokerDirectorySwitchProvisioningService brokerDirectorySwitchProvisioningService;


  // Maps the switch request's directoriesConfiguration entries, together with the tenant id, into
  // the list set on the mapped switch request.
  @Autowired
  private LdapDirectoryConfigMapper ldapDirectoryConfigMapper;

  // Supplies a validator per TargetProvisioningType, so the validation rules depend on the
  // requested target type.
  @Autowired
  private BrokerDirectorySwitchProvisioningRequestValidatorFactory provisioningRequestValidator;

  // Creates a directory and answers 201 with the stored directory mapped back to media. The two
  // already-exists exceptions map to 409 Conflict, and the other listed exceptions map to 400. Any
  // exception not listed still goes to fail, only without one of these mappings.
  @POST
  @Consumes({ "application/vnd.vmware.vidm.usergroup.broker.directory+json" })
  @Produces({ "application/vnd.vmware.vidm.usergroup.broker.directory+json" })
  @ProtectedApi(resource = "vrn:dm:directory/enterprise/*", actions = "dm:manageEnterpriseDirectory")
  @Operation(summary = "Create a new directory for users and groups", description = "This endpoint is responsible for creating a directory for users and groups.", security = @SecurityRequirement(name = "admin"))
  @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory+json", schema = @Schema(implementation = BrokerDirectoryMedia.class), examples = {
      @ExampleObject(name = "request_for_jit_directory", value = JIT_DIRECTORY_REQUEST_RESPONSE),
      @ExampleObject(name = "request_for_provisioned_directory", value = PROVISIONED_DIRECTORY_REQUEST_RESPONSE) }))
  @ApiResponses({ @ApiResponse(responseCode = "201", description = "The directory has been created.", content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory+json", schema = @Schema(implementation = BrokerDirectoryMedia.class), examples = {
      @ExampleObject(name = "response_for_jit_directory", value = JIT_DIRECTORY_REQUEST_RESPONSE),
      @ExampleObject(name = "response_for_provisioned_directory", value = PROVISIONED_DIRECTORY_REQUEST_RESPONSE) })), @ApiResponse(responseCode = "400", description = "The directory definition contains invalid input."),
      @ApiResponse(responseCode = "409", description = "The directory or domain name already exists.") })
  public CompletableFuture<Void> createNewDirectory(@Parameter(hidden = true) RoutingContext routingContext, @Parameter(hidden = true) @TenantId String tenantId, @Nonnull @Valid
      BrokerDirectoryMedia directoryMedia) {
    // The media-to-domain mapping runs on executor rather than on the calling thread. tenantId
    // reaches the service only inside the mapped object, since configureDirectory receives nothing
    // else. The response mapper also receives the RoutingContext, and the status is set to CREATED
    // explicitly rather than using ok().
    return CompletableFuture.supplyAsync(() -> brokerDirectoryMapper.fromBrokerDirectoryMedia(tenantId, directoryMedia), executor)
        .thenCompose(brokerDirectoryService::configureDirectory)
        .thenApply(brokerDirectory -> brokerDirectoryMapper.toBrokerDirectoryMedia(routingContext, brokerDirectory))
        .thenAccept(brokerDirectoryMedia -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.CREATED).type("application/vnd.vmware.vidm.usergroup.broker.directory+json").entity(brokerDirectoryMedia).end(routingContext))
        .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
            .withMapping(DomainsMissingException.class, Response.Status.BAD_REQUEST)
            .withMapping(SyncClientConfigurationInvalidStateException.class, Response.Status.BAD_REQUEST)
            .withMapping(InvalidDirectoryException.class, Response.Status.BAD_REQUEST)
            .withMapping(DomainNameNotAllowedException.class, Response.Status.BAD_REQUEST)
            .withMapping(DirectoryNameNotAllowedException.class, Response.Status.BAD_REQUEST)
            .withMapping(DomainNotFoundOnDirectoryException.class, Response.Status.BAD_REQUEST)
            .withMapping(PreProvisionedGroupsNotAllowedException.class,Response.Status.BAD_REQUEST)
            .withMapping(PreProvisionedGroupsNotEnabledException.class, Response.Status.BAD_REQUEST)
            .withMapping(DomainAlreadyExistsException.class, Response.Status.CONFLICT)
            .withMapping(DomainCaseInsensitiveException.class, Response.Status.BAD_REQUEST)
            .withMapping(DirectoryAlreadyExistsException.class, Response.Status.CONFLICT)
            ::fail);
  }



  // Lists the tenant's directories with 200. excludeInternalDomain defaults to false when the
  // query parameter is absent. The chain registers no exception mappings, so every failure goes to
  // fail unmapped.
  @GET
  @Produces("application/vnd.vmware.vidm.usergroup.broker.directory.list+json")
  @Operation(summary = "Get a list of directories", description = "This endpoint is responsible for listing the existing directories.", security = @SecurityRequirement(name = "admin"))
  @ApiResponse(responseCode = "200", description = "Directory list was successfully returned.", content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory.list+json", schema = @Schema(implementation = BrokerDirectoryList.class)))
  @ProtectedApi(resource = "vrn:dm:*", actions = "dm:read")
  public CompletableFuture<Void> getAllDirectories(@Parameter(hidden = true) RoutingContext routingContext, @Parameter(hidden = true) @TenantId String tenantId,
  @Parameter(description = "If true and the All Users group is enabled the endpoint will not return the system domain") @QueryParam("excludeInternalDomain") @DefaultValue("false") boolean excludeInternalDomain) {
    // Each directory is replaced by the result of filterDomain, called with the flag and the
    // system domain name. Because this is a map and not a filter, the list keeps its size and
    // order: three directories in always give three entries to toBrokerDirectoryList.
    return directoryService.getAll(tenantId, INCLUDE_DIRECTORIES_MARKED_FOR_DELETION)
            .thenApply(directories ->
                    brokerDirectoryMapper.toBrokerDirectoryList(
                            directories.stream()
                                    // "vcfsso.local" is the system domain
                                    .map(directory -> directory.filterDomain(excludeInternalDomain, "vcfsso.local"))
                                    .toList()
                    ))
            .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.vidm.usergroup.broker.directory.list+json").entity(media).end(routingContext))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)::fail);
  }

  // Switches a directory's provisioning type and answers 200 with the switch outcome. Validation
  // errors map to 400, invalid transitions to 409, and a missing directory or sync client
  // configuration to 404. IllegalArgumentException is also mapped to 400, which covers an unknown
  // target type name.
  @POST
  @Path("/switch-provisioning")
  @Consumes({ "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.request+json" })
  @Produces({ "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.response+json" })
  @ProtectedApi(resource = "vrn:dm:directory/enterprise/{{id}}", actions = "dm:manageEnterpriseDirectory", providerId = "directoryUuidProvider")
  @Operation(summary = "Change the provisioning type of an existing directory",
          description = "This endpoint allows switching the provisioning type of an existing directory between supported types (JIT,LDAP). " +
                  "The allowed directions are: SCIM->JIT; SCIM->LDAP; JIT->LDAP" +
                  "When switching to LDAP, AD configuration must be provided. When switching to JIT, pre-provisioning groups can be configured.",
          security = @SecurityRequirement(name = "admin"))
  @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.request+json",
          schema = @Schema(implementation = BrokerDirectorySwitchProvisioningRequestMedia.class),
          examples = {
                  @ExampleObject(name = "request_for_jit_provisioning_type", value = JIT_PROVISIONING_TYPE_REQUEST),
                  @ExampleObject(name = "request_for_ldap_provisioning_type", value = LDAP_PROVISIONING_TYPE_REQUEST)
          }))
  @ApiResponses({ @ApiResponse(responseCode = "200", description = "The provisioning type has been changed.", content =
          @Content(mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.response+json",
                          schema = @Schema(implementation = BrokerDirectorySwitchProvisioningResponseMedia.class))),
          @ApiResponse(responseCode = "400", description = "The directory provisioning input is invalid."),
          @ApiResponse(responseCode = "404", description = "The directory with provided id was not found."),
          @ApiResponse(responseCode = "409", description = "The provisioning type transition is not valid."), })
  public CompletableFuture<Void> switchProvisioningMethod(@Parameter(hidden = true) RoutingContext routingContext,
                                                          @Parameter(hidden = true) @TenantId String tenantId, @Nonnull @Valid
                                                          BrokerDirectorySwitchProvisioningRequestMedia requestMedia) {
    // Validation comes first and runs on the default async pool, because runAsync gets no executor
    // here. valueOf needs the exact constant name: "JIT" from the example resolves, while "jit" or
    // any unknown name throws IllegalArgumentException. If valueOf or validate throws, none of the
    // later stages run.
    return CompletableFuture.runAsync(() -> provisioningRequestValidator
                    .getValidator(TargetProvisioningType.valueOf(requestMedia.getTargetProvisioningType())).validate(requestMedia))
            .thenApply(ignored -> {
              // Mapping happens only after validation has passed, and this is where tenantId is
              // attached to the switch request.
              var switchProvisioningRequest = brokerDirectoryMapper.fromBrokerDirectorySwitchProvisioningRequestMedia(tenantId, requestMedia);
              // CollectionUtils.isEmpty treats null and an empty list alike, so a JIT request
              // without directoriesConfiguration keeps whatever the first mapper produced. A
              // request with entries, such as the one-entry LDAP example, gets that field
              // overwritten with the tenant-aware mapping.
              if (!CollectionUtils.isEmpty(requestMedia.getDirectoriesConfiguration())) {
                switchProvisioningRequest.setDirectoriesConfiguration(ldapDirectoryConfigMapper
                        .toDirectoriesConfigurationTOList(requestMedia.getDirectoriesConfiguration(), tenantId));
              }
              // The returned request is handed to handleSwitchProvisioning through thenCompose, so
              // the next stage waits on the service's own future. That result is then mapped to
              // response media and sent as 200.
              return switchProvisioningRequest;
            })
            .thenCompose(switchProvisioningRequest -> brokerDirectorySwitchProvisioningService.handleSwitchProvisioning(switchProvisioningRequest))
            .thenApply(switchProvisioningResponse -> brokerDirectoryMapper.toBrokerDirectorySwitchProvisioningResponseMedia(switchProvisioningResponse))
            .thenAccept(switchProvisioningResponseMedia -> com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.response+json")
                    .entity(switchProvisioningResponseMedia).end(routingContext))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(BrokerDirectorySwitchProvisioningValidationRequestException.class, Response.Status.BAD_REQUEST)
                    .withMapping(BrokerDirectorySwitchProvisioningTransitionException.class, Response.Status.CONFLICT)
                    .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                    .withMapping(SyncClientConfigurationNotFoundException.class, Response.Status.NOT_FOUND)
                    .withMapping(DomainCaseInsensitiveException.class, Response.Status.BAD_REQUEST)
                    .withMapping(IllegalArgumentException.class,Response.Status.BAD_REQUEST)
            ::fail);
  }
}
