package com.vmware.vidm.common.auth.model;

import java.util.List;

/**
 * Adds no state or behaviour to Attribute; only its type separates SAML response attributes in
 * LoginResponse.
 */
public class SamlAttribute extends Attribute{

    public SamlAttribute(){
        super();
    }
    /**
     * Create a new attribute
     *
     * @param name Name of the attribute
     * @param values Value of the attribute
     * @param encrypted Is the attribute encrypted?
     */
    public SamlAttribute(String name, List<String> values, boolean encrypted)
    {
        super(name, values, encrypted);
    }
}
