/*
 * Provides a Response whose accessors all return fixed constant values: status 0, empty strings
 * for the status message, body and header, empty immutable lists and set, and null for
 * deserialization, request and HTTP version. It keeps no state and ignores every argument it is
 * given.
 */
package com.vmware.vidm.crypto;

import com.vmware.vidm.common.http.client.Cookie;
import com.vmware.vidm.common.http.client.HttpVersion;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class DummyResponse extends Response {

	@Override
	public int getStatus() {
		return 0;
	}
	
	@Override
	public String getStatusMessage() {
		return "";
	}

	@Override
	@Nullable
	public String getBody() {
		return "";
	}

	@Override
	@Nullable
	public List<Cookie> getCookies() {
		return List.of();
	}

	@Override
	@Nullable
	public String getHeader(@Nonnull String header) {
		return "";
	}

	@Override
	public List<String> getAllValues(@Nonnull String header) {
		return List.of();
	}

	@Override
	public Set<String> getHeaderNames() {
		return Set.of();
	}

	/**
	 * Both deserialize overloads return null without reading anything, so a caller gets null
	 * rather than an empty object of the requested type.
	 */
	@Override
	public <T> T deserialize(Class<T> type) {
		return null;
	}

	@Override
	public <T> T deserialize(Function<InputStream, T> deserializer) {
		return null;
	}

	@Override
	@Nullable
	public Request getRequest() {
		return null;
	}

	@Override
	public HttpVersion getHttpVersion() {
		return null;
	}

}
