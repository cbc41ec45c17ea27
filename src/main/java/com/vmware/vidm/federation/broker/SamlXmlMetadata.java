/*
 * Wraps a raw SAML metadata string as a media-type body, with equality decided by that string
 * alone.
 */
package com.vmware.vidm.federation.broker;

import com.vmware.vidm.common.media.AbstractMediaType;

import java.util.Objects;

public class SamlXmlMetadata extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.vidm.federation.broker.metadata+json";

    String metadata;

    /**
     * Private, so outside code can create an instance only by supplying the metadata string.
     */
    private SamlXmlMetadata() {

    }

    public SamlXmlMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object another) {
        if (Objects.isNull(another) || !this.getClass().equals(another.getClass())) {
            return false;
        }
        if (Objects.isNull(getMetadata()) != Objects.isNull(((SamlXmlMetadata) another).getMetadata())) {
            return false;
        }
        return Objects.isNull(getMetadata()) || getMetadata().equals(((SamlXmlMetadata) another).getMetadata());
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
