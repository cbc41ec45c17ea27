/*
 * Presents the regenerate-token response mapper as a bean while handing all work to a second
 * implementation injected under the "delegate" qualifier. This abstract class only forwards; a
 * concrete subclass marked primary becomes the default bean for the interface.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensTriggerActionResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.RegenerateAPITokenResponseMedia;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class RegenerateAPITokenResponseMediaMapperDecorator implements RegenerateAPITokenResponseMediaMapper {

    @Autowired
    @Qualifier("delegate")
    private RegenerateAPITokenResponseMediaMapper delegate;

    @Override
    public RegenerateAPITokenResponseMedia toRegenerateAPITokenResponseMedia(final APITokensTriggerActionResponseMedia responseMedia) {
        return delegate.toRegenerateAPITokenResponseMedia(responseMedia);
    }
}
