/*
 * Static factory that builds Apache HttpClient instances with a caller-supplied default request
 * config. The private constructor throws, so the class is never instantiated.
 */
package com.vmware.vidm.federation.utils.saml;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientInstanceFactory {
	private HttpClientInstanceFactory() {
		throw new IllegalStateException("Utility class");
	}

	public static CloseableHttpClient buildHttpClient(RequestConfig requestConfig) {
		return HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
	}
}
