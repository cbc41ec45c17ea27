/*
 * Wraps a single href URI as one entry of a resource's link map.
 */
package com.vmware.vidm.common.media;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nonnull;

import java.io.Serializable;
import java.net.URI;
import java.util.Objects;

@Schema
public final class Link implements Serializable {

	private URI href;

	private Link() {
		super();
	}

	public Link(@Nonnull URI href) {
		this();
		this.href = href;
	}

	public URI getHref() {
		return href;
	}

	/**
	 * Equality and hash both depend only on href, so two links to the same URI are interchangeable
	 * as map values or set members.
	 */
	@Override
	public int hashCode() {
		return href.hashCode();
	}

	@Override
	public boolean equals(Object another) {
		boolean equal = another != null && another instanceof Link;
		if (equal) {
			final Link anotherLink = (Link) another;
			equal = Objects.equals(href, anotherLink.getHref());
		}
		return equal;
	}
}
