package com.vmware.vidm.common.media;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Base abstract class for all HTTP media type descriptors. These
 * classes are simple Java beans without any special processing and just
 * comprise data fields, getters and setters.
 */

@Schema
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractMediaType {
	public static final String MEDIA_TYPE_NAME_BASE = "application/vnd.vmware.horizon.manager.";
    public static final String VIDM_MEDIA_TYPE_NAME_BASE = "application/vnd.vmware.vidm.";
	public static final String SERIALIZATION_FORMAT_JSON = "+json";

	public static final String REL_SELF = "self";

	/**
	 * Serialized under "_links" and always read back into a HashMap of Link values.
	 */
	@JsonProperty("_links")
	@JsonDeserialize(as=HashMap.class, keyAs=String.class, contentAs=Link.class)
	private Map<String, Link> links = new HashMap<>();

	/**
	 * @return an unmodifiable map of relations and URIs describing the object and any related
	 * resources.
	 */
	@Schema(description = "The resource HATEOAS links. Usually includes a \"self\" link for " +
			"this resource", accessMode = Schema.AccessMode.READ_ONLY, example = "{ \"self\": " +
			"{ \"href\": \"https://example.com/path-to-self\" }}")
	public Map<String, Link> getLinks(){
		// Read-only view. Changes go only through addUri, so callers cannot change the map
		// directly.
		return Collections.unmodifiableMap(links);
	}

	@JsonIgnore
	public void setSelfUri(@Nonnull final URI href){
		addUri(REL_SELF, href);
	}

	@JsonIgnore
	public Link getSelfUri(){
		return getUri(REL_SELF);
	}

	/**
	 * Returns the <code>URI</code> associated with a relation if available.
	 *
	 * @param relation the relation that describes the URI.
	 * @return The URI if resolved, else null if no such relation has been added.
	 */
	@JsonIgnore
	@Nullable
	public Link getUri(@Nonnull final String relation){
		// Returns null when the relation was never added.
		return links.get(relation);
	}

	/**
	 * Adds an entry describing a <code>URI</code> associated to a relation describing the
	 * relationship between the subject and the object <code>URI</code>.
	 *
	 * @param relation describes how the added link relates between the original resource and
	 * the added link's destination.
	 * @param uri the actual URI which a further request can be directed.
	 */
	@JsonIgnore
	public void addUri(@Nonnull final String relation, @Nonnull URI uri) {
		// Map.put keeps one link per relation, so adding the same relation again replaces the
		// earlier link.
		links.put(relation, new Link(uri));
	}

	/**
	 * Adds a self URI to this object, overwriting any existing value.
	 *
	 * @param uri the URI to add to the media link section.
	 * @return a reference to the current media type
	 */
	public AbstractMediaType withSelfUri(URI uri){
		setSelfUri(uri);
		return this;
	}

	/**
	 * Adds an entry describing a relation between the current resource and another resource.
	 * If the relation already exists, it's uri will be replaced.
	 *
	 * @param relation label describing the relationship
	 * @param uri actual destination <code>URI</code> to associate.
	 * @return a reference to the current media type
	 */
	public AbstractMediaType withUriAdded(@Nonnull final String relation, final URI uri){
		addUri(relation, uri);
		return this;
	}

	/**
	 * Adds a self URI to this object, overwriting any existing value.
	 *
	 * @param relativePath the relative path to add to the media link section
	 * @return a reference to the current media type
	 */
	public AbstractMediaType withSelfUri(@Nonnull final String relativePath){
		// UriBuilder treats braces in the path as template variables. build() is given no values,
		// so it fails on such a path.
		setSelfUri(UriBuilder.fromUri(relativePath).build());
		return this;
	}

	/**
	 * Adds an entry describing a relation between the current resource and another resource.
	 * If the relation already exists, it's uri will be replaced.
	 *
	 * @param relation label describing the relationship
	 * @param relativePath the relative path of the related resource
	 * @return a reference to the current media type
	 */
	public AbstractMediaType withUriAdded(@Nonnull final String relation,
	                                      @Nonnull final String relativePath){
		addUri(relation, UriBuilder.fromUri(relativePath).build());
		return this;
	}

	@Override
	public int hashCode() {
		// links is left out of both hashCode and equals, so objects that differ only in their
		// links compare equal. Keep the excluded fields the same in both methods. Reflection also
		// compares fields declared in subclasses.
		return HashCodeBuilder.reflectionHashCode(this, "links");
	}

	@Override
	public boolean equals(Object another) {
		return EqualsBuilder.reflectionEquals(this, another, "links");
	}
}
