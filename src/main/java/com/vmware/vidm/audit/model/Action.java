package com.vmware.vidm.audit.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A user or system action that is not a change of a stored object, e.g. a login, a logout or a token
 * redemption. The object type names the kind of action; the values carry its outcome.
 */
@JsonTypeName("Action")
public class Action extends DocumentBase {
}
