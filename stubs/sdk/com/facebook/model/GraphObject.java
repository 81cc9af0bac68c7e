/*
 * Part of the stand-in for the Facebook SDK 3, a sign-in service that can't be had here (see
 * Session).
 */
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public interface GraphObject {
	JSONObject getInnerJSONObject();

	/**
	 * Gives a JSON object as a graph type: each getter reads the key that its name gives in
	 * snake case (getFirstName reads first_name); a missing key reads as null.
	 */
	final class Factory {
		private Factory() {
		}

		public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
			Object proxy = Proxy.newProxyInstance(graphObjectClass.getClassLoader(), new Class<?>[] { graphObjectClass },
					new InvocationHandler() {
						public Object invoke(Object self, Method method, Object[] args) {
							String name = method.getName();
							if (name.equals("getInnerJSONObject"))
								return json;
							if (name.equals("toString"))
								return json.toString();
							if (name.equals("hashCode"))
								return System.identityHashCode(self);
							if (name.equals("equals"))
								return self == args[0];
							// A setter is read like a getter here, where the SDK's proxy stores
							// the value.
							String key = name.substring(3).replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
							if (method.getReturnType() == GraphObjectList.class) {
								JSONArray array = json.optJSONArray(key);
								return (array != null) ? new GraphObjectList.OfJsonArray<GraphObject>(array, GraphObject.class) : null;
							}
							Object value = json.isNull(key) ? null : json.opt(key);
							return (value != null && method.getReturnType() == String.class) ? value.toString() : value;
						}
					});
			return graphObjectClass.cast(proxy);
		}
	}
}
