/*
 * Converts between the persisted Token model and the TokenInfoMedia transfer object in both
 * directions, along with the enums and fingerprint data they carry. toMedia and fromMedia copy
 * fields one by one. They pass timestamps to the injected DateTimeMapper and pass enums and
 * fingerprint metadata to the switch-based helpers in this class. Every method returns null for
 * null input. Each enum switch throws IllegalArgumentException for a constant it does not list.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The "delegate" qualifier lets injection points that ask for that qualifier receive this
 * implementation when more than one TokenInfoMapper bean exists.
 */
@Component
@Qualifier("delegate")
public class TokenInfoMapperImpl_ implements TokenInfoMapper {

    /**
     * Converts between the entity's date-time values and the long values the media carries;
     * toMedia uses asLong and fromMedia uses asLocalDataTime.
     */
    @Autowired
    private DateTimeMapper dateTimeMapper;

    @Override
    public TokenInfoMedia toMedia(Token entity) {
        if ( entity == null ) {
            return null;
        }

        TokenInfoMedia rest = new TokenInfoMedia();
        // The entity's createdDate becomes the media's issueTime; fromMedia reverses this pairing,
        // so renaming either side must change both methods.
        rest.setIssueTime( dateTimeMapper.asLong(entity.getCreatedDate()) );
        rest.setTokenId( entity.getTokenId() );
        rest.setTokenType( toRest( entity.getTokenType() ) );
        // fromMedia has no matching step for state, so a Token built from media keeps whatever
        // state its constructor leaves.
        rest.setState( toRest( entity.getState() ) );
        rest.setUserId( entity.getUserId() );
        rest.setOauthClientId( entity.getOauthClientId() );
        rest.setReferenceTokenId( entity.getReferenceTokenId() );
        rest.setExpires( dateTimeMapper.asLong(entity.getExpires()) );
        rest.setContext( entity.getContext() );
        rest.setIdleTtlMinutes( entity.getIdleTtlMinutes() );
        // Fingerprint metadata goes through the protected helper below, while the reverse
        // direction uses the public fromRest overload.
        rest.setFingerprintMetadata( fingerprintMetadataToFingerprintMetadataTO( entity.getFingerprintMetadata() ) );
        rest.setTokenSuffix( entity.getTokenSuffix() );
        rest.setTokenDisplayName( entity.getTokenDisplayName() );
        // When the entity's value is null, the setter is skipped, so the media keeps whatever
        // default a new TokenInfoMedia holds instead of receiving null.
        if ( entity.getAccessTokenTtl() != null ) {
            rest.setAccessTokenTtl( entity.getAccessTokenTtl() );
        }
        rest.setMaxCountOfUses( entity.getMaxCountOfUses() );
        rest.setTokenSubType( toRest( entity.getTokenSubType() ) );
        rest.setPrincipal( entity.getPrincipal() );
        rest.setTokenDescription( entity.getTokenDescription() );

        return rest;
    }

    @Override
    public Token fromMedia(TokenInfoMedia rest) {
        if ( rest == null ) {
            return null;
        }

        Token entity = new Token();

        entity.setCreatedDate( dateTimeMapper.asLocalDataTime(rest.getIssueTime()) );
        entity.setTokenId( rest.getTokenId() );
        // The overload is chosen by argument type: TokenTypeTO here, FingerprintMetadataTO further
        // down.
        entity.setTokenType( fromRest( rest.getTokenType() ) );
        entity.setUserId( rest.getUserId() );
        entity.setOauthClientId( rest.getOauthClientId() );
        entity.setReferenceTokenId( rest.getReferenceTokenId() );
        entity.setExpires( dateTimeMapper.asLocalDataTime(rest.getExpires()) );
        entity.setContext( rest.getContext() );
        entity.setIdleTtlMinutes( rest.getIdleTtlMinutes() );
        entity.setFingerprintMetadata( fromRest( rest.getFingerprintMetadata() ) );
        entity.setTokenSuffix( rest.getTokenSuffix() );
        entity.setMaxCountOfUses( rest.getMaxCountOfUses() );
        entity.setTokenDisplayName( rest.getTokenDisplayName() );
        entity.setAccessTokenTtl( rest.getAccessTokenTtl() );
        entity.setPrincipal( rest.getPrincipal() );
        // The sub type has no public fromRest overload, so it goes through the protected helper at
        // the end of the class.
        entity.setTokenSubType( tokenSubTypeToToTokenSubType( rest.getTokenSubType() ) );
        entity.setTokenDescription( rest.getTokenDescription() );

        return entity;
    }

    @Override
    public TokenTypeTO toRest(TokenType entity) {
        if ( entity == null ) {
            return null;
        }

        TokenTypeTO rest;

        // Example: ONE_TIME_TOKEN maps to ota, and fromRest maps ota back to ONE_TIME_TOKEN; the
        // other four names pair the same way in both switches.
        switch ( entity ) {
            case SESSION_TOKEN: rest = TokenTypeTO.session;
            break;
            case ACCESS_TOKEN: rest = TokenTypeTO.access;
            break;
            case REFRESH_TOKEN: rest = TokenTypeTO.refresh;
            break;
            case ONE_TIME_TOKEN: rest = TokenTypeTO.ota;
            break;
            case API_TOKEN: rest = TokenTypeTO.API_TOKEN;
            break;
            // Reached only for a TokenType constant that is not listed above, so adding a constant
            // to the enum without a case here makes toMedia throw for such tokens.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + entity );
        }

        return rest;
    }

    @Override
    public TokenSubTypeTo toRest(TokenSubType entity) {
        if ( entity == null ) {
            return null;
        }

        TokenSubTypeTo rest;

        // The three sub types map to same-named constants; tokenSubTypeToToTokenSubType is the
        // inverse.
        switch ( entity ) {
            case API_CLIENT: rest = TokenSubTypeTo.API_CLIENT;
            break;
            case EMERGENCY: rest = TokenSubTypeTo.EMERGENCY;
            break;
            case USER: rest = TokenSubTypeTo.USER;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + entity );
        }

        return rest;
    }

    @Override
    public TokenStateTO toRest(TokenState entity) {
        if ( entity == null ) {
            return null;
        }

        TokenStateTO rest;

        // Only ACTIVE and REVOKED are handled; fromRest(TokenStateTO) mirrors this pairing.
        switch ( entity ) {
            case ACTIVE: rest = TokenStateTO.ACTIVE;
            break;
            case REVOKED: rest = TokenStateTO.REVOKED;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + entity );
        }

        return rest;
    }

    @Override
    public TokenType fromRest(TokenTypeTO rest) {
        if ( rest == null ) {
            return null;
        }

        TokenType entity;

        switch ( rest ) {
            case session: entity = TokenType.SESSION_TOKEN;
            break;
            case access: entity = TokenType.ACCESS_TOKEN;
            break;
            case refresh: entity = TokenType.REFRESH_TOKEN;
            break;
            case ota: entity = TokenType.ONE_TIME_TOKEN;
            break;
            case API_TOKEN: entity = TokenType.API_TOKEN;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + rest );
        }

        return entity;
    }

    @Override
    public TokenState fromRest(TokenStateTO rest) {
        if ( rest == null ) {
            return null;
        }

        TokenState entity;

        switch ( rest ) {
            case ACTIVE: entity = TokenState.ACTIVE;
            break;
            case REVOKED: entity = TokenState.REVOKED;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + rest );
        }

        return entity;
    }

    @Override
    public FingerprintMetadata fromRest(FingerprintMetadataTO restDto) {
        if ( restDto == null ) {
            return null;
        }

        FingerprintMetadata fingerprintMetadata = new FingerprintMetadata();

        fingerprintMetadata.setUserAgent( restDto.getUserAgent() );
        fingerprintMetadata.setIpAddress( restDto.getIpAddress() );
        fingerprintMetadata.setOrgNetworkId( restDto.getOrgNetworkId() );

        return fingerprintMetadata;
    }

    /**
     * Used by toMedia to build the media's fingerprint object from the entity's.
     */
    protected FingerprintMetadataTO fingerprintMetadataToFingerprintMetadataTO(FingerprintMetadata fingerprintMetadata) {
        if ( fingerprintMetadata == null ) {
            return null;
        }

        FingerprintMetadataTO fingerprintMetadataTO = new FingerprintMetadataTO();

        fingerprintMetadataTO.setIpAddress( fingerprintMetadata.getIpAddress() );
        fingerprintMetadataTO.setUserAgent( fingerprintMetadata.getUserAgent() );
        fingerprintMetadataTO.setOrgNetworkId( fingerprintMetadata.getOrgNetworkId() );

        return fingerprintMetadataTO;
    }

    /**
     * Used by fromMedia; it holds the same three pairs as toRest(TokenSubType), so a new sub type
     * needs a case in both.
     */
    protected TokenSubType tokenSubTypeToToTokenSubType(TokenSubTypeTo tokenSubTypeTo) {
        if ( tokenSubTypeTo == null ) {
            return null;
        }

        TokenSubType tokenSubType;

        switch ( tokenSubTypeTo ) {
            case API_CLIENT: tokenSubType = TokenSubType.API_CLIENT;
            break;
            case USER: tokenSubType = TokenSubType.USER;
            break;
            case EMERGENCY: tokenSubType = TokenSubType.EMERGENCY;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + tokenSubTypeTo );
        }

        return tokenSubType;
    }
}
