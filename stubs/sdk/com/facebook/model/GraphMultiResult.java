/*
 * Part of the stand-in for the Facebook SDK 3, a sign-in service that can't be had here (see
 * Session).
 */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
	GraphObjectList<GraphObject> getData();
}
