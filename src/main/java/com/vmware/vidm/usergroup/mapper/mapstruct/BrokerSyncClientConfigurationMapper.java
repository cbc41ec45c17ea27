package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.BrokerSyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.model.broker.BrokerSyncClientConfiguration;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract MapStruct mapper. Target properties with no mapping produce a warning, not an error.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.WARN)
public abstract class BrokerSyncClientConfigurationMapper
{

    /**
     * This path is resolved against the VIDM base URI built from the current request.
     */
    private static final String BROKER_TOKEN = "/acs/token";

    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;

    /**
     * Maps media object into model object
     *
     * @param brokerSyncClientConfigurationMedia
     * @return BrokerSyncClientConfiguration
     */
    @Mappings({
        // The client credentials and access token fields are never taken from the media. They are
        // left unset by this mapping.
        @Mapping(target = "clientId", ignore = true),
        @Mapping(target = "clientSecret", ignore = true),
        @Mapping(target = "accessToken", ignore = true),
        @Mapping(target = "accessTokenExpiry", ignore = true),
        @Mapping(target = "generateToken", source = "generateToken"),
        @Mapping(target = "tokenTtl", source = "tokenTtl"),
    })
    public abstract BrokerSyncClientConfiguration fromBrokerSyncClientConfigurationMedia(BrokerSyncClientConfigurationMedia brokerSyncClientConfigurationMedia);

    /**
     * Maps model object into media object, including token URL
     *
     * @param routingContext
     * @param brokerSyncClientConfiguration
     * @return BrokerSyncClientConfigurationMedia
     */
    public BrokerSyncClientConfigurationMedia toBrokerSyncClientConfigurationMedia(RoutingContext routingContext, BrokerSyncClientConfiguration brokerSyncClientConfiguration) {
        BrokerSyncClientConfigurationMedia brokerSyncClientConfigurationMedia = toBrokerSyncClientConfigurationMedia(brokerSyncClientConfiguration);
        // Token URLs are added only when generateToken is explicitly false. A null value is
        // treated like true.
        if (Boolean.FALSE.equals(brokerSyncClientConfigurationMedia.isGenerateToken())) {
            // The URI is built twice: once for the bare path and once for the absolute form, which
            // includes scheme and host.
            brokerSyncClientConfigurationMedia.withUriAdded("token_url", getUri(routingContext, BROKER_TOKEN).getPath())
                                              .withUriAdded("token_url_full", getUri(routingContext, BROKER_TOKEN).toString());
        }
        return brokerSyncClientConfigurationMedia;
    }

    /**
     * Maps model object into media object, excluding token URL
     *
     * @param brokerSyncClientConfiguration
     * @return BrokerSyncClientConfigurationMedia
     */
    @Mapping(target = "accessTokenExpireIn", source = "accessTokenExpiry", qualifiedByName = "expirationDateToSeconds")
    protected abstract BrokerSyncClientConfigurationMedia toBrokerSyncClientConfigurationMedia(BrokerSyncClientConfiguration brokerSyncClientConfiguration);

    /**
     * Creates a VIDM URI with the given path
     *
     * @param routingContext
     * @param path
     * @return constructed URI
     */
    private URI getUri(RoutingContext routingContext, String path) {
        return uriHelper.createVidmUriBuilder(routingContext).withPath(path).build();
    }

    /**
     * Compute number of seconds between now and the given date
     *
     * @param date
     * @return number of seconds between now and the given date
     */
    @Named("expirationDateToSeconds")
    protected Long expirationDateToSeconds(LocalDateTime date)
    {
        // Gives whole seconds from now until the expiry, truncated toward zero. An expiry 90.7 s
        // away gives 90, and a past expiry gives a negative count. A null date gives null. "Now"
        // is read from the system clock in the default zone.
        return Optional.ofNullable(date)
                       .map(theDate -> ChronoUnit.SECONDS.between(LocalDateTime.now(), date))
                       .orElse(null);
    }

}
