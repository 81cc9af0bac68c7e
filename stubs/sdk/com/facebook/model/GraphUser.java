/*
 * Part of the stand-in for the Facebook SDK 3, a sign-in service that can't be had here (see
 * Session).
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getLink();

	String getFirstName();

	String getLastName();
}
