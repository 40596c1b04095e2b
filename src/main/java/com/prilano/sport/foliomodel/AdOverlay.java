/*
 * Overlay data for an ad slot; provider and slot name start as empty strings rather than null, and
 * the keyword sets drop duplicates.
 */
package com.prilano.sport.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {

	public String provider = "";
	public String slotName = "";
	
	// Insertion-ordered collections
	public Set<String> keywords = new LinkedHashSet<String>();
	public Set<String> blockingKeywords = new LinkedHashSet<String>();
	
	/**
	 * A later put with the same key replaces the value but keeps the key's first position.
	 */
	public Map<String, String> keyValues = new LinkedHashMap<String, String>();

	public AdOverlay(String id) {
	    super(id);
	}
}
