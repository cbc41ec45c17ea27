/*
 * Jackson-bound page of a SCIM search holding the total count, the start index and the subjects,
 * with with-methods that set a field and return this same instance for chaining. Absent fields
 * keep their defaults: the counts read 0 and resources stays null.
 */
package com.vmware.vidm.accesscontrol.gateway.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.model.Subject;

import java.util.List;
import java.util.function.Consumer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimSearchResult<T extends Subject> {

    private int totalResults;
    private int startIndex;
    private List<T> resources;

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    public ScimSearchResult<T> withTotalResults(int totalResults) {
        return with(this::setTotalResults, totalResults);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public ScimSearchResult<T> withStartIndex(int startIndex) {
        return with(this::setStartIndex, startIndex);
    }

    /**
     * The JSON key is the capitalized "Resources", so this annotation is what binds that array on
     * read and write.
     */
    @JsonProperty("Resources")
    public List<T> getResources() {
        return resources;
    }

    public void setResources(List<T> resources) {
        this.resources = resources;
    }

    public ScimSearchResult<T> withResources(List<T> resources) {
        return with(this::setResources, resources);
    }

    /**
     * Shared by each with-method: runs the given setter on this instance and returns it.
     */
    private <V> ScimSearchResult<T> with(Consumer<V> consumer, V value) {
        consumer.accept(value);
        return this;
    }
}
