/*
 * Contract for persistable content that owns operations and reports its download size and local
 * storage id.
 */
package com.prilano.sport.model;

import com.prilano.sport.library.operation.OperationOwner;
import com.prilano.sport.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable {
	public long getDownloadSize();
	public String getLocalStorageId();
}
