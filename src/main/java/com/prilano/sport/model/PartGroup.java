/*
 * Gives content that groups folio parts a signaling map of those parts, keyed by part id.
 */
package com.prilano.sport.model;

import com.prilano.sport.signal.collection.SignalingMap;

/**
 * A group of folio parts, keyed by part id.
 */
public interface PartGroup<T> extends Content<T> {
	SignalingMap<String, FolioPart<?>> getPartsMap();
}
