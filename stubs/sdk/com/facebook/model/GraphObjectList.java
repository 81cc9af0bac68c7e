/*
 * Part of the stand-in for the Facebook SDK 3, a sign-in service that can't be had here (see
 * Session).
 */
package com.facebook.model;

import org.json.JSONArray;

import java.util.AbstractList;
import java.util.List;

public interface GraphObjectList<T> extends List<T> {
	<U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);

	/**
	 * A JSON array whose items read as the given graph type.
	 */
	final class OfJsonArray<T extends GraphObject> extends AbstractList<T> implements GraphObjectList<T> {
		private final JSONArray _array;
		private final Class<T> _itemClass;

		OfJsonArray(JSONArray array, Class<T> itemClass) {
			_array = array;
			_itemClass = itemClass;
		}

		/**
		 * Read-only: add and set throw, unlike the SDK's list.
		 */
		@Override
		public T get(int index) {
			return GraphObject.Factory.create(_array.optJSONObject(index), _itemClass);
		}

		@Override
		public int size() {
			return _array.length();
		}

		@Override
		public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
			return new OfJsonArray<U>(_array, graphObjectClass);
		}
	}
}
