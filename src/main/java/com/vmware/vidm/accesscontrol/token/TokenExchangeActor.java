package com.vmware.vidm.accesscontrol.token;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A JSON object representing the nested actors involved in a delegation chain of a token-exchange
 * scenario.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TokenExchangeActor {

    /**
     * Subject representing the current actor in the exchange.
     */
    @JsonProperty("sub")
    private String subject;

    /**
     * Nested actors if any.
     */
    @JsonProperty("act")
    private TokenExchangeActor nestedActors;

    /**
     * Leaves both fields null, which lets Jackson build the object and fill it through the
     * setters.
     */
    public TokenExchangeActor() {
        this(null, null);
    }

    public TokenExchangeActor(String sub) {
        this(sub, null);
    }

    /**
     * Each actor wraps the previous one under "act", forming a chain. A null nestedActors ends the
     * chain and is omitted from the JSON. For example, new TokenExchangeActor("b", new
     * TokenExchangeActor("a")) gives {"sub":"b","act":{"sub":"a"}}.
     */
    public TokenExchangeActor(String sub, TokenExchangeActor nestedActors) {
        this.subject = sub;
        this.nestedActors = nestedActors;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public TokenExchangeActor getNestedActors() {
        return nestedActors;
    }

    public void setNestedActors(TokenExchangeActor nestedActors) {
        this.nestedActors = nestedActors;
    }
}
