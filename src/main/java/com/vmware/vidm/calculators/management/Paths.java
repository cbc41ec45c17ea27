/*
 * Holds the URL templates for the calculator REST resources, built from one context and base path;
 * the private constructor blocks instantiation.
 */
package com.vmware.vidm.calculators.management;

/**
 * Contains basic URL paths for all resources used by calculator libraries
 */
public class Paths {

    private Paths() {
        //hide public constructor
    }
    public static final String CALCULATOR_CONTEXT = "/calculator";
    public static final String BASE_PATH = CALCULATOR_CONTEXT + "/v3/";

    public static final String CALCULATOR_TYPE = "type";
    public static final String QUERY_PARAM = "action";

    public static final String CALCULATOR_TYPE_PATH = "{" + Paths.CALCULATOR_TYPE + "}";
    /**
     * Resolves to "/calculator/v3/{type}/{tenant}/jobs"; the configuration path below resolves to
     * "/calculator/v3/{type}/configuration".
     */
    public static final String CALCULATOR_JOBS_PATH = BASE_PATH + CALCULATOR_TYPE_PATH + "/{tenant}/jobs";
    public static final String CALCULATOR_CONFIG_PATH = BASE_PATH + CALCULATOR_TYPE_PATH + "/configuration";
    public static final String CALCULATORS_TAG = "calculators";
}
