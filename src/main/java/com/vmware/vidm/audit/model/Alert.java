package com.vmware.vidm.audit.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A condition raised for administrators' attention; the object fields name what it concerns and the values
 * describe it.
 */
@JsonTypeName("Alert")
public class Alert extends DocumentBase {
}
