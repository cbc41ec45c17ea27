/*
 * Mutable holder grouping a list of TokenRule entries with an expiry and a link; every setter
 * returns this so calls chain.
 */
package com.vmware.vidm.accesscontrol.model;

import java.util.List;

public class TokenRules {
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private long expiry;
	private String link;
	private List<TokenRule> rules;

	public long getExpiry() {
		return expiry;
	}

	public TokenRules setExpiry(final long expiry) {
		this.expiry = expiry;
		return this;
	}

	public String getLink() {
		return link;
	}

	public TokenRules setLink(final String link) {
		this.link = link;
		return this;
	}

	public List<TokenRule> getRules() {
		return rules;
	}

	public TokenRules setRules(final List<TokenRule> rules) {
		this.rules = rules;
		return this;
	}
}
