/*
 * Holds two use-case name constants, and the private constructor blocks instantiation.
 */
package com.vmware.vidm.federation.utils;

public class UseCase {

    public static final String LOGIN = "login";
    public static final String APP_RULESET_RESOLUTION = "appRuleSetResolution";

    private UseCase() {}
}
