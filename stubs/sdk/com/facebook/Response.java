/*
 * Part of the stand-in for the Facebook SDK 3, a sign-in service that can't be had here (see
 * Session).
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
	private final JSONObject _graphObject;

	Response(JSONObject graphObject) {
		_graphObject = graphObject;
	}

	/**
	 * Gives the answer's JSON as the given type, or null when there is no graph object.
	 */
	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return (_graphObject != null) ? GraphObject.Factory.create(_graphObject, graphObjectClass) : null;
	}

	@Override
	public String toString() {
		return "Response: " + _graphObject;
	}
}
