/*
 * Holds the host, API names and collector id bound from the analytics.service configuration
 * prefix, exposed through plain getters and setters.
 */
package com.vmware.vidm.accesscontrol;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "analytics.service")
public class AnalyticsConfigurationProperties {

  private String host;
  private String ingestApi;
  private String ceipApi;
  private String collectorId;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getIngestApi() {
    return ingestApi;
  }

  public void setIngestApi(String ingestApi) {
    this.ingestApi = ingestApi;
  }

  public String getCeipApi() {
    return ceipApi;
  }

  public void setCeipApi(String ceipApi) {
    this.ceipApi = ceipApi;
  }

  public String getCollectorId() {
    return collectorId;
  }

  public void setCollectorId(String collectorId) {
    this.collectorId = collectorId;
  }
}
