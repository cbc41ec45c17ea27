package com.vmware.vidm.common.media;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Base abstract class representing a listing of other media types.
 *
 */
@Schema
public class AbstractListingMedia<T> extends AbstractMediaType {

    protected List<T> items;
    
    public static final String REL_NEXT = "next";
    public static final String REL_PREVIOUS = "prev";
    
    /** 
     * @return the list of items returned in the listing.
     */
    public @Nonnull List<T> getItems() {
        // A null list reads as empty here but is not stored, so items stays null. A non-null list
        // is handed back as is, not copied.
        if (items == null) {
            return Collections.emptyList();
        } else {
            return items;
        }
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
    
    /**
     * 
     * @return true if the current listing is empty, otherwise false
     */
    @JsonIgnore
    public boolean isEmpty() {
        if (items == null || items.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 
     * @return count of items returned in this listing
     */
    public int count() {
        // isEmpty() covers the null case, so size() is never called on a null list.
        if (isEmpty()) {
            return 0;
        } else {
            return items.size();
        }
    }

	/**
	 * Replaces any earlier "next" link, because each relation holds one link.
	 */
	public void setNextUri(final URI nextHref){
		addUri(REL_NEXT, nextHref);
	}

	public void setPreviousUri(final URI prevHref){
		addUri(REL_PREVIOUS, prevHref);
	}

	@JsonIgnore
	public Link getNextUri(){
		return getUri(REL_NEXT);
	}

	@JsonIgnore
	public Link getPreviousUri(){
		return getUri(REL_PREVIOUS);
	}

    /**
     * Returns this so calls can be chained.
     */
    public AbstractListingMedia<T> withItems(List<T> items) {
        setItems(items);
        return this;
    }
}
