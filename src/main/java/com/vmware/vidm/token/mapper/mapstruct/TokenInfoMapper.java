/*
 * Declares conversions between the stored Token and its REST media. It also converts between the
 * stored and REST enums for token type, sub type and state, and maps fingerprint metadata from
 * REST. DateTimeMapper is on hand to convert between LocalDateTime and epoch seconds wherever
 * field types call for it. The generated implementation is wrapped by TokenInfoDecorator, which
 * adds the self link in toMedia.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.FingerprintMetadataTO;
import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.TokenStateTO;
import com.vmware.vidm.token.TokenSubTypeTo;
import com.vmware.vidm.token.TokenTypeTO;
import com.vmware.vidm.token.datastore.model.FingerprintMetadata;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;

import org.mapstruct.DecoratedWith;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ValueMapping;
import org.mapstruct.ValueMappings;

@Mapper( uses = { DateTimeMapper.class })
@DecoratedWith( TokenInfoDecorator.class )
public interface TokenInfoMapper
{
    // createdDate is exposed as issueTime. selfUri and links are not set by this mapping; the
    // decorator fills in selfUri afterwards.
    @Mappings({
            @Mapping(target = "selfUri", ignore=true),
            @Mapping(target = "links", ignore=true),
            @Mapping(source ="createdDate", target = "issueTime")})
    public TokenInfoMedia toMedia(Token token);

    // Reverses toMedia, so issueTime feeds createdDate. Storage-managed fields (id, tenant,
    // reference id, version, modified and access times, and state) are never taken from the
    // payload and stay unset.
    @InheritInverseConfiguration
    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "tenantId", ignore = true),
            @Mapping(target = "referenceTokenInternalId", ignore = true),
            @Mapping(target = "version", ignore = true),
            @Mapping(source ="issueTime", target = "createdDate"),
            @Mapping(target = "modifiedDate", ignore = true),
            @Mapping(target = "lastAccessTime", ignore = true),
            @Mapping(target = "state", ignore = true)})
    public Token fromMedia( TokenInfoMedia tokenInfoMedia );

    // REST token type names differ from the stored ones; for example, ACCESS_TOKEN maps to access
    // and ONE_TIME_TOKEN to ota. API_TOKEN keeps its name.
    @ValueMappings( {
            @ValueMapping( source = "SESSION_TOKEN", target = "session" ),
            @ValueMapping( source = "ACCESS_TOKEN", target = "access" ),
            @ValueMapping( source = "REFRESH_TOKEN", target = "refresh" ),
            @ValueMapping( source = "ONE_TIME_TOKEN", target = "ota" ),
            @ValueMapping( source = "API_TOKEN", target = "API_TOKEN" )
    } )
    public TokenTypeTO toRest( TokenType tokenType );

    // Sub types keep the same constant names on both sides.
    @ValueMappings( {
            @ValueMapping( source = "API_CLIENT", target = "API_CLIENT" ),
            @ValueMapping( source = "EMERGENCY", target = "EMERGENCY" ),
            @ValueMapping( source = "USER", target = "USER" ),
    } )
    public TokenSubTypeTo toRest( TokenSubType tokenSubType );

    // There are no value mappings, so constants map by identical name.
    public TokenStateTO toRest( TokenState tokenState );

    // Inverts the token type table above, so ota maps back to ONE_TIME_TOKEN.
    @InheritInverseConfiguration
    public TokenType fromRest( TokenTypeTO tokenTypeTO );

    // Constants map by identical name, as in the forward state mapping.
    public TokenState fromRest( TokenStateTO tokenStateTO );

    @InheritInverseConfiguration
    public FingerprintMetadata fromRest( FingerprintMetadataTO fingerprintMetadataTO );

}
