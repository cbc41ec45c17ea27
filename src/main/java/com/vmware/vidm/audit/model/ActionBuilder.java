package com.vmware.vidm.audit.model;

/**
 * Builds an {@link Action}.
 */
public class ActionBuilder extends DocumentBuilder<ActionBuilder, Action> {

    public ActionBuilder() {
        super(new Action());
    }
}
