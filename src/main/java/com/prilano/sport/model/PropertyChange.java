/*
 * Records one property change of a model object: the object, the property name and the old and new
 * values, all fixed at construction.
 */
package com.prilano.sport.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a model object, as dispatched in the lists of its changed signal.
 */
public class PropertyChange<T> {
	private final T _changedObject;
	private final String _propertyName;
	private final Object _oldValue;
	private final Object _newValue;

	@SuppressWarnings("unchecked")
	public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
		// The cast is not checked at runtime; a mismatch with T shows up as a ClassCastException
		// only where the result of getChangedObject is used.
		_changedObject = (T) changedObject;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	/**
	 * A mutable list holding one change, so callers can add the calculated changes to it.
	 */
	public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue) {
		List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
		list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
		return list;
	}

	public T getChangedObject() {
		return _changedObject;
	}

	public String getPropertyName() {
		return _propertyName;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}

	@Override
	public String toString() {
		return "[PropertyChange " + _propertyName + ": " + _oldValue + " -> " + _newValue + "]";
	}
}
