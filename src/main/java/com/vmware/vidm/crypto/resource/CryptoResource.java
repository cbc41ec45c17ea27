/*
 * Serves HTTP endpoints for tenant-scoped cryptography: symmetric encryption and decryption of
 * text or bytes, and asymmetric key work such as key generation, deletion, revocation and
 * reverting, certificate and JWKS reads, signing, key unwrapping, and a CSR flow of generate,
 * fetch, install and delete. Each endpoint builds a CompletableFuture chain. A first stage on the
 * base class executor (keyGenExecutor for key and CSR generation) checks input and throws typed
 * exceptions. A composed stage derives the key container name and calls SymmetricCryptoService or
 * AsymmetricCryptoService, and a last stage writes the response to the RoutingContext. A closing
 * exceptionally stage logs the error and maps exception classes to HTTP statuses, so failures are
 * answered inside the chain. Operations that change a tenant's keys delete the cached certificate
 * entry, and the certificate read refills that same entry, both under the key built by
 * asCertCacheKeyLowerCase.
 */
package com.vmware.vidm.crypto.resource;

import com.amazonaws.encryptionsdk.exception.AwsCryptoException;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.crypto.AlgorithmMedia;
import com.vmware.vidm.crypto.AlgorithmTO;
import com.vmware.vidm.crypto.CertificateMedia;
import com.vmware.vidm.crypto.CryptoKeyResponseMedia;
import com.vmware.vidm.crypto.CsrRequestMedia;
import com.vmware.vidm.crypto.CsrResponseMedia;
import com.vmware.vidm.crypto.DecryptionRequestMedia;
import com.vmware.vidm.crypto.DecryptionResponseByteMedia;
import com.vmware.vidm.crypto.DecryptionResponseTextMedia;
import com.vmware.vidm.crypto.EncryptionRequestByteMedia;
import com.vmware.vidm.crypto.EncryptionRequestTextMedia;
import com.vmware.vidm.crypto.EncryptionResponseMedia;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.KeyType;
import com.vmware.vidm.crypto.SignatureRequestMedia;
import com.vmware.vidm.crypto.SignatureResponseMedia;
import com.vmware.vidm.crypto.UnwrapRequestMedia;
import com.vmware.vidm.crypto.UnwrapResponseMedia;
import com.vmware.vidm.crypto.asymmetric.AsymmetricAlgorithm;
import com.vmware.vidm.crypto.datastore.model.KeyStatus;
import com.vmware.vidm.crypto.exception.ActiveKeyRevocationException;
import com.vmware.vidm.crypto.exception.AsymmetricCryptoServiceException;
import com.vmware.vidm.crypto.exception.CryptoKeysAlreadyExistException;
import com.vmware.vidm.crypto.exception.CryptoKeysNotFoundException;
import com.vmware.vidm.crypto.exception.InvalidAlgorithmException;
import com.vmware.vidm.crypto.exception.InvalidDecryptionRequestDataException;
import com.vmware.vidm.crypto.exception.InvalidEncryptionContextException;
import com.vmware.vidm.crypto.exception.InvalidEncryptionRequestDataException;
import com.vmware.vidm.crypto.exception.InvalidKeyContainerTypeException;
import com.vmware.vidm.crypto.exception.InvalidPublicKeyException;
import com.vmware.vidm.crypto.exception.InvalidSignRequestDataException;
import com.vmware.vidm.crypto.exception.KeyAlreadyRevokedException;
import com.vmware.vidm.crypto.exception.RequiredAttributeNotFoundException;
import com.vmware.vidm.crypto.exception.RequiredParamsMissingException;
import com.vmware.vidm.crypto.exception.SingleCryptoKeyFoundException;
import com.vmware.vidm.crypto.exception.UnauthorizedException;
import com.vmware.vidm.crypto.metrics.ApiUseCase;
import com.vmware.vidm.crypto.metrics.ResponseTimeMonitored;
import com.vmware.vidm.crypto.operations.CryptoOperations;
import com.vmware.vidm.crypto.services.AsymmetricCryptoService;
import com.vmware.vidm.crypto.services.SymmetricCryptoService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/crypto")
@ServiceToken
@CsrfProtectionDisabled
@Trace(useCase = "crypto")
@Validated
@Tag(name = "crypto", description = "The crypto resource end point for the Micro Service.")
public class CryptoResource extends AbstractBaseResource {

    private static final Logger logger = LoggerFactory.getLogger(CryptoResource.class);

    /**
     * Prefix, trailing space included, that signBootstrapToken requires at the start of the
     * Authorization header. It is stripped to leave the one-time token, so a header "ACS abc"
     * yields the token "abc".
     */
    private static final String OTA_AUTHORIZATION_HEADER = "ACS ";
    /**
     * Plain JSON type used by the JWKS and signing-key endpoints, which answer with generic JSON
     * rather than a vendor media type.
     */
    private static final String JSON_MEDIA_TYPE = "application/json";
    /**
     * Marks a legacy cipher text in decryptString. When the separator is present, only the segment
     * between the first and the second separator is handed to decryption.
     */
    private static final String LEGACY_CIPHER_SEPARATOR = "#";
    /**
     * Name of the boolean query parameter on POST /csr. When it is true the request must also
     * carry a non-blank certName, and the flag itself is passed on to the service's generateCsr.
     */
    private static final String IS_SAML_METADATA_RENEWAL_ENABLED_QUERY_PARAM = "isSAMLMetadataRenewalEnabled";
    /**
     * Log message shared by deleteKeys and revertToOldKey, since reverting works by deleting the
     * newest key.
     */
    private static final String DELETION_FAILED_MESSAGE = "Failed to delete keys";

    /**
     * Does the work for the encrypt and decrypt endpoints. Every call to it receives the request's
     * encryption context with a tenantId entry added by the helper that makes the call.
     */
    @Autowired
    private SymmetricCryptoService symmetricCryptoService;

    /**
     * Backs every key, certificate, signing, unwrap and CSR endpoint. Except for getAlgorithms,
     * convertCryptoKeysToJwks and filterAndValidateKeys, the calls made here return futures that
     * the handlers chain with thenComposeAsync and thenAccept.
     */
    @Autowired
    private AsymmetricCryptoService asymmetricCryptoService;

    /**
     * Used only by signBootstrapToken, which consumes the one-time token through it before any
     * signing starts.
     */
    @Autowired
    private CryptoOperations cryptoOperations;

    /**
     * Chooses the request schema from the Content-Type value and lets encryptString or
     * encryptBytes parse the raw body themselves, because the two accepted media types bind to
     * different classes. The value is lower-cased first, so a header in mixed case still matches.
     * Any other type is answered 415 at once, and an already completed future is returned.
     */
    @POST
    @Path("/encrypter")
    @Produces("application/vnd.vmware.vidm.crypto.encryption.response+json")
    @Consumes({"application/vnd.vmware.vidm.crypto.encryption.request.text+json", "application/vnd.vmware.vidm.crypto.encryption.request.byte+json"})
    @Operation(tags = "symmetric", summary = "Endpoint to encrypt.",
            description = "Encrypts data which is either String or byte array based on request content.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @RequestBody(required = true,
            content = {@Content(mediaType = "application/vnd.vmware.vidm.crypto.encryption.request.text+json",
                    schema = @Schema(implementation = EncryptionRequestTextMedia.class)),
                    @Content(mediaType = "application/vnd.vmware.vidm.crypto.encryption.request.byte+json",
                            schema = @Schema(implementation = EncryptionRequestByteMedia.class))
            }
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Encryption successful.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.encryption.response+json",
                            schema = @Schema(implementation = EncryptionResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "Data to encrypt not present."),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid")
    })
    public CompletableFuture<Void> encrypt(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId) {

        // Raw type so that one variable can hold the helpers' futures as well as the shared
        // completed future. Each branch of the switch assigns it before the return.
        CompletableFuture future;

        switch (routingContext.parsedHeaders().contentType().value().toLowerCase()) {
            case "application/vnd.vmware.vidm.crypto.encryption.request.text+json":
                future = encryptString(routingContext, tenantId);
                break;

            case "application/vnd.vmware.vidm.crypto.encryption.request.byte+json":
                future = encryptBytes(routingContext, tenantId);
                break;

            default:
                // The 415 response is written directly; on this path no service is called and no
                // future is chained.
                com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.UNSUPPORTED_MEDIA_TYPE)
                        .end(routingContext);
                // The response has already ended, so a completed future tells the caller there is
                // no pending work.
                future = CompletableFutures.COMPLETED_VOID_FUTURE;
        }

        return future;
    }

    /**
     * Picks the output form from the first Accept entry rather than from the request body. The
     * text type returns the clear data as a string, and the byte type returns it Base64 encoded.
     * Both paths add the tenantId to the encryption context and share handleDecryptionException
     * for error mapping. The method is tagged with ApiUseCase.DECRYPT for response-time
     * monitoring.
     */
    @POST
    @Path("/decrypter")
    @Produces({"application/vnd.vmware.vidm.crypto.decryption.response.text+json", "application/vnd.vmware.vidm.crypto.decryption.response.byte+json"})
    @Consumes("application/vnd.vmware.vidm.crypto.decryption.request+json")
    @Operation(tags = "symmetric", summary = "Endpoint to decrypt cipher text.",
            description = "Decrypts cipher text and returns decrypted data in either String or bytes array form based on response media",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @RequestBody(required = true,
            content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.decryption.request+json",
                    schema = @Schema(implementation = DecryptionRequestMedia.class))
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Decryption successful.",
                    content = {
                            @Content(mediaType = "application/vnd.vmware.vidm.crypto.decryption.response.text+json",
                                    schema = @Schema(implementation = DecryptionResponseTextMedia.class)),
                            @Content(mediaType = "application/vnd.vmware.vidm.crypto.decryption.response.byte+json",
                                    schema = @Schema(implementation = DecryptionResponseByteMedia.class))
                    }),
            @ApiResponse(responseCode = "400", description = "Data to decrypt not present or failed to decrypt."),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid")
    })
    @ResponseTimeMonitored(apiUseCase = ApiUseCase.DECRYPT)
    public CompletableFuture<Void> decrypt(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            final DecryptionRequestMedia decryptionRequestMedia) {

        // Only the first entry of the parsed Accept list decides the branch. Its value is
        // lower-cased, so matching ignores case, as in encrypt.
        switch (routingContext.parsedHeaders().accept().get(0).value().toLowerCase()) {
            case "application/vnd.vmware.vidm.crypto.decryption.response.text+json":
                return decryptString(routingContext, tenantId, decryptionRequestMedia);

            case "application/vnd.vmware.vidm.crypto.decryption.response.byte+json":
                return decryptBytes(routingContext, tenantId, decryptionRequestMedia);

            default:
                // An Accept type other than the two decryption responses gets 415 and a completed
                // future, the same as the unsupported case in encrypt.
                com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.UNSUPPORTED_MEDIA_TYPE)
                        .end(routingContext);
                return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
    }

    /**
     * Lists the algorithms AsymmetricCryptoService reports, minus the two SHA1 RSA ones that
     * isDeprecated rejects. Each remaining algorithm is turned by toAlgorithm into its name, key
     * size, hashing algorithm and EC parameter name. The whole response is built on the executor.
     * Any exception is logged and handed to the failure response without class-specific mappings.
     */
    @GET
    @Path("/algorithms")
    @Produces("application/vnd.vmware.vidm.crypto.encryption.algorithm.list+json")
    @Operation(tags = "asymmetric-keygen",
            summary = "Endpoint which returns supported key algorithms for asymmetric operations.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Asymmetric key algorithms successfully returned.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.encryption.algorithm.list+json",
                            schema = @Schema(implementation = AlgorithmMedia.class))),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid")

    })
    public CompletableFuture<Void> getAlgorithms(
            @Parameter(hidden = true) final RoutingContext routingContext) {

        return CompletableFuture.runAsync(() -> {
            List<AsymmetricAlgorithm> asymmetricAlgorithms = asymmetricCryptoService.getAlgorithms();
            // The filter runs before the map, so deprecated algorithms never become AlgorithmTO
            // entries. When the service returns an empty list, the response carries an empty list.
            List<AlgorithmTO> algorithms = asymmetricAlgorithms.stream()
                    .filter(asymmetricAlgorithm -> !isDeprecated(asymmetricAlgorithm))
                    .map(this::toAlgorithm)
                    .collect(Collectors.toList());

            com.vmware.vidm.common.vertx.Response.ok()
                    .type("application/vnd.vmware.vidm.crypto.encryption.algorithm.list+json")
                    .entity(new AlgorithmMedia(algorithms))
                    .end(routingContext);
        }, executor).exceptionally(e -> {
            logger.error("Failed to getAlgorithms", e);
            return com.vmware.vidm.common.vertx.Response.failure(routingContext).fail(e);
        });
    }

    /**
     * Creates a key in the tenant's container for the path type. Both stages run on keyGenExecutor
     * rather than the executor used by most other endpoints. When algorithmId is blank, the name
     * of the first entry of AsymmetricAlgorithm.getNonFipsSupportedEncryptionAlgorithms() is used.
     * The key type is PRIMARY only for SAML and SAMLENC, and null otherwise. After success the
     * cached certificate for this tenant and type is evicted, then the algorithm id of the new
     * keys is returned.
     */
    @POST
    @Path("/{keyContainerType}/keys")
    @Produces("application/vnd.vmware.vidm.crypto.key.response+json")
    @Operation(tags = "asymmetric-keygen",
            summary = "Endpoint to create asymmetric key for a tenant.",
            description = "Creates asymmetric key based on request path param keyContainerType.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Asymmetric key pair creation successful.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.key.response+json",
                            schema = @Schema(implementation = CryptoKeyResponseMedia.class))),
            @ApiResponse(responseCode = "400",
                    description = "Invalid algorithm id supplied."),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid")
    })
    public CompletableFuture<Void> generateKey(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Key container type. Only 4 types are supported. 'system', 'jwt', 'saml', 'samlenc'")
            @PathParam(value = "keyContainerType") KeyContainerType keyContainerType,
            @Parameter(description = "Algorithm using which key must be generated. Use getAlgorithms (GET /algorithms) API "
                    + "to retrieve supported algorithms. If algorithms is not specified default algorithm "
                    + "ALG_RSA_4096_SHA256 (for non fips) or ALG_RSA_3072_SHA256 (for fips) will be used.")
            @QueryParam("algorithmId") final String algorithmId) {

        // getKeyContainer runs inside supplyAsync. For SYSTEM it yields the shared container with
        // no tenant prefix; every other type gets the tenant id as a prefix.
        return CompletableFuture.supplyAsync(() -> getKeyContainer(tenantId, keyContainerType), keyGenExecutor)
                .thenComposeAsync(keyContainer -> asymmetricCryptoService
                        .generateKey(keyContainer, StringUtils.isBlank(algorithmId) ?
                                        AsymmetricAlgorithm.getNonFipsSupportedEncryptionAlgorithms().get(0).name() : algorithmId,
                                getKeyType(keyContainerType))
                        .thenAccept(cryptoKeys -> {
                            // Eviction is requested before the response is ended, so the next
                            // certificate read misses the old entry and goes to the service.
                            evictCache(tenantId, keyContainerType);
                            com.vmware.vidm.common.vertx.Response.ok()
                                    .type("application/vnd.vmware.vidm.crypto.key.response+json")
                                    .entity(new CryptoKeyResponseMedia(cryptoKeys.getAlgorithmId()))
                                    .end(routingContext);
                        }), keyGenExecutor)
                .exceptionally(e -> {
                    // Invalid algorithm ids and missing parameters become 400, and service
                    // failures become 500. Any other exception goes to the default handling of
                    // Response.failure.
                    logger.error("Failed to generate key", e);
                    return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                            .withMapping(InvalidAlgorithmException.class, Response.Status.BAD_REQUEST)
                            .withMapping(RequiredParamsMissingException.class, Response.Status.BAD_REQUEST)
                            .fail(e);
                });
    }

    /**
     * Deletes every key in the tenant's container for the path type, then evicts the cached
     * certificate. Unlike getKeyContainer, the container name here is always the tenant id
     * followed by the type's format, SYSTEM included.
     */
    @DELETE
    @Path("/{keyContainerType}/keys")
    @Operation(tags = "asymmetric",
            summary = "Endpoint to delete keys.",
            description = "Deletes all keys belonging to keyContainerType for a tenant.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Deletion of keys successful."),
            @ApiResponse(responseCode = "401",
                    description = "Auth token is missing or not valid")
    })
    public CompletableFuture<Void> deleteKeys(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Key container type. Only 3 types are supported. 'jwt', 'saml', 'samlenc'")
            @PathParam(value = "keyContainerType") KeyContainerType keyContainerType) {

        // The supplyAsync only builds the container name, so the service call begins on an
        // executor thread. For example, tenant "t1" with type JWT gives "t1" followed by
        // JWT.getFormat().
        return CompletableFuture.supplyAsync(() -> tenantId + keyContainerType.getFormat(), executor)
                .thenComposeAsync(keyContainer -> asymmetricCryptoService.deleteKeys(keyContainer)
                        .thenAccept(__ -> {
                            evictCache(tenantId, keyContainerType);
                            com.vmware.vidm.common.vertx.Response.ok().end(routingContext);
                        }), executor)
                .exceptionally(e -> {
                    // Only AsymmetricCryptoService failures have an explicit mapping, to 500;
                    // everything else uses the default failure handling.
                    logger.error(DELETION_FAILED_MESSAGE, e);
                    return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                            .fail(e);
                });
    }

    /**
     * Revokes a single key by its kid, and only in the JWT container. Any other type fails
     * validation with InvalidKeyContainerTypeException and gets 400 before the service is called.
     * Service errors map to 400 for trying to revoke the active key, 404 for an unknown key, 409
     * for a key already revoked, and 500 otherwise. A success evicts the cached certificate.
     */
    @DELETE
    @Path("/{keyContainerType}/keys/{id}")
    @Operation(tags = "asymmetric",
            summary = "Endpoint to revoke jwt keys by id.",
            description = "Revokes a jwt key by kid for a tenant.",
            security = { @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}) })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Revocation of key is successful."),
            @ApiResponse(responseCode = "400",
                    description = "Cannot revoke an active key"),
            @ApiResponse(responseCode = "404",
                    description = "Key not found"),
            @ApiResponse(responseCode = "409",
                    description = "Key has already been revoked"),
            @ApiResponse(responseCode = "401",
                    description = "Auth token is missing or not valid")
    })
    public CompletableFuture<Void> revokeKey(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Key container type. Only 'jwt' is supported.")
            @PathParam(value = "keyContainerType") KeyContainerType keyContainerType,
            @PathParam(value = "id") final String kid) {

        return CompletableFuture.runAsync(() -> {
            // The type check runs in its own async stage, so its exception reaches the same
            // exceptionally handler as service errors. The exception is built with the names of
            // the three other container types.
            if (KeyContainerType.JWT != keyContainerType) {
                throw new InvalidKeyContainerTypeException(
                        KeyContainerType.SAMLENC.name(),
                        KeyContainerType.SAML.name(),
                        KeyContainerType.SYSTEM.name());
            }
        }, executor)
        .thenComposeAsync(__ -> {
            // Because the type is JWT at this point, getKeyContainer always adds the tenant
            // prefix.
            String keyContainer = getKeyContainer(tenantId, keyContainerType);
            return asymmetricCryptoService.revokeKey(keyContainer, kid)
                    .thenAccept(___ -> {
                        evictCache(tenantId, keyContainerType);
                        com.vmware.vidm.common.vertx.Response.ok().end(routingContext);
                    });
        }, executor)
        .exceptionally(e -> {
            logger.error("Failed to revoke key", e);
            return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(InvalidKeyContainerTypeException.class, Response.Status.BAD_REQUEST)
                    .withMapping(ActiveKeyRevocationException.class, Response.Status.BAD_REQUEST)
                    .withMapping(CryptoKeysNotFoundException.class, Response.Status.NOT_FOUND)
                    .withMapping(KeyAlreadyRevokedException.class, Response.Status.CONFLICT)
                    .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                    .fail(e);
        });
    }

    /**
     * Returns the current certificate of the container and requires no service token. The
     * x-vidm-eecache extension documents a cache key pattern made of accept type, tenant id and
     * container type. After each successful read, the handler writes the CertificateMedia back
     * through replenishCache under asCertCacheKeyLowerCase, the same key evictCache deletes.
     */
    @GET
    @PermitAll
    @Path("/{keyContainerType}/cert")
    @Produces("application/vnd.vmware.vidm.crypto.certificate+json")
    @Operation(tags = "asymmetric",
            summary = "Endpoint to get public certificate of a tenant.",
            description = "Gets public cert for keyContainerType.",
            extensions = @Extension(name = "x-vidm-eecache", properties = {
                @ExtensionProperty(name = "key-pattern", value = "GET-CERT--{x-accept-type}--{x-tenant-id}--{keyContainerType}")
            })
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Public certificate in PEM X509Certficate form successfully returned.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.certificate+json",
                            schema = @Schema(implementation = CertificateMedia.class))),
            @ApiResponse(responseCode = "404",
                    description = "Crypto keys not found for a tenant.")
    })
    @ResponseTimeMonitored(apiUseCase = ApiUseCase.GET_CERT)
    public CompletableFuture<Void> getCert(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Key container type. Only 4 types are supported. 'system', 'jwt', 'saml', 'samlenc'")
            @PathParam(value = "keyContainerType") KeyContainerType keyContainerType) {

        // Both the service lookup and the cache refill run on the executor, in the composed stage
        // after the container name is resolved.
        return CompletableFuture.supplyAsync(() -> getKeyContainer(tenantId, keyContainerType), executor)
                .thenComposeAsync(keyContainer -> asymmetricCryptoService.getCert(keyContainer)
                        .thenAccept(cert -> {
                            CertificateMedia certificateMedia = new CertificateMedia(cert);
                            // The cache is refilled before the response ends, using the same
                            // CertificateMedia object that is returned, so the cached body and the
                            // returned body match.
                            replenishCache(routingContext,
                                    asCertCacheKeyLowerCase(tenantId, keyContainerType),
                                    certificateMedia);
                            com.vmware.vidm.common.vertx.Response.ok()
                                    .type("application/vnd.vmware.vidm.crypto.certificate+json")
                                    .entity(certificateMedia)
                                    .end(routingContext);
                        }), executor)
                .exceptionally(e -> {
                    // Logged at warn level with only the exception message, while the key-changing
                    // endpoints log the full exception at error level.
                    logger.warn("Failed to get cert: {}", e.getMessage());
                    return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                            .withMapping(CryptoKeysNotFoundException.class, Response.Status.NOT_FOUND)
                            .fail(e);
                });
    }

    @GET
    @PermitAll
    @Path("/{keyContainerType}/jwks")
    @Produces(JSON_MEDIA_TYPE)
    @Operation(tags = "asymmetric",
            summary = "Endpoint to get public certificates of a tenant in jwks format.",
            description = "Get all public cert for keyContainerType."
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Public certificates in JWKS form successfully returned.",
                    content = @Content(mediaType = JSON_MEDIA_TYPE,
                            schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "404",
                    description = "Crypto keys not found for a tenant.")
    })
    @ResponseTimeMonitored(apiUseCase = ApiUseCase.GET_CERT)
    public CompletableFuture<Void> getJwks(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Key container type. Only supported type is 'jwt'")
            @PathParam(value = "keyContainerType") KeyContainerType keyContainerType) {

        return CompletableFuture.runAsync(() -> {
            if (KeyContainerType.JWT != keyContainerType) {
                throw new InvalidKeyContainerTypeException(
                        KeyContainerType.SAMLENC.name(),
                        KeyContainerType.SAML.name(),
                        KeyContainerType.SYSTEM.name());
            }
        }, executor)
        .thenComposeAsync(__ -> {
            String keyContainer = getKeyContainer(tenantId, keyContainerType);
            // getTokenSigningKeys supplies the keys, and convertCryptoKeysToJwks turns them into
            // the response entity within the same thenAccept. A conversion failure there reaches
            // the exceptionally stage below.
            return asymmetricCryptoService.getTokenSigningKeys(keyContainer)
                    .thenAccept(keys -> com.vmware.vidm.common.vertx.Response.ok()
                            .type(JSON_MEDIA_TYPE)
                            .entity(asymmetricCryptoService.convertCryptoKeysToJwks(keys))
                            .end(routingContext));
        }, executor)
        .exceptionally(e -> {
            // The log text is the same as in getCert, so a JWKS failure appears in the logs under
            // the certificate message.
            logger.warn("Failed to get cert: {}", e.getMessage());
            return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(InvalidKeyContainerTypeException.class, Response.Status.BAD_REQUEST)
                    .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                    .withMapping(CryptoKeysNotFoundException.class, Response.Status.NOT_FOUND)
                    .fail(e);
        });
    }

    /**
     * Returns the tenant's active JWT key as JSON. The single key from getCryptoKey is wrapped in
     * a one-element list and passed through filterAndValidateKeys. Non-JWT types get 400 and
     * missing keys get 404. It shares the GET_CERT monitoring use case with getCert and getJwks.
     */
    @GET
    @PermitAll
    @Path("/{keyContainerType}/signing-key")
    @Produces(JSON_MEDIA_TYPE)
    @Operation(tags = "internal",
            summary = "Endpoint to get the current active key.",
            description = "Extracts the current active key for a tenant."
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Active signing Key is successfully returned",
                    content = @Content(mediaType = JSON_MEDIA_TYPE,
                            schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "404",
                    description = "Crypto keys not found for a tenant.")
    })
    @ResponseTimeMonitored(apiUseCase = ApiUseCase.GET_CERT)
    public CompletableFuture<Void> getActiveSigningKey(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Key container type. Only supported type is 'jwt'")
            @PathParam(value = "keyContainerType") KeyContainerType keyContainerType) {

        return CompletableFuture.runAsync(() -> {
                    if (KeyContainerType.JWT != keyContainerType) {
                        throw new InvalidKeyContainerTypeException(
                                KeyContainerType.SAMLENC.name(),
                                KeyContainerType.SAML.name(),
                                KeyContainerType.SYSTEM.name());
                    }
                }, executor)
                .thenComposeAsync(__ -> {
                    String keyContainer = getKeyContainer(tenantId, keyContainerType);
                    return asymmetricCryptoService.getCryptoKey(keyContainer)
                            .thenApply(Collections::singletonList)
                            .thenApply(asymmetricCryptoService::filterAndValidateKeys)
                            .thenAccept(key -> com.vmware.vidm.common.vertx.Response.ok()
                                    .type(JSON_MEDIA_TYPE)
                                    .entity(key)
                                    .end(routingContext));
                }, executor)
                .exceptionally(e -> {
                    logger.warn("Failed to get active key(s) {}", e.getMessage());
                    return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(InvalidKeyContainerTypeException.class, Response.Status.BAD_REQUEST)
                            .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                            .withMapping(CryptoKeysNotFoundException.class, Response.Status.NOT_FOUND)
                            .fail(e);
                });
    }

    /**
     * Signs Base64 data with the key of the tenant's container for the path type. SAMLENC is
     * rejected with 400, and a missing body or blank data gets InvalidSignRequestDataException,
     * also 400. The optional alg query parameter is passed to the service unchanged, possibly
     * null. signBootstrapToken reuses this method with JWT fixed, so these checks and mappings
     * apply to both entry points.
     */
    @POST
    @Path("/{keyContainerType}/signature")
    @Produces("application/vnd.vmware.vidm.crypto.signature.response+json")
    @Consumes("application/vnd.vmware.vidm.crypto.signature.request+json")
    @Operation(tags = "asymmetric", summary = "Endpoint to sign data for a tenant.",
            description = "Sign data using key belonging to key container type 'system' or 'jwt' or 'saml', which is part of request path param keyContainerType.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @RequestBody(required = true,
            content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.signature.request+json",
                    schema = @Schema(implementation = SignatureRequestMedia.class))
            )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Sign data successful.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.signature.response+json",
                            schema = @Schema(implementation = SignatureResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid keyContainerType, only 'jwt', 'saml' are supported."),
            @ApiResponse(responseCode = "404", description = "Crypto keys not found for keyContainer."),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid")
    })
    @ResponseTimeMonitored(apiUseCase = ApiUseCase.SIGN)
    public CompletableFuture<Void> sign(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Key container type. Only 3 types are supported. 'jwt', 'saml', 'system'")
            @PathParam(value = "keyContainerType") KeyContainerType keyContainerType,
            @Parameter(description = "Signing algorithm to be used for signature sign. Its non mandatory, if not present signing algo of key stored will be used.")
            @QueryParam("alg") final String signingAlgorithm,
            final SignatureRequestMedia requestMedia) {

        return CompletableFuture.runAsync(() -> {
            // SAMLENC is the only type excluded. JWT, SAML and SYSTEM pass, and SYSTEM resolves to
            // the shared system container in getKeyContainer.
            if (KeyContainerType.SAMLENC == keyContainerType) {
                throw new InvalidKeyContainerTypeException(
                        KeyContainerType.JWT.name(),
                        KeyContainerType.SAML.name(),
                        KeyContainerType.SYSTEM.name());
            }
            // The null check comes before the blank check, so a missing body fails with the typed
            // exception rather than with a NullPointerException from getB64Data.
            if (requestMedia == null || StringUtils.isBlank(requestMedia.getB64Data())) {
                throw new InvalidSignRequestDataException();
            }
        }, executor)
        .thenComposeAsync(__ -> {
            String keyContainer = getKeyContainer(tenantId, keyContainerType);
            // The Base64 text is taken as US-ASCII bytes and decoded with the basic decoder. For
            // example, "aGk=" decodes to the two bytes of "hi".
            byte[] data = Base64.getDecoder().decode(requestMedia.getB64Data().getBytes(StandardCharsets.US_ASCII));
            return asymmetricCryptoService
                    .sign(keyContainer, signingAlgorithm, data)
                    .thenAccept(signatureData -> {
                        // The raw signature bytes are Base64 encoded for the JSON body. The
                        // algorithm the service reports is returned beside it, which tells the
                        // caller what was used when alg was omitted.
                        String signatureB64 =  Base64.getEncoder().encodeToString(signatureData.getSignature());
                        com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.vidm.crypto.signature.response+json")
                                .entity(new SignatureResponseMedia(signatureB64, signatureData.getSignatureAlgorithm()))
                                .end(routingContext);
                    });
        }, executor)
        .exceptionally(e -> {
            logger.error("Failed to sign", e);
            return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                    .withMapping(RequiredParamsMissingException.class, Response.Status.BAD_REQUEST)
                    .withMapping(InvalidSignRequestDataException.class, Response.Status.BAD_REQUEST)
                    .withMapping(InvalidKeyContainerTypeException.class, Response.Status.BAD_REQUEST)
                    .withMapping(CryptoKeysNotFoundException.class, Response.Status.NOT_FOUND)
                    .fail(e);
        });
    }

    /**
     * Decrypts a wrapped key with the key of a SAML or SAMLENC container and returns the unwrapped
     * key Base64 encoded. Cipher text and encryption algorithm are required. The OAEP digest and
     * MGF digest algorithms are passed through as given, and the OAEP parameter is passed after
     * Base64 decoding, or as null when absent.
     */
    @POST
    @Path("/{keyContainerType}/unwrapper")
    @Produces("application/vnd.vmware.vidm.crypto.unwrap.response+json")
    @Consumes("application/vnd.vmware.vidm.crypto.unwrap.request+json")
    @Operation(tags = "asymmetric", summary = "Endpoint to unwrap encryption keys for a tenant.",
            description = "Returns unwraped encryption key.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @RequestBody(required = true, description = "encryption key to be unwraped.",
            content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.unwrap.request+json",
                    schema = @Schema(implementation = UnwrapRequestMedia.class))
            )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "key successfully returned.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.unwrap.response+json",
                            schema = @Schema(implementation = UnwrapResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "If encrypted key not present."),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid"),
            @ApiResponse(responseCode = "404", description = "Crypto keys not found for a tenant.")
    })
    public CompletableFuture<Void> unwrapKey(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Key container type. Only 'samlenc' type supported.")
            @PathParam(value = "keyContainerType") KeyContainerType keyContainerType,
            final UnwrapRequestMedia requestMedia) {

        return CompletableFuture.runAsync(() -> {
            // Both SAML container types are accepted; JWT and SYSTEM fail with
            // InvalidKeyContainerTypeException, mapped to 400.
            if (KeyContainerType.SAMLENC != keyContainerType && KeyContainerType.SAML != keyContainerType) {
                throw new InvalidKeyContainerTypeException(
                        KeyContainerType.SAMLENC.name(),
                        KeyContainerType.SAML.name());
            }
            // A missing body, a missing cipher text and a missing algorithm all raise the same
            // RequiredParamsMissingException, mapped to 400.
            if (requestMedia == null
                    || requestMedia.getCipherText() == null
                    || requestMedia.getEncryptionAlgorithm() == null) {
                throw new RequiredParamsMissingException("CipherText");
            }
        }, executor)
        .thenComposeAsync(__ -> {
            String keyContainer = getKeyContainer(tenantId, keyContainerType);
            // An absent OAEP parameter is passed on as null instead of being decoded; a present
            // one is Base64 decoded to raw bytes.
            byte[] oaepParams = requestMedia.getOaepParam() != null ?
                    Base64.getDecoder().decode(requestMedia.getOaepParam()) : null;
            // Only whether the OAEP parameter is present is logged, never its value.
            logger.debug("oaepParams present: {} ", requestMedia.getOaepParam() != null);
            return asymmetricCryptoService
                .unwrap(keyContainer,
                        requestMedia.getEncryptionAlgorithm(),
                        Base64.getDecoder().decode(requestMedia.getCipherText()),
                        requestMedia.getOaepDigestAlgorithm(),
                        requestMedia.getOaepMgfDigestAlgorithm(),
                        oaepParams)
                .thenAccept(result -> {
                    // The unwrapped key bytes are Base64 encoded so the JSON response can carry
                    // them as text.
                    String b64EncodedKey = Base64.getEncoder().encodeToString(result);
                    UnwrapResponseMedia responseMedia = new UnwrapResponseMedia(b64EncodedKey);
                    com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.vidm.crypto.unwrap.response+json")
                        .entity(responseMedia)
                        .end(routingContext);
                });
        }, executor)
        .exceptionally(e -> {
            logger.error("Failed to unwrap", e);
            return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                    .withMapping(RequiredParamsMissingException.class, Response.Status.BAD_REQUEST)
                    .withMapping(InvalidKeyContainerTypeException.class, Response.Status.BAD_REQUEST)
                    .withMapping(CryptoKeysNotFoundException.class, Response.Status.NOT_FOUND)
                    .fail(e);
        });
    }

    /**
     * Starts the CSR flow for the tenant's SAML container. Subject DN and algorithm id must be
     * non-blank, and certName must be non-blank when SAML metadata renewal is enabled. The service
     * then generates the CSR, with both stages on keyGenExecutor. A
     * CryptoKeysAlreadyExistException from the service is answered 409. The response carries the
     * algorithm id and cert name; the CSR text itself is read with GET /csr.
     */
    @POST
    @Path("/csr")
    @Produces("application/vnd.vmware.vidm.crypto.key.response+json")
    @Consumes("application/vnd.vmware.vidm.crypto.csr.request+json")
    @Operation(tags = "asymmetric", summary = "Endpoint to generate CSR.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @RequestBody(required = true, description = "CSR info containing Subject DN, algorithmId and certName",
            content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.csr.request+json",
                    schema = @Schema(implementation = CsrRequestMedia.class))
            )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "CSR generation successful.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.key.response+json",
                            schema = @Schema(implementation = CryptoKeyResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "If required params in request media not found or invalid alogorithmId present."),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid"),
            @ApiResponse(responseCode = "409", description = "If CSR already present. There cannot be more than one CSR generated.")
    })
    public CompletableFuture<Void> generateCsr(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @QueryParam(IS_SAML_METADATA_RENEWAL_ENABLED_QUERY_PARAM) final boolean isSamlMetadataRenewalEnabled,
            @Valid final CsrRequestMedia csrRequestMedia) {

        return CompletableFuture.runAsync(() -> {
            // isAnyBlank fails the request when either the subject DN or the algorithm id is null,
            // empty or whitespace only.
            if (csrRequestMedia == null
                || StringUtils.isAnyBlank(csrRequestMedia.getSubjectDn(), csrRequestMedia.getAlgorithmId())) {
                throw new RequiredParamsMissingException("csrInfo, algorithmId");
            }
            // certName is optional unless the renewal flag is true. With the flag true, a certName
            // of " " fails; with the flag false, a request without certName passes.
            if (isSamlMetadataRenewalEnabled && StringUtils.isBlank(csrRequestMedia.getCertName())) {
                throw new RequiredParamsMissingException("certName");
            }
        }, keyGenExecutor)
        .thenComposeAsync(__ -> {
            // The CSR endpoints have no keyContainerType parameter. They always work on the
            // tenant-prefixed SAML container.
            String keyContainer = tenantId + KeyContainerType.SAML.getFormat();
            return asymmetricCryptoService
                    .generateCsr(keyContainer,
                            csrRequestMedia.getAlgorithmId(),
                            csrRequestMedia.getSubjectDn(),
                            csrRequestMedia.getCertName(),
                            isSamlMetadataRenewalEnabled)
                    .thenAccept(cryptoKeys ->
                            com.vmware.vidm.common.vertx.Response.ok()
                                    .type("application/vnd.vmware.vidm.crypto.key.response+json")
                                    .entity(new CryptoKeyResponseMedia(cryptoKeys.getAlgorithmId(), cryptoKeys.getCertName()))
                                    .end(routingContext)
                    );
        }, keyGenExecutor)
        .exceptionally(e -> {
            logger.error("Failed to generate csr", e);
            return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(InvalidAlgorithmException.class, Response.Status.BAD_REQUEST)
                    .withMapping(CryptoKeysAlreadyExistException.class, Response.Status.CONFLICT)
                    .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                    .withMapping(RequiredParamsMissingException.class, Response.Status.BAD_REQUEST)
                    .fail(e);
        });
    }

    /**
     * Returns the CSR text and cert name stored for the tenant's SAML container, with 404 when the
     * service finds no crypto keys.
     */
    @GET
    @Path("/csr")
    @Produces("application/vnd.vmware.vidm.crypto.csr.response+json")
    @Operation(tags = "asymmetric", summary = "Endpoint to get CSR.",
            description = "/generate API is called for generating CSR which is then this API is called to fetch the same.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "CSR successfully returned.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.csr.response+json",
                            schema = @Schema(implementation = CsrResponseMedia.class))),
            @ApiResponse(responseCode = "404", description = "If crypto keys not found for a tenant."),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid")
    })
    public CompletableFuture<Void> getCsr(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId) {

        // The empty runAsync only moves the work onto the executor, so the service call and the
        // response run there as they do in the other endpoints.
        return CompletableFuture.runAsync(() -> {}, executor)
                .thenComposeAsync(__ -> {
                    String keyContainer = tenantId + KeyContainerType.SAML.getFormat();
                    return asymmetricCryptoService
                            .getCsr(keyContainer)
                            .thenAccept(csrInfo ->
                                    com.vmware.vidm.common.vertx.Response.ok()
                                            .type("application/vnd.vmware.vidm.crypto.csr.response+json")
                                            .entity(new CsrResponseMedia(csrInfo.getCsr(), csrInfo.getCertName()))
                                            .end(routingContext));
                }, executor)
                .exceptionally(e -> {
                    logger.warn("Failed to get csr: {}", e.getMessage());
                    return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                            .withMapping(CryptoKeysNotFoundException.class, Response.Status.NOT_FOUND)
                            .fail(e);
                });
    }

    /**
     * Completes the CSR flow by passing the CA-signed PEM certificate to installCsr for the
     * tenant's SAML container. A missing or blank cert gets 400, and an InvalidPublicKeyException
     * from the service is also 400. Success evicts the SAML cached certificate, so getCert reloads
     * it from the service. The response echoes the algorithm id and cert name.
     */
    @PATCH
    @Path("/csr")
    @Produces("application/vnd.vmware.vidm.crypto.key.response+json")
    @Consumes("application/vnd.vmware.vidm.crypto.certificate+json")
    @Operation(tags = "asymmetric", summary = "Endpoint to install SAML signing cert for a tenant.",
            description = "CSR generated using POST /csr will be signed by CA and then X509Certificate will be used as signing cert.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = "system"))
    @RequestBody(required = true,
            description = "X509Certificate PEM format cert to be used as signing cert.",
            content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.certificate+json",
                    schema = @Schema(implementation = CertificateMedia.class))
            )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successfully installed SAML signing cert for a tenant.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.key.response+json",
                            schema = @Schema(implementation = CryptoKeyResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "If signing cert to install not present ."),
            @ApiResponse(responseCode = "404", description = "Crypto keys not found for a tenant."),
            @ApiResponse(responseCode = "401", description = "Auth token is missing or not valid")
    })
    public CompletableFuture<Void> installSigningCert(
            final @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            final CertificateMedia certificateMedia) {

        return CompletableFuture.runAsync(() -> {
            // The null check precedes the blank check, so a missing body and an empty cert both
            // raise RequiredParamsMissingException naming cert.
            if (certificateMedia == null || StringUtils.isBlank(certificateMedia.getCert())) {
                throw new RequiredParamsMissingException("cert");
            }
        }, executor)
        .thenComposeAsync(__ -> {
            String keyContainer = tenantId + KeyContainerType.SAML.getFormat();
            return asymmetricCryptoService
                    .installCsr(keyContainer, certificateMedia.getCert())
                    .thenAccept(cryptoKeys -> {
                        evictCache(tenantId, KeyContainerType.SAML);
                        com.vmware.vidm.common.vertx.Response.ok()
                                .type("application/vnd.vmware.vidm.crypto.key.response+json")
                                .entity(new CryptoKeyResponseMedia(cryptoKeys.getAlgorithmId(), cryptoKeys.getCertName()))
                                .end(routingContext);
                    });
        }, executor)
        .exceptionally(e -> {
            logger.error("Failed to install csr", e);
            return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                    .withMapping(RequiredParamsMissingException.class, Response.Status.BAD_REQUEST)
                    .withMapping(InvalidPublicKeyException.class, Response.Status.BAD_REQUEST)
                    .withMapping(CryptoKeysNotFoundException.class, Response.Status.NOT_FOUND)
                    .fail(e);
        });
    }

    /**
     * Deletes only the SAML container keys that are in KeyStatus.PENDING_VERIFICATION; keys in
     * other statuses stay. No cache eviction is done on this path.
     */
    @DELETE
    @Path("/csr")
    @Operation(tags = "asymmetric",
            summary = "Endpoint to delete CSR.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "CSR deletion successful."),
            @ApiResponse(responseCode = "401",
                    description = "Auth token is missing or not valid")
    })
    public CompletableFuture<Void> deleteCsr(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId) {

        return CompletableFuture.supplyAsync(() -> tenantId + KeyContainerType.SAML.getFormat(), executor)
                .thenComposeAsync(keyContainer -> asymmetricCryptoService.deleteKeys(keyContainer,
                                KeyStatus.PENDING_VERIFICATION)
                        .thenAccept(__ -> com.vmware.vidm.common.vertx.Response.ok().end(routingContext)), executor)
                .exceptionally(e -> {
                    logger.error("Failed to delete csr", e);
                    return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                            .fail(e);
                });
    }

    @POST
    @PermitAll
    @Path("/jwt/ota/signature")
    @Produces("application/vnd.vmware.vidm.crypto.signature.response+json")
    @Consumes("application/vnd.vmware.vidm.crypto.signature.request+json")
    @Operation(tags = "asymmetric", summary = "Endpoint to sign bootstrap token for a tenant.",
            description = "Sign bootstrap token using key belonging to key container type 'system' or 'jwt' or 'saml', which is part of request path param keyContainerType.")
    @RequestBody(required = true,
            content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.signature.request+json",
                    schema = @Schema(implementation = SignatureRequestMedia.class))
    )
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Sign data successful.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.crypto.signature.response+json",
                            schema = @Schema(implementation = SignatureResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "Crypto keys not found for keyContainer."),
            @ApiResponse(responseCode = "401", description = "OTA token is missing or not valid")
    })
    public CompletableFuture<Void> signBootstrapToken(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "Signing algorithm to be used for signature sign. Its non mandatory, if not present signing algo of key stored will be used.")
            @QueryParam("alg") final String signingAlgorithm,
            final SignatureRequestMedia requestMedia) {
        // extract ota token from the header
        return CompletableFuture.supplyAsync(() -> {
            // getHeader yields null when the header is absent. isNotBlank covers null and blank
            // values before startsWith runs, so no NullPointerException can come from this check.
            String authorization = routingContext.request().getHeader("Authorization");
            // startsWith is case-sensitive and includes the space, so "acs x" and "ACSx" are both
            // rejected with 401.
            if (StringUtils.isNotBlank(authorization) && authorization.startsWith(OTA_AUTHORIZATION_HEADER)) {
                return StringUtils.removeStart(authorization, OTA_AUTHORIZATION_HEADER);
            } else {
                logger.error("invalid formatted authorization header received");
                // The exception fails this first stage, so neither consumeOTA nor sign runs for a
                // request without a valid header.
                throw new UnauthorizedException("ota.header.not.present");
            }
        }, executor)
        .thenComposeAsync(otaToken -> cryptoOperations.consumeOTA(otaToken), executor)
        .thenComposeAsync(__ ->
            sign(routingContext, tenantId, KeyContainerType.JWT, signingAlgorithm, requestMedia), executor)
        .exceptionally(e -> {
            // Errors raised inside sign pass through sign's own exceptionally handler first. The
            // mappings here serve the header check and the token consumption step.
            logger.error("Failed to sign with ota", e);
            return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(UnauthorizedException.class, Response.Status.UNAUTHORIZED)
                    .withMapping(ScBadRequestException.class, Response.Status.BAD_REQUEST)
                    .fail(e);
        });
    }

    /**
     * Deletes the newest key of the tenant's container, so the previous key is the latest again. A
     * container holding a single key gets 400 through SingleCryptoKeyFoundException, and one
     * holding none gets 404. Success evicts the cached certificate.
     */
    @DELETE
    @Path("/{keyContainerType}/revert")
    @Operation(tags = "asymmetric",
            summary = "Endpoint to revert to old key",
            description = "Deletes the latest key of a keyContainerType for a tenant.",
            security = @SecurityRequirement(name = "AuthToken,service", scopes = {"system"}))
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Reverted to old key"),
            @ApiResponse(responseCode = "400",
                    description = "If only one key is present for given keyContainer type"),
            @ApiResponse(responseCode = "404",
                    description = "If no key is present for given keyContainer type"),
            @ApiResponse(responseCode = "401",
                    description = "Auth token is missing or not valid")
    })
    public CompletableFuture<Void> revertToOldKey(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Key container type. Only 3 types are supported. 'jwt', 'saml', 'samlenc'")
            @PathParam(value = "keyContainerType") KeyContainerType keyContainerType) {

        // Uses getKeyContainer, so SYSTEM here means the shared container. deleteKeys, by
        // contrast, builds the name with the tenant prefix.
        return CompletableFuture.supplyAsync(() -> getKeyContainer(tenantId, keyContainerType), executor)
                .thenComposeAsync(keyContainer -> asymmetricCryptoService.revertToOldKey(keyContainer)
                        .thenAccept(__ -> {
                            evictCache(tenantId, keyContainerType);
                            com.vmware.vidm.common.vertx.Response.ok().end(routingContext);
                        }), executor)
                .exceptionally(e -> {
                    logger.error(DELETION_FAILED_MESSAGE, e);
                    return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                            .withMapping(AsymmetricCryptoServiceException.class, Response.Status.INTERNAL_SERVER_ERROR)
                            .withMapping(CryptoKeysNotFoundException.class, Response.Status.NOT_FOUND)
                            .withMapping(SingleCryptoKeyFoundException.class, Response.Status.BAD_REQUEST)
                            .fail(e);
                });
    }

    /**
     * Builds the container name the services look keys up by. SYSTEM maps to its format alone,
     * shared by all tenants. Every other type maps to the tenant id followed by the type's format;
     * for example, tenant "t1" with SAML gives "t1" followed by SAML.getFormat().
     */
    private String getKeyContainer(String tenantId, KeyContainerType keyContainerType) {
        return KeyContainerType.SYSTEM.equals(keyContainerType) ? keyContainerType.getFormat() : tenantId + keyContainerType.getFormat();
    }

    /**
     * Only RSA 1024 with SHA1 and RSA 2048 with SHA1 count as deprecated; getAlgorithms leaves
     * them out of its list.
     */
    private boolean isDeprecated(AsymmetricAlgorithm asymmetricAlgorithm) {
        return AsymmetricAlgorithm.ALG_RSA_1024_SHA1 == asymmetricAlgorithm
                || AsymmetricAlgorithm.ALG_RSA_2048_SHA1 == asymmetricAlgorithm;
    }

    /**
     * Copies the four descriptive attributes of the enum constant, using its enum name as the
     * algorithm id that generateKey and generateCsr accept.
     */
    private AlgorithmTO toAlgorithm(AsymmetricAlgorithm asymmetricAlgorithm) {
        return new AlgorithmTO(
                asymmetricAlgorithm.name(),
                asymmetricAlgorithm.getKeySize(),
                asymmetricAlgorithm.getHashingAlgorithm(),
                asymmetricAlgorithm.getEcParamName());
    }

    /**
     * Shared failure handler for decryptString and decryptBytes. Input that cannot be decrypted or
     * decoded is answered 400: an AWS Encryption SDK error, a BouncyCastle DecoderException,
     * missing cipher text or an invalid encryption context. All other exceptions go to the default
     * handling of Response.failure.
     */
    private Void handleDecryptionException(@Parameter(hidden = true) RoutingContext routingContext, Throwable e) {
        logger.error("Failed to decrypt", e);
        return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(AwsCryptoException.class, Response.Status.BAD_REQUEST)
                .withMapping(DecoderException.class, Response.Status.BAD_REQUEST)
                .withMapping(InvalidDecryptionRequestDataException.class, Response.Status.BAD_REQUEST)
                .withMapping(InvalidEncryptionContextException.class, Response.Status.BAD_REQUEST)
                .fail(e);
    }

    /**
     * Parses the body as EncryptionRequestTextMedia and rejects a missing or blank plain text with
     * 400. The text is encoded as UTF-8 and encrypted with the request's encryption context plus
     * the tenant id, and the cipher text string is returned in EncryptionResponseMedia. An empty
     * body fails earlier in deserializeRequestBody with RequiredAttributeNotFoundException, also
     * mapped to 400.
     */
    private CompletableFuture<Void> encryptString(RoutingContext routingContext, String tenantId) {

        return CompletableFuture.runAsync(() -> {
            EncryptionRequestTextMedia encryptionRequestMedia = deserializeRequestBody(routingContext, EncryptionRequestTextMedia.class);

            if (encryptionRequestMedia == null || StringUtils.isBlank(encryptionRequestMedia.getPlainText())) {
                logger.warn("InvalidEncryptionRequest request media is null or plainText is blank");

                throw new InvalidEncryptionRequestDataException();
            }

            // The tenantId entry is written after validation and before encryption, so the context
            // the service receives names the tenant from the tenantId parameter. decryptString and
            // decryptBytes add the same entry on the way back.
            encryptionRequestMedia.getEncryptionContext().put("tenantId", tenantId);
            // UTF-8 fixes the byte form of the text, so the same string gives the same plain bytes
            // whatever the platform default charset is.
            String encryptedText = symmetricCryptoService.encrypt(encryptionRequestMedia.getPlainText()
                            .getBytes(StandardCharsets.UTF_8),
                    encryptionRequestMedia.getEncryptionContext());
            com.vmware.vidm.common.vertx.Response.ok()
                    .type("application/vnd.vmware.vidm.crypto.encryption.response+json")
                    .entity(new EncryptionResponseMedia(encryptedText))
                    .end(routingContext);
        }, executor).exceptionally(e -> {
            logger.error("Failed to encrypt String", e);
            return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(RequiredAttributeNotFoundException.class, Response.Status.BAD_REQUEST)
                    .withMapping(InvalidEncryptionRequestDataException.class, Response.Status.BAD_REQUEST)
                    .fail(e);
        });
    }

    /**
     * Same flow as encryptString for EncryptionRequestByteMedia, except that the payload is Base64
     * data that is decoded to raw bytes before encryption. A null or empty data array is rejected
     * with 400.
     */
    private CompletableFuture<Void> encryptBytes(RoutingContext routingContext, String tenantId) {
        return CompletableFuture.runAsync(() -> {
            EncryptionRequestByteMedia encryptionRequestMedia = deserializeRequestBody(routingContext, EncryptionRequestByteMedia.class);

            if (encryptionRequestMedia == null || ArrayUtils.isEmpty(encryptionRequestMedia.getB64Data())) {
                throw new InvalidEncryptionRequestDataException();
            }

            encryptionRequestMedia.getEncryptionContext().put("tenantId", tenantId);
            // The request carries the data as Base64 text in a byte array, and decoding yields the
            // plain bytes. For example, "AAE=" becomes the two bytes 0 and 1.
            byte[] plainText = Base64.getDecoder().decode(encryptionRequestMedia.getB64Data());
            String encryptedText = symmetricCryptoService.encrypt(plainText, encryptionRequestMedia.getEncryptionContext());
            com.vmware.vidm.common.vertx.Response.ok()
                    .type("application/vnd.vmware.vidm.crypto.encryption.response+json")
                    .entity(new EncryptionResponseMedia(encryptedText))
                    .end(routingContext);
        }, executor).exceptionally(e -> {
            logger.error("Failed to encrypt Bytes", e);
            return com.vmware.vidm.common.vertx.Response.failure(routingContext)
                    .withMapping(RequiredAttributeNotFoundException.class, Response.Status.BAD_REQUEST)
                    .withMapping(InvalidEncryptionRequestDataException.class, Response.Status.BAD_REQUEST)
                    .fail(e);
        });
    }

    /**
     * Validates the cipher text, strips the legacy prefix when present, adds the tenant id to the
     * encryption context and returns the service's clear text as DecryptionResponseTextMedia. Any
     * failure goes through handleDecryptionException.
     */
    private CompletableFuture<Void> decryptString(
            RoutingContext routingContext,
            String tenantId,
            DecryptionRequestMedia decryptionRequestMedia) {

        return CompletableFuture.runAsync(() -> {
            // A missing body and a blank cipher text both raise
            // InvalidDecryptionRequestDataException, which handleDecryptionException maps to 400.
            if (decryptionRequestMedia == null || StringUtils.isBlank(decryptionRequestMedia.getCipherText())) {
                throw new InvalidDecryptionRequestDataException();
            }
            String cipherText = decryptionRequestMedia.getCipherText();
            // A legacy cipher text keeps only the segment after the first separator. For example,
            // "prefix#payload" decrypts "payload", and "a#b#c" decrypts "b".
            if (decryptionRequestMedia.getCipherText().contains(LEGACY_CIPHER_SEPARATOR)) {
                logger.info("cipherText contains {}, using crypto cipher text for decryption ", LEGACY_CIPHER_SEPARATOR);
                cipherText = decryptionRequestMedia.getCipherText().split(LEGACY_CIPHER_SEPARATOR)[1];
            }
            // The tenantId entry is added just as during encryption, so the context handed to
            // decrypt names the same tenant.
            decryptionRequestMedia.getEncryptionContext().put("tenantId", tenantId);
            // The service returns the clear data as a String, and it is sent back unchanged inside
            // the text response media.
            String clearText = symmetricCryptoService.decrypt(cipherText, decryptionRequestMedia.getEncryptionContext());
            com.vmware.vidm.common.vertx.Response.ok()
                    .type("application/vnd.vmware.vidm.crypto.decryption.response.text+json")
                    .entity(new DecryptionResponseTextMedia(clearText))
                    .end(routingContext);
        }, executor).exceptionally(e -> handleDecryptionException(routingContext, e));
    }

    /**
     * Like decryptString, but it calls decryptBytes on the service and returns the clear bytes
     * Base64 encoded. There is no legacy separator handling here, so the cipher text is passed
     * whole.
     */
    private CompletableFuture<Void> decryptBytes(
            final @Parameter(hidden = true) RoutingContext routingContext,
            @TenantId @Parameter(hidden = true) String tenantId,
            DecryptionRequestMedia decryptionRequestMedia) {

        return CompletableFuture.runAsync(() -> {
            if (decryptionRequestMedia == null || StringUtils.isBlank(decryptionRequestMedia.getCipherText())) {
                throw new InvalidDecryptionRequestDataException();
            }
            // Adds the same tenantId entry as encryption, so the context handed to decryptBytes
            // names the caller's tenant.
            decryptionRequestMedia.getEncryptionContext().put("tenantId", tenantId);
            byte[] clearDataBytes = symmetricCryptoService
                    .decryptBytes(decryptionRequestMedia.getCipherText(),
                            decryptionRequestMedia.getEncryptionContext());
            // Base64 makes arbitrary clear bytes safe to carry in JSON. For example, the bytes 0
            // and 1 become "AAE=".
            byte[] clearB64DataBytes = Base64.getEncoder().encode(clearDataBytes);
            com.vmware.vidm.common.vertx.Response.ok()
                    .type("application/vnd.vmware.vidm.crypto.decryption.response.byte+json")
                    .entity(new DecryptionResponseByteMedia(clearB64DataBytes))
                    .end(routingContext);
        }, executor).exceptionally(e -> handleDecryptionException(routingContext, e));
    }

    /**
     * Reads the raw body as a string and decodes it into the requested class with Vert.x Json. The
     * encrypt helpers use it instead of parameter binding because one endpoint accepts two body
     * types. A null or empty body raises RequiredAttributeNotFoundException before any decoding is
     * tried.
     */
    private <T> T deserializeRequestBody(RoutingContext context, Class<T> objectClass) {
        if (StringUtils.isEmpty(context.getBodyAsString())) {
            throw RequiredAttributeNotFoundException.withAttributeValue(StringUtils.EMPTY);
        }

        return Json.decodeValue(context.getBodyAsString(), objectClass);
    }

    /**
     * Deletes the cached certificate entry for the tenant and container type under the same
     * asCertCacheKeyLowerCase key that getCert refills. Called by five endpoints that change keys:
     * generateKey, deleteKeys, revokeKey, installSigningCert and revertToOldKey.
     */
    private void evictCache(String tenantId, KeyContainerType keyContainerType) {
        logger.info("Evicting eecache cert entry for tenant {} with keyContainerType {}.", tenantId, keyContainerType);
        cacheClient.deleteQuietly(asCertCacheKeyLowerCase(tenantId, keyContainerType));
    }

    /**
     * Gives the PRIMARY key type name for the two SAML container types and null for JWT and
     * SYSTEM; generateKey passes the result to the service as is.
     */
    private String getKeyType(KeyContainerType keyContainerType) {
        return KeyContainerType.SAML.equals(keyContainerType) || KeyContainerType.SAMLENC.equals(keyContainerType)
            ? KeyType.PRIMARY.getName() : null;
    }

}
