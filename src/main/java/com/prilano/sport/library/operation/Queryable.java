/*
 * Looks up an object by string id; PersistenceUtils uses this to turn stored ids back into objects
 * and logs any id that returns null.
 */
package com.prilano.sport.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {

	T queryForId(String id) throws SQLException;

}
