/*
 * Exception whose message is always the fixed key in ENTITY_PARSE_EXCEPTION, with no cause and no
 * parameters.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class EntityParseException extends RuntimeException {

    private static final long serialVersionUID = 6860056808172943241L;
    public static final String ENTITY_PARSE_EXCEPTION = "entity.parse.exception";

    public EntityParseException() {
        super(ENTITY_PARSE_EXCEPTION);
    }
}
