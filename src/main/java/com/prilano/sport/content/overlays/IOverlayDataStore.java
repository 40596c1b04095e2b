package com.prilano.sport.content.overlays;

import com.prilano.sport.foliomodel.Overlay;

/**
 * Defines an interface for storing and retrieving arbitrary {@link Overlay} 
 * data values in an implementation specific manner. 
 */
public interface IOverlayDataStore {
	
	/**
	 * Stores data for a specific Overlay.
	 * @param overlayData The {@link Overlay} object for which data will be stored.
	 * @param value An arbitrary data value to be stored.
	 */
	void storeDataForOverlay(Overlay overlayData, Object value);
	
	/**
	 * Retrieves data for a specific Overlay.
	 * @param overlayData The {@link Overlay} object for which data will be retrieved.
	 * @return The arbitrary data value previously stored for this overlay.
	 */
	Object retrieveDataForOverlay(Overlay overlayData);
}
