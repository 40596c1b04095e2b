/*
 * ORMLite table row describing one preview image cached on disk. Width, height, folio id and
 * orientation form a unique combination, so the table holds at most one row for each size, folio
 * and orientation; version is stored alongside but is not part of that key.
 */
package com.prilano.sport.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.model.Orientation;

import java.io.File;

/**
 * This class holds the information needed to cache preview images to disk.
 *
 */
@DatabaseTable
public class FolioPreviewRecord {
	/**
	 * Blank constructor required by ORMlite
	 */
	FolioPreviewRecord() {
		width = 0;
		height = 0;
		folioId = null;
		orientation = null;
		version = 0;
		cachedImageFile = null;
	}
	
	@DatabaseField(generatedId = true)
	protected int _id;
	
	@DatabaseField(columnName="width", uniqueCombo = true)
	protected int width = 0;
	
	@DatabaseField(columnName="height", uniqueCombo = true)
	protected int height = 0;
	
	@DatabaseField(columnName="folioId", uniqueCombo = true)
	protected String folioId = null;
	
	@DatabaseField(columnName="orientation", uniqueCombo = true)
	protected Orientation orientation = null;
	
	@DatabaseField(columnName="version")
	protected int version = 0;
	
	/**
	 * Stored through Java serialization as a byte blob rather than as a path string.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	protected File cachedImageFile = null;
}
