/*
 * Declares an injectable singleton whose only member is an empty constructor.
 */
package com.prilano.sport.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {

    @Inject
	public JsonUtils() {
	}

}
