package com.prilano.sport.library.operation;

import android.util.Base64;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper class for the Operations that need to persist File Content
 *
 */
@Singleton
public class PersistenceUtils {

	@Inject
	public PersistenceUtils() {
	}

	/**
	 * Simple Type Safe helper for correctly populating a collection of Content
	 */
	public <T> void readPersistedObjectCollection(ObjectInputStream object, Collection<T> objectStore, Queryable<T> dao) throws IOException, SQLException {
		// Expects a count followed by that many storage IDs, as
		// writeObjectCollectionsForPersistence writes for a single collection.
		int numberObjects = object.readInt();
		for (int i = 0; i < numberObjects; i++) {
			String objectId = object.readUTF();
			T queriedObject = dao.queryForId(objectId);
			// IDs with no matching row are logged and skipped, so the store may end up with fewer
			// items than the stored count.
			if (queriedObject != null) {
				objectStore.add(queriedObject);
			} else {
				DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + objectId);
			}
		}
	}

	/**
	 * Simple Type Safe helper for correctly writing a collection of collections
	 * of Content
	 */
	public String writeObjectCollectionsForPersistence(Iterable<?extends Collection<?extends Content<?>>> objects) throws IOException {
		// Write errors are logged and yield null rather than an exception.
		String persistedString = null;
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		ObjectOutputStream output;
		try {
			output = new ObjectOutputStream(outputBuffer);
			// Each collection is written as its size followed by one storage ID per element; no
			// outer count is written, so the number of collections is not recorded.
			for (Collection<?extends Content<?>> objectCollection : objects) {
				// Holding the collection's monitor keeps the written size consistent with the IDs
				// that follow, for writers that also lock on it.
				synchronized (objectCollection) {
					output.writeInt(objectCollection.size());
					// Write the number of elements in this collection

					for (Content<?> object : objectCollection) {
						// writeUTF limits each ID to 65535 bytes of modified UTF-8; a longer ID
						// throws, which is logged here and produces null.
						output.writeUTF(object.getLocalStorageId());
						// Write the data for each element in the collection
					}
				}
			}
			output.close();
			// The Base64 text wraps the whole Java serialization stream, header included, so
			// readers must decode it and open an ObjectInputStream over it.
			persistedString = Base64.encodeToString(outputBuffer.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		} finally {
			try {
				outputBuffer.close();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}
		return persistedString;
	}

	/**
	 * Simple Type Safe helper for correctly populating a map of collections of
	 * Content
	 */
	public <T> void readPersistedObjectMap(ObjectInputStream object, Map<String, ArrayList<T>> objectStore, Queryable<T> dao)
			throws IOException, SQLException {
		// Each entry is laid out as size, then key, then the IDs, matching
		// writeObjectMapForPersistence; the order of size and key must stay in step on both sides.
		int numberMapEntries = object.readInt();
		for (int i = 0; i < numberMapEntries; i++) {
			int collectionSize = object.readInt();
			String key = object.readUTF();
			ArrayList<T> collection = new ArrayList<T>();
			for (int j = 0; j < collectionSize; j++) {
				String objectId = object.readUTF();
				T queriedObject = dao.queryForId(objectId);
				if (queriedObject != null) {
					collection.add(queriedObject);
				} else {
					DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + objectId);
				}
			}
			// An entry whose IDs all fail to resolve is still stored, as an empty list.
			objectStore.put(key, collection);
		}
	}

	/**
	 * Simple Type Safe helper for correctly writing a map of Collections of
	 * Content
	 */
	public String writeObjectMapForPersistence(Map<String, ?extends Collection<?extends Content<?>>> objects) throws IOException {
		String persistedString = null;
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		ObjectOutputStream output;
		try {
			output = new ObjectOutputStream(outputBuffer);
			output.writeInt(objects.size());
			// Write the total number of map entries
			for (Map.Entry<String, ?extends Collection<?extends Content<?>>> mapEntry : objects.entrySet()) {
				synchronized (mapEntry) {
					Collection<?extends Content<?>> objectCollection = mapEntry.getValue();
					output.writeInt(objectCollection.size());
					// Write the number of elements in each collection
					output.writeUTF(mapEntry.getKey());
					// Write the key for this collection
					for (Content<?> object : objectCollection) {
						output.writeUTF(object.getLocalStorageId());
					}
				}
			}
			output.close();
			persistedString = Base64.encodeToString(outputBuffer.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		} finally {
			try {
				outputBuffer.close();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}
		return persistedString;
	}

	/**
	 * Simple Type Safe helper for correctly populating a Content item
	 */
	public Object readPersistedObject(ObjectInputStream object) throws IOException {
		// Returns null both for a stored null and when the class cannot be found; callers cannot
		// tell these apart.
		Object readObject = null;
		try {
			readObject = object.readObject();
			if (readObject == null) {
				DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
			}
		} catch (ClassNotFoundException e) {
			DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
		}
		return readObject;
	}

	/**
	 * Simple Type Safe helper for correctly writing a single Content item
	 */
	public <T> String writeObjectForPersistence(T object) throws IOException {
		String persistedString = null;
		ByteArrayOutputStream outputBuffer;
		try {
			outputBuffer = new ByteArrayOutputStream();
			ObjectOutputStream output = new ObjectOutputStream(outputBuffer);
			// The object must be Serializable; otherwise writeObject throws
			// NotSerializableException, which is logged and gives null.
			output.writeObject(object);
			output.close();
			persistedString = Base64.encodeToString(outputBuffer.toByteArray(), Base64.DEFAULT);
			outputBuffer.close();
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
		}
		return persistedString;
	}
}
