package com.vmware.vidm.common.test;

/**
 * Names of test groups. Each constant's value is spelled exactly like its name, and all are
 * compile-time constants, so they can be used inside annotation attributes.
 */
public class TestGroups {

   public static final String UNIT = "UNIT";
   public static final String INTEGRATION = "INTEGRATION";
   public static final String COMPONENT = "COMPONENT";
   public static final String COMPONENT_ONPREM = "COMPONENT_ONPREM";
   public static final String COMPONENT_ONPREM_SDDC = "COMPONENT_ONPREM_SDDC";
   public static final String COMPONENT_CLOUD = "COMPONENT_CLOUD";
   public static final String CONTRACT = "CONTRACT";
   public static final String E2E = "E2E";
   public static final String PERFORMANCE = "PERFORMANCE";
   public static final String LONG_RUNNING = "LONG_RUNNING";


   /**
    * Tests which fail because the feature being tested is not implemented yet
    */
   public static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";

   /**
    * Failing tests which have not yet been analyzed
    */
   public static final String FAILURE = "FAILURE";
}
