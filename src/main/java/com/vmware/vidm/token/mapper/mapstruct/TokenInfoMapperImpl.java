/*
 * The primary TokenInfoMapper bean. It inherits the self-link toMedia from TokenInfoDecorator and
 * passes every other conversion unchanged to the bean qualified as delegate. Because it is marked
 * primary, an unqualified injection of TokenInfoMapper, such as the one in
 * GeneratedTokenMapperImpl, receives this decorated version rather than the plain delegate.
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
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class TokenInfoMapperImpl extends TokenInfoDecorator
{

    /**
     * This class keeps its own reference because the decorator's field is private. Both fields are
     * injected with the delegate-qualified bean.
     */
    @Autowired
    @Qualifier( "delegate" )
    private TokenInfoMapper delegate;
    /**
     * Passes straight through. Only toMedia gets the decorator's extra step.
     */
    @Override
    public Token fromMedia( TokenInfoMedia tokenInfoMedia )
    {
        return delegate.fromMedia( tokenInfoMedia );
    }

    /**
     * This and the enum conversions below forward directly, so the value tables declared on
     * TokenInfoMapper apply through the delegate.
     */
    @Override
    public TokenTypeTO toRest( TokenType tokenType )
    {
        return delegate.toRest( tokenType );
    }

    @Override
    public TokenSubTypeTo toRest( TokenSubType tokenSubType )
    {
        return delegate.toRest( tokenSubType );
    }

    @Override
    public TokenStateTO toRest( TokenState tokenState )
    {
        return delegate.toRest( tokenState );
    }

    @Override
    public TokenType fromRest( TokenTypeTO tokenTypeTO )
    {
        return delegate.fromRest( tokenTypeTO );
    }

    @Override
    public TokenState fromRest( TokenStateTO tokenStateTO )
    {
        return delegate.fromRest( tokenStateTO );
    }

    @Override
    public FingerprintMetadata fromRest( FingerprintMetadataTO fingerprintMetadataTO )
    {
        return delegate.fromRest( fingerprintMetadataTO );
    }
}
