/*
 * Defines an unchecked exception whose message is always the fixed parse key. It has no cause and
 * no details.
 */
package com.vmware.vidm.federation.datastore.exception;

public class EntityParseException extends RuntimeException {
    private static final long serialVersionUID = 6860056808172943241L;

    public static final String ENTITY_PARSE_EXCEPTION = "entity.parse.exception";

    public EntityParseException() {
        super(ENTITY_PARSE_EXCEPTION);
    }
}
